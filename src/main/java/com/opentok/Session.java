package com.opentok;

import android.app.Activity;
import android.content.Context;

import com.opentok.api.SessionInfo;
import com.opentok.api.TokenCapabilities;
import com.opentok.client.DeviceInfo;
import com.opentok.impl.SessionImpl;
import com.opentok.runtime.Workers;
import com.tokbox.rumor.client.IOpentokRumorClientHandler;
import com.tokbox.rumor.client.OpentokRumorClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an OpenTok session
 */
public abstract class Session {

    protected static Logger logger = LoggerFactory.getLogger("opentok-session");

    /**
     * Implement this interface to receive session events and errors
     */
    public interface Listener {
        /**
         * Listener callback for when the {@link Session} connects
         *
         */
        public void onSessionConnected();

        /**
         * Listener callback for when the {@link Session} disconnects
         *
         */
        public void onSessionDisconnected();

        /**
         * Listener callback for when the {@link Session} finds a new stream
         *
         * @param stream The newly discovered stream
         */
        public void onSessionDidReceiveStream(Stream stream);

        /**
         * Listener callback for when the {@link Session} loses a stream
         *
         * @param stream The newly lost stream
         */
        public void onSessionDidDropStream(Stream stream);

        /**
         * Listener callback for when the {@link Session} encounters an error
         *
         * @param exception The error encountered
         */
        public void onSessionError(Exception exception);
    }

    protected String apiKey;
    protected String token;
    protected String sessionId;
    protected String deviceId;
    protected String connectionId;
    protected ConcurrentHashMap<Stream, Subscriber> activeSubscribers;
    protected Set<Publisher> activePublishers;
    protected HashSet<String> activeStreamIds;
    protected OpentokRumorClient opentokRumorClient;
    protected IOpentokRumorClientHandler rumorClientHandler;
    protected Listener listenerDelegate;
    protected TokenCapabilities capabilities;
    protected SessionInfo sessionInfo;
    protected Connection connection;

    /**
     * Returns an OpenTok session object for the specified session ID and token.
     * 
     * @param context
     *            The application context
     * @param sessionId
     *            The current session ID
     * @param token
     *            The current token granting access to the current session
     * @param apiKey
     *            The current OpenTok API key
     * @param listener
     *            A listener for this session instance
     * @return An OpenTok session object
     */
    public static Session newInstance(Context context, String sessionId,
            String token, String apiKey, Session.Listener listener) {
        // Stored before the Activity cast, so the application context is already set even if the
        // cast below throws.
        DeviceInfo.setApplicationContext(context.getApplicationContext());
        // The listener must be an Activity; any other Listener throws ClassCastException here.
        DeviceInfo.setActivity((Activity) listener);
        return new SessionImpl(context,
                sessionId, token, apiKey, listener);
    }

    protected Session(String sessionId, String token, String apiKey) {
        this.sessionId = sessionId;
        this.token = token;
        this.apiKey = apiKey;
        // A fresh random ID per Session object. It is passed to the messaging client in connect.
        connectionId = UUID.randomUUID().toString();
        deviceId = DeviceInfo.getOpenTokDeviceIdentifier();
        // Iterating this wrapper requires holding its lock, which disconnect does.
        activePublishers = Collections.synchronizedSet(new HashSet<Publisher>());
        activeSubscribers = new ConcurrentHashMap<Stream, Subscriber>();
        activeStreamIds = new HashSet<String>();
    }

