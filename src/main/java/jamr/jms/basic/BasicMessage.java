/*
 * Abstract base for JMS messages that keeps the header fields and a table of typed properties,
 * leaving the body to subclasses through clearBody and getBytes. Properties live in props keyed by
 * name, while vprops records each name once, in the order it was first set, so getPropertyNames
 * and the text form follow that order. Every property setter first checks message_read_only, then
 * drops the cached text and byte forms so propertiesToString and propertiesGetBytes rebuild them
 * on next use. Typed getters widen smaller integer types, widen Float to double, or parse a
 * String, and report any failure as MessageFormatException.
 */
package jamr.jms.basic;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotWriteableException;

import org.apache.log4j.Logger;

public abstract class BasicMessage implements Message
{
  static public Logger logger = Logger.getLogger(BasicMessage.class);

  String message_id;
  String correlation_id;
  long timestamp;
  /**
   * Only the property setters test this flag; the header setters and clearProperties do not look
   * at it.
   */
  boolean message_read_only;
  /**
   * Typed as BasicQueue, which is why setJMSDestination and setJMSReplyTo reject other Destination
   * types.
   */
  BasicQueue destination;
  BasicQueue reply_to;
  int delivery_mode;
  boolean redelivered;
  String message_type;
  long message_expiration;
  int message_priority;
  /**
   * Maps a property name to a boxed primitive or a String; no setter stores null, so a null lookup
   * means the name is absent.
   */
  Hashtable props;
  /**
   * Property names in first-set order, each held once, kept in step with props by every setter and
   * by clearProperties.
   */
  Vector vprops;
  /**
   * Cache for propertiesToString; null means it must be rebuilt. Every property change resets it
   * together with byte_properties.
   */
  String string_properties = null;
  /**
   * Cache for propertiesGetBytes, derived from the text form.
   */
  byte[] byte_properties = null;
  /**
   * Created by the first addPropertyChangeListener and reset to null when the last listener is
   * removed, so null means no listeners.
   */
  Vector listeners;

  public BasicMessage()
  {
    props = new Hashtable();
    vprops = new Vector();
  }

  public boolean getReadOnly() 
  {
    return message_read_only;
  }

  public void setReadOnly(boolean v) 
  {
    message_read_only = v; 
  }

  public String getJMSMessageID() throws JMSException
  { 
    return message_id; 
  }

  public void setJMSMessageID(String id) throws JMSException
  {
    message_id = id;
  }
  
  public long getJMSTimestamp() throws JMSException
  {
    return timestamp;
  }

  public void setJMSTimestamp(long timestamp) throws JMSException
  {
    this.timestamp = timestamp;
  }

  /**
   * Both byte conversions use the platform default charset. No correlation id gives null.
   */
  public byte [] getJMSCorrelationIDAsBytes() throws JMSException
  {
    return correlation_id == null ? null : correlation_id.getBytes();
  }
  

  public void setJMSCorrelationIDAsBytes(byte [] correlationID) throws JMSException
  {
    // A null array makes the String constructor throw NullPointerException instead of clearing the
    // id.
    correlation_id = new String(correlationID);
  }
  
  public void setJMSCorrelationID(String correlationID) throws JMSException
  {
    correlation_id = correlationID;
  }

  public String getJMSCorrelationID() throws JMSException
  {
    return correlation_id;
  }
  
  public Destination getJMSReplyTo() throws JMSException
  {
    return reply_to;
  }
  
  /**
   * Only BasicQueue destinations are accepted, or null to clear it; any other Destination type
   * raises JMSException.
   */
  public void setJMSReplyTo(Destination replyTo) throws JMSException
  {
    if ( replyTo == null || replyTo instanceof BasicQueue )
      reply_to = (BasicQueue) replyTo;
    else
      throw new JMSException("Unknown destination type " + replyTo.getClass().getName() + " !");
  }
  
  public Destination getJMSDestination() throws JMSException
  {
    return destination;
  }

