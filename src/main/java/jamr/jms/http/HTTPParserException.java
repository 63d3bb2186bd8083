/*
 * Carries HTTP parser failures as a checked exception, optionally wrapping a cause whose stack
 * trace is printed after this one's by each printStackTrace overload.
 */
package jamr.jms.http;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * Checked exception used to signal HTTP parser errors
 * */
public class HTTPParserException extends Exception {
  /**
   * Wrapped cause; stays null when built from a message string.
   */
  Exception exc;
  public HTTPParserException(String msg) {
    super(msg);
  }
  public HTTPParserException(Exception exc) {
    // The message is the cause's toString, holding its class name and message.
    super(exc.toString());
    this.exc=exc;
  }
  public  void printStackTrace() {
    super.printStackTrace();
    if(exc!=null) {
      exc.printStackTrace();
    }
  }
  public  void printStackTrace(PrintStream ps) {
    super.printStackTrace(ps);
    if(exc!=null) {
      exc.printStackTrace(ps);
    }
  }
  public  void printStackTrace(PrintWriter pw) {
    super.printStackTrace(pw);
    if(exc!=null) {
      exc.printStackTrace(pw);
    }
  }
}
