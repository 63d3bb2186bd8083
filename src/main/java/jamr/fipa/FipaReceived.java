package jamr.fipa;

/**
*	Externalised received tag and fields. All date objects should be accessed via
*	externalise date time interface.
*
**/

public interface FipaReceived {
	
	/**
	 * FJCodec writes only the fields that are not null.
	 */
	public String getBy() throws FipaMTSException;
	public void setBy(String by) throws FipaMTSException;
	
	public String getFrom() throws FipaMTSException;
	public void setFrom(String from) throws FipaMTSException;
	
	public String getVia() throws FipaMTSException;
	public void setVia(String via) throws FipaMTSException;
	
	public String getID() throws FipaMTSException;
	public void setID(String id) throws FipaMTSException;
	
	/**
	 * FJCodec stores the date as toString() text and rebuilds it with BasicFipaDateTime.
	 */
	public FipaDateTime getDate() throws FipaMTSException;
	public void setDate(FipaDateTime date) throws FipaMTSException;
	
	public void timestamp() throws FipaMTSException;
}
