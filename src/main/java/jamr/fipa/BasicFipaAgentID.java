/*
 * Holds one agent identifier: a name, an ordered list of transport addresses, free-form string
 * properties keyed by name, and a list of resolver identifiers. The address methods use 1-based
 * positions, so the first address is index 1, and these positions map onto a 0-based Vector by
 * subtracting one. Values are stored exactly as passed.
 */
package jamr.fipa;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class BasicFipaAgentID implements FipaAgentID {

  String name;
  /**
   * Address strings at positions 1..size; growing through setAddressAt can leave null gaps.
   */
  Vector addrs = new Vector();
  /**
   * User-defined properties; Hashtable rejects null keys and values with NullPointerException.
   */
  Hashtable ud = new Hashtable();
  FipaAgentIDList res_list;

  public String getName() throws FipaMTSException {
    return name;
  }

  public void setName(String v) throws FipaMTSException {
    name = v;
  }

  public void addAddress(String addr) throws FipaMTSException {
     addrs.addElement(addr);
  }

  public void setAddressAt(int idx, String addr) throws FipaMTSException {
     // Pads with nulls up to idx, so with one address, setAddressAt(3, "x") yields size 3 with
     // position 2 null; an idx below 1 skips this and lets Vector throw an unchecked index
     // exception.
     if (addrs.size() < idx) addrs.setSize(idx);
     addrs.setElementAt(addr, idx - 1);
  }

  public int getAddressesNo() throws FipaMTSException {
     return addrs.size();
  }

  public String getAddressAt(int idx) throws FipaMTSException {
     if (idx <= 0 || idx > addrs.size()) 
       throw new FipaMTSException("Invalid address index " + idx);
     return (String) addrs.elementAt(idx - 1);
  }

  public void removeAddressAt(int idx) throws FipaMTSException {
     if (idx <= 0 || idx > addrs.size()) 
       throw new FipaMTSException("Invalid address index " + idx);
     addrs.removeElementAt(idx - 1);
  }

  public String getUserDefined(String name) throws FipaMTSException {
    // Returns null when no property of that name was set.
    return (String) ud.get(name);
  }

  public void setUserDefined(String name, String v) throws FipaMTSException {
    ud.put(name, v);
  }

  public String[] getUserDefinedNames() throws FipaMTSException {
    String[] res = new String[ud.size()];
    int idx = 0;
    // Fills the array in Hashtable key order, which is unspecified and may differ from insertion
    // order.
    for (Enumeration en = ud.keys(); en.hasMoreElements(); 
         res[idx++] = (String) en.nextElement());
    return res;
  }

  public void setResolvers(FipaAgentIDList res_list) throws FipaMTSException {
    this.res_list = res_list;
  }

  public FipaAgentIDList getResolvers() throws FipaMTSException {
    return res_list;
  }

}
