/*
 * FIFO queue built as a singly linked list of QueueItem nodes with head and tail pointers,
 * optionally bounded; addItem blocks while full and getItem blocks while empty, both on this
 * object's monitor. A getter that wakes without notified set treats the wake as a timeout and
 * returns null, and interruptAll makes blocked callers return early.
 */
package jamr.util;

public class LinkedQueue
    implements Queue
{
    public final static int DEFAULT_MAX_SIZE=0;

    int qsize=0;
    int max_size=DEFAULT_MAX_SIZE;
    QueueItem head=null;
    QueueItem tail=null;
    /**
     * Number of threads waiting in addItem or getItem, so that each add or get wakes one while any
     * is left.
     */
    int waiting=0;
    boolean notified=false;
    boolean interrupted=false;
    public LinkedQueue() {
	this(DEFAULT_MAX_SIZE);
    }

    /**
     * Zero or negative means unbounded; for example -1 becomes 0, and isFull then never returns
     * true.
     */
    public LinkedQueue(int max_size) {
	if (max_size<=0) {
	    this.max_size=0;
	} else {
	    this.max_size=max_size;
	}
    }

    synchronized public void myNotify() {
	notified=true;
	notify();
    }

    synchronized public void interruptAll() {
	interrupted=true;
	notifyAll();
    }
    public int size() {
	return qsize;
    }

    synchronized public void addItem(Object o) {
	QueueItem tmp;

	while (isFull()) {
	    try {
		waiting++;
		wait();
		waiting--;
		if (interrupted) {
		    return;
		}
	    } catch (InterruptedException exc) {
		waiting--;
		return;
	    }
	}
	// Waking a waiter before the item is linked is harmless, since that waiter cannot run until
	// this synchronized method returns.
	if (waiting>0) {
	    myNotify();
	}
	tmp=new QueueItem(null,o);
	if (tail!=null) {
	    tail.next=tmp;
	    tail=tmp;
	} else {
	    head=tmp;
	    tail=tmp;
	}
	qsize++;
    }

    synchronized public Object getItem() {
	return getItem(0);
    }

    synchronized public Object getItemNoWait() {
	if (isEmpty()) {
	    return null;
	} else {
	    return getItem(0);
	}

    }

    synchronized public Object getItem(long timeout) {
	Object res;

	while (isEmpty()) {
	    try {
		waiting++;
		// A timeout of 0 waits with no limit, which is how getItem() blocks until an item arrives.
		wait(timeout);
		waiting--;
		if (interrupted) {
		    notified=false;
		    interrupted=false;
		    return null;
		}
		if (!notified) {
		    return null;
		}
		notified=false;
	    } catch (InterruptedException exc) {
		waiting--;
		notified=false;
		return null;
	    }
	}
//	notify if there is someone waiting
	if (waiting>0) {
	    myNotify();
	}
	res=head.obj;
	head=head.next;
	if (head==null) {
	    tail=null;
	}
	qsize--;
	return res;
    }

    synchronized public boolean isFull() {
	if (max_size>0 && qsize==max_size) {
	    return true;
	}
	return false;
    }

    synchronized public boolean isEmpty() {
	if (qsize==0) {
	    return true;
	}
	return false;
    }

}
