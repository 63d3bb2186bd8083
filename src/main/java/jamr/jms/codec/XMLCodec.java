/*
 * Converts FIPA messages to and from a multipart/mixed HTTP body whose first part is an XML
 * envelope and whose second part is the raw payload. encode writes the XML by appending text to a
 * buffer, then wraps it and the body bytes between delimiters built from a random boundary. decode
 * takes the boundary from the Content-Type header, finds the envelope part by byte search and runs
 * a SAX parse with this object as the handler. The handler callbacks share instance fields: an
 * object stack, a text buffer with an accumulate flag, the current params index and a user-defined
 * name. decode holds decode_lock for that reason; encode uses only locals and holds encode_lock.
 */
package jamr.jms.codec;

import jamr.fipa.FipaAgentID;
import jamr.fipa.FipaAgentIDList;
import jamr.fipa.FipaDateTime;
import jamr.fipa.FipaEnvelope;
import jamr.fipa.FipaMTSException;
import jamr.fipa.FipaMessage;
import jamr.fipa.FipaReceived;
import jamr.fipa.FipaTransportBehaviour;
import jamr.jms.http.HTTPMessage;
import jamr.jms.http.HTTPRequest;
import jamr.jms.http.SimpleHTTPParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The class is both the codec and its own SAX content handler, so everything a parse needs between
 * callbacks lives in instance fields rather than in locals of decode.
 */
public class XMLCodec extends DefaultHandler implements HTTPCodec {

  public static Logger logger = Logger.getLogger(XMLCodec.class);

  /**
   * Used by decode only when XMLReaderFactory.createXMLReader() with no argument throws
   * SAXException.
   */
  public static final String DEFAULT_PARSER_NAME_JAVA4 = "org.apache.crimson.parser.XMLReaderImpl";

  public static final byte[] bin_CRLF = {13, 10}; //CRLF
  public static final byte[] bin_CRLF_CRLF = {13, 10, 13, 10}; //CRLF;CRLF
  public static final byte[] bin_CR = {13};
  public static final byte[] bin_LF = {10};

  public static final String CRLF = new String(bin_CRLF);
  public static final String LF = new String(bin_LF);

  /**
   * Empty-line markers for searchEmptyLine. A header block that ends in CR LF CR LF contains LF CR
   * LF starting at its second byte, so the DOS marker also finds CRLF-style blank lines.
   */
  public static final byte[] dos_emptyline = {(byte) 10, (byte) 13, (byte) 10};
  public static final byte[] unix_emptyline = {(byte) 10, (byte) 10};

                       //<?xml version="1.0"?>\n
  public static final String preambul_element = "<?xml version=\"1.0\"?>\n";
                      //<!DOCTYPE envelope SYSTEM "fipa_mts_env_rep_xml_std.dtd">\n
  public static final String doctype_element = "<!DOCTYPE envelope SYSTEM \"fipa_mts_env_rep_xml_std.dtd\">\n";

  /**
   * Element names are compared with equalsIgnoreCase against the SAX local name, so case
   * differences in a received envelope are accepted.
   */
  public static final String ENVELOPE_TAG = "envelope";
    public static final String PARAMS_TAG = "params";
      public static final String INDEX = "index";
      /**
       * Prebuilt opening of the index attribute; encode appends the number and the closing quote.
       */
      public static final String INDEX_ATTR = " "+INDEX+"=\"";
      public static final String FROM_TAG = "from";
      public static final String TO_TAG = "to";
      public static final String INTENDED_TAG = "intended-receiver";
      public static final String RECEIVED_TAG = "received";
      public static final String TRANSPORT_TAG = "transport-behaviour";
      public static final String COMMENTS_TAG = "comments";
      public static final String DATE_TAG = "date";
      public static final String ENCRYPTED_TAG = "encrypted";
      public static final String LENGTH_TAG = "payload-length";
      public static final String ENCODING_TAG = "payload-encoding";
      public static final String REPRESENTATION_TAG = "acl-representation";
      public static final String ENV_USER_DEFINED = "envelope-user-defined";
      public static final String ENV_USER_DEFINED_INDEX = "index";
      public static final String ENV_USER_DEFINED_NAME = "name";

  public static final String AID_TAG = "agent-identifier";
    public static final String AID_NAME = "name";
    public static final String AID_NAME_ATTR = "value";
    public static final String AID_ADDRESSES = "addresses";
    public static final String AID_ADDRESS = "url";
    public static final String AID_ADDRESS_ATTR = "value";
    public static final String AID_RESOLVERS = "resolvers";
    public static final String AID_USER_DEFINED = "a-id-user-defined";
    public static final String AID_USER_DEFINED_NAME = "name";

  /**
   * The received-* elements carry their data in this attribute, not in text, so their end handlers
   * have nothing to do.
   */
  public static final String RECEIVED_ATTR = "value";
  public static final String RECEIVED_BY = "received-by";
  public static final String RECEIVED_FROM = "received-from";
  public static final String RECEIVED_ID = "received-id";
  public static final String RECEIVED_VIA = "received-via";
  public static final String RECEIVED_DATE = "received-date";

  public static final String TRANSPORT_ERRORS = "transport-error-messages";
  public static final String TRANSPORT_DELIVERY = "transport-delivery";
  public static final String TRANSPORT_ACK = "transport-acknowledgement";

  public static final int FROM_TYPE = 0;
  public static final int TO_TYPE = 1;
  public static final int INTENDED_TYPE = 2;
  public static final int RESOLVER_TYPE = 3;
  public static final int ERRORS_TYPE = 4;
  public static final int ACK_TYPE = 5;
  public static final int UNKNOWN_TYPE = 6;

