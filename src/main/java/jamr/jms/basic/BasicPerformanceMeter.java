package jamr.jms.basic;

/**
 * Transmit (tx) and receive (rx) totals, plus per-second rates of bytes and messages.
 */
public interface BasicPerformanceMeter
{
  public int tx_no(); /* number of messages transmited */
  public long tx_bps(); /* bytes de/sec */
  public int tx_mps(); /* messages de/sec */
  
  public int rx_no(); /* number of messages received */
  public long rx_bps(); /* bytes in/sec */
  public int rx_mps(); /* messages in/sec */
}
