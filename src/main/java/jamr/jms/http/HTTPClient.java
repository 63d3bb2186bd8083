package jamr.jms.http;

import jamr.util.UncasedString;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The processing part of HTTPTransport encapsulates sending HTTP messages
 * for a specific connection address (queue)
 * */
public class HTTPClient implements Runnable {
  public static Logger logger=Logger.getLogger(HTTPClient.class);

  /** queue paired with this sender (url to server) */
  HTTPQueue        q;
  /** address of proxy or null if direct connection */
  URL              proxy;
  /** address of server*/
  URL              url;
  /** socket to server or null if currently disconnected */
  Socket s=null;
  /** input stream from server or null if currently disconnected */
  InputStream is=null;
  /** output stream to server or null if currently disconnected */
  OutputStream os=null;

  HTTPParser http_parser=new SimpleHTTPParser();

  // Stats Members

  /** timestamp of the last stats reset */
  protected long    start_time=0;
  /** accumulated sending time, currently not updated */
  protected long    total_time=0;
  /** used internally to calculate mps for the stats window*/
  protected int     tx_no=0;
  /** used internally to calculate bps for the stats window*/
  protected long    tx_bytes=0;

  /** true if sender is not processing and is waiting to be notified */
  boolean        pause=true;
  /** true if sender is processing no more queues */
  boolean        exit=false;
  /** true after sender is exitted */
  boolean        exit_ready=false;
  /** where to get the data from */
  HTTPSource    source;
  /** a template request to simplify HTTP processing */
  HTTPRequest    tpl_req;
  /** should connections use protocol extension for persistence */
  boolean        persistence;
  /** number of tries to send before failing a message */
  int            retry_no;
  /** number of miliseconds to wait between retries */
  long           retry_delay;
  /** size of the input buffer, unbuffered if not positive */
  int            input_buf_size;
  /** size of the output buffer, unbuffered if not positive */
  int            output_buf_size;
  /** set to true whenever a new socket is opened */
  boolean        should_read_pipe=true;
  /** set to false whenever a new socket is opened */
  boolean        should_close_socket=true;
  /** pipelining limit, at least 1 */
  int            pipe_limit;
  /** pipelined request count */
  int            pipe_no=0;
  /** thread to perform processing */
  Thread         processing_thread;

  /**
   * @param source where to get the data from
   * @param q queue paired with this sender, gives the address of server
   * @param proxy address of proxy or null if direct connection
   * @param persistence should connections use protocol extension for persistence
   * @param retry_no number of tries to send before failing a message
   * @param retry_delay number of miliseconds to wait between retries
   * @param input_buf_size size of the input buffer, unbuffered if not positive
   * @param output_buf_size size of the output buffer, unbuffered if not positive
   * @param pipe_limit pipelining limit, values below 1 are raised to 1
   * */
  public HTTPClient(HTTPSource source,HTTPQueue q,URL proxy,boolean persistence,int retry_no,long retry_delay,
                    int input_buf_size,int output_buf_size,int pipe_limit) {
    this.source      =source;
    this.q           =q;
    this.url         =q.getURL();
    this.proxy       =proxy;
    this.persistence =persistence;
    this.retry_no    =retry_no;
    this.retry_delay =retry_delay;
    this.input_buf_size  =input_buf_size;
    this.output_buf_size =output_buf_size;
    // Values of zero or below are clamped, e.g. 0 becomes 1, so pipe_limit is always at least 1.
    if(pipe_limit<1) {
      this.pipe_limit=1;
    } else {
      this.pipe_limit=pipe_limit;
    }

    // Only the proxy flag differs; for a non-persistent client it chooses between
    // Proxy-Connection: close and Connection: close in the template.
    if(proxy!=null) {
      tpl_req=HTTPHelper.createRequest(url,persistence,true);
    } else {
      tpl_req=HTTPHelper.createRequest(url,persistence,false);
    }
  }

  /* STATS*/


