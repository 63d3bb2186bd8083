// Stand-in for the agent platform's MessageEnvelope, which is not to be had.
package de.elririo.agent.repr.acl;

import de.elririo.agent.repr.common.KVT;
import de.elririo.agent.repr.common.VTSequence;

import java.util.Date;
import java.util.Map;

/**
 * FIPA message envelope: each field is kept in the tuple under its FIPA parameter name.
 */
public class MessageEnvelope extends KVT {
    public static final String KEY_TO = "to";
    public static final String KEY_FROM = "from";
    public static final String KEY_DATE = "date";
    public static final String KEY_ENCRYPTED = "encrypted";
    public static final String KEY_COMMENTS = "comments";
    public static final String KEY_ACL_REPRESENTATION = "acl-representation";
    public static final String KEY_INTENDED_RECEIVER = "intended-receiver";
    public static final String KEY_RECEIVED = "received";

    public void setTo(VTSequence to) {
        put(KEY_TO, to);
    }

    public AgentIdentifier getFrom() {
        return (AgentIdentifier) get(KEY_FROM);
    }

    public void setFrom(AgentIdentifier from) {
        put(KEY_FROM, from);
    }

    public Date getDate() {
        return (Date) get(KEY_DATE);
    }

    public void setDate(Date date) {
        put(KEY_DATE, date);
    }

    public VTSequence getEncrypted() {
        return (VTSequence) get(KEY_ENCRYPTED);
    }

    public void setEncrypted(VTSequence encrypted) {
        put(KEY_ENCRYPTED, encrypted);
    }

    public String getComments() {
        return (String) get(KEY_COMMENTS);
    }

    public void setComments(String comments) {
        put(KEY_COMMENTS, comments);
    }

    public String getAclRepresentation() {
        return (String) get(KEY_ACL_REPRESENTATION);
    }

    public void setAclRepresentation(String representation) {
        put(KEY_ACL_REPRESENTATION, representation);
    }

    public VTSequence getIntendedReceiver() {
        return (VTSequence) get(KEY_INTENDED_RECEIVER);
    }

    public void setIntendedReceiver(VTSequence intendedReceiver) {
        put(KEY_INTENDED_RECEIVER, intendedReceiver);
    }

    public ReceivedObject getReceived() {
        return (ReceivedObject) get(KEY_RECEIVED);
    }

    public void setReceived(ReceivedObject received) {
        put(KEY_RECEIVED, received);
    }

    /** One parameter a line, each indented by indent spaces. */
    public String toString(int indent) {
        StringBuilder sb = new StringBuilder("(envelope");
        for (Map.Entry<String, Object> e : entrySet()) {
            sb.append('\n').append(" ".repeat(indent)).append(':').append(e.getKey()).append(' ').append(e.getValue());
        }
        return sb.append(')').toString();
    }
}
