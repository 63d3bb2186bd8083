package jamr.jms.http;

import jamr.fipa.BasicFipaMessage;
import jamr.fipa.FJCodec;
import jamr.fipa.FipaMessage;
import jamr.jms.basic.BasicPerformanceMeter;
import jamr.jms.basic.BasicQueueConnection;
import jamr.jms.basic.BasicTextMessage;
import jamr.jms.codec.HTTPCodec;
import jamr.util.BlockingPool;
import jamr.util.LinkedQueue;
import jamr.util.Pool;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

import org.apache.log4j.Logger;

/**
 * JMS queue connection that carries FIPA messages over HTTP. Each outgoing queue gets one
 * HTTPClient, shared through a reference count in clt2no. Incoming queues are grouped by their
 * server queue: each server queue has one HTTPServer and one inbound LinkedQueue, and every
 * incoming queue that resolves to it shares both. Encoding and decoding borrow codecs from a
 * shared pool.
 */
public class HTTPQueueConnection extends BasicQueueConnection implements HTTPHandler, HTTPSource, BasicPerformanceMeter { 
    /** logger */
    static public Logger logger = Logger.getLogger( HTTPQueueConnection.class );
    /** default persistence */
    public static final boolean DEFAULT_PERSISTENCE   = false;
    /** default proxy URL */
    public static final String DEFAULT_PROXY          = null;
    /** default codec class name */
    public static final String DEFAULT_CODEC_CLASS_NAME  = "jamr.jms.codec.XMLCodec";
    /** default codec pool size */
    public static final int DEFAULT_CODEC_POOL_SIZE   = 10;
    /** default client thread cache size */
    public static final int DEFAULT_CLIENT_CACHE_SIZE           = 10;
    /** default client  retry number for requests */
    public static final int DEFAULT_CLIENT_RETRY_NO             = 1;
    /** default client delay between two attempts for retrying requests */
    public static final long DEFAULT_CLIENT_RETRY_DELAY         = 3000;
    /** default client input buffer size */
    public static final int DEFAULT_CLIENT_INPUT_BUF_SIZE       = 4096;
    /** default client output buffer size */
    public static final int DEFAULT_CLIENT_OUTPUT_BUF_SIZE      = 4096;
    /** default client pipelining size */
    public static final int DEFAULT_CLIENT_PIPE_SIZE            = 50;
    /** default server retry number for responses */
    public static final int DEFAULT_SERVER_RETRY_NO             = 1;
    /** default server delay between attempts for retrying responses */
    public static final long DEFAULT_SERVER_RETRY_DELAY         = 1000;
    /** default server response wait delay */
    public static final int DEFAULT_SERVER_RESPONSE_WAIT_DELAY  = 15000;
    /** default server input buffer size */
    public static final int DEFAULT_SERVER_INPUT_BUF_SIZE       = 4096;
    /** default server output buffer size */
    public static final int DEFAULT_SERVER_OUTPUT_BUF_SIZE      = 4096;
    /** default server thread number */
    public static final int DEFAULT_SERVER_THREADS_NO           = 10;
    
    // static informations
    /** proxy URL */
    URL proxy;
    /** persistence */
    boolean persistence;
    /** codec class name */
    String codec_class_name;
    /** codec pool size */
    int codec_pool_size;
    /** client thread cache size */
    int client_cache_size;
    /** client  retry number for requests */
    int client_retry_no;
    /** client delay between two attempts for retrying requests */
    long client_retry_delay;
    /** client input buffer size */
    int client_input_buf_size;
    /** client output buffer size */
    int client_output_buf_size;
    /** client pipelining size */
    int client_pipe_size;
    /** server retry number for responses */
    int server_retry_no;
    /** server delay between attempts for retrying responses */
    long server_retry_delay;
    /** server response wait delay */
    int server_response_wait_delay;
    /** server input buffer size */
    int server_input_buf_size;
    /** server output buffer size */
    int server_output_buf_size;
    /** server thread number */
    int server_threads_no;
    // dynamic informations
    /** address to client cache */
    Hashtable addr2clt = new Hashtable();
    /** client to number of references */
    Hashtable clt2no   = new Hashtable();
    /** address to server queue */
    Hashtable addr2srvq = new Hashtable();
    /** server queue to server */
    Hashtable srvq2srv  = new Hashtable();
    /** codec_pool */
    Pool codec_pool;
    /** outgoing messages */
    Hashtable addr2out = new Hashtable();
    /** incoming messages */
    Hashtable srvq2in  = new Hashtable();
    
