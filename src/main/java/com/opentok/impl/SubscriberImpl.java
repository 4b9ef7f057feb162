package com.opentok.impl;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import com.opentok.Stream;
import com.opentok.Subscriber;
import com.opentok.rtsp.RtspClientDriver;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays a stream of the session from its media server.
 */
public class SubscriberImpl extends Subscriber {

    private static Logger logger = LoggerFactory.getLogger("opentok-subscriber");

    private final Context context;
    private View view;

    public SubscriberImpl(SessionImpl session, Context context, String mediaServerHostname,
            Stream stream) {
        super(stream);
        this.session = session;
        this.context = context;
        rtspClientDriver = new RtspClientDriver(mediaServerHostname, stream);
    }

    /**
     * A plain view: the media pipeline that would draw the stream into it is not built.
     */
    @Override
    public View getView() {
        if (view == null) {
            view = new SurfaceView(context);
        }
        return view;
    }

    @Override
    public void disconnect() {
        try {
            rtspClientDriver.teardown();
        } catch (IOException e) {
            logger.debug("stop failed", e);
        }
    }
}
