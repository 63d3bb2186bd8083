/*
 * Tests the HTTP transport piece by piece. SimpleHTTPParser is fed byte strings and must return an
 * HTTPRequest or HTTPResponse, return null at end of input, or throw HTTPParserException.
 * HTTPHelper's persistence and Host rules and HTTPQueue naming and equality are checked on
 * hand-built messages and URLs. HTTPServer and HTTPClient run against a free local port; each such
 * test calls dezactivate in a finally block, so the port is released even when an assertion fails.
 * Cross-thread results are polled with short sleeps up to a deadline.
 */
package jamr.jms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.JMSException;

import org.junit.Test;

public class HTTPTest {

  /**
   * Uses the text's bytes in the platform default charset and a fresh parser that reads once, so
   * only the first message in the text is returned.
   */
  static HTTPMessage parse(String text) throws Exception {
    return new SimpleHTTPParser().parse(new ByteArrayInputStream(text.getBytes()));
  }

  /**
   * Passes only on HTTPParserException; a successful parse reaches fail, and any other exception
   * propagates and fails the test.
   */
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
    // A name differing only in case replaces the value, but the keys check below expects the first
    // spelling to be kept.
    req.setHeader("CONTENT-type", "text/html");
    assertEquals("text/html", req.getHeader("content-TYPE"));
    assertEquals("[Content-Type]", Collections.list(req.keys()).toString());
  }

  @Test
  public void parserReadsLengthChunkedAndToCloseBodies() throws Exception {
    // The leading blank line must be skipped, Content-length 5 takes "hello" and leaves "EXTRA"
    // unread, and the line starting with a space continues X-Long, joined by a newline.
    HTTPMessage msg = parse("\r\nPOST /acc HTTP/1.1\r\nContent-length: 5\r\nX-Long: a\r\n b\r\n\r\nhelloEXTRA");
    assertTrue(msg instanceof HTTPRequest);
    assertEquals("/acc", ((HTTPRequest) msg).getURL());
    assertEquals("hello", new String(msg.getBody()));
    assertEquals("a\n b", msg.getHeader("x-long"));

    // Chunk sizes are hex, so 5 and 6 give the 11 bytes "hello world". The ";ext" extension is
    // ignored, chunk 0 ends the body and the trailer line after it joins the headers.
    msg = parse("HTTP/1.1 200 Ok\r\nTransfer-Encoding: chunked\r\n\r\n5;ext\r\nhello\r\n6\r\n world\r\n0\r\nTrailer: t\r\n\r\n");
    assertEquals(200, ((HTTPResponse) msg).getStatusCode());
    assertEquals("hello world", new String(msg.getBody()));
    assertEquals("t", msg.getHeader("Trailer"));

    // An HTTP/1.0 response with neither length nor chunking is read to end of stream, and the
    // reason phrase keeps its spaces.
    msg = parse("HTTP/1.0 500 Internal Server Error\r\nServer: x\r\n\r\nto the end");
    assertEquals("Internal Server Error", ((HTTPResponse) msg).getReasonCode());
    assertEquals("to the end", new String(msg.getBody()));

    // Blank lines followed by end of input give null rather than an error.
    assertNull(parse("\r\n\r\n"));
  }

  @Test
  public void parserEndsEachMessageOfAPersistentConnection() throws Exception {
    // The first request must end exactly after its last chunk so the second can be read from the
    // same stream. A request with neither length nor chunking gets an empty body, and the drained
    // stream then gives null.
    InputStream in = new ByteArrayInputStream(("POST /a HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\n2\r\nhi\r\n0\r\n\r\n"
                                               + "POST /b HTTP/1.1\r\nHost: h\r\n\r\n").getBytes());
    SimpleHTTPParser parser = new SimpleHTTPParser();
    HTTPRequest a = (HTTPRequest) parser.parse(in);
    assertEquals("hi", new String(a.getBody()));
    HTTPRequest b = (HTTPRequest) parser.parse(in);
    assertEquals("/b", b.getURL());
    assertEquals(0, b.getBody().length);
    assertNull(parser.parse(in));
  }

  @Test
  public void parserRefusesMalformedMessages() throws Exception {
    // Refused in turn: no version, unknown protocol, non-numeric status, non-numeric or negative
    // length, a header without a colon, a body of unknown size on an HTTP/1.1 or keep-alive
    // HTTP/1.0 response, and a non-hex chunk size.
    assertParseFails("GARBAGE\r\n\r\n");
    assertParseFails("POST /acc FTP/1.0\r\n\r\n");
    assertParseFails("HTTP/1.1 OK fine\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nContent-Length: abc\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nContent-Length: -1\r\n\r\n");
    assertParseFails("POST /acc HTTP/1.1\r\nno colon here\r\n\r\n");
    assertParseFails("HTTP/1.1 200 Ok\r\nServer: x\r\n\r\nbody of unknown size");
    assertParseFails("HTTP/1.0 200 Ok\r\nConnection: Keep-Alive\r\n\r\nbody of unknown size");
    assertParseFails("POST /acc HTTP/1.1\r\nTransfer-Encoding: chunked\r\n\r\nzz\r\n");
  }

  /**
   * Builds a request with the given version and optional Connection and Proxy-Connection headers,
   * and asks HTTPHelper whether to close after it.
   */
  static boolean shouldClose(String ver, String connection, String proxyConnection) {
    HTTPRequest req = new HTTPRequest("POST", "/", ver);
    if (connection != null) req.setHeader("Connection", connection);
    if (proxyConnection != null) req.setHeader("Proxy-Connection", proxyConnection);
    return HTTPHelper.shouldClose(req);
  }

  @Test
  public void persistenceRules() {
    // The expected table: HTTP/1.0 closes unless either header says keep-alive, HTTP/1.1 stays
    // open unless either says close, and values match ignoring case.
    assertTrue(shouldClose("HTTP/1.0", null, null));
    assertFalse(shouldClose("HTTP/1.0", "keep-alive", null));
    assertFalse(shouldClose("HTTP/1.0", null, "Keep-Alive"));
    assertFalse(shouldClose("HTTP/1.1", null, null));
    assertTrue(shouldClose("HTTP/1.1", "Close", null));
    assertTrue(shouldClose("HTTP/1.1", null, "close"));

    HTTPRequest req = new HTTPRequest("POST", "/", "HTTP/1.0");
    HTTPResponse resp = HTTPHelper.createResponse(200, "Ok", "x");
    // For a direct HTTP/1.0 client the keep-alive goes in Connection. Once the request carries
    // Via, it must move to Proxy-Connection and Connection must be removed.
    HTTPHelper.setKeepAlive(resp, req);
    assertEquals("Keep-Alive", resp.getHeader("Connection"));
    req.setHeader("Via", "proxy");
    HTTPHelper.setKeepAlive(resp, req);
    assertNull(resp.getHeader("Connection"));
    assertEquals("Keep-Alive", resp.getHeader("Proxy-Connection"));
    // setClose is expected to write close in the same proxy header that setKeepAlive chose for
    // this request.
    HTTPHelper.setClose(resp, req);
    assertEquals("close", resp.getHeader("Proxy-Connection"));
  }

  @Test
  public void queueNamesCarryAnExplicitPortAndHostFieldsOnlyAGivenOne() throws Exception {
    // Queue names always carry an explicit port (80 for http, 443 for https), so URLs with and
    // without the default port give equal queues. The Host header carries a port only when the URL
    // gave one.
    HTTPQueue q = new HTTPQueue(new URL("http://localhost/acc"));
    assertEquals("http://localhost:80/acc", q.getQueueName());
    assertEquals("https://localhost:443/acc", new HTTPQueue(new URL("https://localhost/acc")).getQueueName());
    assertEquals("h", HTTPHelper.createRequest(new URL("http://h/acc"), false, false).getHeader("Host"));
    assertEquals("h:81", HTTPHelper.createRequest(new URL("http://h:81/acc"), false, false).getHeader("Host"));
    assertEquals(q, new HTTPQueue(new URL("http://localhost:80/acc")));
    // The server queue drops the path, so two paths on the same host and port share one server
    // queue.
    assertEquals("http://localhost:80", q.getServerQueue().getQueueName());
    assertEquals(q.getServerQueue(), new HTTPQueue(new URL("http://localhost:80/other")).getServerQueue());
    assertFalse(q.equals(new HTTPQueue(new URL("http://localhost:81/acc"))));
    try {
      q.setQueueName("not a url");
      fail("took a malformed name");
    } catch (JMSException expected) {
    }
  }

  /**
   * Binding port 0 lets the system pick a free port, which is released when the socket closes
   * before the queue is built on it.
   */
  static HTTPQueue freeQueue() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return new HTTPQueue(new URL("http://localhost:" + s.getLocalPort() + "/acc"));
    }
  }

  @Test
  public void clientSendsTestSourceRequestToServerWithTestHandler() throws Exception {
    HTTPQueue q = freeQueue();
    HTTPServer server = new HTTPServer(new TestHTTPHandler(), q, false, 1000, 4096, 4096, 2);
    server.activate();
    try {
      TestHTTPSource source = new TestHTTPSource(q, 3);
      // sendRequest sends on the caller's thread, so tx_no is checked at once. The server counts
      // on its own threads, so rx_no is polled for up to 5 s.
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

  /**
   * Polls every 20 ms for up to 10 s, then fails with the list's contents if it is still too
   * short.
   */
  static void await(List<?> list, int size) throws Exception {
    long end = System.currentTimeMillis() + 10000;
    while (list.size() < size && System.currentTimeMillis() < end) Thread.sleep(20);
    assertTrue(list.toString(), list.size() >= size);
  }

  /**
   * The request has an empty method, URL and version, the body "body" and optionally the given
   * header set to "1".
   */
  static DataAddrPair request(HTTPQueue q, String header) {
    HTTPRequest msg = new HTTPRequest("", "", "");
    if (header != null) msg.setHeader(header, "1");
    msg.setBody("body".getBytes());
    return new DataAddrPair(msg, q, false);
  }

  @Test
  public void serverPausesResumesAndClosesBrokenConnectionsAndClientsSendOnlyTheirOwnHeaders() throws Exception {
    HTTPQueue q = freeQueue();
    int port = q.getURL().getPort();
    final List<HTTPMessage> got = Collections.synchronizedList(new ArrayList<HTTPMessage>());
    // The handler records every message the server passes it, in arrival order.
    HTTPServer server = new HTTPServer((hq, dap) -> got.add(dap.msg), q, false, 1000, 4096, 4096, 2);
    server.activate();
    try {
      HTTPClient client = new HTTPClient(new TestHTTPSource(q, 3), q, null, false, 20, 50, 4096, 4096, 1);
      client.sendRequest(request(q, "X-One"));
      client.sendRequest(request(q, null));
      await(got, 2);
      assertEquals("1", got.get(0).getHeader("X-One"));
      // The second request must not carry X-One from the first, so the client keeps no headers
      // between requests.
      assertNull(got.get(1).getHeader("X-One"));

      // Content-Length 10 with only 3 bytes, then end of output. The server must close the
      // connection, so read returns -1; a hang would end in a timeout exception after 5 s.
      try (Socket s = new Socket("localhost", port)) { // a body shorter than its length
        s.getOutputStream().write("POST /acc HTTP/1.1\r\nContent-Length: 10\r\n\r\nabc".getBytes());
        s.shutdownOutput();
        s.setSoTimeout(5000);
        assertEquals(-1, s.getInputStream().read());
      }

      server.pause(); // the port closes once the accepting thread has left accept()
      boolean refused = false;
      // Up to 100 connects 50 ms apart, about 5 s, until one is refused.
      for (int i = 0; i < 100 && !refused; i++) {
        try {
          new Socket("localhost", port).close();
          Thread.sleep(50);
        } catch (ConnectException expected) {
          refused = true;
        }
      }
      assertTrue("a paused server still accepts", refused);
      // Reactivation must reopen the port, so a new request arrives as the third message.
      server.activate();
      client.sendRequest(request(q, null));
      await(got, 3);

      // a sender thread stays paused until activated
      HTTPClient looping = new HTTPClient(new TestHTTPSource(q, 3), q, null, false, 1, 50, 4096, 4096, 1);
      Thread t = new Thread(looping);
      t.setDaemon(true);
      t.start();
      while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
      looping.pause();
      Thread.sleep(300);
      assertEquals(0, looping.tx_no());
      looping.activate();
      await(got, 4);
      // Pausing again stops the daemon thread from sending after the test.
      looping.pause();
    } finally {
      server.dezactivate();
    }
  }
}