  /**
   * called by sending thread after sending tmp_size
   * */
  public synchronized void tx_inc(int tmp_size) {
    tx_no++;
    tx_bytes+=tmp_size;
  }
  /** resets the counters and restarts the stats timer */
  public synchronized void tx_reset() {
    tx_no    =0;
    tx_bytes =0;
    start_time=System.currentTimeMillis();
  }
  /** only accessor for internal vars */
  public synchronized int tx_no() {
    return tx_no;
  }
  /** only accessor for internal vars */
  public synchronized int tx_mps() {
    long uptime=System.currentTimeMillis()-start_time;
    // Messages per second over the stats window, e.g. 50 messages in 2000 ms give 25. If called in
    // the same millisecond as tx_reset, uptime is 0 and Math.round turns the infinite quotient
    // into Integer.MAX_VALUE.
    return Math.round(((float)tx_no) *1000/uptime);

  }
  /** only accessor for internal vars */
  public synchronized long tx_bps() {
    // Same formula for bytes, e.g. 6000 bytes in 1500 ms give 4000.
    long uptime=System.currentTimeMillis()-start_time;
    return Math.round(((float)tx_bytes) *1000/uptime);
  }




  /**
   * sender loop: fetches requests from the source and sends them until paused or exiting
   * */
  public void run() {
    DataAddrPair dap;

    // Each pass restarts the stats window, then sends until paused or told to exit.
    do {
      // main loop
      tx_reset();
      for(;!pause && !exit;) {
        // A null result is skipped and the loop fetches again.
        dap=source.fetchRequest(q,true);
        logger.error("http message fetched");
        if(dap!=null) {
          try {
            sendRequest(dap);
          } catch(Exception exc) {
            logger.error("while sending "+dap.msg+" occured "+exc.toString());
            // Reached only after all tries failed; the source is told and the loop moves on to the
            // next message.
            source.notifyError(q,dap,exc);
          }
        }
      }
      // On exit the queue is drained with false as the second argument until fetchRequest returns
      // null; then waiters on this object are woken through exit_ready.
      if(exit) {
        logger.debug("sender thread emptiing queue...");
        for(;(dap=source.fetchRequest(q,false))!=null;  )
        try {
          sendRequest(dap);
        } catch(Exception exc) {
          logger.error("while last "+dap.msg+" occured "+exc.toString());
          source.notifyError(q,dap,exc);
        }
        logger.debug("sender thread signaling done...");
        synchronized(this) {
          exit_ready=true;
          notify();
        }
        logger.debug("sender thread exiting...");
        break;
      }
      // Waits until activate clears pause or an exit is asked for; the notify from pause itself
      // leaves it waiting.
      if(pause) {
        logger.debug("sender thread pausing...");
        synchronized(this) {
          try {
            while(pause && !exit) {
              wait();
            }
          } catch(InterruptedException iexc) { }
        }
        pause=false;
        logger.debug("sender thread resuming...");
      }
    } while(true);

  }
  /**
   * Connects to the proxy when one is set, otherwise straight to the server; url comes from
   * HTTPQueue.getURL, whose name always carries an explicit port.
   */
  public void openSocket() throws IOException {
    logger.debug("creating socket");
    if(proxy!=null) {
      s=new Socket(proxy.getHost(),proxy.getPort());
    } else {
      s=new Socket(url.getHost(),url.getPort());
    }
    if(input_buf_size>0) {
      is=new BufferedInputStream(s.getInputStream(),input_buf_size);
    } else {
      is=s.getInputStream();
    }
    if(output_buf_size>0) {
      os=new BufferedOutputStream(s.getOutputStream(),output_buf_size);
    } else {
      os=s.getOutputStream();
    }
    // A fresh socket resets the pipelining state.
    should_read_pipe=true;
    should_close_socket=false;
  }
  /**
   * closes the streams and the socket to the server, if connected
   * */
  public void closeSocket() {
    // Each close is tried even if an earlier one fails.
    if(s!=null) {
      logger.debug("closing socket");
      try { os.close(); } catch(IOException iexc) { logger.error(iexc.getMessage(),iexc); }
      try { is.close(); } catch(IOException iexc) { logger.error(iexc.getMessage(),iexc); }
      try { s.close();  } catch(IOException iexc) { logger.error(iexc.getMessage(),iexc); }
      s=null;os=null;
    }
  }


