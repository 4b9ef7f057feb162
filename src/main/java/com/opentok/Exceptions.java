/*
 * An unchecked exception that carries a domain string and a code string, and builds its message by
 * mapping that pair to a fixed human-readable description. The constructor runs the static lookup
 * before it stores the two strings, so a pair the lookup cannot resolve stops construction. The
 * stored strings are later returned unchanged by the two getters. A static logger named
 * opentok-exceptions is shared by all instances.
 */
package com.opentok;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exceptions extends RuntimeException {
	protected static Logger logger = LoggerFactory
	.getLogger("opentok-exceptions");
  /**
   * The raw domain name as passed in, which must exactly match, case included, the name of an
   * ErrorDomain constant, or construction fails.
   */
  protected String domainError;
  protected String codeError;
  private static final long serialVersionUID = 6068905848577459678L;

  public Exceptions(String domainError, String codeError){
    // The description is computed before the fields are set because super must come first. An
    // unrecognised domain or code makes valueOf throw IllegalArgumentException here, and a null
    // one throws NullPointerException, so no instance is created.
    super(getErrorDescription(domainError, codeError));
    this.domainError = domainError;
    this.codeError = codeError;
  }
  
  /**
   * The constant names are the accepted domain strings, resolved with valueOf, so renaming a
   * constant changes which strings are valid.
   */
  enum ErrorDomain {
    SessionErrorDomain,
    PublisherErrorDomain,
    SubscriberErrorDomain
  }
  
  enum SessionErrorCode {
    AuthorizationFailure,
    InvalidSessionId,
    ConnectionFailed,
    NoMessagingServer,
    SDKUpdateRequired,
    ConnectionRefused,
    SessionStateFailed,
    UnknownServerError,
    SessionConnectionTimeout,
    SessionCompatibilityMismatch
  }
  
  enum PublisherErrorCode {
    MediaPublished,
    UserDeniedCameraAccess,
    SessionDisconnected
  }

  /**
   * FailedTrackMedia is accepted by valueOf but has no case in getErrorDescription, so
   * SubscriberErrorDomain with FailedTrackMedia gives a null description and a null exception
   * message.
   */
  enum SubscriberErrorCode {
    FailedToConnect,
    ConnectionTimedOut,
    NoStreamMedia,
    InitializationFailure,
    InvalidStreamType,
    SelfSubscribeFailure,
    UnknownCodecType,
    // no description is given for this code
    FailedTrackMedia
  }


  /**
   * Method that try to describe in detail the error reported
   * @param domain The error domain
   * @param code The error code
   * @return String with error description, or null if none is known
   */
  public static String getErrorDescription(String domain, String code){
    String description = null;

    // A code is resolved only against the enum of the matched domain. For example,
    // PublisherErrorDomain with InvalidSessionId throws IllegalArgumentException, because that
    // name exists only in SessionErrorCode.
    switch (ErrorDomain.valueOf(domain)) {

    case SessionErrorDomain:
      switch (SessionErrorCode.valueOf(code)) {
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
        description = "SDK Update Required - A new version of the OpenTok SDK is available and required to connect to this session. ";
        break;

      case ConnectionRefused:
        description = "Connection Refused - A socket could not be opened to the messaging server. Check that outbound ports 5560 is accessible.";
        break;

      case SessionStateFailed:
        description = "Session State Failed - The connection timed out while attempting to get the session's state.";
        break;

      case UnknownServerError:
        description = "The client was unable to communicate with the server, possibly due to a version incompatibility.";
        break;

      case SessionConnectionTimeout:
        description = "Session Connection Timeout - The connection timed out while attempting to connect to the session.";
        break;

      case SessionCompatibilityMismatch:
        description = "Session Compatibility Mismatch - There was a mismatch with the session's capabilities. You're likely trying to connect iOS to a P2P Flash session on the web.";
        break;
      }
      // Each outer case needs its break. Without it, control would fall into the next domain and
      // call that domain's valueOf on the same code, which throws unless the name also exists
      // there.
      break;


    case PublisherErrorDomain:
      switch (PublisherErrorCode.valueOf(code)) {
      case MediaPublished:
        description = "Media Published - The publisher must publish audio or video.";
        break;
      case UserDeniedCameraAccess:
        description = "User Denied Camera Access - User denied access to the camera. Publisher is not accepted";
        break;
      case SessionDisconnected:
        description = "Session Disconnected - The session was disconnected while publishing.";
        break;
      }
      break;

    case SubscriberErrorDomain:
      switch (SubscriberErrorCode.valueOf(code)) {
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
      }
      break;
    }
    // Null is returned only when a code is valid for its domain but has no case, which is how
    // FailedTrackMedia ends up here.
    return description;
  }
  
  /**
   * Returns the domain string exactly as it was given to the constructor.
   */
  public String getDomainError() {
    return domainError;
  }

  public String getCodeError() {
    return codeError;
  }

}
