/*
 * Contract for a store that hands back previously put objects.
 */
package jamr.util;

public interface Pool {
    public void put(Object o);
    public Object get();
}