  /**
   * Created anew on each decode call.
   */
  XMLReader parser ;
  Locator locator;

    /**
     * decode_lock serializes decodes because they share the parse fields below; encode uses a
     * separate lock, so one encode and one decode can run at the same time.
     */
    Object decode_lock = new Object();
    Object encode_lock = new Object();

  /**
   * Maps each created agent, list, transport behaviour or received object to the params index
   * current when it was created; Hashtable rejects a null value.
   */
  Hashtable idxs = new Hashtable();
  /**
   * Target of the running decode; also the factory for agent IDs, lists, dates and the other
   * envelope parts.
   */
  FipaMessage msg;

  /**
   * Set from the name attribute at the start of a user-defined element and consumed, then reset,
   * at its end.
   */
  String user_defined_name = "";

  /**
   * While true, characters appends every text chunk to pcdata_buf; text-bearing start tags set it
   * and their end handlers clear it.
   */
  boolean pcdata_accumulate = false;
  /**
   * Index of the most recent params element; it stays set after that params closes until the next
   * params parses successfully.
   */
  Integer current_idx = null;

  Integer pcdata_idx = null;
  String pcdata_buf = "";

  /**
   * Context stack: the bottom is the message, and the top is the object that child elements fill.
   * Start tags of container elements push, their end tags pop.
   */
  Vector stack = new Vector();

  public XMLCodec() throws Exception {
  }

  /**
   * The stored locator is not read by any of the handlers below.
   */
  public void setDocumentLocator(Locator locator) { this.locator = locator;}

