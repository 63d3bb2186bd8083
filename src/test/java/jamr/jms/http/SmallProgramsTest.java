/*
 * Runs small main programs end to end. SimpleHTTPServer listens on port 9999 with stdin replaced
 * by a pipe; HTTPResponse.main writes ok.txt in the working directory, which is parsed back;
 * BeanDirStateFactory turns bean properties into a Reference; HTTPQueueConnectionFactory.main
 * binds into a JNDI provider under a temporary directory. Output is captured by adding log4j
 * WriterAppenders to class loggers. System.in and the provider URL property are changed for the
 * whole JVM and not restored; only System.out is.
 */
package jamr.jms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jamr.jndi.util.BeanDirStateFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Reference;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class SmallProgramsTest {

  @Test
  public void simpleServerLogsClientLinesAndSendsStdinLines() throws Exception {
    StringWriter log = new StringWriter();
    Logger.getLogger(SimpleHTTPServer.class).addAppender(new WriterAppender(new SimpleLayout(), log));
    PipedOutputStream typed = new PipedOutputStream();
    // stdin is replaced before the server thread starts, so its main reads the pipe.
    System.setIn(new PipedInputStream(typed));
    Thread server = new Thread() {
      public void run() {
        SimpleHTTPServer.main(new String[0]);
      }
    };
    server.start();
    Socket s = null;
    // The server binds on its own thread, so connecting is retried every 50 ms and fails after
    // about 100 refusals.
    for (int i = 0; s == null; i++) {
      try {
        s = new Socket("localhost", 9999);
      } catch (ConnectException exc) {
        if (i > 100) throw exc;
        Thread.sleep(50);
      }
    }
    s.setSoTimeout(10000);
    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
    out.println("GET / HTTP/1.0");
    // The line typed on stdin must come back over the socket, while the client's lines are
    // expected in the server log between > and <.
    typed.write("typed on stdin\n".getBytes());
    typed.flush();
    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
    assertEquals("typed on stdin", in.readLine());
    out.println("last line");
    s.close();
    // Joining with a timeout keeps the test from hanging if the server does not end after the
    // client closes.
    server.join(5000);
    assertTrue(log.toString(), log.toString().contains(">GET / HTTP/1.0<"));
    assertTrue(log.toString(), log.toString().contains(">last line<"));
  }

  @Test
  public void responseTemplateWrittenToOkTxtParsesBack() throws Exception {
    // Writes ok.txt in the current directory, which the parser then reads back.
    HTTPResponse.main(new String[0]);
    HTTPResponse resp = (HTTPResponse) new SimpleHTTPParser().parse(new FileInputStream("ok.txt"));
    assertEquals(200, resp.getStatusCode());
    assertEquals("<HTML><BODY><H3>Message enqued ok</H3>\n</BODY></HTML>", new String(resp.getBody()));
    StringWriter log = new StringWriter();
    Logger.getLogger(SimpleHTTPParser.class).addAppender(new WriterAppender(new SimpleLayout(), log));
    // The parser's main is expected to log "got" and then the parsed message.
    SimpleHTTPParser.main(new String[0]);
    assertTrue(log.toString(), log.toString().contains("got\nHTTP/1.1 200 Ok"));
  }

  /**
   * The property lives in a superclass, so the test checks that inherited getters are read.
   */
  public static class Base {
    String host;
    public String getHost() { return host; }
    public void setHost(String host) { this.host = host; }
  }

  public static class Bean extends Base {
  }

  @Test
  public void inheritedBeanPropertiesGoIntoTheReference() throws Exception {
    Bean bean = new Bean();
    bean.setHost("h");
    // The Reference address is expected under the capitalized property name "Host".
    Reference ref = (Reference) new BeanDirStateFactory().getStateToBind(bean, null, null, null);
    assertEquals("h", ref.get("Host").getContent());
  }

  @Test
  public void factoryIsBoundAndLookedUpAsAReference() throws Exception {
    Path dir = Files.createTempDirectory("jndi");
    // Points the JNDI provider URL at the temporary directory, which the InitialContext below uses
    // too.
    System.setProperty(Context.PROVIDER_URL, dir.toUri().toString());
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      HTTPQueueConnectionFactory.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    assertTrue(printed.toString(), printed.toString().contains("got: Reference Class Name: " + HTTPQueueConnectionFactory.class.getName()));
    Reference ref = (Reference) new InitialContext().lookup("HTTP");
    assertEquals(HTTPQueueConnectionFactory.class.getName(), ref.getClassName());
    // The expected defaults bound by main: XMLCodec, 10 server threads and no persistence.
    assertEquals("jamr.jms.codec.XMLCodec", ref.get("CodecClassName").getContent());
    assertEquals("10", ref.get("ServerThreadsNo").getContent());
    assertEquals("false", ref.get("Persistence").getContent());
  }
}
