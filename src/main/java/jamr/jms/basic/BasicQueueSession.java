/*
 * Implements a queue-only JMS session over a BasicQueueConnection: it creates text messages,
 * senders and receivers, and passes their sends and receives to the connection. Each sender or
 * receiver is kept in a vector and its queue is registered with the connection; it is removed and
 * deregistered when it closes. Message listeners, either one for the whole session or one per
 * receiver, are served by a background thread running run. That thread is started by the first
 * listener and flagged to stop when none remain or the session closes. Closing is guarded by
 * state_monitor, so one caller performs doClose while others wait for CLOSED.
 */
package jamr.jms.basic;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

import org.apache.log4j.Logger;

public class BasicQueueSession
  implements QueueSession, Runnable {

  public static Logger logger = Logger.getLogger( BasicQueueSession.class );

  public static final int STATE_OPENED  = 0;
  public static final int STATE_CLOSING = 1;
  public static final int STATE_CLOSED  = 2;

  /**
   * Advances OPENED to CLOSING to CLOSED, written only under state_monitor; checkState rejects
   * both later states.
   */
  int              state = STATE_OPENED;
  BasicQueueConnection connection;
  /**
   * session_listener and processing_thread_exit are set under this object's monitor and read by
   * the processing thread without it, hence volatile.
   */
  volatile MessageListener  session_listener;
  /**
   * Senders and receivers created by this session and not yet closed; doClose closes each in turn.
   */
  Vector           senders; 
  Vector           receivers;
  /**
   * Set by a caller blocked in waitForClosed, so setClosed knows it must notify.
   */
  boolean          pending_close = false;
  /**
   * Guards state and the close handshake apart from the session's own monitor, so close does not
   * queue behind the synchronized create and receive methods.
   */
  Object           state_monitor = new Object();
  /**
   * Maps each BasicQueueReceiver to its listener; run takes this table's lock whenever it pulls an
   * entry.
   */
  Hashtable        message_listeners = new Hashtable();
  volatile boolean processing_thread_exit = false;
  /**
   * Set to null whenever the thread is flagged to exit, so the next listener starts a fresh
   * thread.
   */
  Thread           processing_thread;

  public BasicQueueSession(BasicQueueConnection xconnection) {

    senders   = new Vector(); 
    receivers = new Vector(); 
    connection = xconnection;

  }

  public synchronized BytesMessage createBytesMessage()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized MapMessage createMapMessage() 
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized Message createMessage()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized ObjectMessage createObjectMessage()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized ObjectMessage createObjectMessage(Serializable object)
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized StreamMessage createStreamMessage()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized TextMessage createTextMessage()
    throws JMSException {

    BasicTextMessage res = new BasicTextMessage();

    return res;

  }

  public synchronized TextMessage createTextMessage(String text)
    throws JMSException {

    BasicTextMessage res = new BasicTextMessage();

    res.setText( text );

    return res;

  }

  public synchronized boolean getTransacted() 
    throws JMSException {

    return false;

  }

  public synchronized void commit() 
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized void rollback()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public void close()
    throws JMSException {

    boolean need_close = false;

    synchronized( state_monitor ) {
      // A caller arriving while another close is in progress blocks until that close reaches
      // CLOSED. It then finds the state no longer OPENED and returns without closing again.
      if( state == STATE_CLOSING ) {
        waitForClosed();
      }
      // Only the caller that moves OPENED to CLOSING gets need_close and runs doClose.
      if( state == STATE_OPENED ) {
        state      = STATE_CLOSING;
        need_close = true;
      }
    }
    if( need_close ) {
      // doClose runs outside state_monitor because the child close calls it makes take
      // state_monitor themselves.
      doClose();
      setClosed();
    }

  }

  public void setClosed() {

    synchronized( state_monitor ) {
      state = STATE_CLOSED;
      // notifyAll is issued only when some caller has registered as waiting.
      if( pending_close ) {
        state_monitor.notifyAll();
      }
    }

  }

  public void waitForClosed()
    throws JMSException {

    try {
      synchronized( state_monitor ) {
        pending_close = true;
        while( state != STATE_CLOSED ) {
          // wait releases every hold on state_monitor, including the one close already has, so
          // setClosed can enter and notify.
          state_monitor.wait();
        }
      }
    } catch( InterruptedException iexc ) {
      // Interruption is reported as a JMSException carrying the InterruptedException's text.
      throw new JMSException( iexc.toString() );
    } 

  }

  public synchronized void checkState()
    throws JMSException {

    synchronized( state_monitor ) {
      // CLOSING counts as closed too, so no new work starts once close has begun.
      if( state == STATE_CLOSED ||
          state == STATE_CLOSING ) {
        throw new javax.jms.IllegalStateException("Illegal method call in state CLOSED !");
      }
    }   

  }

  public void doClose() {

    logger.debug( "queue session doing close" );

    // The processing thread stops with the session, whatever listeners are still set.
    processing_thread_exit = true;

    // With the state at CLOSING, each sender's close reaches close(BasicQueueSender), which leaves
    // the vector untouched, so the indices in this loop stay valid.
    for( int i = 0; i < senders.size(); i++ ) {
      BasicQueueSender bqs = (BasicQueueSender)senders.elementAt( i );
      // A failing child close is swallowed so the remaining senders and receivers are still
      // closed.
      try {
        bqs.close();
      } catch( JMSException jexc ) {
      }
    }

    for( int i = 0; i < receivers.size(); i++ ) {
      BasicQueueReceiver bqr = (BasicQueueReceiver)receivers.elementAt( i );
      try {
        bqr.close();
      } catch( JMSException jexc ) {
      }
    }

    connection.close( this );

    logger.debug( "queue session doing done" );

  }

  public synchronized void recover()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized MessageListener getMessageListener()
    throws JMSException {

    checkState();

    return session_listener;

  }

  /**
   * A null listener flags the processing thread to exit unless receivers still have listeners. A
   * non-null one starts the thread if none is recorded.
   */
  public synchronized void setMessageListener(MessageListener listener)
    throws JMSException {

    checkState();

    session_listener = listener;
    if( session_listener == null ) {
      // For example, clearing the session listener while two receivers still have listeners keeps
      // the thread running, and run switches to polling their queues. With no receiver listeners,
      // the thread is flagged to stop.
      if( message_listeners.size() == 0 ) {
        processing_thread_exit = true;
        processing_thread      = null;
      }
    } else {
      // A thread is started only when none is recorded. Replacing the listener while one runs is
      // picked up by run on its next pass.
      if( processing_thread == null ) {
        logger.debug( "queue session processing thread initiating" );
        processing_thread_exit = false;
        processing_thread = new Thread( this,  "PT" );
        processing_thread.start();
      }
    }

  }

  public synchronized Queue createQueue( String queueName )
    throws JMSException {

    return connection.createQueue( queueName );

  }

  public synchronized QueueReceiver createReceiver( Queue queue ) 
    throws JMSException {

    checkState();

    // Only a BasicQueue is accepted; another Queue type gets a JMSException naming its class, and
    // a null queue fails with NullPointerException on getClass.
    if( queue instanceof BasicQueue ) {
      logger.debug( "queue session creating receiver" );
      BasicQueueReceiver res = new BasicQueueReceiver( this, (BasicQueue)queue );
      // The receiver is tracked for doClose and its queue registered as incoming;
      // close(BasicQueueReceiver) reverses both.
      receivers.addElement( res );
      connection.registerIncomingQueue( queue );

      return res;
    } else {

      throw new JMSException( "Cannot create receiver on " + queue.getClass().getName() + " !" );

    }

  }

  public synchronized QueueReceiver createReceiver( Queue queue, String messageSelector )
    throws JMSException {

    // Delegates to the single-argument form; the selector string is not passed on.
    return createReceiver( queue );
    
  }

  public synchronized QueueSender createSender( Queue queue ) 
    throws JMSException {

    checkState();

    if( queue instanceof BasicQueue ) {
      BasicQueueSender res = new BasicQueueSender( this, (BasicQueue)queue );

      // Tracked for doClose and its queue registered as outgoing; close(BasicQueueSender) reverses
      // both.
      senders.addElement( res );
      connection.registerOutgoingQueue( queue );

      return res;
    } else {

      throw new JMSException( "Cannot create sender on " + queue.getClass().getName() + " !" );
    }

  }
    
  public synchronized QueueBrowser createBrowser(Queue queue)
    throws JMSException {

    throw new JMSException( "Not implemented !" );

  }

  public synchronized QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException {

    throw new JMSException( "Not implemented !" );

  }

  public synchronized TemporaryQueue createTemporaryQueue()
    throws JMSException {

    throw new JMSException( "Not implemented !" );

  }

  // JMS 1.1 members: the destination forms hand on to the queue forms.

  public synchronized MessageProducer createProducer( Destination destination )
    throws JMSException {

    // A Destination that is not a Queue fails the cast with ClassCastException.
    return createSender( (Queue)destination );

  }

  public synchronized MessageConsumer createConsumer( Destination destination )
    throws JMSException {

    return createReceiver( (Queue)destination );

  }

  public synchronized MessageConsumer createConsumer( Destination destination, String messageSelector )
    throws JMSException {

    return createReceiver( (Queue)destination, messageSelector );

  }

  public synchronized MessageConsumer createConsumer( Destination destination, String messageSelector, boolean noLocal )
    throws JMSException {

    // noLocal is dropped, making this the same call as the two-argument consumer form.
    return createReceiver( (Queue)destination, messageSelector );

  }

  public synchronized int getAcknowledgeMode()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized Topic createTopic( String topicName )
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized TopicSubscriber createDurableSubscriber( Topic topic, String name )
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized TopicSubscriber createDurableSubscriber( Topic topic, String name, String messageSelector, boolean noLocal )
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized TemporaryTopic createTemporaryTopic()
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  public synchronized void unsubscribe( String name )
    throws JMSException {

    throw new JMSException("Not Implemented !");

  }

  /**
   * Delivery loop. When a session-wide listener is set it takes precedence over the per-receiver
   * listeners. It ends once flagged to exit or once the connection is closed.
   */
  public void run()
  {

    // Both exit conditions are rechecked before every pass, with the connection's state read
    // straight from its field.
    while( ! processing_thread_exit && connection.state != BasicQueueConnection.STATE_CLOSED ) {
      if( session_listener != null ) {
        // a session-wide listener receives from any queue
        try {
          Message msg = connection.receive( null, 0 );

          if( msg != null ) {
            // onMessage runs on this thread, so a slow listener delays every later delivery.
            session_listener.onMessage( msg );
          }
        } catch( JMSException exc ) {
          // A JMSException from receive or the listener is logged and the loop carries on.
          logger.error( exc.getMessage(), exc );
        }
      } else {
        // otherwise poll the queue of each receiver that has a listener
        Enumeration en = message_listeners.keys();

        while( en.hasMoreElements() ) {
          // Checked per receiver as well, so a close or listener removal stops the thread partway
          // through a pass rather than after every queue is polled.
          if( processing_thread_exit ) {
            return;
          }
          BasicQueueReceiver bqr = null;
          MessageListener    ml  = null;
          synchronized( message_listeners ) {
            bqr = (BasicQueueReceiver)en.nextElement();
            ml = (MessageListener)message_listeners.get(bqr);
          }
          // The receiver's listener was removed since the keys were taken: nothing to poll for.
          if( ml == null ) {
            continue;
          }
          try {
            Queue q = bqr.getQueue();
            // Each receiver's own queue is polled once per pass; for example, receivers on queues
            // A and B each get one receive call per pass.
            Message msg = connection.receive( q, 0 );
            if( msg != null ) {
              ml.onMessage( msg );
            }
          } catch( JMSException exc ) {
            logger.error( exc.getMessage(), exc );
          }
        }
      }

    }

  }

  /**
   * Per-receiver listener registry. A null listener removes the receiver's entry, and once no
   * entries remain and no session-wide listener is set the thread is flagged to exit. A non-null
   * listener starts the thread if none is recorded.
   */
  public synchronized void setMessageListener( BasicQueueReceiver bqr, MessageListener ml ) 
  {

    if( ml == null ) {
      message_listeners.remove( bqr );
      // For example, removing the last of two receiver listeners with no session listener empties
      // the table, so the thread is flagged to stop and forgotten. Removing only the first leaves
      // it running.
      if( message_listeners.size() == 0 && session_listener == null ) {
        logger.debug( "processing thread exiting" );

        processing_thread_exit = true;
        processing_thread      = null;
      }
    } else {
      // put replaces any earlier listener for the same receiver; run sees the new one at its next
      // lookup.
      message_listeners.put( bqr, ml );
      if( processing_thread == null ) {
        logger.debug( "processing thread initiating" );

        processing_thread_exit = false;
        processing_thread = new Thread( this, "PT" );
        processing_thread.start();
      }
    }

  }

  public synchronized MessageListener getMessageListener( BasicQueueReceiver bqr ) 
    throws JMSException
  {

    // Returns null when the receiver has no listener registered.
    return (MessageListener)message_listeners.get( bqr );

  }

  public synchronized Message receive(BasicQueue queue, long timeout) 
    throws JMSException {

    // The session monitor is held for the whole connection.receive call, so other synchronized
    // session methods wait until it returns.
    checkState();
    
    return connection.receive( queue, timeout );

  }

  public synchronized Message receiveNoWait(BasicQueue queue)
    throws JMSException {

    checkState();

    return connection.receiveNoWait( queue );

  }

  public void send(Message message, 
                   Queue queue, 
                   int deliveryMode, 
                   int priority,
                   long timeToLive) 
    throws JMSException {

    // send itself is not synchronized, but checkState is, so a send briefly takes the session
    // monitor before delivering.
    checkState();

    connection.send( message, queue, deliveryMode, priority, timeToLive );

  }

  public void close( BasicQueueSender bqs ) 
    throws JMSException {

    synchronized( state_monitor ) {
      // While the session is closing, doClose is looping over senders, so removal and
      // deregistration are skipped to keep its indices valid.
      if( state != STATE_CLOSING ) {
        senders.removeElement( bqs );
        connection.deregisterOutgoingQueue( bqs.getQueue() );
      }
    }

  }

  public void close( BasicQueueReceiver bqr ) 
    throws JMSException {

    synchronized( state_monitor ) {
      // Same rule as for senders: no removal or deregistration while the session is closing.
      if( state != STATE_CLOSING ) {
        receivers.removeElement( bqr );
        connection.deregisterIncomingQueue( bqr.getQueue() );
      }
    }

  }

}
