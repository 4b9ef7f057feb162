package com.opentok.example;

import com.tokbox.standin.ApiStandIn;
import com.tokbox.standin.MediaServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs two apps under Robolectric against the stand-ins: A connects and publishes, B connects and
 * subscribes to A's stream; A leaves, then B; last, a connect with a wrong API key.
 * Run with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static final String API_KEY = "1127";
    static final String SESSION_ID = "example-session";

    @Test
    public void run() throws Exception {
        ApiStandIn api = new ApiStandIn("media.opentok.test", "messaging.opentok.test", false);
        MediaServerStandIn mediaServer = new MediaServerStandIn("messaging.opentok.test");
        api.addSession(SESSION_ID, API_KEY);
        // Token A carries both publish and subscribe permissions and token B only subscribe; the
        // text after the role is the connection data.
        api.addToken("token-a", SESSION_ID, "publisher", "name=A", "publish", "subscribe");
        api.addToken("token-b", SESSION_ID, "subscriber", "name=B", "subscribe");
        try {
            ExampleActivity a = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            ExampleActivity b = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            a.name = "A";
            b.name = "B";
            // B subscribes from its own onSessionDidReceiveStream callback, so the later
            // "subscriber connected" needs no subscribe call here.
            b.subscribeToStreams = true;

            a.connect(SESSION_ID, "token-a", API_KEY);
            a.await("session connected");
            a.publish();
            a.await("publisher streaming started");
            // A's session also receives the stream that A itself published.
            a.await("received stream");
            // B connects after the stream already exists and is still told of it when it joins.
            b.connect(SESSION_ID, "token-b", API_KEY);
            b.await("received stream");
            b.await("subscriber connected");

            a.session.disconnect();
            a.await("session disconnected");
            // Disconnecting A's session also unpublishes A's stream, so B sees it dropped.
            b.await("dropped stream");
            b.session.disconnect();
            b.await("session disconnected");

            // A wrong API key makes the session report an error event rather than throw from
            // connect.
            b.connect(SESSION_ID, "token-b", "another-key");
            b.await("session error");
        } finally {
            api.stop();
            mediaServer.stop();
        }
    }
}
