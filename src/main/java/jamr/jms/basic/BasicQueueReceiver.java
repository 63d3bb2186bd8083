/*
 * Queue consumer bound to one session and one queue that hands every receive and all listener
 * handling to the session, passing its queue for receives and itself for listener calls. close
 * lets only the first caller move the receiver from OPENED to CLOSING under the lock; that caller
 * runs doClose outside the lock, which clears the listener and then detaches the receiver through
 * session.close(this), and marks it CLOSED afterwards. Any later close call finds a state other
 * than OPENED and does nothing.
 */
package jamr.jms.basic;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;

import org.apache.log4j.Logger;

public class BasicQueueReceiver implements QueueReceiver
{
  static public Logger logger = Logger.getLogger(BasicQueueReceiver.class);

  public static final int STATE_OPENED = 0;
  public static final int STATE_CLOSING = 1;
  public static final int STATE_CLOSED = 2;

  BasicQueueSession session;
  BasicQueue queue;
  String selector;
  MessageListener msg_listener;
  int state = STATE_OPENED;

  public BasicQueueReceiver(BasicQueueSession session, BasicQueue queue)
  {
    this.session = session;
    this.queue = queue;
  }

  public Queue getQueue() throws JMSException 
  {
    return queue;
  }
  
  public String getMessageSelector() throws JMSException 
  {
    return selector;
  }

  public MessageListener getMessageListener() throws JMSException 
  {
    return session.getMessageListener(this);
  }
  
  public void setMessageListener(MessageListener listener) throws JMSException 
  {
    logger.debug("queue receiver setting ml " + listener);
    session.setMessageListener(this, listener);
  }

  public Message receive() throws JMSException 
  {
    return session.receive(queue, 0L);
  }
  
  public Message receive(long timeout) throws JMSException 
  {
    return session.receive(queue, timeout);
  }

  public Message receiveNoWait() throws JMSException 
  {
    return session.receiveNoWait(queue);
  }

  public void close() throws JMSException
  {
    boolean need_close = false;

    synchronized(this)
    {
      if ( state == STATE_OPENED )
      {
	state = STATE_CLOSING;
	need_close = true;
      }
    }
    
    if ( need_close )
    {
      // If doClose throws, the state stays CLOSING and later close calls return without retrying.
      doClose();
      synchronized(this)
      {
	state = STATE_CLOSED;
      }
    }
  }

  public void doClose() throws JMSException
  {
    logger.debug("queue receiver doing close");
    session.setMessageListener(this, null);
    session.close(this);
  }
}
