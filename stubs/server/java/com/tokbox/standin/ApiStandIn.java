/*
 * Stand-in for the service's HTTPS API on 127.0.0.1:443, with the default SSL context (the
 * build's keystore): session details at /session/<id> and token validation at /token/validate,
 * as XML, for the sessions and tokens given to it; 404 for another session or path, 403 for
 * another token. See README.md.
 */
package com.tokbox.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public class ApiStandIn {

    private static class Token {
        String sessionId;
        String role;
        String connectionData;
        long createTime = System.currentTimeMillis() / 1000;
        String[] permissions;
    }

    private static final long TOKEN_LIFETIME_SECONDS = 24 * 60 * 60;

    private final HttpsServer server;
    private final String mediaServerHostname;
    private final String messagingServerHostname;
    /** The older API's element names: Sessions/Session and Tokens/Token. */
    private final boolean capitalized;
    private final Map<String, String> partnerIds = new ConcurrentHashMap<String, String>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();

    public ApiStandIn(String mediaServerHostname, String messagingServerHostname, boolean capitalized)
            throws IOException, GeneralSecurityException {
        this.mediaServerHostname = mediaServerHostname;
        this.messagingServerHostname = messagingServerHostname;
        this.capitalized = capitalized;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public void addSession(String sessionId, String partnerId) {
        partnerIds.put(sessionId, partnerId);
    }

    public void addToken(String token, String sessionId, String role, String connectionData,
            String... permissions) {
        Token details = new Token();
        details.sessionId = sessionId;
        details.role = role;
        details.connectionData = connectionData;
        details.permissions = permissions;
        tokens.put(token, details);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String sessionId = path.startsWith("/session/") ? path.substring("/session/".length()) : null;
        Token token = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token-Auth")));
        String body = null;
        int status = 403;
        if (sessionId == null && !path.equals("/token/validate")
                || sessionId != null && !partnerIds.containsKey(sessionId)) {
            status = 404;
        } else if (token != null && sessionId != null && sessionId.equals(token.sessionId)) {
            body = element(capitalized ? "Sessions" : "sessions", element(capitalized ? "Session" : "session",
                    element("session_id", sessionId)
                    + element("partner_id", partnerIds.get(sessionId))
                    + element("create_dt", String.valueOf(token.createTime))
                    + element("session_status", "active")
                    + element("media_server_hostname", mediaServerHostname)
                    + element("messaging_server_hostname", messagingServerHostname)));
        } else if (token != null && sessionId == null) {
            String permissions = "";
            for (String permission : token.permissions) {
                permissions += "<" + permission + "/>";
            }
            body = element(capitalized ? "Tokens" : "tokens", element(capitalized ? "Token" : "token",
                    element("session_id", token.sessionId)
                    + element("partner_id", partnerIds.get(token.sessionId))
                    + element("create_time", String.valueOf(token.createTime))
                    + element("expire_time", String.valueOf(token.createTime + TOKEN_LIFETIME_SECONDS))
                    + element("role", token.role)
                    + element("connection_data", token.connectionData)
                    + element("permissions", permissions)));
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(body == null ? status : 200, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String element(String name, String content) {
        return "<" + name + ">" + content + "</" + name + ">";
    }
}