  /**
   * sends a request over a connection; the socket, streams and template request are shared, so
   * requests through one client go one at a time
   * */
  public synchronized void sendRequest(DataAddrPair dap) throws Exception {
    Exception lastexc=null;
    // With retry_no of zero or below no attempt is made, and the exception below carries a null
    // cause.
    int local_try_no=retry_no;
    for(;local_try_no>0;local_try_no--)
    try {
      // tpl_req starts afresh for each message, so no header copied below from an earlier message
      // stays on it.
      tpl_req=HTTPHelper.createRequest(url,persistence,proxy!=null);
      tpl_req.setStartLine("POST",dap.addr.getURL().toString(),"HTTP/1.1");

      // The boolean passed is whether a proxy is in use, so proxy fields are added only then.
      if(dap.last) {
        logger.debug("sending last message");
        if(proxy!=null) {
          HTTPHelper.setClose(tpl_req,true);
        } else {
          HTTPHelper.setClose(tpl_req,false);
        }
      } else if(persistence) {
        if(proxy!=null) {
          HTTPHelper.setKeepAlive(tpl_req,true);
        } else {
          HTTPHelper.setKeepAlive(tpl_req,false);
        }
      } else {
        if(proxy!=null) {
          HTTPHelper.setClose(tpl_req,true);
        } else {
          HTTPHelper.setClose(tpl_req,false);
        }
      }
      Enumeration en=dap.msg.keys();
      while(en.hasMoreElements()) {
        UncasedString key=(UncasedString)en.nextElement();
        String        value=(String)dap.msg.get(key);
        tpl_req.setHeader(key.toString(),value);
      }
      // Set after the copied headers so this value wins for the same key; getBody must not be
      // null, e.g. a 120 byte body gives Content-length: 120.
      tpl_req.setHeader("Content-length",Integer.toString(dap.msg.getBody().length));
      tpl_req.setBody(dap.msg.getBody());


      // Persistent mode reuses the open socket and opens one only when none exists.
      if(persistence) {
        if(s==null) {
          openSocket();
        }
        int tmp_size=tpl_req.write(os);
        os.flush();
        tx_inc(tmp_size);
        logger.debug(tpl_req);
        // One response is read before returning, so requests never overlap on the connection.
        HTTPResponse rep=(HTTPResponse)http_parser.parse(is);
        logger.debug(rep);
        // The socket is dropped when no response was parsed or the response asks to close.
        if(rep==null || HTTPHelper.shouldClose(rep)) {
          closeSocket();
        }
      } else {
        // Non-persistent mode opens and closes a socket for every request.
        openSocket();
        int tmp_size=tpl_req.write(os);
        os.flush();
        logger.debug(tpl_req);
        tx_inc(tmp_size);
        HTTPResponse rep=(HTTPResponse)http_parser.parse(is);
        closeSocket();
        logger.debug(rep);
      }
      return;
    } catch(Exception exc) {
      logger.warn("send failed retries left "+local_try_no+" due to  "+exc.toString());
      // The socket and its streams are closed and dropped, so the next try opens a new socket.
      // The delay also follows the last try, e.g. retry_no 3 and retry_delay 500 wait 1500 ms
      // before throwing.
      closeSocket();
      is=null;os=null;s=null;
      lastexc=exc;
      Thread.sleep(retry_delay);
    }
    throw new Exception("HTTPClient could "
                                     +"not send to "
                                     +url+ " "+lastexc);
  }

  /* LIFECYCLE */


  /**
   * starts the stats window, so rates count from the client's activation, and lets the sender
   * thread run
   * */
  public void activate() {
    logger.debug("activating");
    tx_reset();
    synchronized(this) {
      pause=false;
      notify();
    }
  }
  /**
   * sets the pause flag and notifies the sender thread
   * */
  public void pause() {
    logger.debug("pausing");
    synchronized(this) {
      pause=true;
      notify();
    }
  }
  /**
   * tells us if the sender is in the process of finishing all messages
   * Not implemented
   * */
  public boolean dezactivating() {
    // Always false.
    return false;
  }
  /**
   * only logs; shutting down is handled from the http transport
   * */
  public void dezactivate() {
    logger.debug("dezactivating");
  }
}
