/*
 * Listens on the host and port of the queue URL and, for each connection, reads HTTP requests with
 * SimpleHTTPParser. Each request goes to the HTTPHandler with the hosting queue and a new
 * HTTPQueue for the request URL, and the reply is one of three prebuilt responses. With
 * persistence on, a connection serves requests until one asks to close or parsing fails. Before
 * closing, the server drains leftover input, waiting at most response_wait_delay for each read.
 * The response templates and date formatter are built once and shared by every worker thread.
 */
package jamr.jms.http;

import jamr.util.ThreadedSocketServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class HTTPServer
extends ThreadedSocketServer
{
	static public Logger logger =
		Logger.getLogger(HTTPServer.class);

	HTTPParser parser;
	boolean persistence;
	DateFormat df;

	int response_wait_delay;
	int input_buf_size;
	int output_buf_size;

	//take the data and put in the queue
	HTTPHandler request_handler;
	
	//Pointer to the hosting queue
	HTTPQueue q;

	HTTPResponse tpl_ok;
	HTTPResponse tpl_no_handler;
	HTTPResponse tpl_parser_exc;
	
	public HTTPServer
	(
		HTTPHandler request_handler,
		HTTPQueue q,
		boolean persistence,
		int response_wait_delay,
		int input_buf_size,
		int output_buf_size,
		int threads_no
	)
	throws Exception
	{
		// The listening port and address come from the queue URL; threads_no is passed to
		// ThreadedSocketServer.
		super
		(
			q.getURL().getPort(),
   		InetAddress.getByName(q.getURL().getHost()),
   		threads_no
   	);
		
		this.df =
			DateFormat.getDateTimeInstance(
			DateFormat.FULL,DateFormat.FULL);

		this.request_handler = request_handler;
		this.q = q;
		this.persistence = persistence;
		this.response_wait_delay = response_wait_delay;
		this.input_buf_size = input_buf_size;
		this.output_buf_size = output_buf_size;
		this.parser = new SimpleHTTPParser();
		this.tpl_ok =
			HTTPHelper.createResponse
			(
			200,"Ok",
			"<HTML><BODY><H3>Message enqued ok</H3>\n</BODY></HTML>"
			);
		this.tpl_parser_exc =
			HTTPHelper.createResponse
			(
			500,"Internal Server Error",
			"<HTML><BODY><H3>HTTP Parser Exception ! </H3>\n</BODY></HTML>"
			);
		this.tpl_no_handler = 
			HTTPHelper.createResponse
			(
			500,"Internal Server Error",
			"<HTML><BODY><H3>No Data Handler Defined ! </H3>\n</BODY></HTML>"
			);
	}

	/**
	 * Runs once per accepted socket and closes it before returning, whether the client closed,
	 * parsing failed or an exception escaped.
	 */
	public void processRequest(Socket s)
	{
		boolean processing_exit = false;
		
		logger.debug("processing request from "+
			s.getInetAddress()+":"+s.getPort());
		

		URL reqURL = null;
		try
		{
			InputStream is;
			// A buffer size of zero or less uses the raw socket stream without buffering.
			if(input_buf_size>0)
				is =
					new BufferedInputStream
					(
						s.getInputStream(),
						input_buf_size
					);
			else
				is = s.getInputStream();
	
			OutputStream os;
			if(output_buf_size>0)
				os =
					new BufferedOutputStream
					(
						s.getOutputStream(),
						output_buf_size
					);
			else
				os = s.getOutputStream();
	
			HTTPResponse resp = null;
			HTTPRequest  req  =  null;

			while(!processing_exit)
			{
				try
				{
					logger.debug("reading msg");
					req = (HTTPRequest) parser.parse(is);
					if(req==null)
					{
						logger.debug("connection closed by remote host");
						try{ s.close();return;}
						catch(Exception exc){return;}
					}
					logger.debug("read msg");
					rx_inc(req.size());
			
					String host;
					if((host=req.getHeader("Host"))==null)
						host = s.getLocalAddress().getHostName()+":"+s.getLocalPort();
					try
					{
						// An absolute request URL is used as it is; only a relative one gets the
						// host prefix, and a failure there counts as a parse error.
						reqURL = 
							new URL(req.getURL());
					}
					catch(MalformedURLException m1exc)
					{
						try
						{
							reqURL = 
								new URL("http://"+host+req.getURL());
						}
						catch(MalformedURLException m2exc)
						{throw new HTTPParserException(m2exc);}
					} 
					// The connection stays open only if persistence is on and the request does not
					// ask to close; this flag also picks the Connection header of the response.
					if(persistence&&!HTTPHelper.shouldClose(req))
					{
						processing_exit = false;
					}
					else
					{
						processing_exit = true;
					}
					
					if(request_handler!=null)
					{
						// The 200 response is chosen only after the handler's processRequest
						// returns normally.
						request_handler.processRequest
						(
							q,
							new DataAddrPair
							(
								req,new HTTPQueue(reqURL),false
							)
						);
						resp = tpl_ok;
					}
					else
						resp = tpl_no_handler;
				}
				catch(HTTPParserException pexc)
				{	
					// A parse error always ends the connection once the 500 response has been
					// sent.
					processing_exit = true;
					logger.error(pexc.getMessage(), pexc);
					resp = tpl_parser_exc;
				}
				catch(InterruptedIOException iexc)
				{
					logger.error(iexc.getMessage()+" req="+req,iexc);
					if(req==null)
					{
						try{ s.close();return;}
						catch(Exception exc){return;}
					}
				}
					
				// The templates and df are shared by every worker thread, so one response is
				// filled in and written at a time.
				synchronized(df)
				{
					if(processing_exit)
						HTTPHelper.setClose(resp,req);
					else
						HTTPHelper.setKeepAlive(resp,req);
					resp.setHeader("Date",df.format(new Date()));
					logger.debug("sending response ");
					resp.write(os);
				}
				// Flushing sends a buffered response before the next parse waits for the client.
				os.flush();
			}
			try
			{
				// The timeout applies to each read, so draining stops after one quiet wait; a
				// timeout or socket error just ends the drain.
				s.setSoTimeout( response_wait_delay );
				while(is.read()!=-1);
			}
			catch(SocketException sexc)
			{}
			catch(InterruptedIOException iexc)
			{}	
			os.close();
			s.close();
			logger.debug("client data processing ended.");
		}
		catch(Exception exc)
		{
			logger.error(exc.getMessage(), exc);
			try{ s.close();}
			catch(Exception cexc){}
		}
	}
}
