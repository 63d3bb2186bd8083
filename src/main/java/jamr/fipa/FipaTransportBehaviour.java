/*
 * Describes an envelope's transport block: a delivery string and two agent ID lists. FJCodec
 * writes these under the transport prefix and rebuilds them only when the block is present.
 */
package jamr.fipa;

/**
*	Externalised Transport Behaviour tag and fields.
*
**/

public interface FipaTransportBehaviour {
	
	public void setErrorMessages(FipaAgentIDList errorMessages) throws FipaMTSException;
	public FipaAgentIDList getErrorMessages() throws FipaMTSException;
	
	public String getDelivery() throws FipaMTSException;
	public void setDelivery(String deliveryType) throws FipaMTSException;
	
	public void setAcknowledgement(FipaAgentIDList acknowledgement) throws FipaMTSException;
	public FipaAgentIDList getAcknowledgement() throws FipaMTSException;
}
