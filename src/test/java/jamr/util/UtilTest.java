/*
 * Tests LinkedQueue for FIFO order, timed and untimed gets and items handed to getters already
 * waiting, and BlockingPool for last-in first-out order and a get that blocks until a put.
 */
package jamr.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class UtilTest {

  @Test
  public void linkedQueueIsFifoAndTimesOut() throws Exception {
    LinkedQueue q = new LinkedQueue();
    assertNull(q.getItemNoWait());
    long start = System.currentTimeMillis();
    // A timed get on an empty queue returns null, after at least 150 ms, which leaves slack for
    // timer granularity.
    assertNull(q.getItem(200));
    assertTrue(System.currentTimeMillis() - start >= 150);
    q.addItem("a");
    q.addItem("b");
    q.addItem("c");
    assertEquals(3, q.size());
    // The timed, no-wait and blocking gets all take from the head, giving a, b, c.
    assertEquals("a", q.getItem(100));
    assertEquals("b", q.getItemNoWait());
    assertEquals("c", q.getItem());
    assertTrue(q.isEmpty());
  }

  @Test
  public void linkedQueueHandsAnItemToAWaitingGetter() throws Exception {
    final LinkedQueue q = new LinkedQueue();
    new Thread() {
      public void run() {
        try { Thread.sleep(200); } catch (InterruptedException e) { }
        q.addItem("late");
      }
    }.start();
    assertEquals("late", q.getItem(5000));
  }

  @Test
  public void linkedQueueHandsLaterItemsToEveryWaitingGetter() throws Exception {
    final LinkedQueue q = new LinkedQueue();
    final List<Object> got = Collections.synchronizedList(new ArrayList<Object>());
    Thread[] getters = new Thread[2];
    for (int i = 0; i < getters.length; i++) {
      getters[i] = new Thread() {
        public void run() {
          got.add(q.getItem());
        }
      };
      getters[i].setDaemon(true);
      getters[i].start();
    }
    // Both getters must be blocked before anything is added. The second item is added only after
    // one getter has taken the first, so each waiting getter gets one.
    for (Thread t : getters) while (t.getState() != Thread.State.WAITING) Thread.sleep(10);
    q.addItem("a");
    for (int i = 0; got.size() < 1 && i < 500; i++) Thread.sleep(10);
    q.addItem("b");
    for (Thread t : getters) t.join(5000);
    assertEquals(2, got.size());
  }

  @Test
  public void blockingPoolIsLifoAndWaitsForAPut() throws Exception {
    final BlockingPool pool = new BlockingPool(2);
    pool.put("first");
    pool.put("second");
    // The last item put is the first returned.
    assertEquals("second", pool.get());
    assertEquals("first", pool.get());
    assertNull(pool.getNowait());
    // The put comes 200 ms later on another thread, so get must block until it.
    new Thread() {
      public void run() {
        try { Thread.sleep(200); } catch (InterruptedException e) { }
        pool.put("returned");
      }
    }.start();
    assertEquals("returned", pool.get());
  }
}
