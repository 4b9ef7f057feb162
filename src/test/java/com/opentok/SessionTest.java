package com.opentok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.opentok.example.ExampleActivity;
import com.tokbox.standin.ApiStandIn;
import com.tokbox.standin.MediaServerStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    static final String API_KEY = "4711";
    static final String SESSION_ID = "session-1";
    static ApiStandIn api;
    static MediaServerStandIn mediaServer;

    @BeforeClass
    public static void startStandIns() throws Exception {
        // The last argument is the casing flag that ApiTest calls capitalized; false selects the
        // lower-case answers.
        api = new ApiStandIn("media.opentok.test", "messaging.opentok.test", false);
        mediaServer = new MediaServerStandIn("messaging.opentok.test");
        api.addSession(SESSION_ID, API_KEY);
        api.addToken("token-1", SESSION_ID, "publisher", "user=1", "publish", "subscribe");
        // Token 2 lacks the publish permission.
        api.addToken("token-2", SESSION_ID, "subscriber", "user=2", "subscribe");
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        api.stop();
        mediaServer.stop();
    }

    static ExampleActivity app(String name) {
        ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        app.name = name;
        return app;
    }

    static ExampleActivity connected(String name, String token) throws InterruptedException {
        ExampleActivity app = app(name);
        app.connect(SESSION_ID, token, API_KEY);
        app.await("session connected");
        return app;
    }

    static String published(ExampleActivity app) throws InterruptedException {
        app.publish();
        app.await("publisher streaming started");
        // The ID is read after streaming starts and matches the IDs in the received and dropped
        // events.
        return app.publisher.getStreamId();
    }

    @Test
    public void connectGivesTheConnectionHandedToTheMessagingClient() throws Exception {
        ExampleActivity app = connected("A", "token-1");
        // The session must expose the ID it gave the messaging client as its Connection's ID.
        assertEquals(app.session.connectionId, app.session.getConnection().getConnectionId());
        // The connection data comes from token 1.
        assertEquals("user=1", app.session.getConnection().getData());
        app.session.disconnect();
        app.await("session disconnected");
    }

    @Test
    public void wrongApiKeyOrUnknownSessionIsAuthorizationFailure() throws Exception {
        ExampleActivity app = app("A");
        app.connect(SESSION_ID, "token-1", "another-key");
        // The full prefix also checks the message text built from the error code's title.
        app.await("session error: Authorization Failure");
        // The app is disconnected before it is reused for the next connect.
        app.session.disconnect();
        app.await("session disconnected");
        // An unknown session must give the same authorization failure as a wrong key.
        app.connect("unknown-session", "token-1", API_KEY);
        app.await("session error: Authorization Failure");
    }

    @Test
    public void publishedStreamReachesEachSessionAndDropsWhenUnpublished() throws Exception {
        ExampleActivity a = connected("A", "token-1");
        ExampleActivity b = connected("B", "token-2");
        String streamId = published(a);
        // The publisher's own session also receives the stream.
        a.await("received stream " + streamId);
        b.await("received stream " + streamId);
        // Unpublishing alone, without leaving the session, drops the stream in both sessions.
        a.publisher.disconnect();
        a.await("publisher disconnected");
        a.await("dropped stream " + streamId);
        b.await("dropped stream " + streamId);
        a.session.disconnect();
        b.session.disconnect();
    }

    @Test
    public void cameraIdMustBeOneTheDeviceHas() throws Exception {
        // ShadowCamera registers two cameras, so Camera.getNumberOfCameras gives 2 in this test.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        ExampleActivity app = connected("A", "token-1");
        Publisher publisher = app.session.createPublisher();
        // The listener must be set because setCameraId calls it directly.
        publisher.setListener(app);
        // ID 2 is out of range with two cameras, so the call gives false and sends no event.
        assertFalse(publisher.setCameraId(2));
        assertTrue(publisher.setCameraId(1));
        app.await("publisher camera 1");
        // Starting from camera 1, (1 + 1) % 2 gives camera 0.
        publisher.swapCamera();
        app.await("publisher camera 0");
        assertEquals(0, publisher.getCameraId());
        app.session.disconnect();
    }

    @Test
    public void subscriberPlaysAPublishedStreamAndFailsOnOneThatEnded() throws Exception {
        ExampleActivity a = connected("A", "token-1");
        ExampleActivity b = connected("B", "token-2");
        String streamId = published(a);
        b.await("received stream " + streamId);
        b.subscribe(b.stream);
        b.await("subscriber connected to stream " + streamId);
        b.subscriber.disconnect();
        long start = System.currentTimeMillis();
        // This new Stream has the same ID but a creation time one minute old; subscribing must
        // still succeed, and within three seconds.
        b.subscribe(new Stream(streamId, start - 60000));
        b.await("subscriber connected to stream " + streamId);
        assertTrue("a minute-old stream waited", System.currentTimeMillis() - start < 3000);
        b.subscriber.disconnect();
        a.publisher.disconnect();
        // The test waits for the drop so the stream is gone before the next subscribe tries it.
        b.await("dropped stream " + streamId);
        // b.stream still holds the dropped stream, so this subscription is expected to fail.
        b.subscribe(b.stream);
        b.await("subscriber failed: Failed To Connect");
        a.session.disconnect();
        b.session.disconnect();
    }

    @Test
    public void disconnectStopsPublishersAndSubscribersAndTellsTheListener() throws Exception {
        ExampleActivity a = connected("A", "token-1");
        ExampleActivity b = connected("B", "token-2");
        // This is set before A publishes, so B subscribes from its own callback.
        b.subscribeToStreams = true;
        String streamId = published(a);
        b.await("subscriber connected to stream " + streamId);
        b.session.disconnect();
        b.await("session disconnected");
        a.session.disconnect();
        // A's session disconnect must also stop its publisher and report it.
        a.await("publisher disconnected");
        a.await("session disconnected");
    }
}