  /**
   * Dispatches on the local name. Containers push a new object; text elements only turn on
   * accumulation, and the value is applied in endElement.
   */
  public void startElement(String uri, String name, String qName, Attributes attrs) throws SAXException {
    try {
      // With an empty stack elementAt throws, and the outer catch logs it, so the element is
      // skipped.
      Object ctx = stack.elementAt(stack.size() - 1); //last object in the stack - context

      if (name.equalsIgnoreCase(ENVELOPE_TAG)) {
      } else if (name.equalsIgnoreCase(PARAMS_TAG)) {
        try {
          String idx_s = attrs.getValue(INDEX);
          // A missing or non-numeric index throws NumberFormatException here, before current_idx
          // is assigned; the catch below then ignores the params element, keeps the old index and
          // pushes no envelope.
          current_idx = new Integer(idx_s);

          // ctx must be the message itself, so params has to appear directly under envelope;
          // otherwise the cast fails and the outer catch logs it. index="2" fills envelope slot 2.
          FipaEnvelope env = ((FipaMessage)ctx).createEnvelope();
          ((FipaMessage)ctx).setEnvelopeAt(current_idx, env);
          stack.addElement(env);
        } catch (NumberFormatException nexc) {
        }
      } else if (name.equalsIgnoreCase(FROM_TAG)) {
        try {
          FipaAgentID aid = msg.createAgentID();
          try {
            // Before any params has set an index, current_idx is null and Hashtable.put throws
            // NullPointerException, which the inner catch does not handle; the outer catch logs it
            // and nothing is pushed.
            idxs.put(aid, current_idx);
          } catch (NumberFormatException nexc) {
          }
          // The agent for from is pushed here, so the agent-identifier start inside from finds it
          // on top and pushes nothing more.
          stack.addElement(aid);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(TO_TAG) || name.equalsIgnoreCase(INTENDED_TAG)) {
        //to or intended-receiver
        try {
          FipaAgentIDList aid_list = msg.createAgentIDList();
          try {
            idxs.put(aid_list, current_idx);
          } catch (NumberFormatException nexc) {
          }
          // The list stays on top while its agent-identifier children append themselves;
          // endElement pops it and hands it to the envelope.
          stack.addElement(aid_list);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(AID_RESOLVERS)) {
        try {
          FipaAgentIDList aid_list = msg.createAgentIDList();
          // Resolvers belong to the agent beneath; endElement pops this list and sets it there.
          stack.addElement(aid_list);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(TRANSPORT_ERRORS)) {
        try {
          FipaAgentIDList aid_list = msg.createAgentIDList();
          // Error and acknowledgement lists are attached to the transport behaviour at once, so
          // their end tags only need to pop.
          stack.addElement(aid_list);
          ((FipaTransportBehaviour)ctx).setErrorMessages(aid_list);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(TRANSPORT_ACK)) {
        try {
          FipaAgentIDList aid_list = msg.createAgentIDList();
          stack.addElement(aid_list);
          ((FipaTransportBehaviour)ctx).setAcknowledgement(aid_list);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(AID_TAG)) { //agent-identifier
        //get last object from the stack
        Object obj = stack.elementAt(stack.size() - 1);

        // Only from pushes a bare agent before its agent-identifier; every other container pushes
        // a list.
        if (obj instanceof FipaAgentID) {
          //it's from - the aid is already on the stack
        } else if (obj instanceof FipaAgentIDList) {
          //it's to, intended-receiver, resolvers or a transport list
          try {
            FipaAgentID aid = msg.createAgentID();

            // Lists are 1-based: a list holding 2 agents receives the new one at slot 3. The agent
            // is stored now, so endElement has nothing to set for it.
            int idx = ((FipaAgentIDList)ctx).getAIDNo() + 1;
            ((FipaAgentIDList)ctx).setAIDAt(idx, aid);
            
            stack.addElement(aid);
          } catch (FipaMTSException fexc) { //should never happen
          }
        } else {
          // Reached, for example, when agent-identifier appears directly under params, where the
          // envelope is on top.
          logger.error("error - should be aid or aidlist and got "+obj.getClass().getName());
        }
      } else if (name.equalsIgnoreCase(COMMENTS_TAG) || name.equalsIgnoreCase(DATE_TAG)
                 || name.equalsIgnoreCase(ENCRYPTED_TAG) || name.equalsIgnoreCase(LENGTH_TAG)
                 || name.equalsIgnoreCase(ENCODING_TAG) || name.equalsIgnoreCase(REPRESENTATION_TAG)
                 || name.equalsIgnoreCase(AID_NAME) || name.equalsIgnoreCase(AID_ADDRESS)) {

          // The text value is taken in endElement, after all chunks have arrived.
          pcdata_accumulate = true;
          try {
            pcdata_idx = current_idx;
          } catch (NumberFormatException nexc) {
          }
      } else if (name.equalsIgnoreCase(TRANSPORT_DELIVERY)) {
          // Unlike the other text elements, this one does not record pcdata_idx.
          pcdata_accumulate = true;
      } else if (name.equalsIgnoreCase(TRANSPORT_TAG)) {
        try {
          FipaTransportBehaviour tb = msg.createTransportBehaviour();
          try {
            idxs.put(tb, current_idx);
          } catch (NumberFormatException nexc) {
          }
          // Popped by the transport-behaviour end tag and set on the envelope.
          stack.addElement(tb);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_TAG)) {
        try {
          FipaReceived rcv = msg.createReceived();
          try {
            idxs.put(rcv, current_idx);
          } catch (NumberFormatException nexc) {
          }
          stack.addElement(rcv);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_BY)) {
        // Each received-* element is empty and sets its field straight from the value attribute on
        // the FipaReceived on top; nothing is pushed.
        try {
          ((FipaReceived)ctx).setBy(attrs.getValue(RECEIVED_ATTR)); 
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_FROM)) {
        try {
        ((FipaReceived)ctx).setFrom(attrs.getValue(RECEIVED_ATTR)); 
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_VIA)) {
        try {
        ((FipaReceived)ctx).setVia(attrs.getValue(RECEIVED_ATTR)); 
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_ID)) {
        try {
        ((FipaReceived)ctx).setID(attrs.getValue(RECEIVED_ATTR)); 
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_DATE)) {
        try {
          // The attribute text is turned into a date by the message factory.
          FipaDateTime dt = msg.createDateTime(attrs.getValue(RECEIVED_ATTR));
          ((FipaReceived)ctx).setDate(dt); 
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(ENV_USER_DEFINED)) {
        // The name comes from the attribute, the value from the element text.
        user_defined_name = attrs.getValue(ENV_USER_DEFINED_NAME);
        pcdata_accumulate = true;
        try {
          pcdata_idx = current_idx;
        } catch (NumberFormatException nexc) {
        }
      } else if (name.equalsIgnoreCase(AID_USER_DEFINED)) {
        // The AID variant does not set pcdata_idx.
        user_defined_name = attrs.getValue(AID_USER_DEFINED_NAME);
        pcdata_accumulate = true;
      }
    } catch (Exception exc) {
      // Any failure in a branch, such as a ClassCastException from unexpected nesting, is logged
      // and the parse goes on with the next event, so a malformed envelope yields a partly filled
      // message, not an error.
      logger.error(exc.getMessage(), exc);
    }
  }

  /**
   * Text seen while no accumulating element is open, such as the indentation between tags, is
   * dropped.
   */
  public void characters(char[] chars, int pos, int len) {
    // SAX may deliver one text node in several chunks; they are joined as they come, and
    // endElement trims the whole text.
    if (pcdata_accumulate) {
      pcdata_buf = pcdata_buf + new String(chars, pos, len);
    }
  }

  /**
   * Applies the collected text or pops a container. For a container the object is captured as ctx
   * before the pop, so the owner below becomes lastElement.
   */
  public void endElement(String uri, String name, String qName) throws SAXException {
    // Trimmed before dispatch: text "\n  foo\n" reaches its setter as "foo".
    if (pcdata_accumulate) pcdata_buf = pcdata_buf.trim();
    try {
      Object ctx = stack.elementAt(stack.size() - 1); //last object on the stack - context
      if (name.equalsIgnoreCase(ENVELOPE_TAG)) {
      } else if (name.equalsIgnoreCase(PARAMS_TAG)) {
        // Pops the envelope pushed by the params start tag; a params with a non-numeric index
        // pushed none, and the message below stays.
        if (ctx instanceof FipaEnvelope) stack.removeElementAt(stack.size() - 1);
      } else if (name.equalsIgnoreCase(FROM_TAG)) {
      } else if (name.equalsIgnoreCase(TO_TAG)) {
        // The to list is on top; after the pop the envelope is on top and receives it. Its agents
        // were already popped by their own agent-identifier end tags.
        stack.removeElementAt(stack.size() - 1);
        try {
          FipaAgentIDList to = (FipaAgentIDList)ctx;
          ((FipaEnvelope)stack.lastElement()).setTo(to);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(INTENDED_TAG)) {
        stack.removeElementAt(stack.size() - 1);
        try {
          FipaAgentIDList intended = (FipaAgentIDList)ctx;
          ((FipaEnvelope)stack.lastElement()).setIntendedReceiver(intended);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(AID_NAME)) {
        // The name text goes onto the agent on top, which is either a bare from agent or one
        // appended to a list.
        try {
          ((FipaAgentID)ctx).setName(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        // Resetting the buffer keeps this value from prefixing the next text element.
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(AID_ADDRESS)) {
        // Addresses are 1-based and appended: an agent with 0 addresses gets this one at slot 1.
        try {
          ((FipaAgentID)ctx).setAddressAt(((FipaAgentID)ctx).getAddressesNo() + 1, pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(AID_RESOLVERS)) {
        // The list is popped so that the agent that owns the resolvers is on top.
        FipaAgentIDList aid_list = (FipaAgentIDList)stack.elementAt(stack.size() - 1);
        stack.removeElementAt(stack.size() - 1);

        ((FipaAgentID)stack.elementAt(stack.size() - 1)).setResolvers(aid_list);
      } else if (name.equalsIgnoreCase(TRANSPORT_ERRORS)) {
        // The list was already set on the transport behaviour at its start tag; this only pops it.
        FipaAgentIDList aid_list = (FipaAgentIDList)stack.elementAt(stack.size() - 1);
        stack.removeElementAt(stack.size() - 1);
      } else if (name.equalsIgnoreCase(TRANSPORT_ACK)) {
        FipaAgentIDList aid_list = (FipaAgentIDList)stack.elementAt(stack.size() - 1);
        stack.removeElementAt(stack.size() - 1);
      } else if (name.equalsIgnoreCase(AID_TAG)) {
        //take the aid off the stack
        FipaAgentID aid = (FipaAgentID)stack.elementAt(stack.size() - 1);
        // Every agent-identifier end pops one agent, including the bare from agent pushed by the
        // from start tag; the from end tag itself pops nothing.
        stack.removeElementAt(stack.size() - 1);
        //get near - probably envelope ?
        Object near = stack.elementAt(stack.size() - 1);
        // An agent sits directly above the envelope only under from; agents inside lists sit above
        // their list and were stored there at their start tag.
        if (near instanceof FipaEnvelope) { //might be error or resolver !!
          try {
            ((FipaEnvelope)near).setFrom(aid);
          } catch (FipaMTSException fexc) { //should never happen
          }
        }
      } else if (name.equalsIgnoreCase(COMMENTS_TAG)) {
        // ctx must be the envelope, so these text elements are expected directly under params.
        try {
          ((FipaEnvelope)ctx).setComments(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(DATE_TAG)) {
        try {
          // The trimmed text is turned into a date by the message factory.
          FipaDateTime dt = msg.createDateTime(pcdata_buf);
          ((FipaEnvelope)ctx).setDate(dt);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(ENCRYPTED_TAG)) {
        // Each encrypted element adds another value, matching encode, which writes one element per
        // entry.
        try {
          ((FipaEnvelope)ctx).addEncrypted(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(LENGTH_TAG)) {
        // Kept as text; no number is parsed here.
        try {
            ((FipaEnvelope)ctx).setPayloadLength(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(ENCODING_TAG)) {
        try {
          ((FipaEnvelope)ctx).setPayloadEncoding(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(REPRESENTATION_TAG)) {
        try {
          ((FipaEnvelope)ctx).setAclRepresentation(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_idx = null;
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(ENV_USER_DEFINED)) {
        // Applies the name captured at the start tag to the element's text.
        try {
          ((FipaEnvelope)ctx).setUserDefined(user_defined_name, pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        // pcdata_idx is not reset here, unlike the standard text elements.
        user_defined_name = "";
        pcdata_buf = "";
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(AID_USER_DEFINED)) {
        try {
          ((FipaAgentID)ctx).setUserDefined(user_defined_name, pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        user_defined_name = "";
        pcdata_buf = "";
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(TRANSPORT_DELIVERY)) {
        // ctx must be the transport behaviour that its start tag pushed.
        try {
          ((FipaTransportBehaviour)ctx).setDelivery(pcdata_buf);
        } catch (FipaMTSException fexc) { //should never happen
        }
        pcdata_buf = "";
        pcdata_accumulate = false;
      } else if (name.equalsIgnoreCase(TRANSPORT_TAG)) {
        // Popped first so the envelope is on top when the behaviour is set on it.
        stack.removeElementAt(stack.size() - 1);
        try {
          FipaTransportBehaviour tb = (FipaTransportBehaviour)ctx;
          ((FipaEnvelope)stack.lastElement()).setTransportBehaviour(tb);
        } catch (FipaMTSException fexc) { //should never happen
        }
        //transport behaviour
      } else if (name.equalsIgnoreCase(RECEIVED_TAG)) {
        // Popped first so the envelope is on top when the received record is set on it.
        stack.removeElementAt(stack.size() - 1);
        try {
          FipaReceived rcv = (FipaReceived)ctx;
          ((FipaEnvelope)stack.lastElement()).setReceived(rcv);
        } catch (FipaMTSException fexc) { //should never happen
        }
      } else if (name.equalsIgnoreCase(RECEIVED_BY)) {
      } else if (name.equalsIgnoreCase(RECEIVED_FROM)) {
      } else if (name.equalsIgnoreCase(RECEIVED_VIA)) {
      } else if (name.equalsIgnoreCase(RECEIVED_ID)) {
      } else if (name.equalsIgnoreCase(RECEIVED_DATE)) {
      }
    } catch (Exception exc) {
      // As in startElement, failures are logged and the parse continues.
      logger.error(exc.getMessage(), exc);
    }
  }

  /**
   * Returns the start index of the first occurrence of tosearch at or after search_start, or -1.
   * Example, "aab" for "ab" from 0: index 0 matches 'a', then 'a' differs from 'b', the position
   * backs up and resumes at 1, where "ab" matches, so 1 is returned. tosearch must not be empty.
   */
  public int search(byte[] search_data, int search_start, byte[] tosearch) {
    int tosearch_pos = 0;

    // A search_start at or past the end returns -1 at once.
    for(int search_pos = search_start; search_pos < search_data.length; search_pos++) {
      tosearch_pos = 0;
      while (search_pos < search_data.length && search_data[search_pos] == tosearch[tosearch_pos]) {
        tosearch_pos += 1;
        search_pos += 1;
        if (tosearch_pos == tosearch.length) return search_pos - tosearch_pos;
      }
      // A failed partial match resumes at the byte after the one it started on.
      search_pos -= tosearch_pos;
    }
    return -1;
  }

  /**
   * Reads one byte at a time and consumes the stream up to and including the match; returns false
   * when the stream ends first. A mismatch resets the count to zero.
   */
  public boolean search(InputStream is, byte[] search_data) throws IOException {
    int search_pos = 0;
    byte[] buf = new byte[1];
    int read_byte = 0;

    while ((read_byte = is.read(buf)) > 0) {
      if (buf[0] == search_data[search_pos]) search_pos += 1;
      else search_pos = 0;
      if (search_pos == search_data.length) return true;
    }
    return false;
  }

/**
 * Searches for an empty line.
 * Both DOS (LF CR LF) and UNIX (LF LF) markers are supported.
 *
 * Whatever kind of marker is found first, the index just behind the found marker is returned.
 * 
 * @param data bytes array to search within
 * @param idx offset of the array to start searching for empty line
 * @return offset in the byte array where to start for next search, or -1 if none found.
 */
public int searchEmptyLine(byte[] data, int idx) {
  // Example: for "A: b\r\n\r\nX" the DOS marker starts at index 5 (the first LF), so the result is
  // 5 + 3 = 8, the index of X.
  int res1 = search(data, idx, dos_emptyline);
  int res2 = search(data, idx, unix_emptyline);

  // The two markers differ in their second byte, so both can never start at the same index; the
  // earlier one wins.
  if (res1 != -1 && res2 != -1)
    if (res1 < res2) return res1+dos_emptyline.length;
    else return res2+unix_emptyline.length;
  else if (res1 != -1) return res1+dos_emptyline.length;
  else if (res2 != -1) return res2+unix_emptyline.length;
  else return -1;
}

  /**
   * Reads a whole multipart message from the stream: its header lines, among them the
   * Content-Type with the boundary, go to the wrapped message, and the rest becomes its body.
   */
  public void decode(InputStream is, FipaMessage msg) throws Exception {
    // The body is gathered in memory until the stream ends, so the call blocks until the sender
    // closes the stream.
    byte[] bin_buf = new byte[1024];
    ByteArrayOutputStream bos = new ByteArrayOutputStream(bin_buf.length);
    // Used only as a holder for header lines and body; its request line fields stay empty.
    HTTPMessage hmsg = new HTTPRequest("", "", "");
    DataInputStream dis = new DataInputStream(is);
    // Headers must be consumed first; what is left on the stream is the multipart body.
    new SimpleHTTPParser().readHeaders(dis, hmsg);

    int size;
    while((size = dis.read(bin_buf)) > 0) {
      bos.write(bin_buf, 0, size);
    }

    //get body content
    hmsg.setBody(bos.toByteArray());
    // Locking happens inside the delegate, not here.
    decode(hmsg, msg);
  }

  /**
   * Finds the envelope part between the first and second boundary, parses it into msg through the
   * SAX handlers above, then copies the payload part into msg's body.
   */
  public void decode(HTTPMessage hmsg, FipaMessage msg) throws Exception {
    synchronized (decode_lock) { //only one decode at a time
      //get body content
      String ct = hmsg.getHeader("Content-Type");

      // The prefix test is case-sensitive.
      if (ct == null || !ct.startsWith("multipart/mixed")) throw new Exception("Message must have multipart content type !");

      byte[] first_boundary;
      // The boundary is taken as the text after "boundary=" up to the end of the header, so it
      // must be the last parameter. Quoted: boundary="abc" gives idx+9 as the quote, the substring
      // from idx+10 drops both quotes, yielding "--abc".
      int idx = ct.indexOf("boundary");
      if (ct.charAt(idx + 9) == '"') {
        first_boundary = ("--"+ct.substring(idx + 10, ct.length() - 1)).getBytes();
      } else {
        first_boundary = ("--"+ct.substring(idx + 9, ct.length())).getBytes();
      }

      // The CRLF before a delimiter belongs to the delimiter, so the payload ends where CRLF plus
      // the boundary begins.
      byte[] crlf_boundary = (CRLF+new String(first_boundary)).getBytes();

      byte[] data = hmsg.getBody();

      // Bytes before the first delimiter, such as encode's preamble text, are skipped.
      int mime_env_start = search(data, 0, first_boundary);
      if (mime_env_start < 0) throw new Exception("Could not find envelope mime start boundary !");
      // The envelope XML starts after the blank line that ends this part's headers; starting one
      // byte on avoids matching at the boundary itself.
      int env_start = searchEmptyLine(data, mime_env_start + 1);
      if (env_start <= 0) throw new Exception("Could not find envelope start boundary !");
      // The envelope runs to the second delimiter, so env_data still ends with the CRLF before it;
      // the trim below removes it.
      int env_end = search(data, env_start + 1, first_boundary);
      if (env_end <= 0) throw new Exception("Could not find envelope end boundary !");

      // get envelope
      byte[] env_data = new byte[env_end - env_start];
      System.arraycopy(data, env_start, env_data, 0, (env_end - env_start));

      try {
        // A new reader per decode; the fallback class is used only when no default reader can be
        // created.
        parser = XMLReaderFactory.createXMLReader();
      } catch (org.xml.sax.SAXException saxexc) {
        parser = XMLReaderFactory.createXMLReader(DEFAULT_PARSER_NAME_JAVA4);
      }

      // do not resolve external entities of the received envelope
      try {
        // Each rejected feature throws a SAXException subclass, so setting stops at the first one
        // refused and the features after it are left as they were.
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (org.xml.sax.SAXException saxexc) {
        // parser does not support these features
      }
    
      // This object receives the parse events, which is why only one decode may run at a time.
      parser.setContentHandler(this);
      // The message must be the bottom of the stack before parsing, since the params start tag
      // casts the top of the stack to FipaMessage. What an earlier decode left there goes first.
      stack.removeAllElements();
      // From here on the handlers rely on this message being at the bottom of the stack and in
      // this.msg.
      stack.addElement(msg);
      this.msg = msg;
      // Leftovers from an earlier decode that failed midway are reset here, before they could leak
      // into this parse.
      pcdata_buf = "";
      pcdata_accumulate = false;
      user_defined_name = "";
      pcdata_idx = null;
      idxs.clear();
      // The XML declaration must be the very first text of the document, so the leading and
      // trailing line breaks around the part are trimmed away.
      String env_string = (new String(env_data)).trim();
      // Handler errors are only logged, but a document that is not well-formed makes parse throw,
      // and that exception leaves decode.
      parser.parse(new InputSource(new StringReader(env_string)));
    
      // With no third boundary there is no payload part, and the method returns without setting a
      // body. The payload ends before the CRLF that belongs to that boundary.
      int body_end = search(data, env_end + 1, crlf_boundary);
      // Starting one byte past the second boundary skips that boundary's own CRLF, which lies
      // before env_end.
      if (body_end <= 0) return;
    
      // The payload starts after the blank line that ends the second part's headers.
      int body_start = searchEmptyLine(data, env_end + 1);
      if (body_start <= 0) throw new Exception("Invalide MIME format - encapsulated part doesn't have empty line !");
    
      // Example: for "--abc\r\nContent-Type: application/text\r\n\r\nPAYLOAD\r\n--abc--" the copy
      // holds exactly PAYLOAD.
      byte[] body_data = new byte[body_end - body_start];
      System.arraycopy(data, body_start, body_data, 0, (body_end - body_start));
      msg.setBody(body_data);
      // Cleared only after a payload is set; the early return above leaves the state until the
      // next decode resets it.
      idxs.clear();
      stack.removeAllElements();

      pcdata_buf = "";
    }
  }

  /**
   * Replaces the five XML special characters, so "a<b & 'c'" becomes "a&lt;b &amp; &apos;c&apos;".
   * Non-strings go through String.valueOf, so a date is written by its toString and a null value
   * as the text "null".
   */
  private static String xmlEscape(Object value) {
    String s = String.valueOf(value);
    StringBuffer out = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&apos;"); break;
        default: out.append(c);
      }
    }
    return out.toString();
  }

  /**
   * Writes one agent-identifier element at the given indent. Its children are the ones
   * startElement and endElement consume, so a decode rebuilds the same agent.
   */
  public void encodeAid(String prefix, StringBuffer sb, FipaAgentID aid) throws Exception {
    sb.append(prefix);
    sb.append("<").append(AID_TAG).append(" >\n");
    sb.append(prefix);
    // The name element is written even when the name is null, in which case it holds "null".
    sb.append("\t<").append(AID_NAME).append(">").append(xmlEscape(aid.getName())).append("</").append(AID_NAME).append(">\n");
    // Addresses are read 1-based, matching the slot numbers decode appends.
    int addresses_no = aid.getAddressesNo();
    if (addresses_no > 0) {
      sb.append(prefix);
      // decode has no case for this wrapper; only the url children inside it are applied.
      sb.append("\t<").append(AID_ADDRESSES).append(">\n");
      for(int i = 1; i <= addresses_no; i++) {
        sb.append(prefix);
        sb.append("\t\t<").append(AID_ADDRESS).append(">");
          sb.append(xmlEscape(aid.getAddressAt(i)));
        sb.append("</").append(AID_ADDRESS).append(">\n");
      }
      sb.append(prefix);
      sb.append("\t</").append(AID_ADDRESSES).append(">\n");
    }
    FipaAgentIDList res_list = aid.getResolvers();
    // Resolvers are written only when the list exists and is not empty.
    if (res_list != null && res_list.getAIDNo() > 0) {
      int resolvers_no = res_list.getAIDNo();
      if (resolvers_no > 0) {
        sb.append(prefix);
        sb.append("\t<").append(AID_RESOLVERS).append(">\n");
        for(int i = 1; i <= resolvers_no; i++) {
          FipaAgentID res_aid = res_list.getAIDAt(i);
          // Recursion: each nested resolver is indented two tabs deeper and may carry resolvers of
          // its own.
          encodeAid(prefix + "\t\t", sb, res_aid);
        }
        sb.append(prefix);
        sb.append("\t</").append(AID_RESOLVERS).append(">\n");
      }
    }
    // getUserDefinedNames must not return null; an empty array writes no user-defined elements.
    String[] names = aid.getUserDefinedNames();
    for(int i = 0; i < names.length; i++) {
      String prop_name = names[i];
      sb.append(prefix);
      sb.append("\t<").append(AID_USER_DEFINED);
      sb.append(" ").append(AID_USER_DEFINED_NAME).append("=\"").append(xmlEscape(prop_name)).append("\">");
      sb.append(xmlEscape(aid.getUserDefined(prop_name)));
      sb.append("</").append(AID_USER_DEFINED).append(">\n");
    }
    sb.append(prefix);
    sb.append("</").append(AID_TAG).append(">\n");
  }

  /**
   * Builds the multipart body in a fixed order: preamble text, a delimiter, the XML part, a
   * delimiter, the raw payload part and the closing delimiter, then sets MIME-Version and
   * Content-Type on a new request.
   */
  public HTTPMessage encode(FipaMessage msg) throws Exception {
    //we should synchronize this object (as we are single encoder...)
    HTTPMessage hmsg;
        
    synchronized(encode_lock) {
      //create multi-part boundary.
      StringBuffer boundary = new StringBuffer();
    
      // Math.round(random() * 16) gives 0 to 16, and 16 prints as "10", so the boundary is 31 hex
      // characters or a little longer.
      for(int i = 0; i < 31; i++) {
        boundary.append(Integer.toString((int)Math.round(Math.random() * 16), 16));
      }
    
      StringBuffer sb = new StringBuffer(2048);
    
      // Text before the first delimiter; decode skips it by searching for the first boundary.
      sb.append("This is a multi-part message in MIME format.");
              //Content-Type: application/xml
      sb.append(CRLF+"--"); sb.append(boundary.toString());
      // CRLF CRLF ends the part headers; decode finds it through the LF CR LF marker.
      sb.append(CRLF+"Content-Type: application/xml"+CRLF+CRLF);
     // Only the XML declaration is written; doctype_element is not emitted.
     sb.append(preambul_element);
    sb.append("<").append(ENVELOPE_TAG).append(">\n");
    
    // Envelopes are 1-based; the params index written here is the slot decode stores each envelope
    // in.
    for(int i = 1; i <= msg.getEnvelopeNo(); i++) {
      FipaEnvelope env = msg.getEnvelopeAt(i);
      sb.append("<").append(PARAMS_TAG).append(INDEX_ATTR).append(Integer.toString(i)).append("\">\n");

      //to
      FipaAgentIDList to = env.getTo();
      // Empty or missing lists are left out completely.
      if (to != null && to.getAIDNo() > 0) {
        sb.append("\t<").append(TO_TAG).append(">\n");
        for(int j = 1; j <= to.getAIDNo(); j++) {
          FipaAgentID aid = to.getAIDAt(j);
          //agent-identifier 
          this.encodeAid("\t\t", sb, aid);
        }
        sb.append("\t</").append(TO_TAG).append(">\n");
      }
      //from
      if (env.getFrom() != null && env.getFrom().getName() != null) {
        // A from is written only when the agent has a name.
        sb.append("\t<").append(FROM_TAG).append(">\n");
        this.encodeAid("\t\t", sb, env.getFrom());
        sb.append("\t</").append(FROM_TAG).append(">\n");
      }
      //comments
      if (env.getComments() != null && !env.getComments().trim().equalsIgnoreCase("")) {
        // This and the next text fields are skipped when null or blank after trimming.
        sb.append("\t<").append(COMMENTS_TAG).append(">");
          sb.append(xmlEscape(env.getComments()));
        sb.append("</").append(COMMENTS_TAG).append(">\n");
      }
      //acl-representation
      if (env.getAclRepresentation() != null && !env.getAclRepresentation().trim().equalsIgnoreCase("")) {
        sb.append("\t<").append(REPRESENTATION_TAG).append(">");
          sb.append(xmlEscape(env.getAclRepresentation()));
        sb.append("</").append(REPRESENTATION_TAG).append(">\n");
      }
      //payload-length
      if (env.getPayloadLength() != null && !env.getPayloadLength().trim().equalsIgnoreCase("")) {
        sb.append("\t<").append(LENGTH_TAG).append(">");
          sb.append(xmlEscape(env.getPayloadLength()));
        sb.append("</").append(LENGTH_TAG).append(">\n");
      }
      //payload-encoding
      if (env.getPayloadEncoding() != null && !env.getPayloadEncoding().trim().equalsIgnoreCase("")) {
        sb.append("\t<").append(ENCODING_TAG).append(">");
          sb.append(xmlEscape(env.getPayloadEncoding()));
        sb.append("</").append(ENCODING_TAG).append(">\n");
      }
      //date
      if (env.getDate() != null) {
        // The date is written through its toString and escaped like the other values.
        sb.append("\t<").append(DATE_TAG).append(">");
          sb.append(xmlEscape(env.getDate()));
        sb.append("</").append(DATE_TAG).append(">\n");
      }
      //encrypted
      if (env.getEncryptedNo() > 0) {
        for(int j = 1; j <= env.getEncryptedNo(); j++) {
          sb.append("\t<").append(ENCRYPTED_TAG).append(">");
            sb.append(xmlEscape(env.getEncryptedAt(j)));
          sb.append("</").append(ENCRYPTED_TAG).append(">\n");
        }
      }
      //intended-receiver
      FipaAgentIDList intended = env.getIntendedReceiver();
      if (intended != null && intended.getAIDNo() > 0) {
        sb.append("\t<").append(INTENDED_TAG).append(">\n");
          for(int j = 1; j <= intended.getAIDNo(); j++) {
            FipaAgentID aid = intended.getAIDAt(j);
            //agent-identifier 
            this.encodeAid("\t\t", sb, aid);
          }        
        sb.append("\t</").append(INTENDED_TAG).append(">\n");
      }
      //received
      FipaReceived rcv = env.getReceived();
      // Written only when at least one received field is set, each field only when it is set.
      if (rcv != null && (rcv.getBy() != null || rcv.getFrom() != null || rcv.getDate() != null || rcv.getVia() != null || rcv.getID() != null)) {
        // Each set field becomes an empty element carrying its value in an attribute, the form the
        // decode handlers read.
        sb.append("\t<").append(RECEIVED_TAG).append(">\n");

        String rcv_by = rcv.getBy();
          if (rcv_by != null) {
          sb.append("\t\t<").append(RECEIVED_BY).append(" ").append(RECEIVED_ATTR).append("=\"");
            sb.append(xmlEscape(rcv_by));
          sb.append("\" />\n");
        }

        String rcv_from = rcv.getFrom();
          if (rcv_from != null) {
          sb.append("\t\t<").append(RECEIVED_FROM).append(" ").append(RECEIVED_ATTR).append("=\"");
            sb.append(xmlEscape(rcv_from));
          sb.append("\" />\n");
        }

        if (rcv.getDate() != null) {
          sb.append("\t\t<").append(RECEIVED_DATE).append(" ").append(RECEIVED_ATTR).append("=\"");
            sb.append(xmlEscape(rcv.getDate()));
          sb.append("\" />\n");
        }

        String rcv_id = rcv.getID();
          if (rcv_id != null) {
          sb.append("\t\t<").append(RECEIVED_ID).append(" ").append(RECEIVED_ATTR).append("=\"");
            sb.append(xmlEscape(rcv_id));
          sb.append("\" />\n");
        }

        String rcv_via = rcv.getVia();
          if (rcv_via != null) {
          sb.append("\t\t<").append(RECEIVED_VIA).append(" ").append(RECEIVED_ATTR).append("=\"");
            sb.append(xmlEscape(rcv_via));
          sb.append("\" />\n");
        }

        sb.append("\t</").append(RECEIVED_TAG).append(">\n");
      }
      //transport-behaviour
      FipaTransportBehaviour tr = env.getTransportBehaviour();
      // The whole block, including transport-delivery, is written whenever a transport behaviour
      // exists, even when all of its parts are empty.
      if (tr != null) {
        sb.append("\t<").append(TRANSPORT_TAG).append(">\n");

          FipaAgentIDList error_list = tr.getErrorMessages();
          int error_no = (error_list != null) ? error_list.getAIDNo() : 0;
          if (error_no > 0) {
            sb.append("\t\t<").append(TRANSPORT_ERRORS).append(">\n");
              for(int j = 1; j <= error_no; j++) {
                FipaAgentID aid = error_list.getAIDAt(j);
                //agent-identifier
                this.encodeAid("\t\t\t", sb, aid);
              }
            sb.append("\t\t</").append(TRANSPORT_ERRORS).append(">\n");
          }

          // Always written; a null delivery appears as the text "null".
          sb.append("\t\t<").append(TRANSPORT_DELIVERY).append(">");
            sb.append(xmlEscape(tr.getDelivery()));
          sb.append("</").append(TRANSPORT_DELIVERY).append(">\n");

          FipaAgentIDList ack_list = tr.getAcknowledgement();
          int ack_no = (ack_list != null) ? ack_list.getAIDNo() : 0;
          if (ack_no > 0) {
            sb.append("\t\t<").append(TRANSPORT_ACK).append(">\n");
              for(int j = 1; j <= ack_no; j++) {
                FipaAgentID aid = ack_list.getAIDAt(j);
                //agent-identifier
                this.encodeAid("\t\t\t", sb, aid);
              }
            sb.append("\t\t</").append(TRANSPORT_ACK).append(">\n");
          }

        sb.append("\t</").append(TRANSPORT_TAG).append(">\n");
      }

      sb.append("</").append(PARAMS_TAG).append(">\n");
    }//for
    
    sb.append("</").append(ENVELOPE_TAG).append(">\n");
    
    sb.append(CRLF+"--"); sb.append(boundary.toString());
    sb.append(CRLF+"Content-Type: application/text"+CRLF+CRLF);
    // Text is converted with the platform default charset, as decode does with new String, so both
    // ends should run with the same one.
    ByteArrayOutputStream data = new ByteArrayOutputStream(sb.length());
    data.write(sb.toString().getBytes());
    sb.setLength(0);
    // A null body still yields an empty payload part between the delimiters.
    byte[] body = msg.getBody();
    // The body bytes go out as they are, between the text parts.
    if (body != null) data.write(body);
    // The closing delimiter is the boundary with "--" on both sides.
    sb.append(CRLF+"--"); sb.append(boundary.toString());
    sb.append("--"+CRLF);
    
    hmsg = new HTTPRequest("", "", "");
    hmsg.setHeader("MIME-Version", "1.0");
    // The boundary is quoted, and decode's quoted branch strips the quotes again.
    hmsg.setHeader("Content-Type", "multipart/mixed; boundary=\""+boundary.toString()+'\"');
    data.write(sb.toString().getBytes());
    hmsg.setBody(data.toByteArray());

    sb = null;
    boundary = null;
  }//block
    return hmsg;
  }
}
