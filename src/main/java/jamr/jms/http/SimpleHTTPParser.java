/*
 * Reads one HTTP message per call from a stream. It skips blank lines, splits the start line to
 * tell a request from a response, and reads the headers. The body is then read by Content-Length,
 * by chunked coding, as empty for requests, or to end of stream for responses whose connection
 * will close. A null result means the stream ended before any start line, and malformed input
 * raises HTTPParserException. The only field is the logger; each call wraps the stream in a new
 * DataInputStream.
 */
package jamr.jms.http;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class SimpleHTTPParser
implements HTTPParser
{
  static public Logger logger =
    Logger.getLogger(SimpleHTTPParser.class);


  public HTTPMessage parse(InputStream in)
  throws HTTPParserException,IOException
  {
  	DataInputStream ir = new DataInputStream(in);
  	HTTPMessage res = null;
  	String ln,body = "",str1,str2,str3;

  	//read  start  line, skip eventual CRLFs
  	while( ((ln=ir.readLine())!=null)&&(ln.equals("")));
  	if(ln==null) return null;

  	// The start line needs two spaces; the third token keeps any further spaces, so "HTTP/1.1 404
  	// Not Found" gives HTTP/1.1, 404 and Not Found.
  	int pos1 = ln.indexOf(' ');
  	int pos2 = ln.indexOf(' ',pos1+1);

  	if((pos1==-1)||(pos2==-1))
  	{
  		throw new 
  			HTTPParserException
  			(
  				"Malformed start line !:\n"+
  				(ln)
  			);
  	}

  	str1 = ln.substring(0,pos1);
  	str2 = ln.substring(pos1+1,pos2);
  	str3 = ln.substring(pos2+1);
  
  	//if the first token is not a version, then this is a request
  	if(!str1.startsWith("HTTP/"))
  	{
  		// A request must end in a version, as in POST /q HTTP/1.1.
  		if(!str3.startsWith("HTTP/"))
  			throw new HTTPParserException("Malformed version!");

  		res = new HTTPRequest(str1,str2,str3);
  	}
  	else
  	{
  		//get status code from str2 and status line from str3
  		try
  		{
				// A non-numeric status such as OK is reported as a malformed status code.
				int scode = Integer.parseInt(str2);
      	res = new HTTPResponse(str1,scode,str3);
			}
			catch(NumberFormatException nexc)
			{
	      throw new 
  				HTTPParserException("Malformed status code "+nexc.toString());
			}
  	}
  
  	//get headers
  	readHeaders(ir,res);
  	//determine the body size

  	String content_length = res.getHeader("Content-Length");
		String transfer_encoding = res.getHeader("Transfer-Encoding");
		String connection_type = res.getHeader("Connection");


  	// Content-Length is checked before chunked coding, so it wins when both are present; a
  	// negative or non-numeric length is an error.
  	if(content_length!=null)
  	{
  		int cl = -1;
  		try
  		{cl = Integer.parseInt(content_length);}
  		catch(NumberFormatException exc)
  		{throw new HTTPParserException("Invalid Content-length "+content_length);}
  		if(cl<0)
  			throw new HTTPParserException("Invalid Content-length "+content_length);

			ByteArrayOutputStream body_bos = new ByteArrayOutputStream();
			// Reads exactly cl bytes; a length of zero gives an empty body.
			copyBytes(ir,body_bos,cl,"While reading body got socket error !");

			res.setBody(body_bos.toByteArray());
  		return res;
  	}
  	else
  	if((transfer_encoding!=null)&&(transfer_encoding.equalsIgnoreCase("chunked")))
  	{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	for(int cs=getChunkSize(ir);cs>0;cs=getChunkSize(ir))
    	{
  			copyBytes(ir,bos,cs,"While reading chunk got socket error !");
  			ir.readLine();
   		}
 			readHeaders(ir,res);
			res.setBody(bos.toByteArray());
  		return res;
		}
  	else
  	if(res instanceof HTTPRequest)
  	{
  		// a request with neither length nor chunks has no body
  		res.setBody(new byte[0]);
  		return res;
  	}
  	else
    if(
    		(res.getVersion().equals("HTTP/1.0")
    		&&(connection_type==null||!connection_type.equalsIgnoreCase("Keep-Alive"))
    		)
    	||
    		(connection_type!=null&&connection_type.equalsIgnoreCase("close"))
    	)
    {
    	// Reached only for a response with no length and no chunked coding whose connection will
    	// close: HTTP/1.0 without Keep-Alive, or any version with Connection: close.
    	logger.warn("reading until the end of connection");
    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	byte buf[] = new byte[1024];
			int size = -1;
    	while( (size=ir.read(buf)) >0)
    		bos.write(buf,0,size);
			res.setBody(bos.toByteArray());
  		return res;
   	}
  	else
  		throw new HTTPParserException("Could not safely determine message size !");
  }

  /**
   * Loops because a read may return fewer bytes than asked for. The buffer holds at most 1024
   * bytes, so 3000 bytes take at least three reads. An early end of stream throws IOException with
   * the given message, and a length of zero reads nothing.
   */
  private static void copyBytes(DataInputStream in, ByteArrayOutputStream out, int len, String error)
  throws IOException
  {
    byte[] buf = new byte[Math.min(len,1024)];
    for(int remaining=len;remaining>0;)
    {
      int size = in.read(buf,0,Math.min(buf.length,remaining));
      if(size<=0)
        throw new IOException(error);
      out.write(buf,0,size);
      remaining-=size;
    }
  }

  public void readHeaders(DataInputStream is, HTTPMessage dst)
  throws HTTPParserException, IOException
  {
  	String ln = null,lastHeader=null;
  	// The first blank line ends the headers, even when there are none, as after a start line
  	// with no headers or a chunked body with no trailer; CRLFs before the start line were
  	// already skipped.
  	while(((ln=is.readLine())!=null)&&(!ln.equals("")))
 		{
 				// A line starting with a space or tab continues the previous header and is joined
 				// with a newline. Before any header it is treated as an ordinary header line.
 				if( 
 					  (ln.startsWith(" ")||ln.startsWith("\t"))
 					&&(lastHeader!=null)
 					)
 				{
 					dst.setHeader
 					(
 						lastHeader,
 						dst.getHeader(lastHeader) +"\n"+ln
 					);
				}
 				else
 				{
 					int pos3 = ln.indexOf(':');
					if(pos3==-1)
 				 		throw new HTTPParserException("Malformed header!");
					
					// Only the first colon splits, and only the value is trimmed, so "Host:  a:80"
					// gives name Host and value a:80.
					lastHeader = ln.substring(0,pos3);
  				dst.setHeader(lastHeader,ln.substring(pos3+1).trim());
 				}
  	}
	}
  /**
   * Parses the hex size before any ;extension, so 1A;x=y gives 26. End of stream throws
   * IOException, and non-hex text raises HTTPParserException.
   */
  public int getChunkSize(DataInputStream is)
  throws HTTPParserException,IOException
	{
		int res = -1;
		String ln = is.readLine();
		if(ln==null)
			throw new IOException("Error reading chunk size line !");
		ln = ln.trim();
		int extension_pos = ln.indexOf(";");
		if(extension_pos!=-1)
			ln = ln.substring(0,extension_pos).trim();
		try
		{
			res = Integer.parseInt(ln,16);
		}
		catch(NumberFormatException exc)
		{
			throw new HTTPParserException("Invalid chunk size "+ln);
		}
		return res;
	}



  /**
   * Parses ok.txt, the file written by HTTPResponse.main, and logs the message.
   */
  public static void main(String args[])
  {
    try
    {
      HTTPMessage msg = (new SimpleHTTPParser()).parse(new FileInputStream("ok.txt"));
      logger.debug("got\n"+msg);
    }
    catch(Exception exc)
    {logger.error(exc.getMessage(), exc);}
  }
}
