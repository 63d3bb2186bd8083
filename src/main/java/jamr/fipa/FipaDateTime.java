/*
 * Describes a date and time split into short-valued parts from year down to milliseconds, plus a
 * type designator character and a string parser. FJCodec writes envelope and received dates with
 * toString and reads them back through the BasicFipaDateTime string constructor.
 */
package jamr.fipa;

/**
*	FIPA Externalised Date and Time
*
**/

public interface FipaDateTime {
	
	public short getYear() throws FipaMTSException;
	public void setYear(short yr) throws FipaMTSException;
		
	public short getMonth() throws FipaMTSException;
	public void setMonth(short month) throws FipaMTSException;
	
	public short getDay() throws FipaMTSException;
	public void setDay(short day) throws FipaMTSException;
	
	public short getHour() throws FipaMTSException;
	public void setHour(short hour) throws FipaMTSException;
		
	public short getMinutes() throws FipaMTSException;
	public void setMinutes(short minutes) throws FipaMTSException;
	
	public short getSeconds () throws FipaMTSException;
	public void setSeconds(short seconds) throws FipaMTSException;
	
	public short getMilliseconds() throws FipaMTSException;
	public void setMilliseconds(short millis) throws FipaMTSException;
	
	public char getTypeDesignator() throws FipaMTSException;
	public void setTypeDesignator(char type_des) throws FipaMTSException;
	
	/**
	 * Fills the fields from textual form.
	 */
	public void fromString(String dt) throws FipaMTSException;
}
