package jamr.jms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Collections;

import javax.jms.JMSException;

import org.junit.Test;

public class HTTPTest {

  static HTTPMessage parse(String text) throws Exception {
    return new SimpleHTTPParser().parse(new ByteArrayInputStream(text.getBytes()));
  }

  static void assertParseFails(String text) throws Exception {
    try {
      parse(text);
      fail("parsed " + text);
    } catch (HTTPParserException expected) {
    }
  }

  @Test
  public void headersAreLookedUpIgnoringCaseAndKeepTheirText() {
    HTTPRequest req = new HTTPRequest("POST", "/acc", "HTTP/1.1");
    req.setHeader("Content-Type", "text/plain");
    req.setHeader("CONTENT-type", "text/html");
    assertEquals("text/html", req.getHeader("content-TYPE"));
    assertEquals("[Content-Type]", Collections.list(req.keys()).toString());
  }

  @Test
  public void parserReadsLengthChunkedAndToCloseBodies() throws Exception {
    HTTPMessage msg = parse("\r\nPOST /acc HTTP/1.1\r\nContent-length: 5\r\nX-Long: a\r\n b\r\n\r\nhelloEXTRA");
    assertTrue(msg instanceof HTTPRequest);
    assertEquals("/acc", ((HTTPRequest) msg).getURL());
    assertEquals("hello", new String(msg.getBody()));
    assertEquals("a\n b", msg.getHeader("x-long"));

    msg = parse("HTTP/1.1 200 Ok\r\nTransfer-Encoding: chunked\r\n\r\n5;ext\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: t\r\n\r\n");
    assertEquals(200, ((HTTPResponse) msg).getStatusCode());
    assertEquals("hello world", new String(msg.getBody()));
    assertEquals("t", msg.getHeader("Trailer"));

    msg = parse("HTTP/1.0 500 Internal Server Error\r\nServer: x\r\n\r\nto the end");
    assertEquals("Internal Server Error", ((HTTPResponse) msg).getReasonCode());
    assertEquals("to the end", new String(msg.getBody()));

    assertNull(parse("\r\n\r\n"));
  }

  @Test
  public void parserRefusesMalformedMessages() throws Exception {
    assertParseFails("GARBAGE\r\n\r\n");
    assertParseFails("POST /acc FTP/1.0\r\n\r\n");
    assertParseFails("HTTP/1.1 OK fine\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nContent-Length: abc\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nContent-Length: -1\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nno colon here\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nHost: h\r\n\r\nbody of unknown size");
    assertParseFails("POST /acc HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n");
  }

  static boolean shouldClose(String ver, String connection, String proxyConnection) {
    HTTPRequest req = new HTTPRequest("POST", "/", ver);
    if (connection != null) req.setHeader("Connection", connection);
    if (proxyConnection != null) req.setHeader("Proxy-Connection", proxyConnection);
    return HTTPHelper.shouldClose(req);
  }

  @Test
  public void persistenceRules() {
    assertTrue(shouldClose("HTTP/1.0", null, null));
    assertFalse(shouldClose("HTTP/1.0", "keep-alive", null));
    assertFalse(shouldClose("HTTP/1.0", null, "Keep-Alive"));
    assertFalse(shouldClose("HTTP/1.1", null, null));
    assertTrue(shouldClose("HTTP/1.1", "Close", null));
    assertTrue(shouldClose("HTTP/1.1", null, "close"));

    HTTPRequest req = new HTTPRequest("POST", "/", "HTTP/1.0");
    HTTPResponse resp = HTTPHelper.createResponse(200, "Ok", "x");
    HTTPHelper.setKeepAlive(resp, req);
    assertEquals("Keep-Alive", resp.getHeader("Connection"));
    req.setHeader("Via", "proxy");
    HTTPHelper.setKeepAlive(resp, req);
    assertNull(resp.getHeader("Connection"));
    assertEquals("Keep-Alive", resp.getHeader("Proxy-Connection"));
    HTTPHelper.setClose(resp, req);
    assertEquals("close", resp.getHeader("Proxy-Connection"));
  }

  @Test
  public void queueNamesCarryAnExplicitPort() throws Exception {
    HTTPQueue q = new HTTPQueue(new URL("http://localhost/acc"));
    assertEquals("http://localhost:80/acc", q.getQueueName());
    assertEquals(q, new HTTPQueue(new URL("http://localhost:80/acc")));
    assertEquals("http://localhost:80", q.getServerQueue().getQueueName());
    assertEquals(q.getServerQueue(), new HTTPQueue(new URL("http://localhost:80/other")).getServerQueue());
    assertFalse(q.equals(new HTTPQueue(new URL("http://localhost:81/acc"))));
    try {
      q.setQueueName("not a url");
      fail("took a malformed name");
    } catch (JMSException expected) {
    }
  }

  @Test
  public void clientSendsTestSourceRequestToServerWithTestHandler() throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    HTTPQueue q = new HTTPQueue(new URL("http://localhost:" + port + "/acc"));
    HTTPServer server = new HTTPServer(new TestHTTPHandler(), q, false, 1000, 4096, 4096, 2);
    server.activate();
    try {
      TestHTTPSource source = new TestHTTPSource(q, 3);
      HTTPClient client = new HTTPClient(source, q, null, false, 1, 100, 4096, 4096, 1);
      client.activate();
      client.sendRequest(source.fetchRequest(q, false));
      client.sendRequest(source.fetchRequest(q, false));
      assertEquals(2, client.tx_no());
      long end = System.currentTimeMillis() + 5000;
      while (server.rx_no() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
      assertEquals(2, server.rx_no());
    } finally {
      server.dezactivate();
    }
  }
}
