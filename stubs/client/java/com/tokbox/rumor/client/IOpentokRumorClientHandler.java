/*
 * Stand-in, not the real messaging client library, which can't be had: the events that
 * OpentokRumorClient hands to a session. See README.md.
 */
package com.tokbox.rumor.client;

public interface IOpentokRumorClientHandler {

    void onConnected();

    void onStreamCreated(String streamId, long creationTime);

    void onStreamDestroyed(String streamId, long creationTime);
}
