package jamr.jms.codec;

import jamr.fipa.FipaMessage;

/**
 * Interface to implement by all codecs, little more then a ::= b
 * */
public interface Codec {
  /**
   * @param body the incoming data to decode
   * @param msg storage for the transcoded message
   * */
  public void decode(byte[] body,FipaMessage msg) throws Exception;
  /**
   * @param msg the incoming FIPA message to code
   * @return the formatted byte message
   * */
  public byte[] encode(FipaMessage msg) throws Exception;
}
