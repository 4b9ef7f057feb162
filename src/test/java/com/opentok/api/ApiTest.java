package com.opentok.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.tokbox.standin.ApiStandIn;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class ApiTest {

    static ApiStandIn api(boolean capitalized) throws Exception {
        ApiStandIn api = new ApiStandIn("media.opentok.test", "messaging.opentok.test", capitalized);
        api.addSession("session-1", "4711");
        api.addToken("token-1", "session-1", "publisher", "user=1", "publish", "subscribe");
        return api;
    }

    @Test
    public void sessionInfoAndTokenCapabilitiesAreParsedInEitherCasing() throws Exception {
        // The same checks run first against lower-case answers, then against capitalized ones.
        for (boolean capitalized : new boolean[] { false, true }) {
            ApiStandIn api = api(capitalized);
            try {
                SessionInfo info = SessionInfo.fetch("session-1", "token-1");
                assertEquals("session-1", info.sessionId);
                assertEquals("4711", info.partnerId);
                assertEquals("active", info.sessionStatus);
                assertEquals("media.opentok.test", info.mediaServerHostname);
                assertEquals("messaging.opentok.test", info.messagingServerHostname);
                TokenCapabilities capabilities = TokenCapabilities.fetch("token-1");
                assertEquals("session-1", capabilities.sessionId);
                assertEquals("4711", capabilities.partnerId);
                assertEquals("publisher", capabilities.role);
                assertEquals("user=1", capabilities.connectionData);
                assertEquals(Arrays.asList("publish", "subscribe"), capabilities.permissions);
                // The expiry must be 86400 seconds (one day) after creation; both times arrive as
                // numeric strings.
                assertEquals(Long.parseLong(capabilities.createTime) + 86400,
                        Long.parseLong(capabilities.expireTime));
            } finally {
                api.stop();
            }
        }
    }

    @Test
    public void refusedRequestsAreNotParsed() throws Exception {
        ApiStandIn api = api(false);
        try {
            try {
                SessionInfo.fetch("unknown-session", "token-1");
                fail("an unknown session was parsed");
            } catch (IOException expected) {
            }
            // An unknown token gives null rather than an exception, unlike the unknown session
            // above.
            assertNull(TokenCapabilities.fetch("another-token"));
        } finally {
            api.stop();
        }
    }
}
