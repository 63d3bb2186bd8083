// Stand-in for the agent platform's AgentIdentifier, which is not to be had.
package de.elririo.agent.repr.acl;

import de.elririo.agent.repr.common.VTSequence;

import java.net.URI;

/**
 * FIPA agent identifier: a name, its addresses as URIs and the agents that resolve it.
 */
public class AgentIdentifier implements Cloneable {
    private String name;
    private VTSequence addresses = new VTSequence();
    private VTSequence resolvers;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public VTSequence getAddresses() {
        return addresses;
    }

    public void addAddress(URI address) {
        addresses.add(address);
    }

    public VTSequence getResolvers() {
        return resolvers;
    }

    public void setResolvers(VTSequence resolvers) {
        this.resolvers = resolvers;
    }

    /** Copies the address and resolver lists, so the copy can be changed on its own. */
    public Object clone() {
        try {
            AgentIdentifier res = (AgentIdentifier) super.clone();
            res.addresses = (VTSequence) addresses.clone();
            if (resolvers != null) {
                res.resolvers = (VTSequence) resolvers.clone();
            }
            return res;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return "(agent-identifier :name " + name + " :addresses " + addresses
            + (resolvers != null ? " :resolvers " + resolvers : "") + ")";
    }
}