    /**
     * default constructor
     */
    public HTTPQueueConnection() throws JMSException {
        // Delegates with the defaults; DEFAULT_PROXY is null, so no proxy URL is set.
        this( DEFAULT_PROXY,
            DEFAULT_PERSISTENCE,
            DEFAULT_CODEC_CLASS_NAME,
            DEFAULT_CODEC_POOL_SIZE,
            DEFAULT_CLIENT_RETRY_NO,
            DEFAULT_CLIENT_RETRY_DELAY,
            DEFAULT_CLIENT_INPUT_BUF_SIZE,
            DEFAULT_CLIENT_OUTPUT_BUF_SIZE,
            DEFAULT_CLIENT_PIPE_SIZE,
            DEFAULT_SERVER_RESPONSE_WAIT_DELAY,
            DEFAULT_SERVER_INPUT_BUF_SIZE,
            DEFAULT_SERVER_OUTPUT_BUF_SIZE,
            DEFAULT_SERVER_THREADS_NO );
    }
    
    /**
     * custom constructor
     * @param str_proxy proxy URL
     * @param persistence persistence
     * @param codec_class_name codec class name
     * @param codec_pool_size codec pool size
     * @param client_retry_no client  retry number for requests
     * @param client_retry_delay client delay between two attempts for retrying requests
     * @param client_input_buf_size client input buffer size
     * @param client_output_buf_size client output buffer size
     * @param client_pipe_size client pipelining size
     * @param server_response_wait_delay server response wait delay
     * @param server_input_buf_size server input buffer size
     * @param server_output_buf_size server output buffer size
     * @param server_threads_no server thread number
     */
    public HTTPQueueConnection( String str_proxy,
                                boolean persistence,
                                String codec_class_name,
                                int codec_pool_size,
                                int client_retry_no,
                                long client_retry_delay,
                                int client_input_buf_size,
                                int client_output_buf_size,
                                int client_pipe_size,
                                int server_response_wait_delay,
                                int server_input_buf_size,
                                int server_output_buf_size,
                                int server_threads_no
                                ) throws JMSException {
        // A null proxy string leaves proxy null. A malformed one aborts construction as a
        // JMSException.
        if ( str_proxy != null ) {
            try {
                this.proxy = new URL( str_proxy );
            } catch( MalformedURLException mexc ) {
                throw new JMSException( mexc.toString() );
            }            
        }
        this.persistence = persistence;
        this.codec_class_name = codec_class_name;
        this.codec_pool_size = codec_pool_size;
        this.client_retry_no = client_retry_no;
        this.client_retry_delay = client_retry_delay;
        this.client_pipe_size = client_pipe_size;
        this.server_response_wait_delay = server_response_wait_delay;
        this.server_threads_no = server_threads_no;
        this.client_input_buf_size = client_input_buf_size;
        this.client_output_buf_size = client_output_buf_size;
        this.server_input_buf_size = server_input_buf_size;
        this.server_output_buf_size = server_output_buf_size;
        // create codec pool
        codec_pool = new BlockingPool( codec_pool_size );
        // create codecs
        try {
            // The codec class is loaded by name and instantiated codec_pool_size times up front,
            // so it needs an accessible no-argument constructor. Any failure, such as an unknown
            // class or a failed instantiation, aborts the constructor. With the default size of
            // 10, ten codecs are created.
            Class codec_class = Class.forName( codec_class_name );
            for( int i = 0; i < codec_pool_size; i++ ) {
                codec_pool.put( codec_class.newInstance() );
            }
        } catch( Exception exc ) {
            logger.error( exc.getMessage(), exc );
            throw new JMSException( exc.toString() );
        }
    }
    // blocking and non blocking methods
    /** (non blocking) returns a new message from queue  (null if none is ready)
     * @param q
     * @return message read from queue
     * @throws javax.jms.JMSException
     */
    public Message doReceiveNoWait(final Queue q) throws JMSException {
        if( ! (q instanceof HTTPQueue) ) {
            throw new JMSException( "Could not send to non http targe " + q.getClass().getName() );
        }
        logger.debug( "getting for " + ((HTTPQueue)q).getURL() );
        try {
            // Inbound messages are keyed by server queue, not by q, so all incoming queues sharing
            // a server queue read from the same LinkedQueue. An unregistered queue yields null
            // instead of an error.
            LinkedQueue lq = (LinkedQueue)srvq2in.get( ((HTTPQueue)q).getServerQueue() );
            if ( lq == null ) {
                return null;
            }
            DataAddrPair dap= (DataAddrPair)lq.getItemNoWait();
            if ( dap == null ) {
                return null;
            }
            // decode
            HTTPCodec codec = (HTTPCodec)codec_pool.get();
            // The HTTP payload is decoded into a FIPA message first, then converted to a JMS text
            // message. The codec goes back to the pool whether or not decoding succeeds.
            FipaMessage fmsg = new BasicFipaMessage();
            try {
                codec.decode( dap.msg, fmsg );
            } finally {
                codec_pool.put( codec );
            }
            // create jms message
            Message res = new BasicTextMessage();
            FJCodec.toJMSMessage( fmsg, res );
            return res;
        } catch( Exception jexc ) {
            logger.error( jexc.getMessage(), jexc);
            throw new JMSException( jexc.toString() );
        }
    }
    /** returns a new message from queue, waiting up to the given timeout
     * @param q
     * @param timeout timeout value
     * @return message read from queue
     * @throws javax.jms.JMSException
     */
    public Message doReceive(final Queue q, long timeout) throws JMSException {
        // A null queue returns null here, while a non-HTTP queue throws.
        if ( q == null ) return null;
        if( ! (q instanceof HTTPQueue) ) {
            throw new JMSException( "Could not send to non http targe " + q.getClass().getName() );
        }
        logger.debug( "getting for " + ((HTTPQueue)q).getURL() );
        try {
            HTTPQueue serverq = ((HTTPQueue)q).getServerQueue();
            // Same lookup by server queue as the non-blocking variant; a queue with no registered
            // server returns null at once without waiting.
            LinkedQueue lq = (LinkedQueue)srvq2in.get( serverq );
            if ( lq == null ) {
                return null;
            }
            DataAddrPair dap= (DataAddrPair)lq.getItem( timeout );
            if ( dap == null ) {
                return null;
            }
            // decode
            HTTPCodec codec = (HTTPCodec)codec_pool.get();
            FipaMessage fmsg = new BasicFipaMessage();
            try {
                codec.decode( dap.msg, fmsg );
            } finally {
                codec_pool.put( codec );
            }
            // create jms message
            Message res = new BasicTextMessage();
            FJCodec.toJMSMessage( fmsg, res );
            return res;
        } catch( Exception jexc ) {
            logger.error( jexc.getMessage(), jexc);
            throw new JMSException( jexc.toString() );
        }
    }
    /** sends a message to queue
     * @param pq
     * @param msg
     * @throws javax.jms.JMSException
     */
    public void doSend( final Queue pq, Message msg) throws JMSException {
        if( ! (pq instanceof HTTPQueue) ) {
            throw new JMSException( "Could not send to non http target " + pq.getClass().getName() );
        }
        final HTTPQueue q = (HTTPQueue)pq;
        // encode message
        HTTPCodec codec = (HTTPCodec)codec_pool.get();
        HTTPMessage hmsg = null;
        try {
            FipaMessage fmsg = FJCodec.fromJMSMessage( msg );
            hmsg = codec.encode( fmsg );
            codec_pool.put( codec );
        } catch( Exception exc ) {
            codec_pool.put( codec );
            logger.error( exc.getMessage(), exc );
            throw new JMSException( exc.toString() );
        }
        // registerOutgoingQueue must have been called for q. Encoding runs first, so encoding
        // errors are reported before a missing sender is.
        final HTTPClient tmphc = (HTTPClient)(addr2clt.get( q ));
        if ( tmphc == null ) {
            throw new JMSException( "Sender not created for queue " + q );
        }
        final DataAddrPair dap= new DataAddrPair( hmsg, q, false  );
        // Each send runs on its own new thread, so doSend returns before the request goes out.
        // Send failures never reach the caller; they only go to notifyError.
        new Thread( new Runnable() {
            public void run() {
                try {
                    tmphc.sendRequest( dap );
                } catch( Exception exc ) {
                    logger.error( "while sending " + dap.msg + " occured " + exc.toString() );
                    notifyError( q, dap, exc );
                }
            }
        }).start();        
    }

