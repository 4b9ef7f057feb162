/*
 * The constructor makes this session the messaging client's event handler and passes the app's
 * listener in as the delegate. Publishers and subscribers are made for the media server host in
 * sessionInfo and recorded in the session's active collections. Stream events are filtered through
 * activeStreamIds, so a stream ID reported twice gives one "received" and an unknown ID gives no
 * "dropped".
 */
package com.opentok.impl;

import android.content.Context;

import com.opentok.Connection;
import com.opentok.Publisher;
import com.opentok.Session;
import com.opentok.Stream;
import com.opentok.Subscriber;
import com.tokbox.rumor.client.IOpentokRumorClientHandler;

/**
 * The session that {@link Session#newInstance} returns; it handles the messaging client's events.
 */
public class SessionImpl extends Session implements IOpentokRumorClientHandler {

    private final Context context;

    public SessionImpl(Context context, String sessionId, String token, String apiKey,
            Session.Listener listener) {
        super(sessionId, token, apiKey);
        this.context = context;
        listenerDelegate = listener;
        rumorClientHandler = this;
    }

    @Override
    public Publisher createPublisher() {
        Publisher publisher = new PublisherImpl(this, context, sessionInfo.mediaServerHostname);
        activePublishers.add(publisher);
        return publisher;
    }

    @Override
    public Subscriber createSubscriber(Stream stream) {
        Subscriber subscriber = new SubscriberImpl(this, context, sessionInfo.mediaServerHostname, stream);
        // The map is keyed by Stream, whose equality uses only the stream ID, so a second
        // subscriber to the same ID replaces the first entry.
        activeSubscribers.put(stream, subscriber);
        return subscriber;
    }

    @Override
    public void onConnected() {
        // The connection data comes from the token capabilities when there are any, otherwise
        // null; the creation time is the local clock at connect.
        connection = new Connection(connectionId, System.currentTimeMillis(),
                capabilities == null ? null : capabilities.connectionData) {
        };
        listenerDelegate.onSessionConnected();
    }

    @Override
    public void onStreamCreated(String streamId, long creationTime) {
        // Set.add returns false for an ID already present, which suppresses a duplicate event.
        if (activeStreamIds.add(streamId)) {
            listenerDelegate.onSessionDidReceiveStream(new Stream(streamId, creationTime));
        }
    }

    @Override
    public void onStreamDestroyed(String streamId, long creationTime) {
        if (activeStreamIds.remove(streamId)) {
            listenerDelegate.onSessionDidDropStream(new Stream(streamId, creationTime));
        }
    }
}
