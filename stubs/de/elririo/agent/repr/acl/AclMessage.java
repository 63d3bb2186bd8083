// Stand-in for the agent platform's AclMessage, which is not to be had.
package de.elririo.agent.repr.acl;

/**
 * An ACL message; here only its content.
 */
public class AclMessage {
    private Object content;

    public void setContent(Object content) {
        this.content = content;
    }
}