  public void setJMSDestination(Destination destination) throws JMSException
  {
    // Same rule as setJMSReplyTo: null clears the field, a BasicQueue is stored, any other type
    // raises JMSException.
    if ( destination == null || destination instanceof BasicQueue )
      this.destination = (BasicQueue) destination;
    else
      throw new JMSException("Unknown destination type " + destination.getClass().getName() + " !");
  }

  public int getJMSDeliveryMode() throws JMSException
  {
    return delivery_mode;
  }

  public void setJMSDeliveryMode(int deliveryMode) throws JMSException
  {
    delivery_mode = deliveryMode;
  }
  
  public boolean getJMSRedelivered() throws JMSException
  {
    return redelivered;
  }
  
  public void setJMSRedelivered(boolean redelivered) throws JMSException
  {
    this.redelivered = redelivered;
  }
  
  public String getJMSType() throws JMSException
  {
    return message_type;
  }
  
  public void setJMSType(String type) throws JMSException
  {
    message_type = type;
  }
  
  public long getJMSExpiration() throws JMSException
  {
    return message_expiration;
  }
  
  public void setJMSExpiration(long expiration) throws JMSException
  {
    message_expiration = expiration;
  }
  
  public int getJMSPriority() throws JMSException
  {
    return message_priority;
  }
  
  public void setJMSPriority(int priority) throws JMSException
  {
    message_priority = priority;
  }
  
  public void clearProperties() throws JMSException
  {
    // Drops both caches along with the table and the name list, so the next text form is built
    // empty.
    string_properties = null;
    byte_properties = null;
    props.clear();
    vprops.removeAllElements();
  }
  
  public boolean propertyExists(String name) throws JMSException
  {
    // Relies on props holding no null values; getObjectProperty likewise returns null for an
    // absent name.
    return props.get(name) != null;
  }
  
  public boolean getBooleanProperty(String name) throws JMSException
  {
    // Every exception inside the try, including the MessageFormatException thrown for a missing
    // name, is rewrapped by the catch, so the final message carries the inner exception's
    // toString, e.g. "javax.jms.MessageFormatException: Property x not defined !". The numeric
    // getters below follow the same pattern.
    try
    {
      Object res = props.get(name);
      if ( res == null )
	throw new MessageFormatException("Property " + name + " not defined !");
      if ( res instanceof Boolean )
	return ((Boolean)res).booleanValue();
      else if ( res instanceof String )
	return Boolean.valueOf((String)res).booleanValue();

      throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to boolean !");
    }
    catch(Exception exc)
    {
      throw new MessageFormatException(exc.toString());
    }
  }
  
  public byte getByteProperty(String name) throws JMSException
  {
    try
    {
      Object res = props.get(name);
      if ( res == null )
	throw new MessageFormatException("Property " + name + " not defined !");
      if ( res instanceof Byte )
	return ((Byte)res).byteValue();
      else if ( res instanceof String )
	return Byte.parseByte((String)res);

      throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to byte !");
    }
    catch(Exception exc)
    {
      throw new MessageFormatException(exc.toString());
    }
  }
  
  public short getShortProperty(String name) throws JMSException
  {
    try
    {
      Object res = props.get(name);
      if ( res == null )
	throw new MessageFormatException("Property " + name + " not defined !");
      if ( res instanceof Short )
	return ((Short)res).shortValue();
      else if ( res instanceof Byte )
	return ((Byte)res).shortValue();
      else if ( res instanceof String )
	return Short.parseShort((String)res);

      throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to short !");
    }
    catch(Exception exc)
    {
      throw new MessageFormatException(exc.toString());
    }
  }
  
