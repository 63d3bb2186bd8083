/*
 * Logs each request's message text and its address at debug level, and does nothing else with the
 * request.
 */
package jamr.jms.http;

import java.text.DateFormat;

import org.apache.log4j.Logger;

public class TestHTTPHandler implements HTTPHandler {
	
	public static Logger logger = Logger.getLogger(TestHTTPHandler.class);

	DateFormat df = DateFormat.getDateTimeInstance(DateFormat.FULL,DateFormat.FULL);
	
	public void processRequest(HTTPQueue q,DataAddrPair dap) throws Exception {
		logger.debug("data:\n"+dap.msg.toString()+"\nfrom:\n"+dap.addr);
	}
}
