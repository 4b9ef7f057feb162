package com.opentok.android;

import android.content.Context;
import android.view.View;

import com.opentok.delegate.SubscriberDelegate;
import com.opentok.impl.SessionImpl;
import com.opentok.impl.SubscriberImpl;
import com.opentok.runtime.Workers;

/**
 * Base type for receiving one remote Stream; instances come from the static factories, which
 * always return SubscriberImpl.
 */
public abstract class Subscriber {

    /**
     * Defines events that can occur regarding a Subscriber object.
     * <p>
     * Attach your custom implementation of this interface to the subscriber
     * object by calling {@link Subscriber#setListener(Listener)}.  
     */
    public static interface Listener {
        
        /**
         * Invoked when the Subscriber receives a stream.
         */
        void onSubscriberConnected(Subscriber subscriber);

        
        /**
         * Invoked when the Subscriber is no longer receiving a video stream from the 
         * stream to which it is subscribed.
         */
        void onSubscriberVideoDisabled(Subscriber subscriber);
        
        /**
         * Invoked when an error occurs while attempting to subscribe to a stream.
         */
        void onSubscriberException(Subscriber subscriber, OpentokException exception);
    }

    protected SessionImpl session;
    protected Stream stream;
    /**
     * Created in the constructor, so setListener and getListener work on any constructed instance
     * even if no listener was given.
     */
    protected SubscriberDelegate listener;

    /**
     * Returns a newly instantiated {@link Subscriber}
     * object that is subscribing to the {@link Stream} set as the stream
     * property of the Subscriber object.
     * @param context A context for the application.
     * @param stream The stream to subscribe to.
     */
    public static Subscriber newInstance(Context context, Stream stream) {

        // No listener is attached here; events reach nobody until setListener is called.
        return new SubscriberImpl(context, stream);
    }

    /**
     * Returns a newly instantiated {@link Subscriber}
     * object that is subscribing to the {@link Stream} set as the stream
     * property of the Subscriber object.
     * @param context A context for the application.
     * @param stream The stream to subscribe to.
     * @param subsListener An object that listens to Subscriber events.
     */
    public static Subscriber newInstance(Context context, Stream stream, Listener subsListener) {

        // The listener is attached inside the SubscriberImpl constructor, before its native setup
        // runs.
        return new SubscriberImpl(context, stream, subsListener);
    }

    /**
     * Stops subscribing to the stream and clears the Subscriber object.
     */
    public abstract void destroy();

    /**
     * The stream is kept exactly as passed; subclasses read it through this field.
     */
    protected  Subscriber(Stream stream) {
        this.stream = stream;
        listener = new SubscriberDelegate();
        // The executor is set before any listener can be attached, so every delegated event goes
        // through the main-loop executor.
        listener.setExecutor(Workers.getMainLoopExecutor());
    }
    
    /**
     * Set the SubscriberListener object to listen to Subscriber events.
     * @param lSubscriberListener An object that listens to Subscriber events.
     */
    public void setListener(Listener lSubscriberListener) {
        // Replaces any earlier listener; null leaves the delegate without a target.
        this.listener.setDelegate(lSubscriberListener);
    }

    public Listener getListener() {
        return listener.getDelegate();
    }
    /**
     * Get the Session that the Subscriber is subscribing to.
     * @return The Session that the Subscriber is subscribing to.
     */
    public abstract Session getSession();

    /**
     * The stream to which the Subscriber is subscribing to.
     * @return The stream to which the Subscriber is subscribing to.
     */
    public abstract Stream getStream();

    /**
     * @return The View object associated with this Subscriber object.
     */
    
    public abstract View getView();
      
    /**
     * Whether the Subscriber is subscribing to stream's audio.
     * 
     * @return Whether the Subscriber is subscribing to stream's audio.
     */
    public abstract boolean getSubscribeToAudio();

    /**
     * Whether the Subscriber is subscribing to the stream's video.
     * 
     * @return Whether the Subscriber is subscribing to the stream's video.
     */
    public abstract boolean getSubscribeToVideo();
      
    /**
     * Whether to enable or disable audio reception for a subscriber.
     *
     * @param enabled Whether to enable or disable audio reception for a subscriber.
     */
    public abstract void setSubscribeToAudio(boolean enabled);
    
    /**
     * Whether to enable or disable video reception for a subscriber.
     *
     * @param enabled Whether to enable or disable video reception for a subscriber.
     */
    public abstract void setSubscribeToVideo(boolean enabled);
    
    /**
     * Set a custom styling option.
     * @param style The name of the style.
     * @param value The value of the style.
     */
    public abstract void setStyle(String style, String value);
}
