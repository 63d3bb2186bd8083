/*
 * Copies FIPA messages to and from JMS messages field by field. Each envelope's agent IDs, agent
 * ID lists, strings, dates, received stamp and transport block are written to or read from the JMS
 * message under names that MessageHelper builds from prefixes. The body becomes the JMS text.
 * toJMSMessage drives the encode methods and fromJMSMessage drives the decode methods. Agent IDs
 * and agent ID lists call each other, so resolvers nested inside lists are handled recursively.
 * Envelopes, addresses, list entries and encrypted values are numbered from 1, and each repeated
 * group stores its own count, which decoding reads to know how many entries to fetch.
 */
package jamr.fipa;

import java.nio.charset.StandardCharsets;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Fipa JMS Codec. This class provides static functions to convert to and
 * from FIPA Message format to JMS Message format. Note we don't have to recode
 * the type of message used between FIPA and JMS. So this is simply 
 * copying each field in one format to the other.
 *
 */
public class FJCodec {	
	/**
	 * Only fromJMSMessage logs through this, before rethrowing a JMSException; every other method
	 * converts the exception without logging it.
	 */
	public static Logger logger=Logger.getLogger(FJCodec.class);
	
	/**
	 * Builds a new BasicFipaMessage. A JMSException is turned into a FipaMTSException that carries
	 * only the exception's text, not the exception itself.
	 */
	public static FipaMessage fromJMSMessage(Message msg) throws FipaMTSException {
		try {
			FipaMessage fmsg=new BasicFipaMessage();
			/* Read all envelopes */
			for(int i=0;i<MessageHelper.getEnvelopeNo(msg);i++) {
				BasicFipaEnvelope env=new BasicFipaEnvelope();
				try {
				 // Envelopes are read by 1-based index, hence i+1. An envelope whose decode throws
				 // is not added, so the result can hold fewer envelopes than the JMS message
				 // declares.
				 decodeFipaEnvelope(env,i+1,msg);
				 fmsg.addEnvelope(env);
				} catch (FipaMTSException fexc) {
					/* Partial envelope - skip */
				}
			}
			/* Copy the message body */
			if(!(msg instanceof TextMessage))
				throw new FipaMTSException("Only text encoding currently supported.");
			// Reached only for a TextMessage. The type check above runs after every envelope was
			// decoded, so for any other message type that work is discarded with the exception.
			String text=((TextMessage)msg).getText();
			// A null text leaves the body unset. The body is UTF-8, as toJMSMessage reads it, on
			// every platform.
			if(text != null)
				fmsg.setBody(text.getBytes(StandardCharsets.UTF_8));
			return fmsg;
		} catch (JMSException jexc) {
			logger.error(jexc.getMessage(),jexc);
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	/**
	 * Writes into a message the caller supplies. The envelopes go in first, and a failure in any
	 * one of them propagates, whereas fromJMSMessage skips envelopes that fail.
	 */
	public static void toJMSMessage(FipaMessage fmsg,Message msg) throws FipaMTSException {
		/*Set each envelope at a time*/
		for(int i=1;i<=fmsg.getEnvelopeNo();i++) {
			FipaEnvelope env=fmsg.getEnvelopeAt(i);
			// FIPA envelope i is written under index i, which matches the i+1 that fromJMSMessage
			// uses when reading.
			encodeFipaEnvelope(env,i,msg);
		}
		/*Recode the message body */
		try {
			// The envelope count is written after all envelopes and before the TextMessage check,
			// so a non-text message already holds the envelope fields and count when the exception
			// is thrown.
			MessageHelper.setEnvelopeNo(msg,fmsg.getEnvelopeNo());
			if(!(msg instanceof TextMessage))
				throw new FipaMTSException("Only text encoding currently supported.");
			// A null body leaves any text already in msg unchanged.
			if(fmsg.getBody() != null)
				((TextMessage)msg).setText(new String(fmsg.getBody(),StandardCharsets.UTF_8));
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	/*
	Encoding and decoding envelopes just means a weary resource by resource 
	method. Date fields are converted through the BasicFipaDateTime implementation.
	*/
	
	public static void encodeFipaEnvelope(FipaEnvelope env,int env_idx,Message msg) throws FipaMTSException {
		try {
			FipaAgentID fromAID=env.getFrom();
			// A sender without a name is not written at all, even if it has addresses.
			// decodeFipaEnvelope still builds an agent ID from the from prefix.
			if(fromAID != null && fromAID.getName() != null) 
				encodeAgentID(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"from"),fromAID);
			
			FipaAgentIDList toAIDList=env.getTo();
			if(toAIDList != null && toAIDList.getAIDNo() > 0) {
				String prefix=MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"to");
				// The count is stored here, and encodeAgentIDList stores it again under the same
				// prefix with the same value.
				MessageHelper.setSimpleFieldNo(msg,prefix,toAIDList.getAIDNo());
				encodeAgentIDList(env_idx,msg,prefix,toAIDList);
			}
			FipaAgentIDList intendedAIDList=env.getIntendedReceiver();
			if(intendedAIDList != null && intendedAIDList.getAIDNo() > 0) {
				String prefix=MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"intended-receiver");
				MessageHelper.setSimpleFieldNo(msg,prefix,intendedAIDList.getAIDNo());
				encodeAgentIDList(env_idx,msg,prefix,intendedAIDList);
			}
			
			if(env.getAclRepresentation() != null)
				MessageHelper.setEnvelopeField(env_idx,msg,"acl-representation",env.getAclRepresentation());
			//* Encrypted is a little tricky, JMS does not take arrays *//
			int encrypted_no=env.getEncryptedNo();
			if(encrypted_no > 0) {
				// Each encrypted string gets its own indexed field, numbered from 1, and the count
				// is stored separately. decodeFipaEnvelope loops up to that count.
				for(int i=1;i<=env.getEncryptedNo();i++) 
					MessageHelper.setEnvelopeFieldAt(env_idx,msg,"encrypted",i,env.getEncryptedAt(i));
				MessageHelper.setEnvelopeFieldNo(env_idx,msg,"encrypted",encrypted_no);
			}
			
			/* Plain simple string tags */
			if(env.getDate() != null)
				MessageHelper.setEnvelopeField(env_idx,msg,"date",env.getDate().toString());
			if(env.getComments() != null)
				MessageHelper.setEnvelopeField(env_idx,msg,"comments",env.getComments());
			if(env.getPayloadLength() != null)
				MessageHelper.setEnvelopeField(env_idx,msg,"payload-length",env.getPayloadLength());
			if(env.getPayloadEncoding() != null)
				MessageHelper.setEnvelopeField(env_idx,msg,"payload-encoding",env.getPayloadEncoding());
			// The received stamp and the transport block each get their own prefix and are written
			// by the helpers below.
			if(env.getReceived() != null)
				encodeReceived(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"received"),env.getReceived());
			if(env.getTransportBehaviour() != null)
				encodeTransportBehaviour(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"transport"),
					env.getTransportBehaviour());
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	/**
	 * Writes the name, then addresses 1 to n, then the address count, then any resolvers under a
	 * nested prefix. An empty resolver list is not written, so decodeAgentID reads the resolvers
	 * back as null.
	 */
	public static void encodeAgentID(int env_idx,Message msg,String prefix,FipaAgentID aid) throws FipaMTSException {
		try {
			MessageHelper.setAidName(msg,prefix,aid.getName());
			int i,addr_no=aid.getAddressesNo();
			for(i=1;i<=addr_no;i++) 
				MessageHelper.setAidAddressAt(msg,prefix,i,aid.getAddressAt(i));
			
			MessageHelper.setAidAddressesNo(msg,prefix,addr_no);
			FipaAgentIDList resolvers=aid.getResolvers();
			if(resolvers != null && resolvers.getAIDNo()>0) 
				encodeAgentIDList(env_idx,msg,MessageHelper.getAidResolversPrefix(msg,prefix),resolvers);
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	public static void encodeAgentIDList(int env_idx,Message msg,String prefix,FipaAgentIDList alist) throws FipaMTSException {
		try {
			// Entry i goes under the prefix for index i. The count is written even when it is
			// zero, as for an empty transport error list.
			int i,aid_no=alist.getAIDNo();
			for(i=1;i<=aid_no;i++) 
				encodeAgentID(env_idx,msg,MessageHelper.getSimpleFieldPrefix(msg,prefix,i),alist.getAIDAt(i));
			MessageHelper.setSimpleFieldNo(msg,prefix,aid_no);
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	/**
	 * Each of the five fields is written only when it is non-null. A date is written as its
	 * toString text.
	 */
	public static void encodeReceived(int env_idx,Message msg,String prefix,FipaReceived rcv) throws FipaMTSException {
		try {
			String by=rcv.getBy();
			String from=rcv.getFrom();
			String via=rcv.getVia();
			String id=rcv.getID();
			String date=rcv.getDate() != null ? rcv.getDate().toString() : null;
			/*Plain simple strings*/
			if(by != null) 
				MessageHelper.setReceivedBy(msg,prefix,by);
			if(from != null)
				MessageHelper.setReceivedFrom(msg,prefix,from);
			if(via != null)
				MessageHelper.setReceivedVia(msg,prefix,via);
			if(id != null)
				MessageHelper.setReceivedID(msg,prefix,id);
			if(date != null)
				MessageHelper.setReceivedDate(msg,prefix,date);
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	public static void encodeTransportBehaviour(int env_idx,Message msg,String prefix,FipaTransportBehaviour tr) throws FipaMTSException {
		try {
			FipaAgentIDList errors=tr.getErrorMessages();
			if(errors != null)
				encodeAgentIDList(env_idx,msg,MessageHelper.getTransportErrorsPrefix(msg,prefix),errors);
			// Delivery is passed on whether or not it is null. The error and acknowledgement lists
			// are written whenever they are non-null, even if empty.
			MessageHelper.setTransportDelivery(msg,prefix,tr.getDelivery());
			FipaAgentIDList acks=tr.getAcknowledgement();
			if(acks != null)
				encodeAgentIDList(env_idx,msg,MessageHelper.getTransportAcknowledgementPrefix(msg,prefix),acks);
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	/*
	Function to do the reverse mappings from JMS to specific FIPA Impl
	*/
	
	public static void decodeFipaEnvelope(FipaEnvelope env,int env_idx,Message msg) throws FipaMTSException {
		try {
			// decodeAgentID always returns an object, so the envelope gets a from agent ID even
			// when none was encoded.
			env.setFrom(decodeAgentID(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"from")));
			env.setTo(decodeAgentIDList(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"to")));
			env.setIntendedReceiver(decodeAgentIDList(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"intended-receiver")));
			env.setAclRepresentation(MessageHelper.getEnvelopeField(env_idx,msg,"acl-representation"));
			
			int i;
			// The count is read again on each pass. The getter takes the index before the field
			// name; the setter used when encoding takes it after.
			for(i=1;i<=MessageHelper.getEnvelopeFieldNo(env_idx,msg,"encrypted");i++) {
				env.addEncrypted(MessageHelper.getEnvelopeFieldAt(env_idx,msg,i,"encrypted"));
			}
			// A date is written as the text of toString and parsed back here through the
			// BasicFipaDateTime(String) constructor. If the field is absent, the date stays unset.
			String tmp_date=MessageHelper.getEnvelopeField(env_idx,msg,"date");
			if(tmp_date != null)
				env.setDate(new BasicFipaDateTime(tmp_date));
			env.setComments(MessageHelper.getEnvelopeField(env_idx,msg,"comments"));
			env.setPayloadLength(MessageHelper.getEnvelopeField(env_idx,msg,"payload-length"));
			env.setPayloadEncoding(MessageHelper.getEnvelopeField(env_idx,msg,"payload-encoding"));
			env.setReceived(decodeReceived(env_idx,msg,MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"received")));
			env.setTransportBehaviour(decodeTransportBehaviour(env_idx,msg,
				MessageHelper.getEnvelopeFieldPrefix(env_idx,msg,"transport")));
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	public static FipaAgentID decodeAgentID(int env_idx,Message msg,String prefix) throws FipaMTSException {
		BasicFipaAgentID res=new BasicFipaAgentID();
		try {
			res.setName(MessageHelper.getAidName(msg,prefix));
			int i;
			// Addresses are set by index from 1 up to the stored count. Resolvers become null
			// unless a positive count was stored under the resolver prefix.
			for(i=1;i<=MessageHelper.getAidAddressesNo(msg,prefix);i++) {
				res.setAddressAt(i,MessageHelper.getAidAddressAt(msg,prefix,i));
			}
			res.setResolvers(
				decodeAgentIDList(env_idx,msg,MessageHelper.getAidResolversPrefix(msg,prefix)));
			return res;
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}														
	
	public static FipaAgentIDList decodeAgentIDList(int env_idx,Message msg,String prefix) throws FipaMTSException {
		try {
			int aid_no=MessageHelper.getSimpleFieldNo(msg,prefix),i;
			// A zero or negative count yields null rather than an empty list. An empty list
			// written by encodeAgentIDList, for example two receivers trimmed to none, comes back
			// as null.
			if(aid_no <= 0) return null;
			BasicFipaAgentIDList res=new BasicFipaAgentIDList();
			for(i=1;i<=aid_no;i++) {
				// Entry i is read from the same per-index prefix used when encoding, recursing
				// into decodeAgentID for each entry.
				res.setAIDAt(i,decodeAgentID(env_idx,msg,MessageHelper.getSimpleFieldPrefix(msg,prefix,i)));
			}
			return res;
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
		
	public static FipaReceived decodeReceived(int env_idx,Message msg,String prefix) throws FipaMTSException {
		try {
			// With no received block, the envelope's received value is null instead of an empty
			// object.
			if(!MessageHelper.hasReceived(msg,prefix)) return null;
			BasicFipaReceived res=new BasicFipaReceived();
			res.setBy(MessageHelper.getReceivedBy(msg,prefix));
			res.setFrom(MessageHelper.getReceivedFrom(msg,prefix));
			res.setVia(MessageHelper.getReceivedVia(msg,prefix));
			res.setID(MessageHelper.getReceivedID(msg,prefix));
			String str_date=MessageHelper.getReceivedDate(msg,prefix);
			if(str_date != null) res.setDate(new BasicFipaDateTime(str_date));
			return res;
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
	
	public static FipaTransportBehaviour decodeTransportBehaviour(int env_idx,Message msg,String prefix) throws FipaMTSException {
		try {
			// With no transport block, null is returned. Otherwise delivery is read along with
			// both lists, each of which is null when its count is not positive.
			if(!MessageHelper.hasTransport(msg,prefix)) return null;
			BasicFipaTransportBehaviour res=new BasicFipaTransportBehaviour();
			res.setErrorMessages(decodeAgentIDList(env_idx,msg,MessageHelper.getTransportErrorsPrefix(msg,prefix)));
			res.setDelivery(MessageHelper.getTransportDelivery(msg,prefix));
			res.setAcknowledgement(decodeAgentIDList(env_idx,msg,
				MessageHelper.getTransportAcknowledgementPrefix(msg,prefix)));
			return res;
		} catch (JMSException jexc) {
			throw new FipaMTSException(jexc.toString());
		}
	}
}
