package com.opentok;

import android.view.View;

import com.opentok.impl.SessionImpl;
import com.opentok.rtsp.RtspClientDriver;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an OpenTok publisher
 * 
 * @see Session
 * @see Session#createPublisher()
 */
public abstract class Publisher {

    /**
     * One logger shared by all publishers.
     */
    protected static Logger logger = LoggerFactory.getLogger("opentok-publisher");

    /**
     * Fixed when the object is created and different for every publisher, including two on the
     * same session.
     */
    protected String instanceId = UUID.randomUUID().toString();

    protected SessionImpl session;
    protected String name;
    protected RtspClientDriver rtspClientDriver;
    /**
     * May be null until setListener is called. The base class never checks it before use.
     */
    protected Listener publisherListener;

    public interface Listener {
        void onPublisherDisconnected();

        void onPublisherFailed();

        /**
         * Overload of the no-argument form that also carries the cause.
         */
        void onPublisherFailed(Exception e);

        void onPublisherStreamingStarted();

        void onPublisherChangedCamera(int cameraId);
    }

    /**
     * Returns the publisher view
     * 
     * @return The view
     */
    public abstract View getView();

    //
    // Constructors, setters and getters
    //

    protected Publisher() {

    }

    public abstract void connect();

    public abstract void disconnect();

    public abstract void swapCamera();

    /**
     * Set ID of camera to use.
     * 
     * @param cameraVal ID of new camera
     * @return Whether the camera was set
     */
    public abstract boolean setCameraId(int cameraVal);

    /**
     * Get ID of camera currently used
     *
     * @return currently used camera ID
     */
    public abstract int getCameraId();

    /**
     * Set the listener for this publisher
     * 
     * @param listener
     *            The listener for this publisher
     */
    public void setListener(Listener listener) {
        // Replaces any earlier listener; passing null removes it.
        this.publisherListener = listener;
    }

    /**
     * Returns the listener for this publisher
     * 
     * @return The listener
     */
    public Listener getListener() {
        return publisherListener;
    }

    /**
     * Returns the ID of the stream this publisher sends
     * 
     * @return The stream id
     */
    public String getStreamId() {
        // Needs rtspClientDriver and its stream to be set first. Until then this throws
        // NullPointerException.
        return rtspClientDriver.getStream().getStreamId();
    }

    /**
     * Returns the session to which this publisher is connected
     * 
     * @return The session
     */
    public Session getSession() {
        return session;
    }

    /**
     * Returns true if the publisher is sending video
     * 
     * @return Whether the publisher is sending video
     */
    public abstract boolean getPublishVideo();

    /**
     * Returns true if publisher is sending audio
     * @return True if publisher is sending audio, false otherwise
     */
    public abstract boolean getPublishAudio();

    /**
     * Sets whether to send the video stream.
     * 
     * @param value
     *            True to send the video feed, false otherwise
     */
    public abstract void setPublishVideo(boolean value);

    /**
     * Sets whether to send the audio stream.
     *
     * @param value True to send the audio feed, false otherwise
     */
    public abstract void setPublishAudio(boolean value);

    /**
     * Sets the name of this publisher
     * 
     * @param value
     *            The new name for this publisher
     */
    public void setName(String value) {
        name = value;
    }

    /**
     * returns name of this publisher
     * 
     * @return The name
     */
    public String getName() {
        return name;
    }
}
