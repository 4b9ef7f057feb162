/*
 * Carries SDK failures as a checked exception tagged with a domain, telling which component
 * failed, and a code, telling what went wrong. The constructor turns the code into a
 * human-readable message through the static lookup, so every instance's message comes from the
 * code alone. Session reports connect failures with the session domain (unknown server,
 * authorization failure, no messaging server), and Subscriber reports a failed delayed connect
 * with the subscriber domain and the failed-to-connect code; callers recover both through the two
 * getters.
 */
package com.opentok;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpentokException extends Exception {

    private static final long serialVersionUID = -1817330380317531014L;
    protected static Logger logger = LoggerFactory.getLogger("opentok-exceptions");
    protected Domain errorDomain;
    protected ErrorCode errorCode;

    /**
     * Available domains from which an error can occur
     */
    public enum Domain {
        /**
         * Tells callers which component raised the error; only the session and subscriber domains
         * are used by the session and subscriber code in this document.
         */
        SessionErrorDomain, PublisherErrorDomain, SubscriberErrorDomain,
    }

    /**
     * Available codes for errors that can occur
     */
    public enum ErrorCode {
        /**
         * Each constant has its own case in the description switch below; a constant added without
         * a case produces an exception whose message is null.
         */
        AuthorizationFailure,
        InvalidSessionId,
        ConnectionFailed,
        NoMessagingServer,
        SDKUpdateRequired,
        ConnectionRefused,
        SessionStateFailed,
        UnknownServerError,
        SessionConnectionTimeout,
        SessionCompatibilityMismatch,
        MediaPublished,
        UserDeniedCameraAccess,
        SessionDisconnected,
        FailedToConnect,
        ConnectionTimedOut,
        NoStreamMedia,
        InitializationFailure,
        InvalidStreamType,
        SelfSubscribeFailure,
        UnknownCodecType,
        FailedTrackMedia,
    }

    public OpentokException(Domain errorDomain, ErrorCode errorCode) {
        // The description is computed before the fields are set because the superclass constructor
        // must run first; a null error code fails here, since a switch on a null enum throws a
        // NullPointerException.
        super(getErrorDescription(errorCode));
        this.errorDomain = errorDomain;
        this.errorCode = errorCode;
    }

    /**
     * Static so the constructor can call it before the object exists, and public so callers can
     * show the text for a code without building an exception.
     */
    public static String getErrorDescription(ErrorCode errorCode) {
        // Stays null only for a code that has no case below; all 21 current constants are covered,
        // so each of them yields non-null text.
        String description = null;
        // Each case assigns its text and breaks, so exactly one description is chosen; for
        // example, AuthorizationFailure, which Session raises when the partner ID differs from the
        // API key, takes the first case.
        switch (errorCode) {
            case AuthorizationFailure:
                description = "Authorization Failure - Invalid credentials were provided.";
                break;
            case InvalidSessionId:
                description = "Invalid Session Id - An invalid session ID was provided.";
                break;
            case ConnectionFailed:
                description = "Connection Failed - The session failed to connect.";
                break;
            case NoMessagingServer:
                description = "No Messaging Server - There was an error connecting to the messaging server.";
                break;
            case SDKUpdateRequired:
                description = "SDK Update Required - A new version of the OpenTok SDK is "
                        + "available and required to connect to this session. ";
                break;
            case ConnectionRefused:
                description = "Connection Refused - A socket could not be opened to the messaging server. Check that outbound ports 5560 is accessible.";
                break;
            case SessionStateFailed:
                description = "Session State Failed - The connection timed out while attempting to get the session's state.";
                break;
            case UnknownServerError:
                description = "The client was unable to communicate with the server, "
                        + "possibly due to a version incompatibility.";
                break;
            case SessionConnectionTimeout:
                description = "Session Connection Timeout - The connection timed out while attempting to connect to the session.";
                break;
            case SessionCompatibilityMismatch:
                description = "Session Compatibility Mismatch - There was a mismatch with the session's capabilities. You're likely trying to connect iOS to a P2P Flash session on the web.";
                break;
            case MediaPublished:
                description = "Media Published - The publisher must publish audio or video.";
                break;
            case UserDeniedCameraAccess:
                description = "User Denied Camera Access - User denied access to the camera. Publisher is not accepted";
                break;
            case SessionDisconnected:
                description = "Session Disconnected - The session was disconnected while publishing.";
                break;
            case FailedToConnect:
                description = "Failed To Connect - The subscriber failed to connect to the stream.";
                break;
            case ConnectionTimedOut:
                description = "Connection Timed Out - The subscriber timed out.";
                break;
            case NoStreamMedia:
                description = "No Stream Media - The stream contains no media that can be subscribed to.";
                break;
            case InitializationFailure:
                description = "Initialization Failure - The subscriber failed to initialize properly";
                break;
            case InvalidStreamType:
                description = "Invalid Stream Type - The stream type is not currently supported by this version of the SDK.";
                break;
            case SelfSubscribeFailure:
                description = "Self Subscribe Failure - This version of the SDK cannot subscribe to its own streams.";
                break;
            case UnknownCodecType:
                description = "Unknown Codec Type - This codec type is unknown. The SDK used codecs are: H264 for video and SPEEX for audio";
                break;
            case FailedTrackMedia:
                description = "Missing Media on Stream - An audio or video track was expected but not found";
                break;
        }
        return description;
    }

    /**
     * Returns the domain given at construction, which is never changed afterwards by the code
     * shown.
     */
    public Domain getErrorDomain() {
        return errorDomain;
    }

    /**
     * Returns the code that also chose this exception's message, so the two always agree.
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

}
