// Example that plays the agent platform's part for HttpMtp, and no more: it registers one platform
// service, creates the transport from Properties, prints what the transport hands it and, given a
// peer, sends it one message.

import de.elririo.agent.platform.PlatformService;
import de.elririo.agent.platform.PlatformServiceFinder;
import de.elririo.agent.repr.acl.AclTransformer;
import de.elririo.agent.repr.acl.AgentIdentifier;
import de.elririo.agent.repr.acl.MessageEnvelope;
import de.elririo.agent.repr.common.VTSequence;
import de.elririo.agent.transport.Transport;
import de.elririo.agent.transport.TransportService;
import de.elririo.agent.transport.http.HttpMtp;

import java.net.URI;
import java.util.Date;
import java.util.Properties;

/**
 * Plays the platform's part for one HttpMtp: a platform service for the transport to publish its
 * address into, and a transport service that prints what the transport receives.
 */
public class HttpMtpExample {

    public static void main(String[] args) throws Exception {
        // One argument only listens; three arguments also send one message to the peer; any other
        // count prints the usage and ends.
        if (args.length != 1 && args.length != 3) {
            System.out.println("usage: HttpMtpExample <own url> [<peer url> <content>]");
            return;
        }
        final Properties serviceProperties = new Properties();
        PlatformServiceFinder.getAllPlatformServices().add(new PlatformService() {
            public Properties getProperties() {
                return serviceProperties;
            }
        });

        Properties props = new Properties();
        props.setProperty(HttpMtp.URL_PROP_NAME, args[0]);
        HttpMtp mtp = new HttpMtp(props);
        // Each message the transport receives arrives here with its envelope, content and sender
        // URI; this callback only prints them.
        mtp.setTransportService(new TransportService() {
            public void transportMessage(MessageEnvelope envelope, Object content, URI from, Transport transport) {
                System.out.println("received envelope: " + envelope.toString(2));
                System.out.println("received content: " + content);
                System.out.println("received from: " + from);
            }
        });
        // This can differ from args[0], for example one port lower when the requested port is
        // taken, so it is the address used as the sender's below.
        String ownUrl = serviceProperties.getProperty(HttpMtp.URL_PROP_NAME);
        System.out.println("description: " + mtp.getDescription());
        System.out.println("listening on: " + ownUrl);
        if (args.length == 1) {
            return; // the transport's server threads listen until the process is stopped
        }

        URI peer = URI.create(args[1]);
        MessageEnvelope envelope = new MessageEnvelope();
        VTSequence to = new VTSequence();
        to.add(agent("receiver@" + args[1], peer));
        envelope.setTo(to);
        // The sender's address is the published URL, so a reply goes to the port that was actually
        // bound.
        envelope.setFrom(agent("sender@" + ownUrl, URI.create(ownUrl)));
        envelope.setDate(new Date());
        envelope.setComments("sent by HttpMtpExample");
        VTSequence encrypted = new VTSequence();
        encrypted.add("no");
        envelope.setEncrypted(encrypted);
        // FIPA string is the representation the transport lists as accepted.
        envelope.setAclRepresentation(AclTransformer.REPR_FIPA_STRING);
        // Prints null when the message went out, or the error the transport reports.
        System.out.println("transportMessage returned: " + mtp.transportMessage(peer, envelope, args[2]));

        // The wait gives replies time to be printed before disconnect, and System.exit then ends
        // the process.
        Thread.sleep(5000); // replies arrive meanwhile
        mtp.disconnect();
        System.exit(0);
    }

    static AgentIdentifier agent(String name, URI address) {
        AgentIdentifier aid = new AgentIdentifier();
        aid.setName(name);
        aid.addAddress(address);
        return aid;
    }
}
