/*
 * Runs SimpleSender.main on a daemon thread against a SimpleReceiver on a free URL. The receiver
 * subclass records the first message's text and then delegates, so counting is unchanged; the test
 * waits for 300 messages and checks that the sender's text arguments appear in the content.
 */
package jamr.jms.test;

import static jamr.jms.test.WindowsTest.PROVIDER;
import static jamr.jms.test.WindowsTest.await;
import static jamr.jms.test.WindowsTest.freeUrl;
import static org.junit.Assert.assertTrue;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.junit.Test;

public class SimpleProgramsTest {

  @Test
  public void simpleReceiverCountsWhatSimpleSenderSendsWithTheGivenText() throws Exception {
    final String url = freeUrl();
    // A one-element array lets the anonymous subclass store the first text.
    final String[] first = new String[1];
    final SimpleReceiver receiver = new SimpleReceiver(PROVIDER, url) {
      public void onMessage(Message msg) {
        try {
          if (first[0] == null) first[0] = ((TextMessage) msg).getText();
        } catch (JMSException e) {
          throw new RuntimeException(e);
        }
        super.onMessage(msg);
      }
    };
    Thread sender = new Thread() {
      public void run() {
        SimpleSender.main(new String[] { PROVIDER, url, "(is sky blue)", "today" });
      }
    };
    sender.setDaemon(true);
    sender.start();
    // Waits up to 15 s, the timeout of await, for 300 counted messages.
    await(() -> receiver.count >= 300);
    assertTrue(first[0], first[0].contains("\n :content  (is sky blue) today \n"));
  }
}
