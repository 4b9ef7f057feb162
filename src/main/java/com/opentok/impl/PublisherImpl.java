/*
 * Camera choice and the audio and video flags are kept only in fields. Publishing is done by an
 * RTSP driver that announces and records a new stream. connect stores the driver and runs it on
 * the shared worker executor, reporting streaming started or failure to the publisher listener.
 * disconnect takes the driver out of the field before tearing it down. Camera IDs are checked
 * against the number of cameras that Camera reports.
 */
package com.opentok.impl;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.opentok.Publisher;
import com.opentok.rtsp.RtspClientDriver;
import com.opentok.runtime.Workers;

import java.io.IOException;

/**
 * Publishes a stream of the device's camera on the session's media server.
 */
public class PublisherImpl extends Publisher {

    private final Context context;
    private final String mediaServerHostname;
    private View view;
    private int cameraId;
    private boolean publishAudio = true;
    private boolean publishVideo = true;

    public PublisherImpl(SessionImpl session, Context context, String mediaServerHostname) {
        this.session = session;
        this.context = context;
        this.mediaServerHostname = mediaServerHostname;
    }

    /**
     * A plain view: the media pipeline that would draw the camera into it is not built.
     */
    @Override
    public View getView() {
        if (view == null) {
            view = new SurfaceView(context);
        }
        return view;
    }

    @Override
    public void connect() {
        // The one-argument driver makes a random stream ID, so each connect publishes a new
        // stream.
        final RtspClientDriver driver = new RtspClientDriver(mediaServerHostname);
        // The driver is stored before its task runs, so disconnect can find it from the caller's
        // thread.
        rtspClientDriver = driver;
        // The task runs on the single shared worker thread, so listener callbacks arrive off the
        // caller's thread.
        Workers.getScheduledExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    driver.connect();
                    publisherListener.onPublisherStreamingStarted();
                } catch (IOException e) {
                    logger.debug("publish failed", e);
                    // This calls the Exception overload of onPublisherFailed, not the one without
                    // arguments.
                    publisherListener.onPublisherFailed(e);
                }
            }
        });
    }

    /**
     * Unpublishes the stream; nothing to do when it was never connected or is already stopped.
     */
    @Override
    public void disconnect() {
        RtspClientDriver driver = rtspClientDriver;
        if (driver == null) {
            return;
        }
        // Clearing the field first makes a repeated disconnect return early, even when teardown
        // throws.
        rtspClientDriver = null;
        try {
            driver.teardown();
            publisherListener.onPublisherDisconnected();
        } catch (IOException e) {
            logger.debug("unpublish failed", e);
            publisherListener.onPublisherFailed(e);
        }
    }

    @Override
    public void swapCamera() {
        // With two cameras and ID 1, (1 + 1) % 2 gives 0; with no cameras nothing changes and no
        // event is sent.
        int cameras = Camera.getNumberOfCameras();
        if (cameras > 0) {
            setCameraId((cameraId + 1) % cameras);
        }
    }

    @Override
    public boolean setCameraId(int cameraVal) {
        // The valid range is 0 to count - 1; with two cameras, ID 2 gives false and no callback.
        if (cameraVal < 0 || cameraVal >= Camera.getNumberOfCameras()) {
            return false;
        }
        cameraId = cameraVal;
        // The listener is called on the caller's thread, so one must be set before this runs.
        publisherListener.onPublisherChangedCamera(cameraVal);
        return true;
    }

    @Override
    public int getCameraId() {
        return cameraId;
    }

    @Override
    public boolean getPublishVideo() {
        return publishVideo;
    }

    @Override
    public boolean getPublishAudio() {
        return publishAudio;
    }

    @Override
    public void setPublishVideo(boolean value) {
        publishVideo = value;
    }

    @Override
    public void setPublishAudio(boolean value) {
        publishAudio = value;
    }
}
