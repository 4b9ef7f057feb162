/*
 * Stand-in for the service's media server: RTSP/1.0 control on 127.0.0.1:554, no media.
 * ANNOUNCE then RECORD publishes a stream and, once answered, tells the messaging service
 * stand-in; TEARDOWN on the publishing connection ends it; DESCRIBE and PLAY answer 404 for a
 * stream that isn't published. See README.md.
 */
package com.tokbox.standin;

import com.tokbox.rumor.client.RumorService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MediaServerStandIn {

    private final ServerSocket serverSocket;
    private final RumorService messaging;
    private final Set<String> published = ConcurrentHashMap.newKeySet();

    /** The messaging service is the one at the messaging host name that the API hands out. */
    public MediaServerStandIn(String messagingServerHostname) throws IOException {
        messaging = RumorService.at(messagingServerHostname);
        serverSocket = new ServerSocket(554, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }).start();
                    }
                } catch (IOException closed) {
                    // stop() closed the server socket
                }
            }
        }).start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        Set<String> announced = new HashSet<String>();
        try (Socket connection = socket) {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.US_ASCII));
            Writer out = new OutputStreamWriter(connection.getOutputStream(), StandardCharsets.US_ASCII);
            String request;
            while ((request = in.readLine()) != null) {
                String cseq = "";
                for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                    if (header.startsWith("CSeq:")) {
                        cseq = header.substring("CSeq:".length()).trim();
                    }
                }
                String[] parts = request.split(" ");
                String streamId = parts[1].substring(parts[1].lastIndexOf('/') + 1);
                String status = "200 OK";
                boolean recorded = false;
                if (parts[0].equals("ANNOUNCE")) {
                    announced.add(streamId);
                } else if (parts[0].equals("RECORD") && announced.contains(streamId)) {
                    recorded = published.add(streamId);
                } else if (parts[0].equals("DESCRIBE") || parts[0].equals("PLAY")) {
                    status = published.contains(streamId) ? status : "404 Not Found";
                } else if (parts[0].equals("TEARDOWN")) {
                    if (announced.contains(streamId) && published.remove(streamId)) {
                        messaging.streamDestroyed(streamId);
                    }
                } else {
                    status = parts[0].equals("RECORD") ? "455 Method Not Valid in This State" : "501 Not Implemented";
                }
                out.write("RTSP/1.0 " + status + "\r\nCSeq: " + cseq + "\r\n\r\n");
                out.flush();
                // Told once the publisher has its answer, so the stream is live before it is seen.
                if (recorded) {
                    messaging.streamCreated(streamId, System.currentTimeMillis());
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }
}