    /**
     * notifies an error while sending a message
     * @param q HTTPQueue to send message to
     * @param dap data and address pair (containing message) to send to specified queue
     * @param exc Exception thrown
     */    
    public void notifyError( HTTPQueue q, DataAddrPair dap, Exception exc) {
        // Send errors are only logged; nothing is retried or rethrown here.
        logger.error( q + " F: " + exc );
    }
    
    /** this method is called when a new request occurs
     * @param q HTTPQueue
     * @param dpp contained message 
     * @throws Exception thrown when any error occurs
     */
    public void processRequest( HTTPQueue q, DataAddrPair dpp ) throws  Exception {
        // Requests are routed by server queue. If that server queue has no inbound queue, for
        // example after deregistration, the request is dropped without error.
        HTTPQueue serverq = q.getServerQueue();
        LinkedQueue lq = (LinkedQueue)srvq2in.get( serverq );
        if ( lq != null ) {
            lq.addItem( dpp );
        }
    }

    /**
     * fetches a request from the outgoing queue
     * @param q HTTPQueue
     * @param blocking whether to wait for a request
     * @return next message to send
     */    
    public DataAddrPair fetchRequest( HTTPQueue q, boolean blocking ) {
        // Precondition: q must be registered as outgoing and not yet cleaned up, otherwise there
        // is no outgoing queue to read from.
        LinkedQueue out = (LinkedQueue)addr2out.get( q );
        DataAddrPair res = null;
        if ( blocking ) {
            res = (DataAddrPair)out.getItem();
        } else {
            res = (DataAddrPair)out.getItemNoWait();
        }
        logger.debug( q + " fetching from queue" );
        HTTPClient clt = (HTTPClient)addr2clt.get( q );
        // Flags the item as last only when the client is deactivating and this item emptied the
        // queue. Only then is it the final request of that client.
        if ( res != null && clt != null && ( clt.dezactivating() ) && out.isEmpty() ) {
            res.last = true;
        }
        return res;
    }

