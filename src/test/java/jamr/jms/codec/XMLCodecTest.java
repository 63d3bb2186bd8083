/*
 * Checks that XMLCodec carries FIPA messages intact. carry sends a message the full way: into JMS
 * properties with FJCodec, encoded by XMLCodec into an HTTPMessage, decoded, and back through JMS
 * again, so both codecs are exercised in both directions. The tests cover every envelope field,
 * including text with characters that need escaping and 1-based lists of agent identifiers. They
 * also cover a transport behaviour without lists, binary bodies decoded from an HTTPMessage and
 * from a raw MIME stream, and the sample body of TestHTTPSource.
 */
package jamr.jms.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import jamr.fipa.BasicFipaMessage;
import jamr.fipa.FJCodec;
import jamr.fipa.FipaAgentID;
import jamr.fipa.FipaAgentIDList;
import jamr.fipa.FipaEnvelope;
import jamr.fipa.FipaMessage;
import jamr.fipa.FipaReceived;
import jamr.fipa.FipaTransportBehaviour;
import jamr.jms.basic.BasicTextMessage;
import jamr.jms.http.HTTPMessage;
import jamr.jms.http.HTTPQueue;
import jamr.jms.http.TestHTTPSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;

import org.junit.Test;

public class XMLCodecTest {

  /**
   * The identifier is created through the message's own factory method, as are the lists in the
   * helper below.
   */
  static FipaAgentID aid(FipaMessage fm, String name, String address) throws Exception {
    FipaAgentID aid = fm.createAgentID();
    aid.setName(name);
    aid.addAddress(address);
    return aid;
  }

  static FipaAgentIDList list(FipaMessage fm, FipaAgentID aid) throws Exception {
    FipaAgentIDList list = fm.createAgentIDList();
    list.addAID(aid);
    return list;
  }

  /** The way a message goes from sender to receiver: JMS properties, HTTP body and back. */
  static FipaMessage carry(FipaMessage fm) throws Exception {
    BasicTextMessage sent = new BasicTextMessage();
    FJCodec.toJMSMessage(fm, sent);
    XMLCodec codec = new XMLCodec();
    HTTPMessage hmsg = codec.encode(FJCodec.fromJMSMessage(sent));
    FipaMessage decoded = new BasicFipaMessage();
    codec.decode(hmsg, decoded);
    BasicTextMessage received = new BasicTextMessage();
    FJCodec.toJMSMessage(decoded, received);
    return FJCodec.fromJMSMessage(received);
  }

  @Test
  public void everyEnvelopeFieldAndTheTextArriveUnchanged() throws Exception {
    FipaMessage fm = new BasicFipaMessage();
    FipaEnvelope env = fm.createEnvelope();
    fm.addEnvelope(env);
    env.setTo(list(fm, aid(fm, "to@http://h/acc", "http://h/acc")));
    // The query string with & checks that addresses are escaped and restored.
    FipaAgentID from = aid(fm, "from@http://h/acc", "http://h/a?x=1&y=2");
    from.setResolvers(list(fm, aid(fm, "resolver@http://r/acc", "http://r/acc")));
    env.setFrom(from);
    env.setIntendedReceiver(list(fm, aid(fm, "intended@http://i/acc", "http://i/acc")));
    env.setDate(fm.createDateTime("20261218T101112013"));
    env.addEncrypted("no");
    // A second encrypted entry with a space and angle brackets checks both the order of the list
    // and escaping.
    env.addEncrypted("des <3>");
    env.setComments("c & <d>");
    env.setAclRepresentation("fipa.acl.rep.string.std");
    env.setPayloadLength("11");
    env.setPayloadEncoding("US-ASCII");
    FipaReceived rcv = fm.createReceived();
    rcv.setBy("http://by/acc");
    rcv.setFrom("http://from/acc");
    rcv.setID("id-1");
    // Double quotes inside a value must survive as well.
    rcv.setVia("via \"x\"");
    rcv.setDate(fm.createDateTime("20261218T101112014"));
    env.setReceived(rcv);
    FipaTransportBehaviour tb = fm.createTransportBehaviour();
    tb.setDelivery("best");
    tb.setErrorMessages(list(fm, aid(fm, "errors@http://e/acc", "http://e/acc")));
    tb.setAcknowledgement(list(fm, aid(fm, "acks@http://a/acc", "http://a/acc")));
    env.setTransportBehaviour(tb);
    fm.setBody("hello\nworld".getBytes());

    FipaMessage got = carry(fm);
    assertEquals("hello\nworld", new String(got.getBody()));
    // Exactly one envelope arrives, and lists and envelopes are counted from 1.
    assertEquals(1, got.getEnvelopeNo());
    FipaEnvelope genv = got.getEnvelopeAt(1);
    assertEquals("to@http://h/acc", genv.getTo().getAIDAt(1).getName());
    assertEquals("http://h/acc", genv.getTo().getAIDAt(1).getAddressAt(1));
    assertEquals("from@http://h/acc", genv.getFrom().getName());
    assertEquals("http://h/a?x=1&y=2", genv.getFrom().getAddressAt(1));
    assertEquals("resolver@http://r/acc", genv.getFrom().getResolvers().getAIDAt(1).getName());
    assertEquals("http://r/acc", genv.getFrom().getResolvers().getAIDAt(1).getAddressAt(1));
    assertEquals("intended@http://i/acc", genv.getIntendedReceiver().getAIDAt(1).getName());
    // The date text must come back exactly, with milliseconds 013.
    assertEquals("20261218T101112013", genv.getDate().toString());
    assertEquals(2, genv.getEncryptedNo());
    assertEquals("des <3>", genv.getEncryptedAt(2));
    assertEquals("c & <d>", genv.getComments());
    assertEquals("fipa.acl.rep.string.std", genv.getAclRepresentation());
    assertEquals("11", genv.getPayloadLength());
    assertEquals("US-ASCII", genv.getPayloadEncoding());
    FipaReceived grcv = genv.getReceived();
    assertEquals("http://by/acc", grcv.getBy());
    assertEquals("http://from/acc", grcv.getFrom());
    assertEquals("id-1", grcv.getID());
    assertEquals("via \"x\"", grcv.getVia());
    assertEquals("20261218T101112014", grcv.getDate().toString());
    FipaTransportBehaviour gtb = genv.getTransportBehaviour();
    assertEquals("best", gtb.getDelivery());
    assertEquals("errors@http://e/acc", gtb.getErrorMessages().getAIDAt(1).getName());
    assertEquals("acks@http://a/acc", gtb.getAcknowledgement().getAIDAt(1).getName());
  }

