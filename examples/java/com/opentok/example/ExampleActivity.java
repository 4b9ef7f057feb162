/*
 * The activity serves as both context and listener for the library, so every callback formats a
 * line, prints it with the app's name and appends it to a list under this object's lock. Callers
 * start an action with connect, publish or subscribe, then block in await until a line with the
 * expected prefix arrives from the library's background threads. An event that await takes is
 * removed from the list. Awaiting the same prefix twice therefore needs two such events.
 */
package com.opentok.example;

import android.app.Activity;

import com.opentok.Publisher;
import com.opentok.Session;
import com.opentok.Stream;
import com.opentok.Subscriber;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An app's screen that connects a session, may publish, and prints every event of the library.
 * With subscribeToStreams it subscribes to each stream that its session receives.
 */
public class ExampleActivity extends Activity
        implements Session.Listener, Publisher.Listener, Subscriber.Listener {

    /**
     * The name prefixes each printed line and each assertion message, and publish also gives it to
     * the publisher.
     */
    public String name = "app";
    public boolean subscribeToStreams;
    public Session session;
    public Publisher publisher;
    public Subscriber subscriber;
    /**
     * Holds the last stream received and is overwritten on each onSessionDidReceiveStream.
     */
    public Stream stream;
    /**
     * Guarded by this object's monitor: print adds to it and await removes from it.
     */
    private final List<String> events = new ArrayList<String>();

    public void connect(String sessionId, String token, String apiKey) {
        // Each call replaces session, and this activity acts as both the context and the session
        // listener.
        session = Session.newInstance(this, sessionId, token, apiKey, this);
        session.connect();
    }

    public void publish() {
        publisher = session.createPublisher();
        // The listener is set before connect, because connect's background task reports streaming
        // started or failure to it.
        publisher.setListener(this);
        publisher.setName(name);
        publisher.connect();
    }

    public void subscribe(Stream stream) {
        subscriber = session.createSubscriber(stream);
        subscriber.setListener(this);
        subscriber.connect();
    }

    /** Waits up to ten seconds for an event that starts with the prefix, and takes it. */
    public synchronized String await(String prefix) throws InterruptedException {
        // The deadline is fixed once, so unrelated events that wake the loop do not extend the ten
        // seconds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The list is scanned oldest first and the first prefix match is taken, so "received
            // stream" matches any stream ID.
            for (Iterator<String> it = events.iterator(); it.hasNext();) {
                String event = it.next();
                if (event.startsWith(prefix)) {
                    // Removing the event keeps one event from satisfying two awaits.
                    it.remove();
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                throw new AssertionError(name + " got no '" + prefix + "' but " + events);
            }
            // wait releases the monitor so print can add events, and it returns on notifyAll or
            // once the remaining time passes; with 4000 ms left it waits at most 4000 ms.
            wait(left);
        }
    }

    private synchronized void print(String event) {
        System.out.println(name + ": " + event);
        events.add(event);
        // notifyAll wakes every waiting thread, and each one rescans the list for its own prefix.
        notifyAll();
    }

    @Override
    public void onSessionConnected() {
        // The session sets its Connection before it calls this listener, so getConnection is not
        // null here.
        print("session connected, connection " + session.getConnection().getConnectionId());
    }

    @Override
    public void onSessionDisconnected() {
        print("session disconnected");
    }

    @Override
    public void onSessionDidReceiveStream(Stream stream) {
        this.stream = stream;
        print("received stream " + stream.getStreamId());
        // All subscriptions share the single subscriber field, so a second stream replaces the
        // reference to the first.
        if (subscribeToStreams) {
            subscribe(stream);
        }
    }

    @Override
    public void onSessionDidDropStream(Stream stream) {
        print("dropped stream " + stream.getStreamId());
    }

    @Override
    public void onSessionError(Exception exception) {
        print("session error: " + exception.getMessage());
    }

    @Override
    public void onPublisherDisconnected() {
        print("publisher disconnected");
    }

    @Override
    public void onPublisherFailed() {
        print("publisher failed");
    }

    @Override
    public void onPublisherFailed(Exception e) {
        print("publisher failed: " + e.getMessage());
    }

    @Override
    public void onPublisherStreamingStarted() {
        print("publisher streaming started, stream " + publisher.getStreamId());
    }

    @Override
    public void onPublisherChangedCamera(int cameraId) {
        print("publisher camera " + cameraId);
    }

    @Override
    public void onSubscriberConnected(Subscriber subscriber) {
        print("subscriber connected to stream " + subscriber.getStream().getStreamId());
    }

    @Override
    public void onSubscriberFailed(Subscriber subscriber, Exception e) {
        print("subscriber failed: " + e.getMessage());
    }
}
