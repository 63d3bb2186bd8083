// Stand-in for the agent platform's ReceivedObject, which is not to be had.
package de.elririo.agent.repr.acl;

import java.net.URI;
import java.util.Date;

/**
 * The received stamp a transport adds to an envelope for one hop.
 */
public class ReceivedObject {
    private URI by;
    private URI from;
    private String via;
    private String id;
    private Date date;

    public URI getBy() {
        return by;
    }

    public void setBy(URI by) {
        this.by = by;
    }

    public URI getFrom() {
        return from;
    }

    public void setFrom(URI from) {
        this.from = from;
    }

    public String getVia() {
        return via;
    }

    public void setVia(String via) {
        this.via = via;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String toString() {
        return "(received :by " + by + " :from " + from + " :date " + date + " :id " + id + " :via " + via + ")";
    }
}
