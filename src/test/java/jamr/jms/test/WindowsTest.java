/*
 * Drives the AWT receiver and sender windows by calling their actionPerformed directly with
 * hand-made events, then reads their labels and text areas. It also holds the provider name,
 * free-URL helper and polling await that SimpleProgramsTest imports.
 */
package jamr.jms.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import jamr.jms.http.HTTPQueueConnectionFactory;

import java.awt.event.ActionEvent;
import java.net.ServerSocket;

import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.junit.Test;

/**
 * The AWT windows, driven through their own listeners; they need a display (xvfb-run gives one).
 */
public class WindowsTest {

  /**
   * The factory class name the windows and programs are given as their provider.
   */
  static final String PROVIDER = HTTPQueueConnectionFactory.class.getName();

  /**
   * Binding port 0 picks a free port, released when the socket closes before the URL is built.
   */
  static String freeUrl() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return "http://localhost:" + s.getLocalPort() + "/acc";
    }
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  /**
   * Polls every 20 ms and fails with "timed out" after 15 s; exceptions from the condition
   * propagate.
   */
  static void await(Condition condition) throws Exception {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.holds()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }

  @Test
  public void receiverWindowShowsWhatArrivesAfterStart() throws Exception {
    String url = freeUrl();
    ReceiverTest window = new ReceiverTest(PROVIDER, url);
    // A Start event must turn the button into Stop.
    window.actionPerformed(new ActionEvent(window.start_button, ActionEvent.ACTION_PERFORMED, "Start"));
    assertEquals("Stop", window.start_button.getLabel());

    SenderTest sender = new SenderTest("", PROVIDER, "agent@" + url, url);
    sender.doSend("shown text");
    await(() -> window.rx_http_label.getText().equals("Transport received: 1"));
    assertTrue(window.text_area.getText(), window.text_area.getText().contains(":content  shown text"));
    assertEquals("Application received: 1", window.rx_messages_label.getText());
  }

  @Test
  public void senderWindowSendsOnButtonAndEnterAndCountsRates() throws Exception {
    String url = freeUrl();
    // A plain JMS receiver on the same URL is started before the window, so it is listening when
    // the window sends.
    QueueConnection connection = new HTTPQueueConnectionFactory().createQueueConnection();
    QueueSession session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    QueueReceiver receiver = session.createReceiver(session.createQueue(url));
    connection.start();
    final SenderTest window = new SenderTest("", PROVIDER, "agent@" + url, url);

    // Sends only after the window's ui_thread is blocked waiting for work.
    await(() -> window.ui_thread.getState() == Thread.State.WAITING);
    window.text_area.setText("by enter");
    // An event from the text area stands for Enter; it must send the text and clear the field.
    window.actionPerformed(new ActionEvent(window.text_area, ActionEvent.ACTION_PERFORMED, "by enter"));
    assertTrue(((TextMessage) receiver.receive(10000)).getText().contains(":content  by enter"));
    assertEquals("", window.text_area.getText());
    await(() -> window.tx_messages_label.getText().startsWith("Messages sent: 1 "));
    window.text_area.setText("by button");
    window.actionPerformed(new ActionEvent(window.ok_button, ActionEvent.ACTION_PERFORMED, "Send"));
    assertTrue(((TextMessage) receiver.receive(10000)).getText().contains(":content  by button"));
    await(() -> window.tx_messages_label.getText().startsWith("Messages sent: 2 "));
    // After two sends the transport count and rate labels must show a nonzero leading digit.
    assertTrue(window.tx_http_label.getText(), window.tx_http_label.getText().matches("Transport sent: [1-9].*"));
    assertTrue(window.tx_mps_label.getText(), window.tx_mps_label.getText().matches("Transport MPS: [1-9].*"));
  }
}
