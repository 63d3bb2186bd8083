/*
 * Thread-safe LIFO holder of objects: put appends and wakes takers if any are waiting, get removes
 * the most recently added object and blocks while empty, and getNowait returns null instead of
 * blocking.
 */
package jamr.util;

import java.util.Vector;

public class BlockingPool
    implements Pool
{
    int size;
    boolean waiting;
    Vector objs;

    public BlockingPool() {
	this(5);
    }

    /**
     * size only sets the vector's starting capacity and does not cap how many objects put accepts.
     */
    public BlockingPool(int size) {
	this.size=size;
	objs=new Vector(size);
    }

    synchronized public void put(Object o) {
	objs.addElement(o);
	if (waiting) {
	    notifyAll();
	}
    }

    synchronized public Object get() {
	Object res;
	int last;

	while (objs.size()==0) {
	    waiting=true;
	    try {
		wait();
	    } catch (InterruptedException exc) {
		return null;
	    }
	}
	last=objs.size()-1;
	res=objs.elementAt(last);
	objs.removeElementAt(last);
	waiting=false;
	return res;	
    }

   synchronized public Object getNowait() {
	Object res;
	int last;

	last=objs.size()-1;
	if (last<0) {
	    return null;
	}
	res=objs.elementAt(last);
	objs.removeElementAt(last);
	return res;	
    }


}
