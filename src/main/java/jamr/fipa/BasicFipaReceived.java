/*
 * Holds one received stamp for an envelope: the receiving agent, the sender, the route via which
 * the message came, an identifier, and a date. The date can be supplied with setDate or set to the
 * present with timestamp. All fields start null.
 */
package jamr.fipa;

import java.util.Date;

public class BasicFipaReceived implements FipaReceived {

  String by;
  String from;
  String via;
  String id;
  FipaDateTime date;

  public String getBy() throws FipaMTSException { 
    return by;
  }
  
  public void setBy(String v) throws FipaMTSException {
    by = v;
  }

  public String getFrom() throws FipaMTSException { 
    return from;
  }
  
  public void setFrom(String v) throws FipaMTSException {
    from = v;
  }

  public String getVia() throws FipaMTSException { 
    return via;
  }
  
  public void setVia(String v) throws FipaMTSException {
    via = v;
  }

  public String getID() throws FipaMTSException { 
    return id;
  }
  
  public void setID(String v) throws FipaMTSException {
    id = v;
  }

  public FipaDateTime getDate() throws FipaMTSException { 
    return date;
  }
  
  public void setDate(FipaDateTime v) throws FipaMTSException {
    date = v;
  }

  public void timestamp() throws FipaMTSException {
    // Replaces any date set earlier with a new BasicFipaDateTime for the current system time.
    date = new BasicFipaDateTime(new Date());
  }

}