  public int getIntProperty(String name) throws JMSException
   { 
     try
     {
       Object res = props.get(name);
       if ( res == null )
	 throw new MessageFormatException("Property " + name + " not defined !");
       if ( res instanceof Integer )
	 return ((Integer)res).intValue();
       else if ( res instanceof Short )
	 return ((Short)res).intValue();
       else if ( res instanceof Byte )
	 return ((Byte)res).intValue();
       else if ( res instanceof String )
	 return Integer.parseInt((String)res);

       throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to int !");
     }
     catch(Exception exc)
     {
       throw new MessageFormatException(exc.toString());
     }
   }
  
  public long getLongProperty(String name) throws JMSException
   { 
     try
     {
       Object res = props.get(name);
       if ( res == null )
	 throw new MessageFormatException("Invalid properyty " + name + " !");
       if ( res instanceof Long )
	 return ((Long)res).longValue();
       else if ( res instanceof Integer )
	 return ((Integer)res).longValue();
       else if ( res instanceof Short )
	 return ((Short)res).longValue();
       else if ( res instanceof Byte )
	 return ((Byte)res).longValue();
       else if ( res instanceof String )
	 return Long.parseLong((String)res);

       throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to long !");
     }
     catch(Exception exc)
     {
       throw new MessageFormatException(exc.toString());
     }
   }
  
  public float getFloatProperty(String name) throws JMSException
   { 
     try
     {
       Object res = props.get(name);
       if ( res == null )
	 throw new MessageFormatException("Invalid properyty " + name + " !");
       // Only a Float or a String is accepted; a stored Double is not narrowed and raises
       // MessageFormatException.
       if ( res instanceof Float )
	 return ((Float)res).floatValue();
       else if ( res instanceof String )
	 return Float.parseFloat((String)res);
       
       throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to float !");
     }
     catch(Exception exc)
     {
       throw new MessageFormatException(exc.toString());
     }
  
   }
  
  public double getDoubleProperty(String name) throws JMSException
   { 
     try
     {
       Object res = props.get(name);
       if ( res == null )
	 throw new MessageFormatException("Invalid properyty " + name + " !");
       if ( res instanceof Double )
	 return ((Double)res).doubleValue();
       else if ( res instanceof Float )
	 return ((Float)res).doubleValue();
       else if ( res instanceof String )
	 return Double.parseDouble((String)res);
       
       throw new MessageFormatException("Cannot convert " + res.getClass().getName() + " to float !");
     }
     catch(Exception exc)
     {
       throw new MessageFormatException(exc.toString());
     }
   }

  public String getStringProperty(String name) throws JMSException
   {
     Object res = props.get(name);
     // Unlike the typed getters, this check sits outside any try, so the exception reaches the
     // caller unwrapped.
     if ( res == null )
       throw new MessageFormatException("Invalid properyty " + name + " !");

     if  ( res instanceof String )
       return (String)res;
     
     // Any other stored type is rendered with toString, e.g. Integer 5 gives "5" and Boolean true
     // gives "true".
     return res.toString();
   }

  public Object getObjectProperty(String name) throws JMSException
   {
     return props.get(name);
   }
  
  public Enumeration getPropertyNames() throws JMSException
   {
     // Enumerates vprops, so names come in the order they were first set.
     return vprops.elements();  
   }
  
  public void setBooleanProperty(String name, boolean value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     // Any change invalidates both cached forms so the next propertiesToString or
     // propertiesGetBytes reflects it; the other setters do the same.
     string_properties = null;
     byte_properties = null;
     // Hashtable.put returns the previous value, so null means a new name, appended to vprops
     // once; replacing a value leaves the name at its original position. A null name makes
     // Hashtable throw NullPointerException.
     if ( props.put(name, new Boolean(value)) == null )
       vprops.addElement(name);
   }
  
