package jamr.jms.codec;

import jamr.fipa.FipaMessage;
import jamr.jms.http.HTTPMessage;

/**
 * Interface to implement by all hcodecs, little more then a ::= b
 * */
public interface HTTPCodec {
  /**
   * @param body the incoming HTTP message to decode
   * @param msg storage for the transcoded message
   * */
  public void decode(HTTPMessage body,FipaMessage msg) throws Exception;
  /**
   * @param msg the incoming FIPA message to code
   * @return the formatted HTTP message
   * */
  public HTTPMessage encode(FipaMessage msg) throws Exception;
}
