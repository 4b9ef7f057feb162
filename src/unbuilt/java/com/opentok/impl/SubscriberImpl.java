/*
 * Implements a subscriber whose work is done by native methods in the "opentok" library, with a
 * NativeRenderer as its view. Each constructor runs the native init and throws if it fails; only
 * then are the renderer and the audio-only placeholder view created. The getters and setters pass
 * through to native methods. When video is off, the placeholder view is rendered to bytes and
 * handed to native code. Package-private callbacks forward events to the listener delegate and
 * switch between the placeholder and live video.
 */
package com.opentok.impl;

import android.content.Context;
import android.view.View;

import com.opentok.android.Session;
import com.opentok.android.Stream;
import com.opentok.android.Subscriber;
import com.opentok.jni.NativeRenderer;
import com.opentok.view.AudioOnlyView;

import java.nio.ByteBuffer;

import tokbox.org.slf4j.Logger;
import tokbox.org.slf4j.LoggerFactory;

public class SubscriberImpl extends Subscriber {

    private static Logger logger;
    
	static {
        System.loadLibrary("opentok");
        logger = LoggerFactory.getLogger("opentok-subscriber");
    }

    /**
     * Stays -1 until setNativeInstanceId is called.
     */
    private long nativeInstanceId = -1;
    private NativeRenderer renderer;
    private long constructorTime;
    private long startTime;
    private Context context;
    private AudioOnlyView audioOnlyView;
    private boolean subscribeToVideo;
    private boolean subscribeToAudio;
    
    private native boolean init(Context context);
    private native void destroySubscriberNative();
    private native void setSubscriberToAudioNative(boolean value);
    private native void setSubscriberToVideoNative(boolean value);
    private native Session getSessionNative();
    private native void setSubscriberAudioOnlyNative(int width, int height, ByteBuffer imageDst);
    private native void setAudioOnlyImageNative(boolean value);
	private native boolean getSubscriberToAudioNative();
	private native boolean getSubscriberToVideoNative();
    /**
     * Stores the listener first, then seeds both subscribe flags from the stream's hasVideo and
     * hasAudio. After that it runs the native init. A false result throws, and no renderer or
     * placeholder view is created.
     */
    public SubscriberImpl(Context context, Stream stream, Subscriber.Listener listener) {
    	super(stream);
    	this.context = context;
    	
        constructorTime = System.currentTimeMillis();
        this.listener.setDelegate(listener);
        this.subscribeToVideo = stream.hasVideo();
        this.subscribeToAudio = stream.hasAudio();
        
        boolean retVal = init(this.context);
        if (!retVal) {
            throw new RuntimeException("no SessionJNI instance is available!");
        }
        this.renderer = new NativeRenderer(context);
        this.renderer.setSubscriber(this);
        this.audioOnlyView = new AudioOnlyView(context);
    }

    /**
     * Same steps without a listener; one can be attached later through setListener.
     */
    public SubscriberImpl(Context context, Stream stream) {
    	super(stream);
    	this.context = context;
    	
        constructorTime = System.currentTimeMillis();

        this.subscribeToVideo = stream.hasVideo();
        this.subscribeToAudio = stream.hasAudio();
        boolean retVal = init(this.context);
        if (!retVal) {
            throw new RuntimeException("no subscriber jni instance is available!");
        }
        this.renderer = new NativeRenderer(context);
        this.renderer.setSubscriber(this);
        this.audioOnlyView = new AudioOnlyView(context);
    }

    @Override
    public void destroy() {
       	destroySubscriberNative();
    }

    @Override
    public View getView() {
    	// Returns the same renderer built in the constructor on every call.
    	return renderer;
    }

    @Override
    public boolean getSubscribeToAudio() {
        // The value comes from native code, not from the subscribeToAudio field.
        return getSubscriberToAudioNative();
    }

    @Override
    public boolean getSubscribeToVideo() {
        return getSubscriberToVideoNative();
    }
    
    @Override
    public Session getSession() {
        return getSessionNative();
    }

    @Override
    public Stream getStream() {
        return stream;
    }

    @Override
    public void setSubscribeToAudio(boolean enabled) {
    	this.subscribeToAudio = enabled;
    	setSubscriberToAudioNative(enabled);
    }

    @Override
    public void setSubscribeToVideo(boolean enabled) {
    	this.subscribeToVideo = enabled;
    	setSubscriberToVideoNative(enabled);
    	
    	// Turning video off shows the placeholder image; turning it on switches the placeholder
    	// image off.
    	if (!enabled){
    		this.setAudioOnlyView();
    	} else {
    		this.setAudioOnlyImageNative(false);
    	}
    }
    
    public void setNativeInstanceId(long nativeInstanceId) {
        this.nativeInstanceId = nativeInstanceId;
    }
    public long getNativeInstanceId() {
        return nativeInstanceId;
    }
    
    
    private native void finalizeNative();
    @Override
    protected void finalize() throws Throwable {
    	// Native cleanup runs before the superclass finalizer.
    	finalizeNative();
        super.finalize();
    }
    // Renders the audio-only placeholder image and hands it to the native side
    private void setAudioOnlyView()
    {
    	// Renders the placeholder to bytes and copies them into a direct buffer of the same
    	// length. The buffer goes to native code with width 352 and height 288.
    	byte[] argb_data = audioOnlyView.getBitmapFromView();
		ByteBuffer yuvDst = ByteBuffer.allocateDirect(argb_data.length);
		yuvDst.put(argb_data);
    	
    	setSubscriberAudioOnlyNative(352, 288, yuvDst);
    }
    /**
     * The listener is notified before the placeholder is set for a subscriber that has video off.
     */
    void subscriberConnected(SubscriberImpl sub) {
    	listener.onSubscriberConnected(sub);
    			
    	if (!sub.getSubscribeToVideo()) {
    		// subscribe without video
    		setAudioOnlyView();
    	}
    }
    
    void subscriberVideoDisabled(SubscriberImpl sub, int reason) {
    	
    	// Only reason 0 sets the placeholder and notifies the listener; any other reason is
    	// ignored.
    	if (reason == 0) {
    		// subscribe without video
    		setAudioOnlyView();
    		listener.onSubscriberVideoDisabled(sub);
    	}
    }
    
    /**
     * Does nothing; audio changes need no view update.
     */
    void changeHasAudio(SubscriberImpl sub, int newValue) {
    }
    
    void changeHasVideo(SubscriberImpl sub, int newValue) {
    	// 0 shows the placeholder, 1 switches it off, and any other value does nothing.
    	if (newValue == 0) {
    		// unsubscribe video
    		setAudioOnlyView();
    	} else if (newValue == 1) {
    		// subscribe video
    		setAudioOnlyImageNative(false);
    	}
    }

	@Override
	public void setStyle(String style, String value) {
		// Styling is passed through to the renderer.
		renderer.setStyle(style, value);
	}

}