  public void setByteProperty(String name, byte value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, new Byte(value)) == null )
       vprops.addElement(name);
   }
  
  public void setShortProperty(String name, short value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, new Short(value)) == null )
       vprops.addElement(name);
   }
  
  public void setIntProperty(String name, int value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, new Integer(value)) == null )
       vprops.addElement(name);
   }
  
  public void setLongProperty(String name, long value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, new Long(value)) == null )
       vprops.addElement(name);
   }
  
  public void setFloatProperty(String name, float value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, new Float(value)) == null )
       vprops.addElement(name);
   }
  
  public void setDoubleProperty(String name, double value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, new Double(value)) == null )
       vprops.addElement(name);
   }
  
  /**
   * A null value deletes the property, as setObjectProperty does, since props holds no nulls.
   */
  public void setStringProperty(String name, String value) throws JMSException
  {
     if ( value == null )
     {
       setObjectProperty(name, null);
       return;
     }
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     string_properties = null;
     byte_properties = null;
     if ( props.put(name, value) == null )
       vprops.addElement(name);
  }
  
  public void setObjectProperty(String name, Object value) throws JMSException
   { 
     if ( message_read_only )
       throw new MessageNotWriteableException("Could not set property " + name + 
	 				      " because message is read_only !");
     // A null value removes the name from both props and vprops and drops the caches; removing an
     // absent name changes nothing else.
     if ( value == null )
     {
       logger.debug("deleting property " + name);
       string_properties = null;
       byte_properties = null;
       props.remove(name);
       vprops.removeElement(name);
     }
     else if ( value instanceof Boolean || value instanceof Byte || value instanceof Short || value instanceof Integer ||
	  value instanceof Long || value instanceof Float || value instanceof Double )
     {
       string_properties = null;
       byte_properties = null;
       if ( props.put(name, value) == null )
	 vprops.addElement(name);
     }
     else
       throw new MessageFormatException("Could not set property " + 
	   				name + 
					" of type " + 
					value.getClass().getName() + 
					" !");
   }
  
  /**
   * Does nothing, so acknowledging a message has no effect at this level.
   */
  public void acknowledge() throws JMSException
  { 
    // BASIC IMPLEMENTATION
  }
    
  public abstract void clearBody() throws JMSException;
  public abstract byte[] getBytes() throws JMSException;

  public void addPropertyChangeListener(PropertyChangeListener l)
  {
    // A listener added twice is held twice and receives two events per change.
    if ( listeners == null )
      listeners = new Vector();

    listeners.addElement(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l)
  {
    if ( l != null && listeners != null )
    {
      listeners.removeElement(l);
      // Going back to null lets firePropertyChange skip all work when nobody listens.
      if ( listeners.size() == 0 )
	listeners = null;
    }
  }
 
  /**
   * Each listener gets its own event, in registration order, on the calling thread. The loop runs
   * over a copy, so a listener may remove itself while handling its event.
   */
  public void firePropertyChange(String name, Object oldValue, Object newValue)
  {
    if ( listeners != null )
    {
      Vector copy = (Vector)listeners.clone();
      for(int i = 0; i < copy.size(); i++)
        ((PropertyChangeListener)copy.elementAt(i)).propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
    }
  }

  String propertiesToString()
  {
    // Rebuilt only after a property change has reset the cache; otherwise the same String is
    // returned.
    if ( string_properties == null )
    {
      StringBuffer res = new StringBuffer();
      // One "name:value" line per property in vprops order, e.g. setIntProperty("a",1) then
      // setStringProperty("b","x") gives "a:1\nb:x\n"; later setting "a" to 2 gives "a:2\nb:x\n".
      for(int i = 0; i < vprops.size(); i++)
      {
	Object key = vprops.elementAt(i);
	Object value = props.get(key);

	res.append(key.toString());
	res.append(":");
	// value is never null here because every name in vprops has an entry in props.
	res.append(value.toString());
	res.append("\n");
      }
      

      string_properties = res.toString();
    }
    
    return string_properties;
  }

  byte [] propertiesGetBytes()
  {
    if ( byte_properties == null )
    {
      String tmp_str = propertiesToString();
      // Encoded with the platform default charset and cached until the next property change.
      byte_properties = tmp_str.getBytes();
    }

    return byte_properties;
  }
  
}