    /**
     * cleans up resources for a queue
     * @param q
     */    
    public void cleanUp( HTTPQueue q ) {
        // After this, doSend for q fails with "Sender not created" until the queue is registered
        // as outgoing again.
        addr2out.remove( q );
        addr2clt.remove( q );
    }

    /**
     * interrupts waiting connection
     * @param q HTTPQueue
     */    
    public void interrupt( HTTPQueue q ) {
        ((LinkedQueue)addr2out.get( q )).interruptAll();
    }
    
    // administration methods
    /** creates a new queue given its name
     * @param name name of the queue
     * @return Queue associated with that name
     * @throws javax.jms.JMSException
     */
    public Queue createQueue(String name) throws JMSException {
        try {
            URL url = new URL( name );
            // Only the http scheme is accepted, compared case-insensitively; any other scheme is
            // rejected.
            if ( ! url.getProtocol().equalsIgnoreCase( "http" ) ) {
                throw new JMSException( "Cannot create http queue to protocol " + url.getProtocol() + " !" );
            }
            HTTPQueue res = new HTTPQueue( url );        
            return res;
        } catch ( MalformedURLException mexc ) {
            throw new JMSException( "Cannot create http queue to malformed http url " + name + " !" );
        }
    }

    /** register an incoming queue
     * @param q
     * @throws javax.jms.JMSException
     */
    public void registerIncomingQueue(Queue q) throws JMSException {
        // determine server queue  
        if( ! ( q instanceof HTTPQueue ) ) {
            throw new JMSException( "Invalid queue class " + q.getClass().getName() + " as parameter !" );
        }
        HTTPQueue server_q = ((HTTPQueue)q).getServerQueue();
        
        logger.debug( "registering incoming " + q.getQueueName() );
        // Only the first registration is recorded and nothing is counted, so a single
        // deregisterIncomingQueue removes the queue however often it was registered.
        if ( addr2srvq.get( q ) == null ) {
            addr2srvq.put( q, server_q );
        }
        // One server per server queue. The inbound queue is stored before activate() so that
        // requests arriving right after activation find it in processRequest instead of being
        // dropped.
        if ( srvq2srv.get( server_q ) == null ) {
            try {
                HTTPServer srv = new HTTPServer( this,
                        server_q,
                        persistence,
                        server_response_wait_delay,
                        server_input_buf_size,
                        server_output_buf_size,
                        server_threads_no
                        );
                srvq2srv.put( server_q, srv );
                srvq2in.put( server_q, new LinkedQueue() );
                srv.activate();
            } catch( Exception uexc ) {
                throw new JMSException( "could not create HTTPServer on " + server_q + " because " + uexc.toString() );
            }
        }
    }

