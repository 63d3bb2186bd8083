// Stand-in for the agent platform's AclParser, which is not to be had: it parses the FIPA ACL
// string form into the value types of these stand-ins.
package de.elririo.agent.repr.acl;

import de.elririo.agent.repr.common.KVT;
import de.elririo.agent.repr.common.VTSequence;
import de.elririo.agent.repr.common.VTSet;

import java.net.URI;
import java.util.Collection;

/**
 * Parses "(performative :param value ...)". A value is a word, a quoted string, (set ...) as a
 * VTSet, (sequence ...) as a VTSequence, (agent-identifier :name ... :addresses (sequence ...)
 * :resolvers (sequence ...)) as an AgentIdentifier, or any other expression as its text.
 */
public class AclParser {
    private final String text;
    private int pos;

    public AclParser(String text) {
        this.text = text;
    }

    /** The parameters of the message, by name without the colon. */
    public KVT keyValueTuple() {
        pos = 0;
        if (peek() != '(') {
            throw new IllegalArgumentException("'(' expected at " + pos);
        }
        pos++;
        word(); // the performative
        KVT res = new KVT();
        while (peek() != ')') {
            String key = word();
            if (!key.startsWith(":")) {
                throw new IllegalArgumentException("parameter expected at " + pos + ", got " + key);
            }
            res.put(key.substring(1), value());
        }
        pos++;
        return res;
    }

    private Object value() {
        if (peek() == '"') {
            return quoted();
        }
        if (peek() != '(') {
            return word();
        }
        int start = pos++;
        String type = word();
        if (type.equals("set") || type.equals("sequence")) {
            Collection<Object> res = type.equals("set") ? new VTSet() : new VTSequence();
            while (peek() != ')') {
                res.add(value());
            }
            pos++;
            return res;
        }
        if (type.equals("agent-identifier")) {
            AgentIdentifier aid = new AgentIdentifier();
            while (peek() != ')') {
                String key = word();
                Object val = value();
                if (key.equals(":name")) {
                    aid.setName((String) val);
                } else if (key.equals(":addresses")) {
                    for (Object address : (Collection<?>) val) {
                        aid.addAddress(URI.create((String) address));
                    }
                } else if (key.equals(":resolvers")) {
                    VTSequence resolvers = new VTSequence();
                    resolvers.addAll((Collection<?>) val);
                    aid.setResolvers(resolvers);
                }
            }
            pos++;
            return aid;
        }
        while (peek() != ')') {
            value();
        }
        pos++;
        return text.substring(start, pos);
    }

    /** Skips white space and returns the next character without taking it. */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos >= text.length()) {
            throw new IllegalArgumentException("unexpected end of message");
        }
        return text.charAt(pos);
    }

    private String word() {
        peek();
        int start = pos;
        while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
               && "()\"".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        if (pos == start) {
            throw new IllegalArgumentException("word expected at " + pos);
        }
        return text.substring(start, pos);
    }

    /** A string in double quotes, where a backslash takes the next character as it is. */
    private String quoted() {
        StringBuilder res = new StringBuilder();
        for (pos++; pos < text.length() && text.charAt(pos) != '"'; pos++) {
            if (text.charAt(pos) == '\\') {
                pos++;
            }
            if (pos < text.length()) {
                res.append(text.charAt(pos));
            }
        }
        if (pos >= text.length()) {
            throw new IllegalArgumentException("unterminated string");
        }
        pos++;
        return res.toString();
    }
}