  @Test
  public void transportBehaviourWithoutListsIsCarried() throws Exception {
    FipaMessage fm = new BasicFipaMessage();
    FipaEnvelope env = fm.createEnvelope();
    fm.addEnvelope(env);
    FipaTransportBehaviour tb = fm.createTransportBehaviour();
    tb.setDelivery("best");
    env.setTransportBehaviour(tb);
    fm.setBody(new byte[0]);

    FipaMessage got = carry(fm);
    assertEquals("best", got.getEnvelopeAt(1).getTransportBehaviour().getDelivery());
    // A list that was never set arrives as null, not as an empty list.
    assertNull(got.getEnvelopeAt(1).getTransportBehaviour().getErrorMessages());
    // An empty body arrives as empty.
    assertEquals("", new String(got.getBody()));
  }

  @Test
  public void binaryBodiesArriveUnchangedAlsoFromAStream() throws Exception {
    FipaMessage fm = new BasicFipaMessage();
    FipaEnvelope env = fm.createEnvelope();
    fm.addEnvelope(env);
    env.setComments("c");
    // These bytes, including a zero byte, are not valid ASCII or UTF-8 text, so any character-set
    // conversion of the body would change them.
    byte[] body = { (byte) 0xff, (byte) 0xfe, 0, (byte) 0x80, 'x' };
    fm.setBody(body);
    XMLCodec codec = new XMLCodec();
    HTTPMessage hmsg = codec.encode(fm);
    FipaMessage got = new BasicFipaMessage();
    codec.decode(hmsg, got);
    assertArrayEquals(body, got.getBody());

    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    // Builds a raw MIME stream: the encoded message's Content-Type (with its boundary), a blank
    // line, then the encoded body; decoding it from an InputStream must give the same envelope and
    // body.
    stream.write(("MIME-Version: 1.0\r\nContent-Type: " + hmsg.getHeader("Content-Type") + "\r\n\r\n").getBytes());
    stream.write(hmsg.getBody());
    got = new BasicFipaMessage();
    codec.decode(new ByteArrayInputStream(stream.toByteArray()), got);
    assertEquals("c", got.getEnvelopeAt(1).getComments());
    assertArrayEquals(body, got.getBody());
  }

  @Test
  public void decodesTheTestSourceSampleBody() throws Exception {
    HTTPQueue q = new HTTPQueue(new URL("http://localhost:7777/acc"));
    HTTPMessage hmsg = new TestHTTPSource(q, 1).fetchRequest(q, false).msg;
    // The sample is given a multipart Content-Type whose boundary names the delimiter the decoder
    // splits on.
    hmsg.setHeader("Content-Type", "multipart/mixed; boundary=\"simple delimiter\"");
    FipaMessage fm = new BasicFipaMessage();
    new XMLCodec().decode(hmsg, fm);
    FipaEnvelope env = fm.getEnvelopeAt(1);
    // A name containing two @ signs is kept whole.
    assertEquals("barney@demo@http://localhost:7777/acc", env.getTo().getAIDAt(1).getName());
    assertEquals("demo@http://localhost:7777/acc", env.getTo().getAIDAt(1).getAddressAt(1));
    assertEquals("barney@http://barneys.com/acc", env.getFrom().getName());
    assertEquals("http://barneys.com/acc", env.getFrom().getAddressAt(1));
    assertEquals("No Coments !", env.getComments());
    assertEquals("20000508T042651481", env.getDate().toString());
    assertEquals("no", env.getEncryptedAt(1));
    assertEquals(": a", new String(fm.getBody()));
  }
}
