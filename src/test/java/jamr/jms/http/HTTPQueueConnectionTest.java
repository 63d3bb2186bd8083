/*
 * Runs HTTPQueueConnection end to end on localhost. Before each test a free port is chosen, a
 * receiving connection, session and receiver are created for that URL and started, and a sending
 * connection, session and sender to the same URL are created and started; after each test both
 * connections are closed. The tests cover a burst of 200 messages, receives that time out, the
 * lifetime of the session's delivery thread named PT, bodies that cannot be decoded, and release
 * of the listening port on close.
 */
package jamr.jms.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HTTPQueueConnectionTest {

  String url;
  QueueConnection rx_connection;
  QueueSession rx_session;
  QueueReceiver receiver;
  QueueConnection tx_connection;
  QueueSession tx_session;
  QueueSender sender;
  int port;

  @Before
  public void connect() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    // Both sides use the same URL: the receiving connection listens on it and the sender posts to
    // it.
    url = "http://localhost:" + port + "/acc";
    HTTPQueueConnectionFactory factory = new HTTPQueueConnectionFactory();
    rx_connection = factory.createQueueConnection();
    rx_session = rx_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    receiver = rx_session.createReceiver(rx_session.createQueue(url));
    rx_connection.start();
    tx_connection = factory.createQueueConnection();
    tx_session = tx_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = tx_session.createQueue(url);
    sender = tx_session.createSender(queue);
    tx_connection.start();
  }

  @After
  public void close() throws Exception {
    tx_connection.close();
    rx_connection.close();
  }

  TextMessage send(String text) throws Exception {
    TextMessage msg = tx_session.createTextMessage(text);
    // The JMS message gets the properties FJCodec writes for an empty FipaMessage before it is
    // sent.
    jamr.fipa.FJCodec.toJMSMessage(new jamr.fipa.BasicFipaMessage(), msg);
    sender.send(msg);
    return msg;
  }

  /** The session's delivery thread, named PT, or null. */
  static Thread deliveryThread() {
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals("PT") && t.isAlive()) return t;
    }
    return null;
  }

  static void assertDeliveryThreadEnds() throws Exception {
    Thread t = deliveryThread();
    // The wait lasts up to 5 seconds; if no PT thread exists, the check passes at once.
    if (t != null) t.join(5000);
    assertFalse("delivery thread still running", t != null && t.isAlive());
  }

  @Test
  public void burstOfConcurrentSendsIsAllReceived() throws Exception {
    Set<String> sent = new HashSet<String>();
    for (int i = 0; i < 200; i++) {
      sent.add("msg " + i);
      send("msg " + i);
    }
    Set<String> received = new HashSet<String>();
    TextMessage msg;
    // Receiving stops once every text is seen or a 10-second receive returns null; the sets
    // compare without regard to order.
    while (received.size() < sent.size() && (msg = (TextMessage) receiver.receive(10000)) != null) {
      received.add(msg.getText());
    }
    assertEquals(sent, received);
  }

  @Test
  public void timedOutReceivesReturnNullAndKeepTheConnectionWorking() throws Exception {
    // Twelve receives time out after 20 ms each, and the connection must still deliver the message
    // sent afterwards.
    for (int i = 0; i < 12; i++) {
      assertNull(receiver.receive(20));
    }
    assertNull(receiver.receiveNoWait());
    // Expiration 0 means the message never expires.
    assertEquals("sent to never expire", 0, send("after the timeouts").getJMSExpiration());
    TextMessage msg = (TextMessage) receiver.receive(10000);
    assertNotNull(msg);
    assertEquals("after the timeouts", msg.getText());
  }

  @Test
  public void deliveryThreadServesReceiverListenersUntilTheLastIsRemoved() throws Exception {
    final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<Message>();
    receiver.setMessageListener(got::add);
    send("one");
    assertEquals("one", ((TextMessage) got.poll(10, TimeUnit.SECONDS)).getText());
    while (deliveryThread().getState() != Thread.State.WAITING) Thread.sleep(10);
    receiver.setMessageListener(null);
    // The receive already pending takes "two" and hands it to the old listener; after that, with
    // no listener left, the thread must end.
    send("two"); // taken by the receive already waiting
    assertNotNull(got.poll(10, TimeUnit.SECONDS));
    assertDeliveryThreadEnds();
  }

  @Test
  public void closingTheSessionEndsItsDeliveryThread() throws Exception {
    // A session-level listener also starts the delivery thread, and closing the session must stop
    // it.
    rx_session.setMessageListener(msg -> { });
    rx_session.close();
    assertDeliveryThreadEnds();
  }

  /** Posts a body that is no multipart message straight to the receiver's port. */
  void postUndecodable() throws Exception {
    try (Socket s = new Socket("localhost", port)) {
      // A raw 3-byte POST that is not a multipart message is answered 200 Ok; the decoding failure
      // shows up only in the receive that takes it.
      s.getOutputStream().write("POST /acc HTTP/1.1\r\nContent-Length: 3\r\n\r\nbad".getBytes());
      assertEquals("HTTP/1.1 200 Ok", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
    }
  }

  @Test(timeout = 30000)
  public void undecodableMessagesFailTheirReceiveOnly() throws Exception {
    rx_connection.close();
    // The receiving connection is replaced by one built with explicit parameters.
    rx_connection = new HTTPQueueConnection(null, false, "jamr.jms.codec.XMLCodec", 1, 1, 3000, 4096, 4096, 50,
                                            15000, 4096, 4096, 10); // a single codec
    rx_session = rx_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    receiver = rx_session.createReceiver(rx_session.createQueue(url));
    rx_connection.start();
    postUndecodable();
    try {
      // Each bad body fails exactly one receive with JMSException, first a non-blocking one and
      // then a blocking one, and the good message sent afterwards is still received.
      receiver.receiveNoWait();
      fail("decoded a bad body");
    } catch (JMSException expected) {
    }
    postUndecodable();
    try {
      receiver.receive(10000);
      fail("decoded a bad body");
    } catch (JMSException expected) {
    }
    send("good");
    assertEquals("good", ((TextMessage) receiver.receive(10000)).getText());
  }

  @Test
  public void closeFreesTheListeningPort() throws Exception {
    // Sixty rounds of close, rebind and restart: binding the same port throws unless close has
    // really released it, and each round then listens on that port again.
    for (int i = 0; i < 60; i++) { // freeing it must not race with the accepting thread
      rx_connection.close();
      new ServerSocket(port, 5, InetAddress.getByName("localhost")).close();
      rx_connection = new HTTPQueueConnectionFactory().createQueueConnection();
      rx_session = rx_connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
      rx_session.createReceiver(rx_session.createQueue(url));
      rx_connection.start();
    }
  }
}
