/*
 * Asks the OpenTok validate endpoint what a token allows and stores the result: session, partner,
 * create and expire times, role, connection data and permission names. fetch wraps the protected
 * constructor. The constructor issues the request through TokenAuthRequest.issue, then descends
 * from the tokens element to the first token element. As in session lookup, it accepts either
 * lowercase or capitalized element names. fetch catches both XPath and I/O exceptions, logs them,
 * prints them and returns null, so callers see null rather than an exception for those failures.
 */
package com.opentok.api;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TokenCapabilities {

  protected static Logger logger = LoggerFactory.getLogger("api-capabilities");

  public String sessionId;
  public String partnerId;
  public String createTime;
  public String expireTime;
  public String role;
  public String connectionData;
  public List<String> permissions;

  /**
   * Although the method declares IOException, any IOException from the constructor is caught
   * below, and null is returned instead.
   */
  public static TokenCapabilities fetch(String token) throws IOException {
    try {
      return new TokenCapabilities(token);
    } catch (XPathExpressionException e) {
      logger.debug("get token capabilities failed", e);
      e.printStackTrace();
    } catch (IOException e) {
      logger.debug("get session info failed", e);
      e.printStackTrace();

    }
    return null;
  }

  protected TokenCapabilities(String token) throws XPathExpressionException, IOException{
    // The token is not part of the URL; TokenAuthRequest.issue receives it separately.
    URL url = new URL(String.format("%s/token/validate", "https://api.opentok.com"));
    TokenAuthRequest.Response response = TokenAuthRequest.issue(url, token);
    Node nodeRoot = response.node;
    XPath xpath = response.xpath;

    // Searching for 'tokens' element
    NodeList tokensList = (NodeList) xpath.evaluate("tokens", nodeRoot, XPathConstants.NODESET);
    // The capitalized tag is used only when no lowercase tokens child exists.
    if (tokensList.getLength() == 0) {
      tokensList = (NodeList) xpath.evaluate("Tokens", nodeRoot, XPathConstants.NODESET);
    }
    assert(tokensList.getLength() > 0);
    Node tokens = tokensList.item(0);

    // Searching for 'token' element
    NodeList tokenList = (NodeList) xpath.evaluate("token", tokens, XPathConstants.NODESET);
    if (tokenList.getLength() == 0) {
      tokenList = (NodeList) xpath.evaluate("Token", tokens, XPathConstants.NODESET);
    }
    assert(tokenList.getLength() > 0);
    // Only the first token element is read, even if the response holds several.
    Node tokenNode = tokenList.item(0);

    sessionId = (String) xpath.evaluate( "session_id/text()",
        tokenNode, XPathConstants.STRING );
    partnerId = (String) xpath.evaluate( "partner_id/text()",
        tokenNode, XPathConstants.STRING );
    createTime = (String) xpath.evaluate( "create_time/text()",
        tokenNode, XPathConstants.STRING);
    expireTime = (String) xpath.evaluate( "expire_time/text()",
        tokenNode, XPathConstants.STRING);
    role = (String) xpath.evaluate( "role/text()",
        tokenNode, XPathConstants.STRING);
    connectionData = (String) xpath.evaluate( "connection_data/text()",
        tokenNode, XPathConstants.STRING);

    NodeList permissionsNode = (NodeList)xpath.evaluate("permissions/*",
        tokenNode, XPathConstants.NODESET );

    // The list is created even when no permissions element exists, so it is empty rather than null
    // in that case.
    permissions = new LinkedList<String>();

    if ( permissionsNode != null ) {
      for ( int i = 0; i < permissionsNode.getLength(); ++i ) {
        Node permission = permissionsNode.item(i);
        // The local name is the element's tag without any namespace prefix.
        permissions.add(permission.getLocalName());
      }
    }

  }

  @Override
  public String toString() {
    return String.format(
        "sessionId=%s partnerId=%s createTime=%s expireTime=%s role=%s connectionData=%s "
            + "permissions=%s",
        sessionId, partnerId, createTime, expireTime, role, connectionData, permissions);
  }
}
