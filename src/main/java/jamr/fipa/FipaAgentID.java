package jamr.fipa;

/**
*	Externalised agent identifier
*
**/

public interface FipaAgentID {
	public String getName() throws FipaMTSException;
	public void setName(String name) throws FipaMTSException;

    /** 
     * Method would normally be used to set addresses of the agent (i.e. streams, 
     * URLs, etc). The no. of addresses should then be incremented.
     */
    public void addAddress(String address) throws FipaMTSException;
    /**
     * FJCodec fills a new agent ID by calling this with 1, 2, 3 in turn, so it must accept the
     * position after the current last one.
     */
    public void setAddressAt(int at,String address) throws FipaMTSException;
    public int getAddressesNo() throws FipaMTSException;
    public String getAddressAt(int at) throws FipaMTSException;
    public void removeAddressAt(int at) throws FipaMTSException;

	public void setResolvers(FipaAgentIDList resolvers) throws FipaMTSException;
	public FipaAgentIDList getResolvers() throws FipaMTSException;
	
    /**
     * FJCodec does not copy user-defined fields.
     */
    public String getUserDefined(String name) throws FipaMTSException;
    public void setUserDefined(String name,String udf) throws FipaMTSException;
    public String[] getUserDefinedNames() throws FipaMTSException;
}
