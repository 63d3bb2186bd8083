/*
 * Exercises HttpMtp the way the platform drives it. Each test builds transports through start,
 * which registers one shared platform service (whose Properties receive the URL each transport
 * publishes) and plugs in a TransportService that queues every delivery. With these, the tests
 * send a full envelope between two transports on free local ports, and check reachability,
 * fallback to a lower port, the default URL, release of the port and error returns. After each
 * test, every started transport is disconnected and the service is removed from the static service
 * list, so no test inherits another's state.
 */
package de.elririo.agent.transport.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.elririo.agent.platform.PlatformService;
import de.elririo.agent.platform.PlatformServiceFinder;
import de.elririo.agent.repr.acl.AclTransformer;
import de.elririo.agent.repr.acl.AgentIdentifier;
import de.elririo.agent.repr.acl.MessageEnvelope;
import de.elririo.agent.repr.acl.ReceivedObject;
import de.elririo.agent.repr.common.VTSequence;
import de.elririo.agent.transport.Transport;
import de.elririo.agent.transport.TransportService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class HttpMtpTest {

  /** What the platform's transport service was handed. */
  static class Delivery {
    MessageEnvelope envelope;
    Object content;
    URI from;
  }

  final Properties serviceProperties = new Properties();
  final PlatformService service = new PlatformService() {
    public Properties getProperties() {
      return serviceProperties;
    }
  };
  /**
   * This is a blocking queue so the test thread can wait, with a timeout, for deliveries the
   * transport makes through its callback.
   */
  final LinkedBlockingQueue<Delivery> deliveries = new LinkedBlockingQueue<Delivery>();
  final List<HttpMtp> mtps = new ArrayList<HttpMtp>();

  /**
   * Binding to port 0 lets the system pick a free port, and the socket is closed before returning,
   * so a transport can bind that port.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  /** Created and started as the platform does it. */
  HttpMtp start(String url) {
    // The service must be in the list before the constructor runs, since the constructor publishes
    // the listening URL into serviceProperties.
    PlatformServiceFinder.getAllPlatformServices().add(service);
    Properties props = new Properties();
    props.setProperty(HttpMtp.URL_PROP_NAME, url);
    HttpMtp mtp = new HttpMtp(props);
    mtp.setTransportService(new TransportService() {
      public void transportMessage(MessageEnvelope envelope, Object content, URI from, Transport transport) {
        Delivery d = new Delivery();
        d.envelope = envelope;
        d.content = content;
        d.from = from;
        deliveries.add(d);
      }
    });
    mtps.add(mtp);
    return mtp;
  }

  @After
  public void disconnect() {
    for (HttpMtp mtp : mtps) mtp.disconnect();
    PlatformServiceFinder.getAllPlatformServices().remove(service);
  }

  static AgentIdentifier agent(String name, String address) {
    AgentIdentifier aid = new AgentIdentifier();
    aid.setName(name);
    aid.addAddress(URI.create(address));
    return aid;
  }

  @Test
  public void messageReachesTheOtherTransportServiceWithEveryField() throws Exception {
    // The two transports use separate free ports, so one can send to the other within this
    // process.
    String receiverUrl = "http://localhost:" + freePort() + "/acc";
    String senderUrl = "http://localhost:" + freePort() + "/acc";
    start(receiverUrl);
    HttpMtp sender = start(senderUrl);

    MessageEnvelope env = new MessageEnvelope();
    VTSequence to = new VTSequence();
    to.add(agent("receiver@" + receiverUrl, receiverUrl));
    env.setTo(to);
    env.setFrom(agent("sender@" + senderUrl, senderUrl));
    Date date = new Date();
    env.setDate(date);
    VTSequence encrypted = new VTSequence();
    encrypted.add("no");
    env.setEncrypted(encrypted);
    // These comments contain & and angle brackets, and the content below contains a quote and a
    // newline; both must arrive unchanged.
    env.setComments("c & <d>");
    env.setAclRepresentation(AclTransformer.REPR_FIPA_STRING);
    VTSequence intended = new VTSequence();
    intended.add(agent("intended@" + receiverUrl, receiverUrl));
    env.setIntendedReceiver(intended);
    ReceivedObject received = new ReceivedObject();
    received.setBy(URI.create(receiverUrl));
    received.setFrom(URI.create(senderUrl));
    received.setId("id-7");
    received.setVia("http");
    received.setDate(date);
    env.setReceived(received);
    String content = "(inform :content \"hello\nworld\")";

    // A null return means the transport sent the message without error.
    assertNull(sender.transportMessage(URI.create(receiverUrl), env, content));
    // The receiving transport delivers through the callback, so the test waits up to 15 seconds
    // for it; a null from poll fails at the next line.
    Delivery d = deliveries.poll(15, TimeUnit.SECONDS);
    assertNotNull(d);
    assertEquals(content, d.content);
    // The sender URI handed to the platform is the sending transport's own URL.
    assertEquals(URI.create(senderUrl), d.from);
    MessageEnvelope got = d.envelope;
    AgentIdentifier gotTo = (AgentIdentifier) ((VTSequence) got.get(MessageEnvelope.KEY_TO)).get(0);
    assertEquals("receiver@" + receiverUrl, gotTo.getName());
    assertEquals(Arrays.asList(URI.create(receiverUrl)), gotTo.getAddresses());
    assertEquals("sender@" + senderUrl, got.getFrom().getName());
    assertEquals(Arrays.asList(URI.create(senderUrl)), got.getFrom().getAddresses());
    // Dates are compared in whole seconds, so milliseconds need not survive the trip.
    assertEquals(date.getTime() / 1000, got.getDate().getTime() / 1000);
    assertEquals(Arrays.asList("no"), got.getEncrypted());
    assertEquals("c & <d>", got.getComments());
    assertEquals(AclTransformer.REPR_FIPA_STRING, got.getAclRepresentation());
    assertEquals("intended@" + receiverUrl, ((AgentIdentifier) got.getIntendedReceiver().get(0)).getName());
    ReceivedObject gotReceived = got.getReceived();
    assertEquals(URI.create(receiverUrl), gotReceived.getBy());
    assertEquals(URI.create(senderUrl), gotReceived.getFrom());
    assertEquals("id-7", gotReceived.getId());
    assertEquals("http", gotReceived.getVia());
    assertEquals(date.getTime() / 1000, gotReceived.getDate().getTime() / 1000);
  }

  @Test
  public void reachesOtherHttpAddressesOnly() throws Exception {
    String url = "http://localhost:" + freePort() + "/acc";
    HttpMtp mtp = start(url);
    // An http address of another host is reachable, but the transport's own URL, another scheme
    // and null are not.
    assertTrue(mtp.canReach(URI.create("http://elsewhere:80/acc")));
    assertFalse(mtp.canReach(URI.create(url)));
    assertFalse(mtp.canReach(URI.create("ftp://elsewhere/acc")));
    assertFalse(mtp.canReach(null));
    assertEquals(Arrays.asList(AclTransformer.REPR_FIPA_STRING), Arrays.asList(mtp.getAcceptedRepresentations()));
    assertTrue(mtp.getDescription().toString().contains(url));
  }

  @Test
  public void portInUseFallsBackOnePortLowerAndPublishesIt() throws Exception {
    int port;
    // The loop looks for a port p where p − 1 can also be bound, briefly binding p − 1 to prove
    // it; if p − 1 is busy, the IOException is ignored and another port is tried.
    for (;;) { // the port below must be free too
      port = freePort();
      try (ServerSocket below = new ServerSocket(port - 1, 5, InetAddress.getByName("localhost"))) {
        break;
      } catch (java.io.IOException busy) {
      }
    }
    // The transport is created while p is held, so it must fall back to p − 1 and publish that URL
    // instead of the one it was given.
    try (ServerSocket taken = new ServerSocket(port, 5, InetAddress.getByName("localhost"))) {
      start("http://localhost:" + port + "/acc");
    }
    String published = "http://localhost:" + (port - 1) + "/acc";
    assertEquals(published, serviceProperties.getProperty(HttpMtp.URL_PROP_NAME));
    assertTrue(mtps.get(0).getDescription().toString().contains(published));
  }

  @Test
  public void nullOrMalformedUrlFallsBackToTheDefault() throws Exception {
    // The default is the local host name on port 3297, with no path.
    String defaultUrl = "http://" + InetAddress.getLocalHost().getHostName() + ":3297";
    PlatformServiceFinder.getAllPlatformServices().add(service);
    // The cast selects the String constructor rather than the Properties one.
    HttpMtp mtp = new HttpMtp((String) null);
    assertEquals(defaultUrl, serviceProperties.getProperty(HttpMtp.URL_PROP_NAME));
    mtp.disconnect();
    // Clearing the Properties makes the second check see a value newly published by the second
    // transport, not the one left from the first.
    serviceProperties.clear();
    mtp = new HttpMtp("no url at all");
    assertEquals(defaultUrl, serviceProperties.getProperty(HttpMtp.URL_PROP_NAME));
    mtp.disconnect();
  }

  @Test
  public void disconnectFreesThePortForTheSameUrl() throws Exception {
    String url = "http://localhost:" + freePort() + "/acc";
    HttpMtp first = start(url);
    // If disconnect did not free the port, the second transport would fall back to a lower port
    // and publish a different URL than the one asserted below.
    first.disconnect();
    start(url);
    assertEquals(url, serviceProperties.getProperty(HttpMtp.URL_PROP_NAME));
  }

  @Test
  public void sendingWithoutAConnectionReportsAnError() throws Exception {
    URI to = URI.create("http://localhost:1/acc");
    HttpMtp disconnected = start("http://localhost:" + freePort() + "/acc");
    disconnected.disconnect();
    assertNotNull(disconnected.transportMessage(to, new MessageEnvelope(), "x"));
    // A port above 65535 cannot be bound, so this transport never listens; sending from it must
    // still return an error rather than null.
    HttpMtp never_listened = new HttpMtp("http://localhost:70000/acc"); // no such port
    assertNotNull(never_listened.transportMessage(to, new MessageEnvelope(), "x"));
  }
}
