/*
 * Records one transport envelope: sender, receivers, intended receivers, ACL representation,
 * comments, payload length and encoding, date, a received stamp, transport behaviour and a list of
 * encrypted markers. Fields start null and are only set through the setters, which store
 * references rather than copies. The encrypted list uses the same 1-based positions as the agent
 * identifier lists. A message can carry several of these, and BasicFipaMessage reads each field by
 * checking envelopes newest first and skipping those where it is still null.
 */
package jamr.fipa;

import java.util.Vector;

public class BasicFipaEnvelope implements FipaEnvelope {

  FipaAgentID fromAID;
  /**
   * Actual receivers; null means this envelope does not set them.
   */
  FipaAgentIDList toAIDList;
  /**
   * Intended receivers, kept apart from the actual receivers in toAIDList.
   */
  FipaAgentIDList intendedAIDList;
  String aclRepresentation;
  String comments;
  /**
   * Payload length kept as text, not parsed or checked.
   */
  String length;
  String encoding;
  /**
   * Encrypted markers at positions 1..size; setEncryptedAt may leave null gaps.
   */
  Vector encrypted = new Vector();
  FipaDateTime date;
  FipaReceived received;
  FipaTransportBehaviour transport;

  public void setFrom(FipaAgentID aid) throws FipaMTSException { 
    fromAID = aid;
  }

  public FipaAgentID getFrom() throws FipaMTSException { 
    return fromAID;
  }

  public void setTo(FipaAgentIDList alst) throws FipaMTSException { 
    toAIDList = alst;
  }

  public FipaAgentIDList getTo() throws FipaMTSException { 
    return toAIDList;
  }

  public void setIntendedReceiver(FipaAgentIDList alst) throws FipaMTSException { 
    intendedAIDList = alst;
  }

  public FipaAgentIDList getIntendedReceiver() throws FipaMTSException { 
    return intendedAIDList;
  }

  public void setAclRepresentation(String v) throws FipaMTSException { 
    aclRepresentation = v;
  }

  public String getAclRepresentation() throws FipaMTSException { 
    return aclRepresentation;
  }

  public void addEncrypted(String v) throws FipaMTSException {
    encrypted.addElement(v);
  }

  public void setEncryptedAt(int idx, String v) throws FipaMTSException {
    // Grows with nulls to reach idx, so on an empty list setEncryptedAt(2, v) makes position 1
    // null and position 2 v.
    if (encrypted.size() < idx) encrypted.setSize(idx);
    encrypted.setElementAt(v, idx - 1);
  }

  public int getEncryptedNo() throws FipaMTSException {
    return encrypted.size();
  }

  public String getEncryptedAt(int idx) throws FipaMTSException {
    // Rejects 0, negatives and positions past the end with FipaMTSException.
    if (idx <= 0 || idx > encrypted.size())
      throw new FipaMTSException("Invalid encrypted index " + idx);
    return (String) encrypted.elementAt(idx - 1);
  }

  public void setDate(FipaDateTime v) throws FipaMTSException { 
    date = v;
  }

  public FipaDateTime getDate() throws FipaMTSException { 
    return date;
  }

  public void setComments(String v) throws FipaMTSException { 
    comments = v;
  }

  public String getComments() throws FipaMTSException { 
    return comments;
  }

  public void setPayloadLength(String v) throws FipaMTSException { 
    length = v;
  }

  public String getPayloadLength() throws FipaMTSException { 
    return length;
  }

  public void setPayloadEncoding(String v) throws FipaMTSException { 
    encoding = v;
  }

  public String getPayloadEncoding() throws FipaMTSException { 
    return encoding;
  }

  public void setReceived(FipaReceived rcv) throws FipaMTSException { 
    received = rcv;
  }

  public FipaReceived getReceived() throws FipaMTSException { 
    return received;
  }

  public void setUserDefined(String name, String v) throws FipaMTSException { 

  }

  public String[] getUserDefinedNames() throws FipaMTSException { 
    return null;
  }

  public String getUserDefined(String name) throws FipaMTSException { 
    return null;
  }

  public void setTransportBehaviour(FipaTransportBehaviour tr) throws FipaMTSException {
    transport = tr;
  }

  public FipaTransportBehaviour getTransportBehaviour() throws FipaMTSException {
    return transport;
  }

}
