/*
 * Holds delivery preferences for an envelope: a delivery setting as free text, plus two agent
 * identifier lists, one for error messages and one for acknowledgements. Lists are stored by
 * reference and start null.
 */
package jamr.fipa;

public class BasicFipaTransportBehaviour implements FipaTransportBehaviour {

  FipaAgentIDList errors;
  FipaAgentIDList acks;
  String delivery;

  public void setErrorMessages(FipaAgentIDList alist) 
    throws FipaMTSException {
    errors = alist; 
  }

  public FipaAgentIDList getErrorMessages() 
    throws FipaMTSException {
    return errors;
  }

  public String getDelivery() throws FipaMTSException {
    return delivery;
  }

  public void setDelivery(String v) throws FipaMTSException {
    delivery = v;
  }

  public void setAcknowledgement(FipaAgentIDList alist) 
    throws FipaMTSException {
    acks = alist;
  }

  public FipaAgentIDList getAcknowledgement() 
    throws FipaMTSException {
    return acks;
  }

}
