package jamr.fipa;

/**
*	Externalised Fipa Envelope. Note all string accessors allow for access
*	to the internal entity components prefixed with @. If the entity type
*	is not present then null should be returned,
*
**/

public interface FipaEnvelope {
	public void setFrom(FipaAgentID from) throws FipaMTSException;
	/**
	 * After decoding from JMS this is never null, even when the sender set no from.
	 */
	public FipaAgentID getFrom() throws FipaMTSException;

	public void setTo(FipaAgentIDList to) throws FipaMTSException;
	/**
	 * An empty to or intended-receiver list is not sent and arrives as null.
	 */
	public FipaAgentIDList getTo() throws FipaMTSException;
	
	public void setIntendedReceiver(FipaAgentIDList intendedReceiver) throws FipaMTSException;
	public FipaAgentIDList getIntendedReceiver() throws FipaMTSException;
	
	public void setAclRepresentation(String aclRepresentation) throws FipaMTSException;
	public String getAclRepresentation() throws FipaMTSException;
	
	public void addEncrypted(String encrypted) throws FipaMTSException;
	public void setEncryptedAt(int at,String encrypted) throws FipaMTSException;
	/**
	 * Positions run from 1 to getEncryptedNo().
	 */
	public String getEncryptedAt(int at) throws FipaMTSException;
	public int getEncryptedNo() throws FipaMTSException;

	/* Instead of storing a date as a String it is possible to 
	create a simpler element for this.*/
	public void setDate(FipaDateTime date) throws FipaMTSException;
	public FipaDateTime getDate() throws FipaMTSException;
			
	public void setComments(String comments) throws FipaMTSException;
	public String getComments() throws FipaMTSException;
		
	public void setPayloadLength(String payloadLength) throws FipaMTSException;
	/**
	 * The length is carried as text and copied as is.
	 */
	public String getPayloadLength() throws FipaMTSException;
		
	public void setPayloadEncoding(String payloadEncoding) throws FipaMTSException;
	public String getPayloadEncoding() throws FipaMTSException;
	
	public void setReceived(FipaReceived received) throws FipaMTSException;
	public FipaReceived getReceived() throws FipaMTSException;
		
	public void setTransportBehaviour(FipaTransportBehaviour transportBehaviour) throws FipaMTSException;
	public FipaTransportBehaviour getTransportBehaviour() throws FipaMTSException;
	
	/**
	 * FJCodec does not carry user-defined fields.
	 */
	public void setUserDefined(String name,String udf) throws FipaMTSException;
	public String getUserDefined(String name) throws FipaMTSException;
	public String[] getUserDefinedNames() throws FipaMTSException;
}
