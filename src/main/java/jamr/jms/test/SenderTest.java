/*
 * A window that sends FIPA-wrapped text messages to one JMS queue, either one at a time from the
 * text field or in a continuous loop, and shows sent counts and rates. The constructor opens the
 * connection, session and sender and starts the connection. It then starts a UI thread that sleeps
 * on its own monitor until notified and then refreshes the labels. Manual sends, and each pass of
 * the loop made while the count is a multiple of 50, notify that thread. In Random Emit mode the
 * button starts a second thread on the same run() method, which tells the two apart by comparing
 * the current thread with sending_thread.
 */
package jamr.jms.test;

import jamr.fipa.BasicFipaMessage;
import jamr.fipa.FJCodec;
import jamr.fipa.FipaAgentID;
import jamr.fipa.FipaAgentIDList;
import jamr.fipa.FipaEnvelope;
import jamr.fipa.FipaMTSException;
import jamr.fipa.FipaMessage;
import jamr.jms.basic.BasicMessage;
import jamr.jms.basic.BasicPerformanceMeter;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class SenderTest 
implements ActionListener,WindowListener,TextListener,ItemListener,Runnable{

	public static Logger logger = Logger.getLogger(SenderTest.class);

	/**
	 * Application totals, updated together under this object's lock in doSend. Only tx_bytes is
	 * reset when a sending loop starts.
	 */
	int tx_messages;
	int tx_bytes;
	
	/**
	 * Start time of the current sending loop in milliseconds; the application rate is measured
	 * from it.
	 */
	long start_time;
	
	Frame main_frame;
	Panel main_panel;
	Label tx_http_label;
	Label tx_mps_label;
	Label tx_messages_label;
	Choice emit_choice;
	TextField text_area;
	Button ok_button;
	Thread sending_thread,ui_thread;
	/**
	 * The UI loop ends once this is true. It is read under the UI thread's monitor.
	 */
	boolean ui_thread_pause=false;
	/**
	 * pause ends the sending loop. exit is set together with it when the window closes, and it
	 * makes the loop leave the connection unstopped. Both are volatile, so the sending thread sees
	 * changes made from the event thread.
	 */
	volatile boolean pause=false,exit=false;
	
	String sender_name="";
	String agent_name="";
	String queue_name="";

	QueueConnectionFactory factory;
	QueueConnection connection;
	QueueSession session;
	Queue queue;
	QueueSender queue_sender;
	TextMessage snd_message;
		
	public SenderTest(String provider_name,String queue_name) {
		this("",provider_name,"",queue_name);
	}
	
	public SenderTest(String sender_name,String provider_name,String agent_name,String queue_name) {
		super();
		try{
			this.sender_name=sender_name;
			this.agent_name=agent_name;
			this.queue_name=queue_name;
			// jms startup
			factory=(QueueConnectionFactory)Class.forName(provider_name).newInstance();
			connection=factory.createQueueConnection();
			session=connection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
			queue=session.createQueue(queue_name);
			queue_sender=session.createSender(queue);
			// enabled dispatch messaging !
			connection.start();
			// ui
			main_frame=new Frame(sender_name);
			main_frame.addWindowListener(this);
			main_panel=new Panel();
			main_panel.setLayout(new GridLayout(7,1));
			// Names longer than 30 characters are cut to their first 27 plus "...", which makes 30
			// characters. For example, a 40-character name shows its first 27 characters.
			if(queue_name.length() >  30){
				main_panel.add(new Label(queue_name.substring(0,27)+"...",Label.CENTER));
			}
			else main_panel.add(new Label(queue_name,Label.CENTER));
			tx_http_label=new Label("Transport sent: 0 0 kbps");
			main_panel.add(tx_http_label);
			tx_mps_label=new Label("Transport MPS: 0");
			main_panel.add(tx_mps_label);
			tx_messages_label=new Label("Application sent: 0 0 kbps");
			main_panel.add(tx_messages_label);
			
			emit_choice=new Choice();
			emit_choice.add("Manual Emit");
			emit_choice.add("Random Emit");
			emit_choice.select(0);
			emit_choice.addItemListener(this);
			main_panel.add(emit_choice);
			
			text_area=new TextField(20);
			text_area.addTextListener(this);
			text_area.addActionListener(this);
			main_panel.add(text_area);
			ok_button=new Button("Send !");
			// Stays disabled until the text field holds text.
			ok_button.setEnabled(false);
			ok_button.addActionListener(this);
			main_panel.add(ok_button);
			
			main_frame.add(main_panel);
			main_frame.setBounds(200,200,100,180);
			main_frame.pack();
			main_frame.show();
			ui_thread=new Thread(this,"UI_TEST");
			ui_thread.start();
		}
		catch(Exception exc){
			exc.printStackTrace();
		}
	}

	public void windowActivated(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {
		try{
			if(sending_thread != null)
				synchronized(sending_thread){
					pause=true;
					exit=true;
				}
			connection.close();
		}
		catch(JMSException jexc){
			logger.error(jexc.toString());
		}
		System.exit(0);
	}

	public void textValueChanged(TextEvent evt) {
		if(text_area.getText().length() == 0){
			ok_button.setEnabled(false);
		}
		else ok_button.setEnabled(true);
	}

	/**
	 * Manual mode starts the connection again and turns input back on. Random mode stops the
	 * connection and turns the button into Start; the sending thread starts the connection again
	 * when it runs.
	 */
	public void itemStateChanged(ItemEvent evt) {
		if(emit_choice.getSelectedIndex() == 0){
			// jms startup
			try{ connection.start(); }
			catch(JMSException jexc){ jexc.printStackTrace(); }
			ok_button.setLabel("Send");
			text_area.setEnabled(true);
			text_area.requestFocus();
			if(text_area.getText().length() == 0){
				ok_button.setEnabled(false);
			}
			else ok_button.setEnabled(true);
		}
		else{
			// stop
			try{ connection.stop(); }
			catch(JMSException jexc){ jexc.printStackTrace(); }
			text_area.setEnabled(false);
			ok_button.setLabel("Start");
			ok_button.setEnabled(true);
		}
	}

	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource() == ok_button){
			if(emit_choice.getSelectedIndex() == 0){
				doSend(text_area.getText());
				// ui spooler
				synchronized(ui_thread){ui_thread.notify();}
				// reinit
				text_area.setText("");
				text_area.requestFocus();
			}
			else{
				// The label tracks the loop state. "Start" launches a new sending thread. Any
				// other label asks the running thread to finish by setting pause, and that thread
				// restores the button when it leaves its loop.
				if(ok_button.getLabel().equals("Start")){
					ok_button.setEnabled(false);
					emit_choice.setEnabled(false);
					ok_button.setLabel("Starting...");
					pause=false;
					sending_thread=new Thread(this,"SENDING_TEST");
					sending_thread.start();
				}
				else{
					ok_button.setEnabled(false);
					ok_button.setLabel("Stopping...");
					// The lock is taken on the thread object. The loop reads pause without it and
					// relies on the field being volatile.
					synchronized(sending_thread){pause=true;}
				}
			}
		}
		// Pressing Enter in the text field also sends. Unlike the button path, this path does not
		// request focus again.
		if(evt.getSource() == text_area){
			doSend(text_area.getText());
			// ui spooler
			synchronized(ui_thread){ui_thread.notify();}
			// reinit
			text_area.setText("");
		}
	}
	
	/**
	 * Builds a text message with a FIPA envelope addressed to the configured agent at the queue
	 * address. The envelope names a fixed sender with one resolver and carries the current date,
	 * no encryption and a comment. A JMSException ends the send without counting it.
	 */
	public void doSend(String str){
		try{
			snd_message=session.createTextMessage();
			FipaMessage fm=new BasicFipaMessage();
			try{
				FipaEnvelope env=fm.createEnvelope();
				fm.addEnvelope(env);
				// to
				FipaAgentID to_aid=fm.createAgentID();
				to_aid.setName(agent_name);
				to_aid.addAddress(queue_name);
				FipaAgentIDList to_list=fm.createAgentIDList();
				to_list.addAID(to_aid);
				env.setTo(to_list);
				// from
				FipaAgentID from_aid=fm.createAgentID();
				from_aid.setName("barney@http://barneys.com/acc");
				from_aid.addAddress("http://barneys.com/acc");
				// resolver
				FipaAgentID res_aid=fm.createAgentID();
				res_aid.setName("resolver@http://barneys.com/acc");
				res_aid.addAddress("http://barneys.com/acc");
				FipaAgentIDList res_list=fm.createAgentIDList();
				res_list.addAID(res_aid);
				from_aid.setResolvers(res_list);
				env.setFrom(from_aid);
				env.setDate(fm.createDateTime());
				env.addEncrypted("no");
				env.setComments("No Coments !");
				// set the envelope
				FJCodec.toJMSMessage(fm,snd_message);
			}
			catch(FipaMTSException fexc){
				fexc.printStackTrace();
			}
			// The body is an ACL query-ref whose content is str inserted as given.
			snd_message.setText("(query-ref\n :sender (agent-identifier :name barney@http://barneys.com/acc :addresses (sequence http://barneys.com/acc))\n :receiver (set\n (agent-identifier\n  :name "+agent_name+"\n  :addresses (sequence "+queue_name+")\n ) )\n :content  "+str+"\n :language  PlainText)");
			try{
				// The envelope is written again now that the text is set. A FipaMTSException here
				// skips the send, and the message is not counted.
				FJCodec.toJMSMessage(fm,snd_message);
				queue_sender.send(snd_message);
				synchronized(this){
					// It requires the session's text messages to be BasicMessage instances.
					tx_bytes+=(((BasicMessage)snd_message).getBytes().length);
					tx_messages++;
				}
			}
			catch(FipaMTSException fexc){
				fexc.printStackTrace();
			}
		}
		catch(JMSException jexc){
			jexc.printStackTrace();
		}
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		// Both the UI thread and the sending thread run this method; the branch depends on which
		// one is current.
		Thread ct=Thread.currentThread();
		if(ct == sending_thread){
			try{
				connection.start();
			}
			catch(JMSException exc){
				exc.printStackTrace();
			}
			// reset all
			start_time=System.currentTimeMillis();
			// tx_messages is not reset, so message numbers keep rising across runs.
			tx_bytes=0;
			// in case of start event
			ok_button.setLabel("Stop");
			ok_button.setEnabled(true);
			while(!pause){
				// The content is a quoted number, e.g. "msg no 7" for the eighth counted send.
				doSend("\"msg no "+Integer.toString(tx_messages)+"\"");
				try{
					// Math.random() lies in [0,1), so the rounded pause is 0 or 1 ms.
					Thread.sleep(Math.round(1*Math.random()));
				}
				catch(InterruptedException exc){}
				// ui spooler
				if(tx_messages%50==0){
					synchronized(ui_thread){ui_thread.notify();}
				}
			}
			// When exiting, windowClosing closes the connection, so it is not stopped here.
			if(exit){
				ok_button.setLabel("Exiting...");
				ok_button.setEnabled(false);
				emit_choice.setEnabled(false);
			}
			else{
				try{
					connection.stop();
				}
				catch(JMSException exc){
					exc.printStackTrace();
				}
				ok_button.setLabel("Start");
				ok_button.setEnabled(true);
				emit_choice.setEnabled(true);		
			}
		}
		else{
			// ui cycle
			boolean local_pause;
			do{
				try{
					// Blocks until a send path calls notify on this thread object. A notify that
					// arrives while the labels are being updated does not wake a later wait.
					synchronized(ct){ct.wait();}
				}
				catch(InterruptedException iexc){}
				// update comms
				try{
					// The transport rate is integer-divided by 1024; for example, 10240 is shown
					// as 10.
					tx_http_label.setText("Transport sent: "+Integer.toString(((BasicPerformanceMeter)connection).tx_no())+" "+Integer.toString(Math.round(((BasicPerformanceMeter)connection).tx_bps())/1024)+" kbps");
					tx_mps_label.setText("Transport MPS: "+Integer.toString(((BasicPerformanceMeter)connection).tx_mps()));
				}
				catch(Exception iexc){
					iexc.printStackTrace();
				}
				// update app
				int tmp_bps;
				synchronized(this){
					// Bytes per millisecond is close to kilobytes per second; for example, 51200
					// bytes over 10000 ms rounds to 5.
					tmp_bps=Math.round((float)tx_bytes/(System.currentTimeMillis()-start_time));
				}
				tx_messages_label.setText("Messages sent: "+Integer.toString(tx_messages)+" "+tmp_bps+" kbps");
				synchronized(ct){local_pause=ui_thread_pause;}
			}
			while(!local_pause);
		}
	}

	public final static void main(String[] args) {
		// The three arguments are the factory class, the agent name and the queue address. The
		// window title's sender name is left empty.
		if(args.length < 3){
			System.out.println("usage: SenderTest <factory class name> <agent name> <address>");
		}
		else new SenderTest("",args[0],args[1],args[2]);
	}
}
