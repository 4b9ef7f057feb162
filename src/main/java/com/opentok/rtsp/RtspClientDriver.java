package com.opentok.rtsp;

import com.opentok.Stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * RTSP/1.0 control of one stream on the media server: publishing announces and records a new
 * stream, playing describes and plays an existing one.
 */
public class RtspClientDriver {

    public static final int RTSP_PORT = 554;

    private final String host;
    private final Stream stream;
    private final boolean publishing;
    private Socket socket;
    private BufferedReader in;
    private Writer out;
    private int cseq;

    /**
     * Publishes a new stream on the media server.
     */
    public RtspClientDriver(String host) {
        this(host, new Stream(UUID.randomUUID().toString(), System.currentTimeMillis()), true);
    }

    /**
     * Plays the given stream from the media server.
     */
    public RtspClientDriver(String host, Stream stream) {
        this(host, stream, false);
    }

    private RtspClientDriver(String host, Stream stream, boolean publishing) {
        this.host = host;
        this.stream = stream;
        this.publishing = publishing;
    }

    public void connect() throws IOException {
        socket = new Socket(host, RTSP_PORT);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
        try {
            request(publishing ? "ANNOUNCE" : "DESCRIBE");
            request(publishing ? "RECORD" : "PLAY");
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Ends the stream's session on the media server; nothing to do when not connected.
     */
    public void teardown() throws IOException {
        if (socket == null || socket.isClosed()) {
            return;
        }
        try {
            request("TEARDOWN");
        } finally {
            socket.close();
        }
    }

    public Stream getStream() {
        return stream;
    }

    private void request(String method) throws IOException {
        out.write(method + " rtsp://" + host + "/" + stream.getStreamId() + " RTSP/1.0\r\n"
                + "CSeq: " + (++cseq) + "\r\n\r\n");
        out.flush();
        String status = in.readLine();
        String header;
        do {
            header = in.readLine();
        } while (header != null && !header.isEmpty());
        if (status == null || !status.startsWith("RTSP/1.0 200 ")) {
            throw new IOException(method + " " + stream.getStreamId() + ": " + status);
        }
    }
}
