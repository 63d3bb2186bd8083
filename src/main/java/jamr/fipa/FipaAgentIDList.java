package jamr.fipa;

/**
*	Externalised list of external representations of agent identifier. All
*	agent identifier are indexed at numbers starting from 1.
*
**/

public interface FipaAgentIDList {
	public void addAID(FipaAgentID aid) throws FipaMTSException;
	/**
	 * FJCodec fills an empty list by calling this with 1, 2, 3 in turn.
	 */
	public void setAIDAt(int at,FipaAgentID aid) throws FipaMTSException;
	public FipaAgentID getAIDAt(int at) throws FipaMTSException;
	public int getAIDNo() throws FipaMTSException;
}
