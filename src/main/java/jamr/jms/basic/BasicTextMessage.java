package jamr.jms.basic;

import javax.jms.JMSException;
import javax.jms.TextMessage;

public class BasicTextMessage
  extends BasicMessage
  implements TextMessage {

  /**
   * string_form and bytes_form cache the results of toString and getBytes. setText and clearBody
   * drop both caches; a property change drops the properties' cache, after which both are rebuilt.
   */
  String  text;
  byte[]  bytes_form;
  String  string_form;

  public BasicTextMessage() {
  }

  public BasicTextMessage( String text ) {

    this.text = text;

  }

  public void setText(String string)
    throws JMSException {

    string_form = null;
    bytes_form = null;
    text = string;

  }

  public String getText()
    throws JMSException {

    return text;

  }

  public void clearBody() 
    throws JMSException {

    string_form = null;
    bytes_form = null;
    text = null;

  }

  public String toString()
  {

    if( string_form == null || string_properties == null ) {
      bytes_form = null;
      StringBuffer res = new StringBuffer();

      res.append( propertiesToString() );
      // A null text is appended as "null".
      res.append( text );
      string_form = res.toString();
    }
    
    return string_form;

  }

  public byte[] getBytes()
  {

    if( bytes_form == null || string_properties == null ) {
      // Encoded with the platform default charset.
      bytes_form = toString().getBytes();
    }

    return bytes_form;

  }    

}
