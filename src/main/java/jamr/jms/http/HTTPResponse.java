/*
 * Represents an HTTP response as a version, status code and reason, plus HTTPMessage headers and
 * body; the encoded status line is cached each time it is set.
 */
package jamr.jms.http;

import java.io.FileOutputStream;

import org.apache.log4j.Logger;

/**
 * Capsulates a HTTP response.
 */
public class HTTPResponse
extends HTTPMessage
{
	static public Logger logger = 
	Logger.getLogger(HTTPResponse.class);
	
	int status;
	String reason;

  public HTTPResponse
  (
  	String ver,
  	int status,
  	String reason,
    String[] header_names, 
    String[] header_values, 
    byte[] body
  )
  {
  	// Header names and values are paired by index, so header_values must be at least as long as
  	// header_names.
  	setStartLine(ver, status, reason);
 	 	for(int i=0;i< header_names.length;i++)
  		setHeader(header_names[i], header_values[i]);
    setBody(body);
  }

  public HTTPResponse
  (
  	String ver,
  	int status,
  	String reason
  )
  {
  	setStartLine(ver,status,reason);
  }
  
  public void setStartLine(String ver, int status, String reason)
  {
		this.ver = ver;
  	this.status = status;
  	this.reason = reason;
		// For example, HTTP/1.1, 404 and Not Found give the bytes of "HTTP/1.1 404 Not Found"
		// followed by CRLF.
		bin_start_line = (getStartLine() + "\r\n").getBytes();
  }
     
	public String getStartLine()
	{
		return 
			ver + " "+ 
			Integer.toString(status) + " "+
			reason;
	}
	
	public int getStatusCode()
	{return status;}
	
	public String getReasonCode()
	{return reason;}

	/**
	 * Writes a 200 response built by HTTPHelper to ok.txt in the working directory, the file that
	 * SimpleHTTPParser.main reads back.
	 */
	public static void main(String args[])
	{
		try
		{
			HTTPResponse tpl_ok = 
			HTTPHelper.createResponse
			(
			200,"Ok",
			"<HTML><BODY><H3>Message enqued ok</H3>\n</BODY></HTML>"
			);
			FileOutputStream fos = new FileOutputStream("ok.txt");
			tpl_ok.write(fos);
			fos.close();
		}
		catch(Exception exc)
		{logger.error(exc.getMessage(), exc);}
	}
	
}
