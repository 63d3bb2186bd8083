/*
 * Represents an HTTP request as a method, URL and version, plus the headers and body that
 * HTTPMessage keeps; it caches the start line as bytes for writing.
 */
package jamr.jms.http;

/**
 * Capsulates a HTTP request.
 */
public class HTTPRequest
extends HTTPMessage
{
	String method;
	String url;

  public HTTPRequest
  (
  	String method, 
  	String url, 
  	String ver,
    String[] header_names, 
    String[] header_values, 
    byte[] body
  )
  {
  	// Headers are read from the two arrays in pairs by index, so header_values must be at least as
  	// long as header_names.
  	setStartLine(method, url, ver);
 	 	for(int i=0;i< header_names.length;i++)
  		setHeader(header_names[i], header_values[i]);
    setBody(body);
  }

  public HTTPRequest
  (
  	String method, 
  	String url, 
  	String ver
  )
  {
  	setStartLine(method,url,ver);
  }
  
  public void setStartLine(String method, String url, String ver)
  {
		this.method = method;
		this.url = url;
		this.ver = ver;
		// The cached bytes are rebuilt on each call using the platform default charset, with CRLF
		// appended.
		bin_start_line = (getStartLine() + "\r\n").getBytes();
  }
     
	public String getStartLine()
	{
		return method + " " + url.toString() + " "+ ver;
	}
	
	public String getMethod()
	{return method;}
	
	public String getURL()
	{return url;}
	
}