    /** deregister an incoming queue and also closes all actions related to it
     * @param q
     * @throws javax.jms.JMSException
     */
    public void deregisterIncomingQueue(Queue q) throws JMSException {
        logger.debug( "deregistering incoming " + q.getQueueName() );
        if( ! ( q instanceof HTTPQueue ) ) {
            throw new JMSException( "Invalid queue class " + q.getClass().getName() + " as parameter !" );
        }
        // determine server queue
        HTTPQueue server_q = ((HTTPQueue)q).getServerQueue();
        
        // Deregistering a queue that is not registered is an error.
        if ( addr2srvq.remove( q ) == null )
            // the request queue must necessarily exist
            throw new JMSException( "Inexisting incoming queue " + q );
        // verify if a HTTPServer must still exist
        if ( ! addr2srvq.containsValue( server_q ) ) {
            // server can be removed since no more incoming queues exist
            HTTPServer srv = (HTTPServer)srvq2srv.remove( server_q );
            if ( srv != null ) {
                srv.dezactivate(); // this will interrupt server
            }
            // Messages still waiting in the inbound queue are discarded, and later receives on
            // these queues return null.
            srvq2in.remove( server_q );
        }
    }

    /** register an outgoing queue
     * @param q
     * @throws javax.jms.JMSException
     */
    public void registerOutgoingQueue(Queue q) throws JMSException {
        logger.debug( "registering outgoing " + q.getQueueName() );
        if( ! ( q instanceof HTTPQueue ) ) {
            throw new JMSException( "Invalid queue class " + q.getClass().getName() + " as parameter !" );
        }
        // An outgoing queue that is already registered reuses its client and only raises the
        // count; the first registration starts it at 1.
        HTTPClient clt  = (HTTPClient)addr2clt.get( q );
        if ( clt == null ) {
            clt = new HTTPClient( this,
                    (HTTPQueue)q,
                    proxy,
                    persistence,
                    client_retry_no,
                    client_retry_delay,
                    client_input_buf_size,
                    client_output_buf_size,
                    client_pipe_size
                    );
            // The outgoing queue and the client are stored before activate(), so fetchRequest can
            // find them as soon as the client runs.
            addr2out.put( q, new LinkedQueue() );
            addr2clt.put( q, clt );
            clt2no.put( clt, new Long( 1 ) );
            clt.activate();
        } else {
            clt2no.put( clt, new Long( ((Long)clt2no.get( clt )).longValue() + 1 ) );
        }
    }
    
