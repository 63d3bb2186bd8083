package jamr.fipa;

/**
*	Externalised Fipa Message. This interface encapsulates the envelopes
*	and the content written in a string representation of ACL.
*	Factory methods give access to implementation specific creational 
*	mechanisms.
**/

public interface FipaMessage {
	public FipaEnvelope createEnvelope() throws FipaMTSException;
	/**
	 * Envelope positions start at 1; FJCodec writes envelope i as JMS envelope number i.
	 */
	public FipaEnvelope getEnvelopeAt(int at) throws FipaMTSException;
	public void setEnvelopeAt(int at,FipaEnvelope envelope) throws FipaMTSException;
	/**
	 * FJCodec appends decoded envelopes in JMS order, skipping any that fail to decode.
	 */
	public void addEnvelope(FipaEnvelope envelope) throws FipaMTSException;
	public int getEnvelopeNo()  throws FipaMTSException;

	public FipaDateTime createDateTime(String dt) throws FipaMTSException;
	public FipaDateTime createDateTime() throws FipaMTSException;
	public FipaAgentID createAgentID() throws FipaMTSException;
	public FipaAgentIDList createAgentIDList() throws FipaMTSException;
	public FipaReceived createReceived() throws FipaMTSException;
	public FipaTransportBehaviour createTransportBehaviour() throws FipaMTSException;

    /** 
     * This could refer the last envelope's to or from field
     */
    public FipaAgentIDList getTo() throws FipaMTSException;
    public FipaAgentID getFrom() throws FipaMTSException;
    public String getComments() throws FipaMTSException;
    public String getAclRepresentation() throws FipaMTSException;
    public String getPayloadLength() throws FipaMTSException;
    public String getPayloadEncoding() throws FipaMTSException;
    public FipaDateTime getDate() throws FipaMTSException;
    public int getEncryptedNo() throws FipaMTSException;
    public String getEncryptedAt(int at) throws FipaMTSException;
    public FipaAgentIDList getIntendedReceiver() throws FipaMTSException;
    public FipaReceived getReceived() throws FipaMTSException;

    /**
     * FJCodec turns the body into JMS text as UTF-8.
     */
    public byte[] getBody() throws FipaMTSException;
    public void setBody(byte[] body) throws FipaMTSException;
}