    /**
     * Starts the connection process, reporting failures through onSessionError on
     * the delegate
     */
    public void connect() {
        try {
            // Assigns the field. If a later call fails with an IOException other than
            // UnknownHostException, the value from an earlier successful fetch stays in place.
            sessionInfo = SessionInfo.fetch(sessionId, token);
        } catch (UnknownHostException uhe) {
            logger.debug("unknown host: " + uhe.getMessage());
            listenerDelegate.onSessionError(
                    new OpentokException(OpentokException.Domain.SessionErrorDomain,
                            OpentokException.ErrorCode.UnknownServerError));
            // An unknown host stops the connection with UnknownServerError. Other IOExceptions
            // fall through, and a null sessionInfo then reports AuthorizationFailure.
            return;
        } catch (IOException e) {
            // this is an error in SessionInfo, we do not interrupt the connection
            logger.debug("get session info failed", e);
        }

        // no session info or incorrect partnerId
        if (sessionInfo == null || !sessionInfo.partnerId.equals(apiKey)) {
            // Also covers a reachable session whose partnerId differs from the apiKey given to
            // newInstance.
            listenerDelegate.onSessionError(new OpentokException(
                    OpentokException.Domain.SessionErrorDomain,
                    OpentokException.ErrorCode.AuthorizationFailure));
            return;
        }

        // if we cant fetch capabilities, then we dont drop the session
        try {
            // On failure capabilities keeps its previous value, null on a first attempt, and
            // connecting continues.
            capabilities = TokenCapabilities.fetch(token);
        } catch (IOException e) {
            // this is an error in TokenCapabilities, we do not interrupt the connection
            logger.debug("get token capabilities failed", e);
        }

        // The list always holds exactly one host, the messaging server from sessionInfo.
        List<String> messagingServerList = Arrays.asList(sessionInfo.messagingServerHostname);

        // A new client on every connect, bound to this session's handler and connection ID. One
        // left from an earlier connect is terminated first.
        if (opentokRumorClient != null) {
            opentokRumorClient.terminate();
        }
        opentokRumorClient = new OpentokRumorClient(rumorClientHandler, messagingServerList, connectionId,
                sessionInfo.mediaServerHostname);
        opentokRumorClient.setMessageVersionMode(OpentokRumorClient.MessageVersion.Legacy);
        // use broker bind address
        opentokRumorClient.setBindAddress(sessionInfo.mediaServerHostname);

        try {
            // Only an interrupt is reported, as NoMessagingServer. Reaching the end of connect
            // does not mean the session is connected.
            opentokRumorClient.connectRumorClient();
        } catch (InterruptedException e) {
            e.printStackTrace();
            listenerDelegate.onSessionError(new OpentokException(
                    OpentokException.Domain.SessionErrorDomain,
                    OpentokException.ErrorCode.NoMessagingServer));
        }
    }

    /**
     * Disconnects all active publishers and subscribers, terminates the messaging client
     * and then notifies the delegate
     */
    public void disconnect() {
        // Disconnect all active publishers
        LinkedList<Publisher> publishersCopy = new LinkedList<Publisher>();
        // Snapshot and clear under the set's lock, then disconnect outside it. Each publisher's
        // disconnect then runs without the lock held and cannot disturb this iteration.
        synchronized (activePublishers) {
            for (Publisher publisher : activePublishers) {
                publishersCopy.add(publisher);
            }
            activePublishers.clear();
        }

        for (Publisher publisher : publishersCopy)
            publisher.disconnect();

        // Disconnect all active subscribers
        LinkedList<Subscriber> subscribersCopy = new LinkedList<Subscriber>();
        // Same snapshot-then-clear order as for publishers, so every subscriber is disconnected
        // after the map is emptied.
        synchronized (activeSubscribers) {
            for (Map.Entry<Stream, Subscriber> entry : activeSubscribers.entrySet()) {
                subscribersCopy.add(entry.getValue());
            }
            activeSubscribers.clear();
        }

        for (Subscriber subscriber : subscribersCopy)
            subscriber.disconnect();

        // Runs after every publisher and subscriber has been told to disconnect. There is no client
        // when connect never reached the messaging server.
        if (opentokRumorClient != null) {
            opentokRumorClient.terminate();
        }
        // Set to null so the next connect builds a fresh client.
        opentokRumorClient = null;

        // onSessionDisconnected is queued on the shared executor, so it arrives on a worker
        // thread, after disconnect has returned or at the same time.
        Workers.getScheduledExecutorService().submit(new Runnable() {
            @Override
            public void run() {
                listenerDelegate.onSessionDisconnected();
            }
        });
    }

    /**
     * Returns a publisher for this session.
     * 
     * 
     * @return The publisher for this session
     */
    abstract public Publisher createPublisher();

    /**
     * Returns a subscriber for a {@link Stream} associated with this subscription.
     *
     * @param stream The stream to subscribe to
     * @return A new subscriber with the specified stream
     */
    abstract public Subscriber createSubscriber(Stream stream);

    //
    // Getters and Setters
    //

    /**
     * Returns the unique ID of this session
     * 
     * @return The unique ID of this session
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns this session's connection
     * 
     * @return The connection
     */
    public Connection getConnection() {
        return connection;
    }
}
