/*
 * Sends the same FIPA-wrapped INFORM message to one queue again and again, from a loop in the
 * constructor that never returns. Each message gets an envelope addressed to demoagent@ followed
 * by the queue name. The envelope also carries a fixed sender with one resolver, the current date
 * and no encryption. The body carries the joined command-line text as its content.
 */
package jamr.jms.test;

import jamr.fipa.BasicFipaMessage;
import jamr.fipa.FJCodec;
import jamr.fipa.FipaAgentID;
import jamr.fipa.FipaAgentIDList;
import jamr.fipa.FipaEnvelope;
import jamr.fipa.FipaMTSException;
import jamr.fipa.FipaMessage;

import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

public class SimpleSender {

	QueueConnectionFactory factory;
	QueueConnection connection;
	QueueSession session;
	Queue queue;
	QueueSender sender;
	TextMessage snd_message;
		
	/**
	 * Rebuilt on each pass from the queue name; for example, queue q1 gives demoagent@q1.
	 */
	String agent_name="";
	public SimpleSender(String provider_name,String queue_name,String str) {
		super();
		// Counts messages sent. It rises only after both the send and the close succeed.
		long i=0;
		// Loops forever. Each pass builds a new factory, connection, session and sender, sends one
		// message, then closes the connection. An exception is printed, the connection closed, and
		// the loop tries again.
		while(true){
			try{
				agent_name="demoagent@"+queue_name;
				factory=(QueueConnectionFactory)Class.forName(provider_name).newInstance();
				connection=factory.createQueueConnection();
				session=connection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
				queue=session.createQueue(queue_name);
				sender=session.createSender(queue);
				connection.start();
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
				snd_message.setText("(INFORM\n :sender (agent-identifier :name barney@http://barneys.com/acc :addresses (sequence http://barneys.com/acc))\n :receiver (set\n (agent-identifier\n  :name "+agent_name+"\n  :addresses (sequence "+queue_name+")\n ) )\n :content  "+str+"\n :language  PlainText)");
				// The dot is printed before sending, so the first dot appears before the first
				// message. A failing pass leaves i unchanged, so repeated failures at a multiple
				// of 100 print a dot on each retry.
				if(i%100==0){
					System.out.print(".");
				}
				sender.send(snd_message);
				connection.close();
				i++;
			}
			catch(Exception exc){
				exc.printStackTrace();
				// The null check covers a failure that comes before any connection has been
				// created.
				try{ if(connection!=null) connection.close(); }
				catch(Exception cexc){ cexc.printStackTrace(); }
			}
		}
	}

	public final static void main(String[] args) {
		// At least three arguments are needed. The arguments from index 2 on are joined, each
		// followed by a space.
		if(args.length>=3){
			StringBuffer sb=new StringBuffer();
			// For example, the arguments a b hello world give the content "hello world ", ending
			// in a space.
			for(int i=2;i<args.length;i++) sb.append(args[i]).append(" ");
			new SimpleSender(args[0],args[1],sb.toString());
		}
		else System.out.println("usage: SimpleSender <provider name> <receiving address> <message text... >");
	}
}
