package jamr.jms.test;

import static jamr.jms.test.WindowsTest.PROVIDER;
import static jamr.jms.test.WindowsTest.await;
import static jamr.jms.test.WindowsTest.freeUrl;

import org.junit.Test;

public class SimpleProgramsTest {

  @Test
  public void simpleReceiverCountsWhatSimpleSenderSends() throws Exception {
    final String url = freeUrl();
    final SimpleReceiver receiver = new SimpleReceiver(PROVIDER, url);
    Thread sender = new Thread() {
      public void run() {
        SimpleSender.main(new String[] { PROVIDER, url, "hello" });
      }
    };
    sender.setDaemon(true);
    sender.start();
    await(() -> receiver.count >= 300);
  }
}
