/*
 * Contract for an item queue offering blocking, timed and non-blocking takes plus size checks.
 */
package jamr.util;

public interface Queue {
    public void addItem(Object o);
    public Object getItem();
    public Object getItem(long timeout);
    public boolean isEmpty();
    public boolean isFull();
    public int size();
    public Object getItemNoWait();
}
