package com.opentok;

/**
 * Represents a stream published in a session
 */
public class Stream {

    protected String streamId;
    protected long creationTime;

    public Stream(String streamId, long creationTime) {
        this.streamId = streamId;
        this.creationTime = creationTime;
    }

    /**
     * 
     * @return The stream ID
     */
    public String getStreamId() {
        return streamId;
    }

    /**
     * 
     * @return The creation time
     */
    public long getCreationTime() {
        return creationTime;
    }

    /**
     * Identity is the stream ID alone, as for {@link Connection}.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Stream) {
            return getStreamId().equals(((Stream) o).getStreamId());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getStreamId().hashCode();
    }
}
