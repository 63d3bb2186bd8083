/*
 * Holds the ServerSessionPool given at construction and returns it on request. close only logs at
 * debug level and releases nothing.
 */
package jamr.jms.basic;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;

import org.apache.log4j.Logger;

/** Default implementation of the ConnectionConsumer interface.
 */
public class BasicConnectionConsumer implements ConnectionConsumer{
    public static Logger logger = Logger.getLogger(BasicConnectionConsumer.class);
    /**
     * Package-private and set once by the constructor.
     */
    ServerSessionPool ssp;
    

    public BasicConnectionConsumer(ServerSessionPool ssp){
        this.ssp = ssp;
    }
    public ServerSessionPool getServerSessionPool() throws JMSException{
        return ssp;
    }
    public void close() throws JMSException{
        logger.debug("bcc closing...");
    }
}
