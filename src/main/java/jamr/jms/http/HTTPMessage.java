package jamr.jms.http;

import jamr.util.UncasedString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class is used to process parsed application-level protocol types
 * */
public abstract class HTTPMessage extends Hashtable {
  /** State for fast processing*/
  public static final int EMPTY=0;
  /** State for fast processing*/
  public static final int START_LINE=1;
  /** State for fast processing*/
  public static final int HEADERS=2;
  /** State for fast processing*/
  public static final int BODY=3;

  /* CACHING */
  /** maps each header name to its position in the ordering tables */
  Hashtable     horder=new Hashtable();
  /** header names in the order they were set */
  Vector        order=new Vector();
  /** used so that the string form will only be computed once */
  String       string_form;
  /** used so that we can directly send the headers to a data stream*/
  Vector        bin_order=new Vector();
  /** used  so that we can directly send the start line to a data stream */
  byte[]       bin_start_line=null;
  /** used so that we can directly send the newline following the headers
  in a http message to a data stream*/
  static byte[] bin_newline="\r\n".getBytes();

  /* HTTP */
  /** the actual data sent, may be null for some messages*/
  byte[]  body;
  /**
   * Set by subclasses when parsing the start line; shouldClose and setKeepAlive read it without a
   * null check.
   */
  String  ver;

  /**
   * This method is constant and it should NOT be used to compute the smae vlaue
   * of the start line anew each call, but to build and cach a byte[] then
   * called simply overriten to return this value
   * @return the top line of a HTTP message
   * */
  public abstract String   getStartLine();

  /**
   * An accessor to a specified HTTP header
   * @param name the name of the header requested
   * */
  public synchronized String getHeader(String name) {
    // Headers live in the Hashtable itself, keyed by UncasedString, the same key setHeader uses.
    return (String)get(new UncasedString(name));
  }
  /**
   * An setter of a specified HTTP header, used also to analyse protocol specific fields
   * value may be null and then place is holded in list and no future processing occurs
   * @param name the name of the header requested
   * @param value the value sent over
   * */
  public synchronized String setHeader(String name,String value) {
    UncasedString str=new UncasedString(name);
    // The wire form is built once here, e.g. Host with h:80 gives "Host: h:80\r\n", so write needs
    // no formatting.
    byte[] bin_line=(name+": "+value+"\r\n").getBytes();
    Integer I;
    // horder gives the slot shared by order and bin_order; a repeated header keeps its first slot,
    // so wire order is the order of first setting.
    if( (I=(Integer)horder.get(str)) !=null) {
      int idx=I.intValue();
      order.setElementAt(name,idx);
      if(value!=null) {
        bin_order.setElementAt(bin_line,idx);
      } else {
        bin_order.setElementAt(null,idx);
      }
    } else {
      horder.put(str,I=new Integer(order.size()));
      order.addElement(name);
      if(value!=null) {
       bin_order.addElement(bin_line);
      } else {
       bin_order.addElement(null);
      }
    }
    // A null value removes the map entry, while the null slot makes write and size skip the
    // header.
    if(value!=null) {
      return (String)put(str,value);
    } else {
      return (String)remove(str);
    }

  }
  /** returns HTTP message protocol version, subclasses MUST parse this info in setStartLine()
    * @return the version detected in the HTTP message
    * */
  public String getVersion() {
    return ver;
  }
  /** Constant @return the raw data
   * This method is to be used to get raw data out of  http message request
  */
  public synchronized byte[] getBody() { return body;   }
  /**
   * This method is used to set the body seen from the HTTP headers point of view
   * valid for some BODY states depending on HTTP method like the POST
  */
  public synchronized void setBody(byte[] body) { this.body=body; }
  /**
   * @return the HTTPMessage as text, written once and then cached
   * */
  public synchronized String toString() {
    // Computed on first call and kept; later header or body changes are not reflected in the
    // returned text.
    if(string_form==null) {
      ByteArrayOutputStream os=new ByteArrayOutputStream();
      // Writes to a ByteArrayOutputStream do not raise IOException, so the catch is empty.
      try { write(os); } catch(IOException iexc) { }
      string_form=new String(os.toByteArray());
    }
    return string_form;
  }
  /**
   *
   * @return the estimated number of bytes that will be written when write is called
   * */
  public int    size() {
    // Must sum the same parts as write, e.g. a 20 byte start line, one 12 byte header, the 2 byte
    // blank line and a 10 byte body give 44; bin_start_line must be set first.
    int res=0;
    res+=bin_start_line.length;
    for(int i=0;i<bin_order.size();i++) {
      byte[] bin_line=(byte[])bin_order.elementAt(i);
      if(bin_line!=null) {
        res+=bin_line.length;
      }
    }
    res+=bin_newline.length;
    if(body!=null) {
      res+=body.length;
    }
    return res;
  }
  /**
   * This method MUST write the complete message to a stream fast
   * @param os The stream to write the message into
   * */
  public  int    write(OutputStream os) throws IOException {
    int res=0;
    // Rejected before any byte is written.
    if(os==null) { throw new IOException("Null Stream!"); }
    os.write(bin_start_line);res+=bin_start_line.length;
    for(int i=0;i<bin_order.size();i++) {
      // removed headers keep their slot as null and are skipped
      byte[] bin_line=(byte[])bin_order.elementAt(i);
      if(bin_line!=null) {
        os.write(bin_line);res+=bin_line.length;
      }
    }
    os.write(bin_newline);res+=bin_newline.length;
    if(body!=null) {
      os.write(body);res+=body.length;
    }
    // HTTPClient adds this count to its byte statistics.
    return res;
  }
}
