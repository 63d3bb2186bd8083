/*
 * Builds a message from a body byte array and a stack of envelopes, and acts as the factory for
 * the related value objects. Each field getter walks the envelopes from the last added to the
 * first and returns the first non-null value, so a later envelope overrides an earlier one field
 * by field while still inheriting the fields it leaves unset. Callers create an envelope with
 * createEnvelope, fill it, then attach it with addEnvelope or setEnvelopeAt.
 */
package jamr.fipa;

import java.util.Date;
import java.util.Vector;

public class BasicFipaMessage implements FipaMessage {

  /**
   * Envelopes in the order added; position 1 is the oldest.
   */
  Vector envs = new Vector();
  byte[] body;
  
  public FipaEnvelope getEnvelopeAt(int env_idx) throws FipaMTSException {
    // Returns null for a bad position instead of throwing, unlike the list classes.
    if (env_idx > envs.size() || env_idx < 1)
      return null;
    return (FipaEnvelope) envs.elementAt(env_idx - 1);
  }

  /**
   * The new envelope is not attached; addEnvelope or setEnvelopeAt must still be called.
   */
  public FipaEnvelope createEnvelope() throws FipaMTSException {
    return new BasicFipaEnvelope();
  }

  public void addEnvelope(FipaEnvelope env) throws FipaMTSException {
    envs.addElement(env);
  }

  public void setEnvelopeAt(int idx, FipaEnvelope env) throws FipaMTSException {
    // Pads with null envelopes, which the getters below would fail on when they call methods on
    // them.
    if (idx > envs.size()) envs.setSize(idx);
    envs.setElementAt(env, idx - 1);
  }

  public int getEnvelopeNo() throws FipaMTSException {
    return envs.size();
  }

  public FipaDateTime createDateTime(String str) throws FipaMTSException {
    return new BasicFipaDateTime(str);
  }

  public FipaDateTime createDateTime() throws FipaMTSException {
    // Stamps the current system time.
    return new BasicFipaDateTime(new Date());
  }

  public FipaAgentID createAgentID() throws FipaMTSException {
    return new BasicFipaAgentID();
  }

  public FipaAgentIDList createAgentIDList() throws FipaMTSException {
    return new BasicFipaAgentIDList();
  }

  public FipaReceived createReceived() throws FipaMTSException {
    return new BasicFipaReceived();
  }

  public FipaTransportBehaviour createTransportBehaviour() 
    throws FipaMTSException {
    return new BasicFipaTransportBehaviour();
  }

  public FipaAgentIDList getTo() throws FipaMTSException {
    // Example: envelope 1 sets to and from, envelope 2 sets only to; getTo returns envelope 2's
    // list while getFrom falls through to envelope 1.
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      FipaAgentIDList to = env.getTo();
      if (to != null) return to;
    }
    return null;
  }

  public FipaAgentID getFrom() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      FipaAgentID tmp = env.getFrom();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public String getComments() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      String tmp = env.getComments();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public String getAclRepresentation() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      String tmp = env.getAclRepresentation();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public String getPayloadLength() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      String tmp = env.getPayloadLength();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public String getPayloadEncoding() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      String tmp = env.getPayloadEncoding();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public FipaDateTime getDate() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      FipaDateTime tmp = env.getDate();
      if (tmp != null) return tmp;
    }
    return null;
  }

  /**
   * Uses only the newest envelope that has any encrypted entries, so idx indexes that single
   * envelope's list and an out-of-range idx throws from it rather than moving to older envelopes.
   */
  public String getEncryptedAt(int idx) throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      if (env.getEncryptedNo() > 0)
        return env.getEncryptedAt(idx);
    }
    return null;
  }

  public int getEncryptedNo() throws FipaMTSException {
    // Reports the count from the same envelope getEncryptedAt would use, so the two stay
    // consistent.
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      if (env.getEncryptedNo() > 0)
        return env.getEncryptedNo();
    }
    // Zero when no envelope has encrypted entries, including when there are no envelopes.
    return 0;
  }

  public FipaAgentIDList getIntendedReceiver() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      FipaAgentIDList tmp = env.getIntendedReceiver();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public FipaReceived getReceived() throws FipaMTSException {
    for (int i = envs.size() - 1; i >= 0; i--) {
      FipaEnvelope env = (FipaEnvelope) envs.elementAt(i);
      FipaReceived tmp = env.getReceived();
      if (tmp != null) return tmp;
    }
    return null;
  }

  public void setBody(byte[] body) throws FipaMTSException {
    // Stores the array reference, so later changes to the caller's array show through getBody.
    this.body = body;
  }

  public byte[] getBody() throws FipaMTSException {
    return body;
  }

}
