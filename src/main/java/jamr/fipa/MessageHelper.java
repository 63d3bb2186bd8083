/*
 * Encodes a nested message envelope as flat JMS message properties, building each property name
 * from the "JAMR_" head, an envelope index, field names and element indices. Scalar envelope
 * fields sit under "JAMR_<env>_<field>". List elements sit under "<name>_<idx>", with their count
 * under "<name>_<no>". Nested records (agent identifiers, received stamps, transport data) are
 * keyed under a caller-supplied prefix extended by "_" and a sub-field name. The prefix methods
 * only build a name, so callers can chain them into deeper names. The field getters check
 * propertyExists first and return null, or 0 for counts, when a property is absent.
 */
package jamr.fipa;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageHelper{
    /**
     * Put in front of the envelope counter and of every name built from an envelope index. Names
     * built only from a caller prefix carry it only if that prefix does.
     */
    public static final String JMS_HEAD = "JAMR_";
    
    /**
     * Resolves to "JAMR_envelope-no" and holds the envelope counter.
     */
    public static final String ENVELOPE_NO = JMS_HEAD + "envelope-no";
    
    /**
     * These field names follow "JAMR_<env>_". List-valued ones get "_<idx>" for each element and
     * "_no" for their count appended.
     */
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String INTENDED = "intended-receiver";
        
    public static final String ACL = "acl-representation";
    public static final String COMMENTS = "comments";
    public static final String LENGTH = "payload-length";
    public static final String ENCODING = "payload-encoding";
    public static final String ENCRYPTED = "encrypted";
    public static final String DATE = "date";
    public static final String RECEIVED = "received";
    public static final String TRANSPORT = "transport";
    public static final String USER_DEFINED = "user-defined";    
    
    /**
     * Sub-field names appended as "_<name>" to an agent-identifier prefix.
     */
    public static final String AID_NAME = "name";
    public static final String AID_ADDRESS = "address";
    public static final String AID_RESOLVER = "resolver";
    public static final String AID_USER_DEFINED = "user-defined";
    
    /**
     * Sub-field names appended to a received-stamp prefix.
     */
    public static final String RCV_BY = "received-by";
    public static final String RCV_FROM = "received-from";
    public static final String RCV_VIA = "received-via";
    public static final String RCV_ID = "received-id";
    public static final String RCV_DATE = "received-date";
    
    /**
     * Sub-field names appended to a transport prefix.
     */
    public static final String TRANSPORT_ERRORS = "errors";
    public static final String TRANSPORT_DELIVERY = "delivery";
    public static final String TRANSPORT_ACK = "acknowlegement";
    
    /**
     * Unlike the field getters, this does no existence check, so an absent counter is not mapped
     * to 0.
     */
    public static int getEnvelopeNo(Message msg) throws JMSException{
        return msg.getIntProperty(ENVELOPE_NO);
    }

    public static void setEnvelopeNo(Message msg, int idx) throws JMSException{
        msg.setIntProperty(ENVELOPE_NO, idx);
    }

    public static void setEnvelopeField(int env_idx, Message msg, String field, String val)
    throws JMSException{
        // For example, env_idx 2 and field "from" give the property "JAMR_2_from".
        msg.setStringProperty(MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field, val);
    }

    public static String getEnvelopeField(int env_idx, Message msg, String field)
    throws JMSException{
        String prop_name = MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field;
        // Checks existence first, so an absent field reads as null instead of depending on the
        // provider's getStringProperty.
        if(msg.propertyExists(prop_name)) return msg.getStringProperty(prop_name);
        else return null;
    }

    public static void setEnvelopeFieldAt(int env_idx, Message msg, String field, int idx, String val)
    throws JMSException{
        // For example, env_idx 1, field "to" and idx 0 give "JAMR_1_to_0".
        msg.setStringProperty(MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field + "_" + Integer.toString(idx), val);
    }

    /**
     * The argument order is idx before field, the reverse of setEnvelopeFieldAt.
     */
    public static String getEnvelopeFieldAt(int env_idx, Message msg, int idx, String field)
    throws JMSException{
        String prop_name = MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field + "_" + Integer.toString(idx);
        if(msg.propertyExists(prop_name)) return msg.getStringProperty(prop_name);
        else return null;
    }

    public static int getEnvelopeFieldNo(int env_idx, Message msg, String field)
    throws JMSException{
        // The element count lives under "JAMR_<env>_<field>_no". A list that was never written
        // reads as 0 elements.
        String prop_name = MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field + "_no";
        if(msg.propertyExists(prop_name)) return msg.getIntProperty(prop_name);
        else return 0;
    }

    public static void setEnvelopeFieldNo(int env_idx, Message msg, String field, int idx)
    throws JMSException{
        String prop_name = MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field + "_no";
        msg.setIntProperty(prop_name, idx);
    }

    /**
     * Returns the same name setEnvelopeField would write, without reading the message, so callers
     * can pass it as the prefix to the agent-identifier or received helpers.
     */
    public static String getEnvelopeFieldPrefix(int env_idx, Message msg, String field)
    throws JMSException{
        return MessageHelper.JMS_HEAD + Integer.toString(env_idx) + "_" + field;
    }

    /**
     * Uses the name exactly as given, with no head or index added. The prefix-based getters below
     * all read through this method.
     */
    public static String getPlainField(Message msg, String field)
    throws JMSException{
        if(msg.propertyExists(field)) return msg.getStringProperty(field);
        else return null;
    }

    public static void setSimpleField(Message msg, String field, String val, int idx)
    throws JMSException{
        // For example, field "JAMR_0_to_1_address" and idx 0 give "JAMR_0_to_1_address_0".
        msg.setStringProperty(field + "_" + Integer.toString(idx), val);
    }

    public static String getSimpleField(Message msg, String field, int idx)
    throws JMSException{
        String prop_name = field + "_" + Integer.toString(idx);
        if(msg.propertyExists(prop_name)) return msg.getStringProperty(prop_name);
        else return null;
    }

    public static int getSimpleFieldNo(Message msg, String field)
    throws JMSException{
        String prop_name = field + "_no";
        // Returns 0 when the count property is absent.
        if(msg.propertyExists(prop_name)) return msg.getIntProperty(prop_name);
        else return 0;
    }

    public static void setSimpleFieldNo(Message msg, String field, int idx)
    throws JMSException{
        msg.setIntProperty(field + "_no", idx);
    }

    /**
     * Builds the name setSimpleField would write; nothing is read or written.
     */
    public static String getSimpleFieldPrefix(Message msg, String field, int idx)
    throws JMSException{
        return field + "_" + Integer.toString(idx);
    }

    public static void setUserDefinedAt(int env_idx, Message msg, String name, String value)
    throws JMSException{
        // Stored as "JAMR_<env>_user-defined_<name>".
        setEnvelopeField(env_idx, msg, USER_DEFINED + "_" + name, value);
    }

    public static String getUserDefinedAt(int env_idx, Message msg, String name)
    throws JMSException{
        return getEnvelopeField(env_idx, msg, USER_DEFINED + "_" + name);
    }

    /**
     * Drops "user-defined_" from the front and everything from the last "_" on. For example,
     * "user-defined_my_key_0" gives "my_key". The name must have a further "_" after the key;
     * otherwise the end index falls before the start and substring throws.
     */
    public static String getUserDefinedName(Message msg, String prop_name)
    throws JMSException{
        return prop_name.substring(USER_DEFINED.length() + 1, prop_name.lastIndexOf("_"));
    }

    public static boolean isUserDefinedPrefix(Message msg, String name)
    throws JMSException{
        // Count properties ending in "_no" are excluded, so only value entries match.
        return name.startsWith(USER_DEFINED) && !name.endsWith("_no");
    }

    public static String getAidName(Message msg, String prefix)
    throws JMSException{
        // For example, prefix "JAMR_0_from" reads "JAMR_0_from_name".
        return getPlainField(msg, prefix + "_" + AID_NAME);
    }

    public static void setAidName(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + AID_NAME, value);
    }

    public static int getAidAddressesNo(Message msg, String prefix)
    throws JMSException{
        // The address count is stored as "<prefix>_address_no".
        return getSimpleFieldNo(msg, prefix + "_" + AID_ADDRESS);
    }

    public static void setAidAddressesNo(Message msg, String prefix, int idx)
    throws JMSException{
        setSimpleFieldNo(msg, prefix + "_" + AID_ADDRESS, idx);
    }

    /**
     * Address idx is stored as "<prefix>_address_<idx>".
     */
    public static void setAidAddressAt(Message msg, String prefix, int idx, String val)
    throws JMSException{
        setSimpleField(msg, prefix + "_" + AID_ADDRESS, val, idx);
    }

    public static String getAidAddressAt(Message msg, String prefix, int idx)
    throws JMSException{
        return getSimpleField(msg, prefix + "_" + AID_ADDRESS, idx);
    }

    /**
     * Only builds "<prefix>_resolver"; no property is read.
     */
    public static String getAidResolversPrefix(Message msg, String prefix)
    throws JMSException{
        return prefix + "_" + AID_RESOLVER;
    }

    public static void setAidUserDefined(Message msg, String prefix, String name, String value)
    throws JMSException{
        // Stored as "<prefix>_user-defined_<name>", with no index suffix.
        msg.setStringProperty(prefix + "_" + AID_USER_DEFINED + "_" + name, value);
    }

    public static String getAidUserDefined(Message msg, String prefix, String name)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + AID_USER_DEFINED + "_" + name);
    }

    public static String getAidUserDefinedName(Message msg, String prefix, String prop_name)
    throws JMSException{
        // Skips the prefix, "user-defined" and both underscores, and keeps the whole rest,
        // underscores included. For example, prefix "JAMR_0_from" and
        // "JAMR_0_from_user-defined_lang" give "lang".
        return prop_name.substring(prefix.length() + AID_USER_DEFINED.length() + 2);
    }

    public static boolean isAidUserDefinedPrefix(Message msg, String prefix, String name)
    throws JMSException{
        return name.startsWith(prefix + "_" + AID_USER_DEFINED) && !name.endsWith("_no");
    }

    public static String getReceivedBy(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + RCV_BY);
    }

    public static void setReceivedBy(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + RCV_BY, value);
    }

    public static String getReceivedFrom(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + RCV_FROM);
    }

    public static void setReceivedFrom(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + RCV_FROM, value);
    }

    public static String getReceivedVia(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + RCV_VIA);
    }

    public static void setReceivedVia(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + RCV_VIA, value);
    }

    public static String getReceivedID(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + RCV_ID);
    }

    public static void setReceivedID(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + RCV_ID, value);
    }

    /**
     * A received stamp counts as present only if its date property exists; the other received
     * fields are not checked.
     */
    public static boolean hasReceived(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + RCV_DATE) != null;
    }

    public static String getReceivedDate(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + RCV_DATE);
    }

    public static void setReceivedDate(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + RCV_DATE, value);
    }

    /**
     * Transport data counts as present only if the delivery property exists.
     */
    public static boolean hasTransport(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + TRANSPORT_DELIVERY) != null;
    }

    /**
     * Errors and acknowledgement are exposed only as name prefixes, for callers to extend.
     */
    public static String getTransportErrorsPrefix(Message msg, String prefix)
    throws JMSException{
        return prefix + "_" + TRANSPORT_ERRORS;
    }

    public static String getTransportDelivery(Message msg, String prefix)
    throws JMSException{
        return getPlainField(msg, prefix + "_" + TRANSPORT_DELIVERY);
    }

    public static void setTransportDelivery(Message msg, String prefix, String value)
    throws JMSException{
        msg.setStringProperty(prefix + "_" + TRANSPORT_DELIVERY, value);
    }

    public static String getTransportAcknowledgementPrefix(Message msg, String prefix)
    throws JMSException{
        return prefix + "_" + TRANSPORT_ACK;
    }
}
