/*
 * Feeds one canned request to a queue for testing. The constructor builds an HTTP request whose
 * body is a fixed multipart message with an XML envelope part and a text part, and wraps it in a
 * single pair. fetchRequest hands out that same pair again and again. After stop() is called, each
 * later fetch lowers a countdown, and once the countdown reaches zero the fetches return null.
 */
package jamr.jms.http;

import java.net.URL;

import org.apache.log4j.Logger;

public class TestHTTPSource implements HTTPSource{

	public static Logger logger = Logger.getLogger(TestHTTPSource.class);
	
	HTTPRequest req;
	URL url;
	/**
	 * Number of pairs still handed out once stopping. Before stop() a positive value returns the
	 * pair on every fetch, and zero or less returns null on every fetch.
	 */
	int after_stop;
	byte[] body;
	DataAddrPair dap;
	boolean stop=false;
	
	public TestHTTPSource(HTTPQueue q,int after_stop){
		this.after_stop=after_stop;
		body=("This is a multi-part message in MIME format.\r\n"+
				"--simple delimiter\r\n"+
				"Content-Type: application/xml\r\n"+
				"\r\n"+
				"<?xml version=\"1.0\"?>"+
				"<envelope><params index=\"1\">"+
				"\t<to>"+
				"\t\t<agent-identifier >"+
				" <name>barney@demo@http://localhost:7777/acc</name>"+
				"\t<addresses> <url>demo@http://localhost:7777/acc</url>"+
				"\t</addresses></agent-identifier>"+
				"</to>"+
				"<from><agent-identifier >"+
				"\t<name>barney@http://barneys.com/acc</name>"+
				"<addresses><url>http://barneys.com/acc</url>"+
				"\t</addresses></agent-identifier></from><comments>No Coments !</comments>"+
				"<date>20000508T042651481</date><encrypted>no</encrypted></params></envelope>\r\n"+
				"--simple delimiter\r\n"+
				"Content-Type: application/text\r\n"+
				"\r\n"+
				": a\r\n"+
				"--simple delimiter--\r\n\n\n\n\n")
					.getBytes();
		HTTPMessage hmsg=new HTTPRequest("","","");
		hmsg.setBody(body);
		dap=new DataAddrPair(hmsg,q,false);
	}
	/* (non-Javadoc)
	 * @see jamr.jms.http.HTTPSource#stop()
	 */
	public synchronized void stop() {
		
		logger.debug("seted stop");
		stop=true;
	}

	/* (non-Javadoc)
	 * @see jamr.jms.http.HTTPSource#fetchRequest(jamr.jms.http.HTTPQueue, boolean)
	 */
	public synchronized DataAddrPair fetchRequest(HTTPQueue q, boolean blocking) {
		// Example: with after_stop 3 and stop set, the fetches see 2 (pair), then 1 (pair marked
		// last), then 0 (null), and null from then on.
		if(stop && after_stop > 0)after_stop--;
		if(after_stop > 0){
			logger.debug("returning for "+dap.addr);
			if(after_stop == 1) dap.last=true;
			return dap;
		}
		else {
			logger.debug("returning null");
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see jamr.jms.http.HTTPSource#notifyError(jamr.jms.http.HTTPQueue, jamr.jms.http.DataAddrPair, java.lang.Exception)
	 */
	public void notifyError(HTTPQueue q, DataAddrPair dap, Exception exc) {
		logger.debug(q+" F: "+exc);
	}

	/* (non-Javadoc)
	 * @see jamr.jms.http.HTTPSource#interrupt(jamr.jms.http.HTTPQueue)
	 */
	public void interrupt(HTTPQueue q) {
		// Wakes one thread waiting on this source's monitor.
		synchronized(this){notify();}
	}
}
