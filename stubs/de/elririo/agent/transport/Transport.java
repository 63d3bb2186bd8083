// Stand-in for the agent platform's Transport interface, which is not to be had: only the
// members HttpMtp implements.
package de.elririo.agent.transport;

import de.elririo.agent.repr.acl.ApService;
import de.elririo.agent.repr.acl.MessageEnvelope;

import java.net.URI;

/**
 * A message transport protocol the platform loads to send and receive messages.
 */
public interface Transport {
    String[] getAcceptedRepresentations();

    ApService getDescription();

    boolean canReach(URI address);

    void setTransportService(TransportService service);

    /** Returns null on success or an error text. */
    String transportMessage(URI to, MessageEnvelope envelope, Object message);

    void disconnect();
}
