/*
 * Fetches extended details for one session from the OpenTok REST API and copies them into public
 * string fields. The public entry point is fetch, which calls the protected constructor. The
 * constructor sends the request through TokenAuthRequest.issue, then walks from the sessions
 * element to the first session element with XPath and reads each field as text. An XPath error
 * makes fetch log and return null, while I/O errors pass through to the caller.
 */
package com.opentok.api;

import java.io.IOException;
import java.net.URL;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SessionInfo {
  private static Logger logger = LoggerFactory.getLogger("opentok-http-api");

  public String sessionId;
  public String partnerId;
  public String createDate;
  public String sessionStatus;
  public String mediaServerHostname;
  public String messagingServerHostname;

  public static SessionInfo fetch(String sessionId, String token) throws IOException {
    try {
      return new SessionInfo(sessionId, token);
    } catch (XPathExpressionException e) {
      logger.debug("get session info failed", e);
      return null;
    }
  }

  protected SessionInfo(String sessionId, String token)
      throws XPathExpressionException, IOException {
    URL url = new URL(String.format("%s/session/%s?extended=true", "https://api.opentok.com", sessionId));
    TokenAuthRequest.Response response = TokenAuthRequest.issue(url, token);
    Node nodeRoot = response.node;
    XPath xpath = response.xpath;

    // Searching for 'sessions' element
    NodeList sessionsList = (NodeList) xpath.evaluate("sessions", nodeRoot, XPathConstants.NODESET);
    // The lowercase element name is tried first, and the capitalized form is the fallback, so
    // either spelling is accepted.
    if (sessionsList.getLength() == 0) {
      sessionsList = (NodeList) xpath.evaluate("Sessions", nodeRoot, XPathConstants.NODESET);
    }
    // The assert is checked only when the JVM runs with assertions enabled.
    assert(sessionsList.getLength() > 0);
    Node sessions = sessionsList.item(0);

    // Searching for 'session' element
    NodeList session = (NodeList) xpath.evaluate("session", sessions, XPathConstants.NODESET);
    if (session.getLength() == 0) {
      session = (NodeList) xpath.evaluate("Session", sessions, XPathConstants.NODESET);
    }
    assert(session.getLength() > 0);
    Node sessionNode = session.item(0);

    // Evaluating text() as STRING yields an empty string rather than null when the child element
    // is absent.
    this.sessionId = (String) xpath.evaluate("session_id/text()",
        sessionNode, XPathConstants.STRING);
    partnerId = (String) xpath.evaluate("partner_id/text()",
        sessionNode, XPathConstants.STRING);
    createDate = (String) xpath.evaluate("create_dt/text()",
            sessionNode, XPathConstants.STRING);
    sessionStatus = (String) xpath.evaluate("session_status/text()",
        sessionNode, XPathConstants.STRING);
    mediaServerHostname = (String) xpath.evaluate("media_server_hostname/text()",
        sessionNode, XPathConstants.STRING);
    messagingServerHostname = (String) xpath.evaluate("messaging_server_hostname/text()",
        sessionNode, XPathConstants.STRING);
  }

  @Override
  public String toString() {
    // messagingServerHostname is not included in this output.
    return String.format(
      "sessionId=%s partnerId=%s createDate=%s status=%s host=%s",
      sessionId, partnerId, createDate, sessionStatus, mediaServerHostname);
  }
}
