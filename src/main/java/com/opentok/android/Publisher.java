package com.opentok.android;

import android.content.Context;
import android.view.View;

import com.opentok.delegate.PublisherDelegate;
import com.opentok.impl.PublisherImpl;
import com.opentok.impl.SessionImpl;

/**
 * Represents a stream published from an Android device.
 * <p>
 * Publisher delegates an event to be sent to a Listener object implementing
 * the Publisher.Listener interface.
 * <p>
 * {@link Publisher.Listener}
 *
 */
public abstract class Publisher {
    
    /**
     * Defines events that can occur regarding a Publisher object.
     * <p>
     * Attach your custom implementation of this interface to the Publisher
     * object by calling {@link Publisher#setListener(Listener)}.
     */
    public interface Listener {
        
        /**
         * Invoked when streaming of video and/or audio starts.
         *
         */
        void onPublisherStreamingStarted();
        
        /**
         * Invoked when streaming of video and/or audio stops.
         *
         */
        void onPublisherStreamingStopped();
        
        /**
         * Invoked when the camera used to capture video for the publisher changes.
         * @param cameraId The ID of the newly selected camera.
         */
        void onPublisherChangedCamera(int cameraId);
        
        /**
         * A Publisher object has encountered an error.
         * @param exception a description of the exception
         */
        void onPublisherException(OpentokException exception);
        
    }

    /**
     * Never assigned in this class; a subclass must set it before setListener or getListener is
     * called, or those calls throw NullPointerException.
     */
    protected PublisherDelegate listenerDelegate;
    protected SessionImpl session;
    
    /**
     * Protected and empty, so only subclasses can build a Publisher, and both fields stay null
     * until the subclass assigns them.
     */
    protected Publisher() {
        
    }
    
    /**
     * Creates a new Publisher object.
     * @param context A context for the application.
     * @param listener The Publisher.Listener object that listens to the Publisher object.
     * @param name The name of the stream.
     * 
     * @return The newly instantiated Publisher object.
     * <p>
     * The newly created Publisher object needs to be added to the view as follows:
     * <p>
     * {@code
     * ViewGroup publisherViewContainer = (ViewGroup)findViewById(R.id.publisherview);
     * publisherViewContainer.addView(mPublisher.getView());}
     */
    public static Publisher newInstance(Context context, Listener listener, String name) {
        // PublisherImpl is the only concrete type this factory returns; callers get it through the
        // abstract API.
        return new PublisherImpl(context, listener, name);
    }

    /**
     * Stops publishing the stream.
     */
    public abstract void destroy();

    
    /**
     * Turns the outgoing video track on or off; the current state is read back through
     * getPublishVideo.
     */
    public abstract void setPublishVideo(boolean enabled);
    
    public abstract void setPublishAudio(boolean enabled);

    /**
     * Selects the capture camera by its OpenTok camera id, the same value getCameraId returns.
     */
    public abstract void setCameraId(int cameraId);

    /**
     * Sets the name of the stream.
     * @param name Name of the stream
     */
    public abstract void setName(String name);

    
    /**
     * Returns the name of the stream.
     */
  
    public abstract String getName();

    
    /**
     * Get the View object that displays this Publisher.
     * @return The View object.
     */
    public abstract View getView();

    public abstract boolean getPublishVideo();

    /**
     * Return true if the publisher is publishing an audio stream.
     *@return a boolean representing if the publisher is publishing an audio stream
     *
     */
    public abstract boolean getPublishAudio();
    
    /**
     * Toggle between local front facing camera and back.
     *
     */
    public abstract void swapCamera();

    /**
     * @return The Opentok camera device id associated to the current camera
     */
    public abstract int getCameraId();


    /**
     * Get the session the Publisher is attached to.
     * @return The session the Publisher is attached to.
     */
    public abstract Session getSession();

    /**
     * @return The ID of the stream
     */
    public abstract String getStreamId();
    
    /**
     * Set the Listener object that listens to Publisher events.
     * @param listener The object that listens to Publisher events.
     */
    public void setListener(Listener listener) {
        // Replaces whatever listener was attached before; passing null leaves the delegate holding
        // null.
        listenerDelegate.setDelegate(listener);
    }

    /**
     * Returns the listener currently held by the delegate, which is null if none was set.
     */
    public Listener getListener() {
        return listenerDelegate.getDelegate();
    }

    /**
     * Set a custom styling option.
     * @param style The name of the style.
     * @param value The value of the style.
     */
    public abstract void setStyle(String style, String value);
}
