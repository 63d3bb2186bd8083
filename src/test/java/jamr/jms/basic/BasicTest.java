/*
 * Tests the basic JMS layer. Properties of BasicTextMessage must convert between types by the JMS
 * rules, keep their insertion order, drop on a null value and refuse writes once the message is
 * read-only. The toString and getBytes renderings must follow each property change, and a listener
 * must be able to remove itself while handling an event. Finally, HTTPQueueConnection is taken
 * through start, stop and close, including a receive blocked on a connection that is closed before
 * it is ever started.
 */
package jamr.jms.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import jamr.jms.http.HTTPQueueConnection;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

public class BasicTest {

  /**
   * Reads the property with the getter for the given type; the check passes only on
   * MessageFormatException, and a successful read or any other JMSException fails the test.
   */
  static void assertRefused(BasicMessage msg, String name, Class<?> type) {
    try {
      if (type == Integer.class) msg.getIntProperty(name);
      else if (type == Byte.class) msg.getByteProperty(name);
      else if (type == Float.class) msg.getFloatProperty(name);
      else msg.getStringProperty(name);
      fail(name + " read as " + type.getSimpleName());
    } catch (MessageFormatException expected) {
    } catch (JMSException other) {
      fail(other.toString());
    }
  }

  @Test
  public void propertiesConvertByTheJmsRulesAndRefuseWhenReadOnly() throws Exception {
    BasicTextMessage msg = new BasicTextMessage();
    msg.setByteProperty("b", (byte) 7);
    msg.setIntProperty("i", 5);
    msg.setLongProperty("l", 9L);
    msg.setStringProperty("s", "12");
    msg.setStringProperty("flag", "TRUE");
    msg.setFloatProperty("f", 1.5f);
    msg.setIntProperty("i", 6);
    // Widening reads succeed: byte as short, int as long, float as double; so do string parses
    // such as "12" as int and "TRUE" as true, and int as the string "6".
    assertEquals(7, msg.getShortProperty("b"));
    assertEquals(6L, msg.getLongProperty("i"));
    assertEquals(12, msg.getIntProperty("s"));
    assertTrue(msg.getBooleanProperty("flag"));
    assertEquals(1.5d, msg.getDoubleProperty("f"), 0d);
    assertEquals("6", msg.getStringProperty("i"));
    // A long is not narrowed to int, and a property that was never set is refused even as a
    // String.
    assertRefused(msg, "l", Integer.class);
    assertRefused(msg, "missing", String.class);
    // "300" is outside the byte range, and a double is not narrowed to float; each read throws
    // MessageFormatException.
    msg.setStringProperty("big", "300");
    assertRefused(msg, "big", Byte.class);
    msg.setDoubleProperty("d", 2.0d);
    assertRefused(msg, "d", Float.class);
    assertEquals(java.util.Arrays.asList("b", "i", "l", "s", "flag", "f", "big", "d"),
                 Collections.list(msg.getPropertyNames()));
    // The rendering gives one name:value line per property in insertion order, then the text,
    // which prints as null here because none was set.
    assertEquals("b:7\ni:6\nl:9\ns:12\nflag:TRUE\nf:1.5\nbig:300\nd:2.0\nnull", msg.toString());
    try {
      // A StringBuffer is not one of the value types a property may hold.
      msg.setObjectProperty("o", new StringBuffer());
      fail("stored a StringBuffer");
    } catch (MessageFormatException expected) {
    }
    // Setting a null value removes the property entirely.
    msg.setObjectProperty("s", null);
    assertFalse(msg.propertyExists("s"));

    msg.setReadOnly(true);
    try {
      msg.setStringProperty("x", "y");
      fail("read-only message written");
    } catch (MessageNotWriteableException expected) {
    }
    try {
      // setObjectProperty is checked for read-only as well, not only the typed setters.
      msg.setObjectProperty("x", Integer.valueOf(1));
      fail("read-only message written");
    } catch (MessageNotWriteableException expected) {
    }
  }

  @Test
  public void renderingsFollowEveryPropertyChange() throws Exception {
    BasicTextMessage msg = new BasicTextMessage("t");
    msg.setIntProperty("a", 1);
    assertEquals("a:1\nt", msg.toString());
    msg.setIntProperty("b", 2);
    assertEquals("a:1\nb:2\nt", new String(msg.getBytes()));
    assertEquals("a:1\nb:2\nt", msg.toString());
    msg.setObjectProperty("a", null);
    assertEquals("b:2\nt", msg.toString());
    assertEquals("b:2\nt", new String(msg.getBytes()));
  }

  @Test
  public void aListenerMayRemoveItselfWhileHandlingItsEvent() {
    final BasicTextMessage msg = new BasicTextMessage();
    final int[] calls = { 0 };
    // The listener removes itself during the first event, so the second fire reaches no one; an
    // exception from changing the listener list during dispatch would fail the test.
    msg.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        calls[0]++;
        msg.removePropertyChangeListener(this);
      }
    });
    msg.firePropertyChange("p", null, "v");
    msg.firePropertyChange("p", "v", "w");
    assertEquals(1, calls[0]);
  }

  @Test(timeout = 20000)
  public void connectionGoesThroughStartStopAndClose() throws Exception {
    HTTPQueueConnection connection = new HTTPQueueConnection();
    javax.jms.Queue q = connection.createQueue("http://localhost:1/acc");
    try {
      // Receiving before start throws JMSException.
      connection.receiveNoWait(q);
      fail("receiveNoWait before start");
    } catch (JMSException expected) {
    }
    connection.start();
    assertEquals(BasicQueueConnection.STATE_STARTED, connection.state);
    assertNull(connection.receiveNoWait(q));
    // A second start keeps the state STARTED, and stop returns it to INITIAL.
    connection.start();
    assertEquals(BasicQueueConnection.STATE_STARTED, connection.state);
    connection.stop();
    assertEquals(BasicQueueConnection.STATE_INITIAL, connection.state);
    connection.start();
    connection.close();
    assertEquals(BasicQueueConnection.STATE_CLOSED, connection.state);
    // After close, start has no effect, a second close is accepted, and a timed receive returns
    // null.
    connection.start();
    connection.close();
    assertEquals(BasicQueueConnection.STATE_CLOSED, connection.state);
    assertNull(connection.receive(q, 100));

    // a receive waiting for a start that never comes ends when the connection closes
    final HTTPQueueConnection never_started = new HTTPQueueConnection();
    // A receive with timeout 0 on a connection that was never started waits with no time limit;
    // the 200 ms sleep lets it begin waiting, and the close must wake it with null before get's
    // 5-second limit.
    FutureTask<Message> waiting = new FutureTask<Message>(() -> never_started.receive(q, 0));
    new Thread(waiting).start();
    Thread.sleep(200);
    never_started.close();
    assertNull(waiting.get(5, TimeUnit.SECONDS));
  }
}
