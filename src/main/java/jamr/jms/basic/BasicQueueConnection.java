/*
 * Abstract QueueConnection that runs the connection lifecycle as a state machine, while subclasses
 * supply the transport through doStart, doStop, doClose, doReceive, doReceiveNoWait, doSend and
 * the queue registration hooks. start, stop and close decide under the object lock which
 * transition the caller owns, mark it with setState, then run the do-method outside the lock.
 * Callers that find a transition in progress block in waitForState until setState reports the
 * state they need. pending counts waiters per state, so setState wakes threads only when someone
 * waits for the new state or the connection is CLOSED.
 */
package jamr.jms.basic;

import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.log4j.Logger;

public abstract class BasicQueueConnection implements QueueConnection 
{
  static public Logger logger = Logger.getLogger(BasicQueueConnection.class);

  /**
   * The constants double as indexes into pending, so they must stay within 0..5 to match its
   * length.
   */
  public static final int STATE_INITIAL = 0;
  public static final int STATE_STARTING = 1;
  public static final int STATE_STARTED = 2;
  public static final int STATE_STOPPING = 3;
  public static final int STATE_CLOSING = 4;
  public static final int STATE_CLOSED = 5;

  /**
   * Static, so all connections share one metadata object, built on the first request under the
   * class lock.
   */
  static BasicConnectionMetaData meta_data;
  protected int state = STATE_INITIAL;
  String client_id;
  ExceptionListener exc_listener;
  /**
   * Number of threads waiting in waitForState for each state, indexed by state constant; touched
   * only inside synchronized methods.
   */
  int pending [] = new int[6];

  Vector sessions;
  /**
   * Queue set by createConnectionConsumer; receive and receiveNoWait fall back to it when given a
   * null queue.
   */
  Queue connection_q;

  public BasicQueueConnection()
  {
    for(int i = 0; i < pending.length; i++)
      pending[i] = 0;
    sessions = new Vector();
  }

  public String getClientID() throws JMSException 
  { 
    return client_id; 
  }
  
  public void setClientID(String clientID) throws JMSException 
  {
    client_id = clientID; 
  }

  public ConnectionMetaData getMetaData() throws JMSException 
  {
    synchronized(BasicQueueConnection.class)
    {
      if ( meta_data == null )
        meta_data = new BasicConnectionMetaData("jamr.jms.unknown",0,1,0); 

      return meta_data;
    }
  }

  public ExceptionListener getExceptionListener() throws JMSException 
  {
    return exc_listener;
  }
  
  public void setExceptionListener(ExceptionListener listener) throws JMSException 
  {
    exc_listener = listener;
  }
  
  /**
   * Waits out a stop in progress first. Only the thread that moves the state from INITIAL to
   * STARTING calls doStart; in any other state the call returns with no effect. A failed doStart
   * leaves the connection in INITIAL.
   */
  public void start() throws JMSException 
  {
    boolean need_start = false;

    synchronized(this) 
    {
      if ( state == STATE_STOPPING )
	waitForState(STATE_INITIAL);
    
      if ( state == STATE_INITIAL )
      {
	// valid
	setState(STATE_STARTING);
	need_start = true;
      }
    }

    if ( need_start )
    {
      try
      {
        doStart();
      }
      catch(JMSException exc)
      {
        setState(STATE_INITIAL);
        throw exc;
      }
      setState(STATE_STARTED);
    }
  }

  public abstract void doStart() throws JMSException;

  public void stop() throws JMSException 
  {
    boolean need_stop = false;
    synchronized(this) 
    {
      // A stop that arrives while start is running waits for STARTED, so doStop never runs
      // alongside doStart.
      if ( state == STATE_STARTING )
	waitForState(STATE_STARTED);

      // Only the caller that moves STARTED to STOPPING runs doStop; a caller finding STOPPING
      // waits for INITIAL and returns, and INITIAL or CLOSED leaves nothing to do.
      if ( state == STATE_STARTED )
      {
	setState(STATE_STOPPING);
	need_stop = true;
      }
      else if ( state == STATE_STOPPING )
	waitForState(STATE_INITIAL);
    }

    if ( need_stop )
    {
      // Runs outside the lock so other threads can take it meanwhile; the following
      // setState(INITIAL) releases any start waiting on this stop.
      doStop();
      setState(STATE_INITIAL);
    }
  }

  public abstract void doStop() throws JMSException;

  /**
   * The loop re-checks the state after each wakeup because notifyAll also wakes threads waiting
   * for other states. CLOSED is final, so it ends every wait. An interrupt is turned into a
   * JMSException.
   */
  public synchronized void waitForState(int waiting_state) throws JMSException
  {
    switch ( waiting_state )
    {
      case STATE_INITIAL:
	logger.debug("waiting for INITIAL");
	break;
      case STATE_STARTING:
	logger.debug("waiting for STARTING");
	break;
      case STATE_STARTED:
	logger.debug("waiting for STARTED");
	break;
      case STATE_STOPPING:
	logger.debug("waiting for STOPPING");
	break;
      case STATE_CLOSING:
	logger.debug("waiting for CLOSING");
	break;
      case STATE_CLOSED:
	logger.debug("waiting for CLOSED");
	break;
    }

    try
    {
      pending[waiting_state]++;
      // wait releases the object lock, letting the synchronized setState change the state while
      // this thread waits.
      while ( state != waiting_state && state != STATE_CLOSED )
 	this.wait();
      pending[waiting_state]--;
    }
    catch(InterruptedException iexc)
    {
      throw new JMSException(iexc.toString());
    }
  }

