/*
 * Declares how a DataAddrPair is fetched for an HTTPQueue, how an error on one is reported, and
 * how a queue is interrupted.
 */
package jamr.jms.http;

/**
 * HTTPSource <i>underlying HTTP packet source</i>.
 */
public interface HTTPSource
{
	public DataAddrPair fetchRequest(HTTPQueue q, boolean isdurable);
	public void notifyError(HTTPQueue q, DataAddrPair dap, Exception exc);
	public void interrupt(HTTPQueue q);
}
