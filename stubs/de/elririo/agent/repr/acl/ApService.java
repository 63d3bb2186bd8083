// Stand-in for the agent platform's ApService, which is not to be had.
package de.elririo.agent.repr.acl;

import java.net.URI;

/**
 * Description of a service of the agent platform: name, type and address.
 */
public class ApService {
    private final String name;
    private final String type;
    private final URI address;

    public ApService(String name, String type, URI address) {
        this.name = name;
        this.type = type;
        this.address = address;
    }

    public String toString() {
        return "(ap-service :name " + name + " :type " + type + " :addresses (sequence " + address + "))";
    }
}