    /** deregister an outgoing queue
     * @param q
     * @throws javax.jms.JMSException
     */
    public void deregisterOutgoingQueue(Queue q) throws JMSException {
        logger.debug( "deregistering outgoing " + q.getQueueName() );
        if( ! ( q instanceof HTTPQueue ) ) {
            throw new JMSException( "Invalid queue class " + q.getClass().getName() + " as parameter !" );
        }
        HTTPClient clt = (HTTPClient)addr2clt.get( q );
        if ( clt == null ) {
            // this is an error we should have a client
            throw new JMSException( "Inexistent outgoing queue " + q );
        }
        // At a count of 1 or less the client is deactivated, but its map entries stay until
        // cleanUp removes the outgoing queue and the client. Above 1 the count is decremented,
        // e.g. 3 becomes 2.
        if ( ((Long)clt2no.get( clt )).longValue() <= 1 ) {
            // this client can be removed
            clt.dezactivate();
        } else {
            // keep the client
            clt2no.put( clt, new Long( ((Long)clt2no.get( clt )).longValue() - 1 ) );
        }
    }
    
    // setting connection methods

    /** starts this connection so that all queues receive messages
     */
    public void doStart() {
    }

    /** stops this connection so that all queues do not receive messages anymore
     */
    public void doStop() {
    }

    /** closes this connection permanently
     */
    public void doClose() {
        // Deactivates every server and client but leaves all maps as they are.
        Enumeration en = srvq2srv.keys();
        while( en.hasMoreElements() ) {
            HTTPServer srv = (HTTPServer)srvq2srv.get( en.nextElement() );
            srv.dezactivate(); // this will interrupt
        }
        en = addr2clt.keys();
        while( en.hasMoreElements() ) {
            HTTPClient clt = (HTTPClient)addr2clt.get( en.nextElement() );
            clt.dezactivate(); // this will interrupt
        }
    }
    
    // performance meter interface
    public int rx_no() {
        // Receive figures are summed over all active servers, one per server queue.
        int rx_res = 0;
        Enumeration en = srvq2srv.keys();
        while( en.hasMoreElements() ) {
            HTTPServer srv = (HTTPServer)srvq2srv.get( en.nextElement() );
            rx_res += srv.rx_no();
        }
        return rx_res;
    }

    public int rx_mps() {
        int rx_res = 0;
        Enumeration en = srvq2srv.keys();
        while( en.hasMoreElements() ) {
            HTTPServer srv = (HTTPServer)srvq2srv.get( en.nextElement() );
            rx_res += srv.rx_mps();
        }
        return rx_res;
    }

    public long rx_bps() {
        int rx_res = 0;
        Enumeration en = srvq2srv.keys();
        while( en.hasMoreElements() ) {
            HTTPServer srv = (HTTPServer)srvq2srv.get( en.nextElement() );
            rx_res += srv.rx_bps();
        }
        return rx_res;
    }

    /**
     * Send figures are summed over all clients, one per registered outgoing queue.
     */
    public int tx_no() {
        int tx_res = 0;
        Enumeration en = addr2clt.keys();
        while( en.hasMoreElements() ) {
            HTTPClient clt = (HTTPClient)addr2clt.get( en.nextElement() );
            tx_res += clt.tx_no();
        }
        return tx_res;
    }

    public int tx_mps() {
        int tx_res = 0;
        Enumeration en = addr2clt.keys();
        while( en.hasMoreElements() ) {
            HTTPClient clt = (HTTPClient)addr2clt.get( en.nextElement() );
            tx_res += clt.tx_mps();
        }
        return tx_res;
    }

    public long tx_bps() {
        long tx_res = 0;
        Enumeration en = addr2clt.keys();
        while( en.hasMoreElements() ) {
            HTTPClient clt = (HTTPClient)addr2clt.get( en.nextElement() );
            tx_res += clt.tx_bps();
        }
        return tx_res;
    }
}
