/*
 * Implements a JMS QueueSender bound to one BasicQueue and its owning BasicQueueSession. It keeps
 * per-sender defaults for delivery mode, priority and time to live, and every send form picks a
 * queue and those settings and hands them to the session's send. The session then checks its own
 * state and passes the message to the connection. Closing moves the sender from opened through
 * closing to closed and asks the session to forget it.
 */
package jamr.jms.basic;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;

import org.apache.log4j.Logger;

public class BasicQueueSender
  implements QueueSender {

  public static Logger logger = Logger.getLogger( BasicQueueSender.class );

  public static final int STATE_OPENED  = 0;
  public static final int STATE_CLOSING = 1;
  public static final int STATE_CLOSED  = 2;

  boolean message_id_disabled    = true;
  boolean message_stamp_disabled = true;
  /**
   * Defaults for the send forms that take no explicit mode, priority or time to live; the setters
   * store any value without a range check, and later sends carry whatever was last set.
   */
  int     default_delivery_mode  = DeliveryMode.PERSISTENT;
  int     default_priority       = Message.DEFAULT_PRIORITY;
  long    default_time_to_live   = Message.DEFAULT_TIME_TO_LIVE;

  BasicQueue  default_queue;

  BasicQueueSession session;

  /**
   * Only moves forward, OPENED to CLOSING to CLOSED, and is changed only under this object's
   * monitor.
   */
  int state = STATE_OPENED;

  public BasicQueueSender( BasicQueueSession xsession, BasicQueue xqueue ) {

    default_queue = xqueue;
    session       = xsession;

  }

  public void setDisableMessageID(boolean value)
    throws JMSException {

    message_id_disabled = value;

  }

  public boolean getDisableMessageID()
    throws JMSException {

    return message_id_disabled;

  }

  public void setDisableMessageTimestamp(boolean value)
    throws JMSException {

    message_stamp_disabled = value;

  }

  public boolean getDisableMessageTimestamp()
    throws JMSException {

    return message_stamp_disabled;

  }

  public void setDeliveryMode(int deliveryMode)
    throws JMSException {

    default_delivery_mode = deliveryMode;

  }

  public int getDeliveryMode()
    throws JMSException {

    return default_delivery_mode;

  }

  public void setPriority(int defaultPriority) 
    throws JMSException {

    default_priority = defaultPriority;

  }

  public int getPriority()
    throws JMSException {

    return default_priority;

  }

  public void setTimeToLive(long timeToLive) 
    throws JMSException {

    default_time_to_live = timeToLive;

  }

  public long getTimeToLive()
    throws JMSException {

    return default_time_to_live;

  }

  public void close()
    throws JMSException {

    boolean need_close = false;

    // Testing and advancing the state in one synchronized block lets exactly one caller win. A
    // concurrent or later caller sees CLOSING or CLOSED and returns at once, without waiting for
    // the first to finish.
    synchronized( this ) {
      if( state == STATE_OPENED ) {
        state      = STATE_CLOSING;
        need_close = true;
      }
    }
    if( need_close ) {
      // Runs outside this object's monitor, and the state stays CLOSING for the whole call.
      doClose();
      synchronized( this ) {
        state      = STATE_CLOSED;
      }
    }

  }

  public void doClose()
    throws JMSException {

    logger.debug( "queue sender doing close" );

    // The session removes this sender from its list and deregisters its queue with the connection,
    // except while the session itself is closing.
    session.close( this );

  }

  public Queue getQueue()
    throws JMSException {

    return default_queue;

  }

  public Destination getDestination()
    throws JMSException {

    return getQueue();

  }

  public void send(Message message)
    throws JMSException {

    // Nothing is checked on the sender here; session.send calls checkState, so sending after the
    // session has begun closing throws IllegalStateException.
    session.send( message, 
                  default_queue, 
                  default_delivery_mode, 
                  default_priority, 
                  default_time_to_live );

  }

  public void send( Message message,
                    int defaultDeliveryMode,
                    int defaultPriority,
                    long defaultTimeToLive )
    throws JMSException {

    session.send( message, 
                  default_queue, 
                  defaultDeliveryMode, 
                  defaultPriority, 
                  defaultTimeToLive );

  }

  public void send(Queue queue, Message message)
    throws JMSException {

    // Sends to the given queue with this sender's defaults; default_queue plays no part.
    session.send( message, 
                  queue, 
                  default_delivery_mode, 
                  default_priority, 
                  default_time_to_live );

  }

  public void send(Queue queue, 
                   Message message,
                   int defaultDeliveryMode,
                   int defaultPriority,
                   long defaultTimeToLive )
    throws JMSException {

    session.send( message, 
                  queue, 
                  defaultDeliveryMode, 
                  defaultPriority, 
                  defaultTimeToLive );

  }

  public void send(Destination destination, Message message)
    throws JMSException {

    // A Destination that is not a Queue fails this cast with ClassCastException before anything is
    // sent.
    send( (Queue)destination, message );

  }

  public void send(Destination destination,
                   Message message,
                   int defaultDeliveryMode,
                   int defaultPriority,
                   long defaultTimeToLive )
    throws JMSException {

    send( (Queue)destination, message, defaultDeliveryMode, defaultPriority, defaultTimeToLive );

  }

}
