// Stand-in for the agent platform's TransportService interface, which is not to be had.
package de.elririo.agent.transport;

import de.elririo.agent.repr.acl.MessageEnvelope;

import java.net.URI;

/**
 * The platform side a transport hands each received message to.
 */
public interface TransportService {
    void transportMessage(MessageEnvelope envelope, Object content, URI from, Transport transport);
}
