/*
 * Listens on one JMS queue and counts messages. It prints a dot for every 100th message and ends
 * the process on reaching the limit. The constructor loads the factory by class name and registers
 * this object as listener, then starts the connection so delivery begins.
 */
package jamr.jms.test;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;

public class SimpleReceiver 
implements MessageListener{

	QueueConnectionFactory factory;
	QueueConnection connection;
	QueueSession session;
	Queue queue;
	QueueReceiver receiver;
	/**
	 * With limit 1000000, the program prints 10000 dots before it exits.
	 */
	int count=0,limit=1000000;
	
	public SimpleReceiver(String provider_name,String queue_name) {
		super();
		try{
			// jms startup
			factory=(QueueConnectionFactory)Class.forName(provider_name).newInstance();
			connection=factory.createQueueConnection();
			session=connection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
			queue=session.createQueue(queue_name);
			receiver=session.createReceiver(queue);
			receiver.setMessageListener(this);
			// enabled dispatch messaging !
			connection.start();
		}
		catch(Exception exc){
			exc.printStackTrace();
		}
	}

	public void onMessage(Message msg) {
		count++;
		if(count%100==0){
			System.out.print(".");
		}
		if(count == limit){
			System.exit(0);
		}
	}

	public final static void main(String[] args) {
		if(args.length>=2){
			new SimpleReceiver(args[0],args[1]);
		}
		else System.out.println("usage: SimpleReceiver <provider name> <listening address>");
	}
}
