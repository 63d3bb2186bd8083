/*
 * Singly linked node: obj is the payload, and next is the following node or null.
 */
package jamr.util;

public class QueueItem
{
    public QueueItem next;
    public Object obj;

    public QueueItem(QueueItem next,Object obj) {
	this.next=next;
	this.obj=obj;
    }
}