  public synchronized void setState(int new_state)
  {
    switch ( new_state )
    {
      case STATE_INITIAL:
	logger.debug("setted state INITIAL");
	break;
      case STATE_STARTING:
	logger.debug("setted state STARTING");
	break;
      case STATE_STARTED:
	logger.debug("setted state STARTED");
	break;
      case STATE_STOPPING:
	logger.debug("setted state STOPPING");
	break;
      case STATE_CLOSING:
	logger.debug("setted state CLOSING");
	break;
      case STATE_CLOSED:
	logger.debug("setted state CLOSED");
	break;
    }

    state = new_state;
    // Example: a receive blocked for STARTED has raised pending[STATE_STARTED] to 1, so
    // setState(STATE_STARTED) calls notifyAll; with no waiters for the new state the wakeup is
    // skipped. CLOSED always wakes, since every wait also ends on CLOSED.
    if ( pending[new_state] > 0 || new_state == STATE_CLOSED )
      notifyAll();
  }



  
  public void close() throws JMSException 
  {
    boolean need_stop = false;
    boolean need_close = false;
    
    synchronized(this) 
    {
      // Waiting out STARTING or STOPPING first means the decision below sees a settled state:
      // STARTED runs doStop then doClose, INITIAL runs only doClose, CLOSING waits for the other
      // closer, CLOSED does nothing.
      if ( state == STATE_STARTING )
	waitForState(STATE_STARTED);

      if ( state == STATE_STOPPING )
	waitForState(STATE_INITIAL);

      if ( state == STATE_STARTED )
      {
	setState(STATE_CLOSING);
	need_stop = true;
	need_close = true;
      }
      else if ( state == STATE_INITIAL )
      {
	setState(STATE_CLOSING);
	need_close = true;
      }
      else if ( state == STATE_CLOSING )
      {
	waitForState(STATE_CLOSED);
      }
    }
  
    if ( need_close )
    {
      if ( need_stop )
	doStop();
      doClose();
      // Setting CLOSED wakes every waiter, including receive calls blocked for STARTED, which then
      // return null.
      setState(STATE_CLOSED);
    }
  }

  public abstract void doClose() throws JMSException;

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException 
  {
    // Each session stays in sessions until close(session) removes it.
    BasicQueueSession res = new BasicQueueSession(this); /* ignor params for now */
    sessions.addElement(res);
    return res;
  }
  
  public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool,
      							 int maxMessages) throws JMSException 
  {
    // Replaces any earlier connection queue and registers the new one as incoming with the
    // subclass before the consumer is built.
    connection_q = queue;
    logger.debug("connection consumer created for " + queue);
    registerIncomingQueue(connection_q);
    return new BasicConnectionConsumer(sessionPool);
  }

  // JMS 1.1 members: the destination forms hand on to the queue forms.

  public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    return createQueueSession(transacted, acknowledgeMode);
  }

  public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
                                                     ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
    // A Destination that is not a Queue fails this cast with ClassCastException.
    return createConnectionConsumer((Queue) destination, messageSelector, sessionPool, maxMessages);
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector,
                                                            ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
    throw new JMSException("Not Implemented !");
  }

  public abstract Queue createQueue(String queueName) throws JMSException;
  public abstract void registerOutgoingQueue(Queue queue) throws JMSException;
  public abstract void deregisterOutgoingQueue(Queue queue) throws JMSException;
  public abstract void registerIncomingQueue(Queue queue) throws JMSException;
  public abstract void deregisterIncomingQueue(Queue queue) throws JMSException;

  public void close(BasicQueueSession session)
  {
    /* if no state change, then cleaup */
    synchronized(this)
    {
      // While the connection is CLOSING the sessions list is left unchanged.
      if ( state != STATE_CLOSING )
      {
	sessions.removeElement(session);
      }
    }
  }

  /**
   * Blocks until the connection is STARTED; once it is closed this returns null. A null queue
   * means connection_q.
   */
  public Message receive(Queue queue, long timeout) throws JMSException 
  {
    synchronized(this)
    {
      // The wait releases the lock, and doReceive runs after the block, so a slow receive does not
      // hold up start, stop or close.
      if ( state != STATE_STARTED )
	waitForState(STATE_STARTED);
      if ( state == STATE_CLOSED )
	return null;
    }

    if ( queue == null )
      return doReceive(connection_q, timeout);
    else
      return doReceive(queue, timeout);

  }
  
  public Message receiveNoWait(Queue queue) throws JMSException
  {
    synchronized(this)
    {
      // Unlike receive, this never waits: any state other than STARTED raises JMSException.
      if ( state != STATE_STARTED )
	throw new JMSException("receiveNoWait can be called only in STARTED state !");
    }
    
    if ( queue == null )
      return doReceiveNoWait(connection_q);
    else
      return doReceiveNoWait(queue);
  }

  public abstract Message doReceive(Queue queue, long timeout) throws JMSException;
  public abstract Message doReceiveNoWait(Queue queue) throws JMSException;

  public void send(Message msg, Queue queue, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
    // The header fields are written onto the message before doSend, so the transport sees the
    // destination, delivery mode, priority and expiry.
    msg.setJMSDestination(queue);
    msg.setJMSDeliveryMode(deliveryMode);
    msg.setJMSPriority(priority);
    // Absolute expiry time: timeToLive 60000 sent at time 1000 gives 61000. A timeToLive of 0
    // means the message never expires, which JMS writes as expiration 0.
    msg.setJMSExpiration(timeToLive == 0 ? 0 : System.currentTimeMillis() + timeToLive);
    doSend(queue, msg);
  }

  public abstract void doSend(Queue queue, Message msg) throws JMSException;
}
