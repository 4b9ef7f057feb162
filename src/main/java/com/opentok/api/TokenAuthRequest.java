/*
 * The token goes in the X-Token-Auth header of a GET, and any status other than 200 becomes an
 * IOException before the body is read. Otherwise the body is parsed with namespace awareness into
 * a DOM. The document comes back together with a new XPath, so callers can run their own queries.
 * Parser configuration and SAX errors are wrapped in IOException so callers handle one exception
 * type, and the connection is disconnected in finally on every path.
 */
package com.opentok.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A GET on the API, authorized by the token, whose XML answer is parsed for XPath queries.
 */
public class TokenAuthRequest {

  public static class Response {
    public Node node;
    public XPath xpath;
  }

  public static Response issue(URL url, String token) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    connection.setRequestProperty("X-Token-Auth", token);
    try {
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(url + " answered " + connection.getResponseCode());
      }
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      Response response = new Response();
      response.node = factory.newDocumentBuilder().parse(connection.getInputStream());
      response.xpath = XPathFactory.newInstance().newXPath();
      return response;
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException(e);
    } finally {
      connection.disconnect();
    }
  }
}
