package jamr.jms.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Interface to implement by all hparser, little more then a ::= b
 * */
public interface HTTPParser {

  /**
   * Reads one message per call; HTTPClient closes its socket on a null result.
   */
  public HTTPMessage parse(InputStream is) throws HTTPParserException, IOException;
}
