package jamr.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Accepts connections on the MAIN thread and hands each socket to a pooled worker, which calls
 * processRequest. It starts paused, so nothing is accepted before activate().
 */
public abstract class ThreadedSocketServer
    implements Runnable
{
    public static Logger logger=Logger.getLogger(ThreadedSocketServer.class);
    final static int DEFAULT_PORT = 7777;
    final static int DEFAULT_BACKLOG = 5;
    final static int DEFAULT_THREADS_NO = 10;
    final static int DEFAULT_SHUTDOWN_TIMEOUT = 5000; // miliseconds
    int port;
    int backlog;
    InetAddress bind_addr;
    ServerSocket ss;
    Thread maint;
    Vector allt;
    Object workers_lock=new Object();
    Hashtable keep_waiting=new Hashtable();
    int threads_no;
    Pool thread_pool;
    Hashtable reqs;   // Thread->Socket
    // volatile: MAIN reads them under maint_lock, not under the lock they are written with
    volatile boolean exit=false;
    volatile boolean pause=true;
    boolean workers_exit;
    long shutdown_timeout;
    protected long start_time=0;
    protected long total_time=0;
    protected int rx_no=0;
    protected long rx_bytes=0;
// maint_lock is used when the maintenance thread pause or is shutting-down
    Object maint_lock = new Object();

    public ThreadedSocketServer()
	throws IOException
    {
	this(DEFAULT_PORT,DEFAULT_BACKLOG,null,DEFAULT_THREADS_NO,
	     DEFAULT_SHUTDOWN_TIMEOUT);
    }

    public ThreadedSocketServer(int port)
	throws IOException
    {
	this(port,DEFAULT_BACKLOG,null,DEFAULT_THREADS_NO,
	     DEFAULT_SHUTDOWN_TIMEOUT);
    }

    public ThreadedSocketServer(int port,int threads_no)
	throws IOException
    {
	this(port,DEFAULT_BACKLOG,null,threads_no,
	     DEFAULT_SHUTDOWN_TIMEOUT);
    }

    public ThreadedSocketServer(int port,InetAddress bind_addr,int threads_no)
	throws IOException
    {
	this(port,DEFAULT_BACKLOG,bind_addr,threads_no,
	     DEFAULT_SHUTDOWN_TIMEOUT);
    }

    public ThreadedSocketServer(int port,int backlog,
				InetAddress bind_addr,int threads_no,
				long shutdown_timeout)
	throws IOException
    {
	this.backlog=backlog;
	this.bind_addr=bind_addr;
	this.threads_no=threads_no;
	this.shutdown_timeout=shutdown_timeout;
	ss=new ServerSocket(port,backlog,bind_addr);
	// Reads back the bound port, so port 0 reports the port the system chose.
	this.port=ss.getLocalPort();
	maint=new Thread(this,"MAIN");
	maint.start();
    }

    public int getPort() {
	return port;
    }

    synchronized public void activeThreadsInc() {
	allt.addElement(Thread.currentThread());
    }

    synchronized public void activeThreadsDec() {
	Thread ct=Thread.currentThread();
	allt.removeElement(ct);
	// MAIN waits for the workers on maint_lock
	if (exit && allt.size()==0) {
	    synchronized(maint_lock) {
		maint_lock.notify();
	    }
	}
	logger.debug("clean exit.");
    }

    public void run() {
	Thread ct=Thread.currentThread();
	// worker threads
	if (ct!=maint) {
	    Socket s;

	    activeThreadsInc();
	    logger.debug("initialized.");

	    // Already in thread pool, waiting for something
	    // to do
	    for(;;) {
		synchronized(workers_lock) {
		    if (workers_exit) {
			break;
		    }
		    try {
			// A worker sleeps while listed in keep_waiting. MAIN removes its entry to hand it a
			// socket, or clears every entry on exit.
			while (keep_waiting.get(ct)!=null) {
			    workers_lock.wait();
			}
		    } catch (InterruptedException exc) {
			logger.debug("was interrupted.");
		    }
		    if (workers_exit) {
			break;
		    }
		}
		if ((s=(Socket)reqs.get(ct))!=null) {
		    logger.debug("started processing "+s);
		    // process the request
		    try {
			// Removed first so the next pass does not serve the same socket again.
			reqs.remove(ct);
			processRequest(s);
			logger.debug("processing ended.");
		    } catch (Exception exc) {
			logger.error(exc.getMessage(),exc);
		    }
		}
		// put the thread in the keep_waiting
		keep_waiting.put(ct,new Object());
		// This must follow re-listing in keep_waiting. In the other order, MAIN could take this
		// thread and drop its entry before it is re-added, leaving the worker asleep with a socket
		// pending.
		thread_pool.put(ct);
	    }
	    logger.debug("exiting.");
	    activeThreadsDec();
	    return;
	}
	// maintenance thread
	reqs=new Hashtable(threads_no);
	allt=new Vector(threads_no);
	thread_pool=new BlockingPool(threads_no);
	for (int i=0;i<threads_no;i++) {
	    Thread t;

	    t=new Thread(this,"WT-"+i);
	    keep_waiting.put(t,new Object());
	    thread_pool.put(t);
	    t.start();
	}

	// wait for connections
	try {
	    Thread t;
	    boolean local_exit=false;
	    boolean local_pause=true;
	    while (!local_exit) {
		synchronized(this) {
		    local_exit=exit;
		    local_pause=pause;
		}
		if (local_pause) {
		    total_time=System.currentTimeMillis()-start_time;
		    logger.debug("pausing...");
		    try {
			// rechecked under maint_lock, so an activate or dezactivate that came after
			// the flags were read above is not missed, and a notify from pause() itself
			// does not resume
			synchronized (maint_lock) {
			    while (pause && !exit) {
				maint_lock.wait();
			    }
			}
		    } catch (InterruptedException exc) {
		    }
		    logger.debug("resuming...");
		}
// exit
		if (local_exit) {
		    total_time=System.currentTimeMillis()-start_time;
		    logger.debug("exiting...");
		    // out of accept(), so the closed server socket has freed the port: dezactivate
		    // waits for this
		    synchronized(this) {
			ss=null;
			notifyAll();
		    }
		    synchronized(workers_lock) {
			workers_exit=true;
			keep_waiting.clear();
			workers_lock.notifyAll();
		    }
		    logger.debug("waiting for other threads to "+
				 "finish or the timeout to pass");
		    synchronized(maint_lock) {
			try {
			    // Waits up to shutdown_timeout ms for the last worker's notify, then stops
			    // any worker still alive.
			    if (allt.size()>0) {
				maint_lock.wait(shutdown_timeout);
			    }
			} catch (InterruptedException exc) {
			    logger.debug("was interrupted while waiting for "+
					 "others thread to shutdown.");
			}
		    }
		    if (allt.size()>0) {
			for (int i=0;i<allt.size();i++) {
			    Thread t_free=(Thread) allt.elementAt(i);
			    if (t_free.isAlive()) {
				logger.debug("forcibly stopping "+
					     t_free.getName());
		    		t_free.stop();
			    }
			}
		    } else {
			logger.debug("clean exit.");
		    }
		    break;
		}

		try {
		    start_time=System.currentTimeMillis();
		    Socket s;

		    // Reopened after an accept failure closed it.
		    if (ss==null) {
			ss=new ServerSocket(port,backlog,bind_addr);
		    }
		    while ((s=ss.accept())!=null) {
			if (s.getLocalPort()>0) {
			    logger.debug("connection accepted from "+
					 s.getInetAddress()+":"+
					 s.getPort());
			    // Blocks until a worker is free, so at most threads_no requests run at once.
			    // Further connections wait in the listen backlog.
			    t=(Thread)thread_pool.get();

			    // get returns null if MAIN was interrupted, and that socket then gets no worker.
			    if (t!=null) {
// signal the thread
				synchronized(workers_lock) {
				    // The socket is stored before the thread leaves keep_waiting, both under
				    // workers_lock, so the worker finds it whenever it wakes.
				    reqs.put(t,s);
				    // remove the thread from keep_waiting
				    keep_waiting.remove(t);
				    // Wakes every worker; those still listed in keep_waiting go back to sleep.
				    workers_lock.notifyAll();
				}
			    }
			}
		    }
		} catch (IOException exc) {
		    ss.close();
		    ss=null;
		}
	    } // while (!exit)
	} catch (Exception exc) {
// Catch all exceptions
	    logger.fatal(exc.getMessage(),exc);
	}
    }

    synchronized public void rx_inc(int size) {
	rx_no++;
	rx_bytes+=size;
    }

    synchronized public void rx_reset() {
	rx_no=0;
	rx_bytes=0;
	start_time=System.currentTimeMillis();
    }

    synchronized public int rx_no() {
	return rx_no;
    }

    synchronized public int rx_mps() {
	long uptime=System.currentTimeMillis()-start_time;
	// Messages per second since start_time, e.g. 500 in 2000 ms gives 250. Zero uptime makes the
	// float division Infinity or NaN.
	return Math.round(rx_no*1000.0f/uptime);
    }

    synchronized public long rx_bps() {
	long uptime=System.currentTimeMillis()-start_time;
	return Math.round(rx_bytes*1000.0f/uptime);
    }

    /**
     * Resets the counters before unpausing, so rates cover only the active period.
     */
    public void activate() {
	logger.debug("starting activating");
	rx_reset();
	synchronized(this) {
	    pause=false;
	}
	synchronized (maint_lock) {
	    maint_lock.notify();
	}
    }

    /**
     * Closing the server socket ends MAIN's accept(); MAIN then pauses, and reopens the socket on
     * the next activate().
     */
    public void pause() {
	logger.debug("starting pausing");
	synchronized(this) {
	    pause=true;
	}
	try {
	    ss.close();
	} catch (Exception exc) {
	}
	synchronized (maint_lock) {
	    maint_lock.notify();
	}
    }

    /**
     * Closing the server socket ends MAIN's accept(), and MAIN then sees exit. The port is free
     * only once MAIN has left accept(), so this waits until MAIN reaches its exit handling,
     * waking it meanwhile in case it is pausing.
     */
    public void dezactivate() {
	logger.debug("starting dezactivating");
	synchronized(this) {
	    exit=true;
	}
	try {
	    ss.close();
	} catch (Exception exc) {
	}
	// MAIN may be pausing with the socket already closed by pause()
	synchronized (maint_lock) {
	    maint_lock.notify();
	}
	synchronized(this) {
	    while (ss!=null && maint.isAlive()) {
		synchronized (maint_lock) {
		    maint_lock.notify();
		}
		try {
		    wait(100);
		} catch (InterruptedException exc) {
		    break;
		}
	    }
	}
    }

    public abstract void processRequest(Socket s);

}
