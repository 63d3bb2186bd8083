package jamr.jms.http;

import jamr.jms.basic.BasicQueue;

import java.net.MalformedURLException;
import java.net.URL;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * Basic queue for all http transports
 * */
public class HTTPQueue extends BasicQueue {
  public static Logger logger=Logger.getLogger(HTTPQueue.class);

  /**
   * Canonical URL text with an explicit port; equals and hashCode use it.
   */
  String       name;
  HTTPQueue    server_q;


  /**
   *  no-argument constructor, the name is set later through setQueueName
   * */
  public HTTPQueue() {
  }

  /**
   * constructor called by transports to associate a URL with a http message
   * */
  public HTTPQueue(URL purl) throws MalformedURLException {
    setURL(purl);
  }

  public void setURL(URL purl) throws MalformedURLException {
      if(purl.getPort()==-1) {
        name=new URL(purl.getProtocol(),purl.getHost(),purl.getDefaultPort(),purl.getFile()).toString();
      } else {
        name=new URL(purl.getProtocol(),purl.getHost(),purl.getPort(),purl.getFile()).toString();
      }
  }

  public URL getURL()       {
    try {
      // Returns null when name cannot be parsed, so getProto, getHost and the other URL accessors
      // then throw NullPointerException.
      return new URL(name);
    } catch(MalformedURLException mexc) { return null; }
  }
  public String getQueueName()            { return name; }
  /**
   * Goes through setURL so the stored name gets the same port normalization.
   */
  public void setQueueName(String name) throws JMSException   {
    try {
      this.setURL(new URL(name));
    } catch(MalformedURLException mexc) { throw new JMSException("while setting queue name got "+mexc); }
  }
  public HTTPQueue getServerQueue()  {
    // Built once from protocol, host and port with an empty path, then cached; stays null if
    // building fails.
    if(server_q==null) {
      try {
        URL tmp=getURL();
        server_q=new HTTPQueue(new URL(tmp.getProtocol(),tmp.getHost(),tmp.getPort(),""));
      } catch(MalformedURLException mexc) {logger.error(mexc.getMessage(),mexc);}
    }
    return server_q;
  }

  public int hashCode() {
    return name.hashCode();
  }

  public boolean equals(Object o) {
    if(!(o instanceof HTTPQueue)) {
      return false;
    }
    return name.equals( ((HTTPQueue)o).getQueueName());
  }

  /**
   * returns the HTTP Protocol name, normaly http
   * */
  public String getProto() {
    return getURL().getProtocol();
  }
  /**
   * returns the HTTP Server name, minus the port and proto
   * */
  public String getHost() {
    return getURL().getHost();
  }
  /**
   * returns the HTTP Server port
   * */
  public String getPort() {
    return Integer.toString(getURL().getPort());
  }
  /**
   * returns the HTTP Server local path
   * */
  public String getFile() {
    return getURL().getFile();
  }
  /**
   * returns the HTTP Server local anchor
   * */
  public String getAnchor() {
    return getURL().getRef();
  }

  public String  toString() {
    return getURL().toString();
  }
}
