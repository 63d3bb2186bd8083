package jamr.jms.http;

/**
 * This interface is used by simple processors like HTTPs server application
 * to handle direct http requests
 * */
public interface HTTPHandler {
  /**
   * This method MUST respond to the source and MAY deliver to destination
   * both related to the {@link jamr.jms.http} package.
   * */
  public void processRequest(HTTPQueue q,DataAddrPair dap) throws Exception;
}
