/*
 * A small window that receives text messages from one JMS queue and shows the latest text together
 * with counters. The constructor loads the connection factory by class name, creates a
 * non-transacted auto-acknowledge session and registers this object as the queue's asynchronous
 * listener. It does not start the connection, so delivery begins only when the Start button is
 * pressed. onMessage updates the application counter and reads the transport figures from the
 * connection itself. Closing the window closes the connection and exits the process.
 */
package jamr.jms.test;

import jamr.jms.basic.BasicPerformanceMeter;

import java.awt.Button;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

public class ReceiverTest 
implements MessageListener,WindowListener,ActionListener{

	public static Logger logger = Logger.getLogger(ReceiverTest.class);

	/**
	 * Count of messages handled so far, raised only in onMessage.
	 */
	int rx_messages;
	
	Frame main_frame;
	Panel main_panel;
	Label rx_http_label;
	Label rx_mps_label;
	Label rx_messages_label; 
	TextArea text_area;
	Button start_button;

	QueueConnectionFactory factory;
	QueueConnection connection;
	QueueSession session;
	Queue queue;
	QueueReceiver receiver;
		
	public ReceiverTest(String provider_name,String queue_name) {
		super();
		try{
			// The provider class must have a public no-argument constructor and implement
			// QueueConnectionFactory. Otherwise the exception is printed and the window is never
			// built.
			factory=(QueueConnectionFactory)Class.forName(provider_name).newInstance();
			connection=factory.createQueueConnection();
			session=connection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
			queue=session.createQueue(queue_name);
			receiver=session.createReceiver(queue);
			receiver.setMessageListener(this);
			
			// ui
			main_frame=new Frame();
			main_frame.addWindowListener(this);
			main_panel=new Panel();
			// Six rows: the queue name, three counter labels, the text area and the button.
			main_panel.setLayout(new GridLayout(6,1));
			
			main_panel.add(new Label(queue_name,Label.CENTER));
			rx_http_label=new Label("Transport received: 0");
			main_panel.add(rx_http_label);
			rx_mps_label=new Label("Transport MPS: 0");
			main_panel.add(rx_mps_label);
			rx_messages_label=new Label("Application received: 0");
			main_panel.add(rx_messages_label);
	
			text_area=new TextArea(2,20);
			text_area.setEditable(false);
			main_panel.add(text_area);
			
			start_button=new Button("Start");
			start_button.addActionListener(this);
			main_panel.add(start_button);
			
			main_frame.add(main_panel);
			main_frame.setBounds(200,200,100,180);
			main_frame.pack();
			main_frame.show();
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
			connection.close();
		}
		catch(JMSException jexc){
			logger.error(jexc.toString());
		}
		System.exit(0);
	}

	public void onMessage(Message msg) {
		// TextMessage type !
		try{
			// Assumes every message is a TextMessage; any other type throws a ClassCastException
			// out of this method.
			text_area.setText(((TextMessage)msg).getText());
			rx_messages++;
			rx_messages_label.setText("Application received: "+Integer.toString(rx_messages));
			// The connection returned by the factory must implement BasicPerformanceMeter for the
			// transport figures to be shown.
			rx_http_label.setText("Transport received: "+Integer.toString(((BasicPerformanceMeter)connection).rx_no()));
			rx_mps_label.setText("Transport MPS: "+Integer.toString(((BasicPerformanceMeter)connection).rx_mps()));
		}
		catch(JMSException jexc){
			jexc.printStackTrace();
		}
	}

	public void actionPerformed(ActionEvent evt) {
		if(evt.getSource() == start_button){
			// The button label holds the state, and "Start" means delivery is stopped. The button
			// is disabled during the call so it cannot be pressed twice. On failure the label goes
			// back to the state before the press.
			if(start_button.getLabel().equals("Start")){
				start_button.setEnabled(false);
				start_button.setLabel("Starting...");
				try{
					connection.start();
					start_button.setLabel("Stop");
					start_button.setEnabled(true);
				}
				catch(JMSException jexc){
					jexc.printStackTrace();
					start_button.setLabel("Start");
					start_button.setEnabled(true);
				}
			}
			else{
				start_button.setEnabled(false);
				start_button.setLabel("Stopping...");
				try{
					connection.stop();
					start_button.setLabel("Start");
					start_button.setEnabled(true);
				}
				catch(JMSException jexc){
					jexc.printStackTrace();
					start_button.setLabel("Stop");
					start_button.setEnabled(true);
				}
			}
		}
	}

	public final static void main(String[] args) {
		if(args.length<2){
			System.out.println("usage: ReceiverTest <factory class name> <address>");
		}
		else new ReceiverTest(args[0],args[1]);
	}
}
