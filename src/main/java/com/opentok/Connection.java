/*
 * Models one participant connection as an ID, a creation time and a free-form data string, all
 * fixed at construction. Identity rests on the ID alone: equality, hashing and ordering all read
 * only the ID, so these objects behave consistently as keys in hash-based and sorted collections.
 */
package com.opentok;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a connection being created on sessions, streams or publishing streams
 */
public class Connection implements Comparable<Connection> {

    protected static Logger logger = LoggerFactory.getLogger("opentok-connection");

    protected String connectionId;
    protected long creationTime;
    protected String data;

    protected Connection(String connectionId, long creationTime, String data) {
        this.connectionId = connectionId;
        this.creationTime = creationTime;
        this.data = data;
    }

    /**
     * 
     * @return The connection ID
     */
    public String getConnectionId() {
        return connectionId;
    }

    /**
     * 
     * @return The creation time
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * 
     * @return The connection data
     */
    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Connection) {
            Connection c = (Connection) o;
            // Creation time and data are ignored, so two connections sharing an ID but carrying
            // different data are equal; a null ID on this object throws a NullPointerException
            // here.
            return getConnectionId().equals(c.getConnectionId());
        }
        return false;
    }

    @Override
    public int compareTo(Connection another) {
        // Orders by the ID string's natural order, which returns 0 exactly when equals returns
        // true.
        return getConnectionId().compareTo(another.getConnectionId());
    }

    @Override
    public int hashCode() {
        // Hashes only the ID so that connections equal under equals land in the same bucket.
        return getConnectionId().hashCode();
    }

}
