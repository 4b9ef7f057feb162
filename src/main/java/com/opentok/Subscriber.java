package com.opentok;

import android.view.View;

import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Represents an OpenTok subscriber
 * 
 * @see Session
 * @see Session#createSubscriber(Stream)
 */
public abstract class Subscriber {

    protected String instanceId;
    protected Stream stream;

    protected SessionImpl session;

    protected RtspClientDriver rtspClientDriver;

    protected Listener listener;

    /**
     * Get a view for the subscriber stream (typically a video view)
     * 
     * @return The view
     */
    public abstract View getView();

    /**
     * The listener interface for {@link Subscriber}
     */
    public interface Listener {
        /**
         * Callback for when the {@link Subscriber} connects
         * 
         * @param subscriber
         *            The subscriber that successfully connected
         */
        void onSubscriberConnected(Subscriber subscriber);

        /**
         * Callback for when the {@link Subscriber} fails to connect
         * 
         * @param subscriber
         *            The subscriber that did not connect
         * @param e
         *            The reason for the failed connection
         */
        void onSubscriberFailed(Subscriber subscriber, Exception e);
    }

    protected Subscriber(Stream stream) {
        this.stream = stream;
        // Random per subscriber, so two subscribers to one stream still get different IDs.
        instanceId = UUID.randomUUID().toString();
    }

    public void connect() {
        long start = System.currentTimeMillis();
        long offset = start - this.stream.getCreationTime();
        // A stream younger than 3 seconds waits until it is 3 seconds old; an older one waits 0.
        long interval = Math.max(0, 3000 - offset);

        // Don't offset by more than 3 seconds
        interval = Math.min(interval, 3000);

        // The connect runs later on a shared worker thread, so this method returns before any
        // connection attempt.
        Workers.getScheduledExecutorService().schedule(new Runnable() {

            @Override
            public void run() {
                try {
                    // rtspClientDriver must be set by the time the delay ends, not just when
                    // connect is called.
                    rtspClientDriver.connect();
                    listener.onSubscriberConnected(Subscriber.this);
                } catch (IOException e) {
                    e.printStackTrace();
                    // The listener must be set when the task runs. Only an IOException is
                    // reported, as FailedToConnect; other exceptions are not reported here.
                    listener
                            .onSubscriberFailed(
                                    Subscriber.this,
                                    new OpentokException(
                                            OpentokException.Domain.SubscriberErrorDomain,
                                            OpentokException.ErrorCode.FailedToConnect));
                }
            }

        }, interval, TimeUnit.MILLISECONDS);
    }

    public abstract void disconnect();

    /**
     * Set a listener to notify for subscriber events
     * 
     * @param listener
     *            The listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the current listener
     * 
     * @return The listener
     */
    public Listener getListener() {
        return listener;
    }

    public Session getSession() {
        return session;
    }

    public Stream getStream() {
        return stream;
    }
}
