package jamr.fipa;

/**
*	Fipa Message Transport Exception. This class is thrown by FIPA
*	communication classes in the face of an error or some unexpected
*	behaviour.
*
**/

public class FipaMTSException extends Exception {
	/**
	 * Holds the cause passed in; it is not handed to Exception, so getCause() does not return it.
	 */
	Throwable t;
	
	public FipaMTSException() {
		super();
	}
	
	public FipaMTSException(String msg) {
		super(msg);
	}
	
	public FipaMTSException(String msg,Throwable cause) {
		super(msg);
		t=cause;
	}
}
