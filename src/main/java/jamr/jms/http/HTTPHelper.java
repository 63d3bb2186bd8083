package jamr.jms.http;

import java.net.URL;

/**
 * Functions to handle persistence in all transports who use it
 * */
public class HTTPHelper {
  /**
   * Builds a text/html response; body must not be null, and Content-Length counts the bytes of the
   * default charset encoding, not characters.
   */
  public static HTTPResponse createResponse(int code,String reason,String body) {
      HTTPResponse res=new HTTPResponse("HTTP/1.1",code,reason);
      res.setHeader("Server","JAMR-0.76.6");
      res.setHeader("Cache-Control","no-cache");
      res.setHeader("Pragma","no-cache");
      res.setHeader("Content-Type","text/html");
      byte[] bin_body=body.getBytes();
      res.setBody(bin_body);
      res.setHeader("Content-Length",Integer.toString(bin_body.length));
      return res;
}


  /**
   * used by the clients to create an http request template header
   * */
  public static HTTPRequest createRequest(URL url,boolean persistence,boolean proxy) {
    // Persistent direct requests get no connection field since HTTP/1.1 keeps connections open by
    // default; persistent proxied ones add Proxy-Connection: Keep-Alive; non-persistent ones ask
    // to close.
    HTTPRequest tpl_req=
    new HTTPRequest("POST",url.toString(),"HTTP/1.1");
    if(persistence) {
      if(proxy) {
        tpl_req.setHeader("Proxy-Connection","Keep-Alive");
      }
    } else {
      if(proxy) {
        tpl_req.setHeader("Proxy-Connection","close");
      } else {
        tpl_req.setHeader("Connection","close");
      }
    }
    // An explicit port is written, e.g. Host: h:80; a URL without one gives just Host: h.
    tpl_req.setHeader("Host",url.getHost()+(url.getPort()==-1 ? "" : ":"+Integer.toString(url.getPort())));
    tpl_req.setHeader("User-Agent","JAMR-0.76.6");
    tpl_req.setHeader("Cache-Control","no-cache");
    tpl_req.setHeader("Pragma","no-cache");
    tpl_req.setHeader("Content-Type","multipart/mixed; boundary=\"simple delimiter\"");
    return tpl_req;
  }


  /**
   * @return true if the connection must be closed after by evaluating persistence protocol fields
   * @param msg http message to evaluate
   * */
  public static boolean shouldClose(HTTPMessage msg) {
    String connection_type=msg.getHeader("Connection");
    String proxy_connection=msg.getHeader("Proxy-Connection");
    // HTTP/1.0 closes unless either field says Keep-Alive; any version closes when either field
    // says close, e.g. HTTP/1.1 with neither field stays open.
    if(
      (msg.getVersion().equals("HTTP/1.0")
      && (connection_type==null || !connection_type.equalsIgnoreCase("Keep-Alive"))
      && (proxy_connection==null || !proxy_connection.equalsIgnoreCase("Keep-Alive"))
      )
      ||
      (connection_type!=null && connection_type.equalsIgnoreCase("close"))
      ||
      (proxy_connection!=null       && proxy_connection.equalsIgnoreCase("close"))
    ) {
      return true;
    }
    return false;
  }

  /**
   * called by a client to noify the server of a following close
   * @param req the request to prepare for closing
   * @param proxy if to use the proxy protocol fields
   * */
  public static void setClose(HTTPRequest req,boolean proxy) {
    req.setHeader("Connection","close");
    if(proxy) {
        req.setHeader("Proxy-Connection","close");
    }
  }
  /**
   * called by a client to noify the server of a following keep alive connection
   * @param req the request to prepare for keeping alive
   * @param proxy if to use the proxy protocol fields
   * */
  public static void setKeepAlive(HTTPRequest req,boolean proxy) {
    if(proxy) {
       // A null value removes the field, clearing a close set on an earlier request with the same
       // template.
       req.setHeader("Connection",null);
       req.setHeader("Proxy-Connection","Keep-Alive");
    } else {
       req.setHeader("Proxy-Connection",null);
       req.setHeader("Connection",null);
    }
  }
  /**
   * called by server to notify client of possible close
   * @param resp the response to send
   * @param req is used to figure out proxy type protocol
   * */
  public static void setClose(HTTPResponse resp,HTTPRequest req) {
    resp.setHeader("Connection","close");
    if(req!=null && fromProxy(req)) {
      resp.setHeader("Proxy-Connection","close");
    }
  }
  /**
   * called by server to notify client of possible keepalive
   * @param resp the response to send
   * @param req is used to figure out proxy type protocol
   * */
  public static void setKeepAlive(HTTPResponse resp,HTTPRequest req) {
    // req must not be null here, unlike in setClose.
    if(fromProxy(req)) {
      resp.setHeader("Connection",null);
      resp.setHeader("Proxy-Connection","Keep-Alive");
    } else {
      resp.setHeader("Proxy-Connection",null);
      // HTTP/1.0 clients need an explicit Keep-Alive; HTTP/1.1 ones stay open by default.
      if(req.getVersion().equalsIgnoreCase("HTTP/1.0")) {
        resp.setHeader("Connection","Keep-Alive");
      } else {
        resp.setHeader("Connection",null);
      }
    }
  }

  /**
    * figure out if this message came from a proxy by checking
    * graded set of protocol extension fields
    * @param req the message to evaluate
    * */
  public static boolean fromProxy(HTTPRequest req) {
    // Any one of these fields marks the request as coming through a proxy.
    if(
    req.getHeader("Proxy-Connection")==null &&
    req.getHeader("Via")==null &&
    req.getHeader("Forwarded")==null &&
    req.getHeader("X-Forwarded-For")==null
    ) {
      return false;
    }
    return true;
  }
}
