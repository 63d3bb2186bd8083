/*
 * Abstract QueueConnectionFactory whose subclasses create the queue connections; the JMS 1.1
 * createConnection forms simply return those, passing any user name and password on unchanged.
 * factory and location are plain bean properties that this class only stores and returns, with no
 * effect on how connections are created here.
 */
package jamr.jms.basic;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

public abstract class BasicQueueConnectionFactory implements QueueConnectionFactory
{
  public abstract QueueConnection createQueueConnection() throws JMSException;
  public abstract QueueConnection createQueueConnection(String userName, String password) throws JMSException;

  /** JMS 1.1 form of createQueueConnection. */
  public Connection createConnection() throws JMSException
  {
    return createQueueConnection();
  }

  /** JMS 1.1 form of createQueueConnection. */
  public Connection createConnection(String userName, String password) throws JMSException
  {
    return createQueueConnection(userName, password);
  }
  
  String factory;
  String location;
  
  public String getFactory()
  {
      return this.factory;
  }
  
  public void setFactory(final String factory)
  {
      this.factory = factory;
  }
  
  public String getLocation()
  {
      return this.location;
  }
  
  public void setLocation(final String location)
  {
      this.location = location;
  }
}
