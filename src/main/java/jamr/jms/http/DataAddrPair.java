package jamr.jms.http;

/**
 * This class allows queues to pass messages along with their destinations
 * in the HTTPTransport
 * */
public class DataAddrPair {
  /** data to send */
  public HTTPMessage msg;
  /** rx/tx address*/
  public HTTPQueue   addr;
  /** true if last message in a batch */
  public boolean last;

  /**
   * @param msg data to send
   * @param addr rx/tx address
   * @param last  true if last message in a batch
   * */
  public DataAddrPair(HTTPMessage msg,HTTPQueue addr,boolean last ) {
    // The references are stored as given, so the message and queue stay shared with the caller.
    this.msg=msg;
    this.addr=addr;
    this.last=last;
  }
}
