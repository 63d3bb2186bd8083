// Stand-in for the agent platform's AclTransformer, which is not to be had: only the
// representation name HttpMtp offers.
package de.elririo.agent.repr.acl;

public class AclTransformer {
    /** The FIPA ACL string representation. */
    public static final String REPR_FIPA_STRING = "fipa.acl.rep.string.std";
}
