package com.opentok.clientevents;

import com.opentok.client.DeviceInfo;
import com.opentok.impl.PublisherImpl;
import com.opentok.impl.SessionImpl;
import com.opentok.impl.SubscriberImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build flat string maps describing a Reportable and POST them form-encoded to
 * the logging server. Send failures are logged here and never reach the caller as IOException.
 */
public class ClientLogger {
    private static Logger logger = LoggerFactory.getLogger("opentok-clientlogging");

    private static final String BASE_URL = "https://logging.example";

    /**
     * Sends a quality of service log message to the logging server.
     * @param reportData The report to send.
     */
    public static void sendQoS(Map<String, String> reportData) {
        // Only IOException is caught. Any other exception raised while building or sending the
        // body still propagates to the caller.
        try {
            // False means the server answered with a status other than exactly 200, including
            // other 2xx codes.
            if (!sendClientPayload(reportData, "/prod/logging/ClientQos")) {
                logger.warn("server rejected client qos");
            } else {
                logger.trace(String.format("sent client qos %s",
                        reportData.toString()));
            }
        } catch(IOException e) { // Log and swallow exceptions.
            logger.error("client qos logging failed ", e);
        }
    }


    /**
     * Sends a client event log message to the logging server.
     * @param reportData The report to send.
     */
    public static void sendClientEvent(Map<String, String> reportData) {
        try {
            if (!sendClientPayload(reportData, "/prod/logging/ClientEvent")) {
                logger.warn("server rejected client event");
            } else {
                logger.trace(String.format("sent client event : %s",
                            reportData.toString()));
            }
        } catch(IOException e) {
            // Log and swallow exceptions.
            logger.error("client event logging failed", e);
        }
    }

    /**
     * Builds a body of key=value pairs, each followed by '&', so a non-empty body always ends with
     * '&'. For example, {a: "x y"} gives "a=x+y&", and an empty map sends an empty body. Returns
     * true only for status 200. Connection and I/O failures surface as IOException.
     */
    private static boolean sendClientPayload(Map<String, String> payload,
            String path) throws IOException {
        StringBuffer requestBody = new StringBuffer();

        for (Map.Entry<String, String> p : payload.entrySet()) {
            // Keys and values are encoded separately, so an '&' or '=' inside them cannot split or
            // merge pairs.
            requestBody.append(String.format("%s=%s&",
                        URLEncoder.encode(p.getKey(), "UTF-8"),
                        URLEncoder.encode(p.getValue(), "UTF-8")));
        }
        // The path is appended with no separator, so it must start with '/'.
        URL url = new URL(String.format("%s%s", BASE_URL, path));
        HttpURLConnection httpUrlConnection = (HttpURLConnection)url.openConnection();
        // Method and headers must be set before getOutputStream(), which opens the connection.
        // getOutputStream() also requires doOutput to be true.
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.addRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");
        httpUrlConnection.addRequestProperty("Accept-Language", "en");

        // Write payload to connection.
        httpUrlConnection.getOutputStream().write(requestBody.toString()
                .getBytes("UTF-8"));

        // Try to connect and read the response code.
        httpUrlConnection.connect();
        // getResponseCode() blocks until the server's status line has been read.
        if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Generates a component loaded report.
     * @param reportable The object to generate the report from.
     * @return Map of the report to send.
     */
    public static Map<String, String> generateComponentLoadedReport(
            Reportable reportable) {
        // These device fields go in as extraData. They end up flattened into payload_type/payload
        // rather than as top-level report keys.
        HashMap<String, String> report = new HashMap<String, String>();
        report.put("appId", DeviceInfo.getApplicationIdentifier());
        report.put("appVersion", DeviceInfo.getApplicationVersion());
        report.put("systemVersion", DeviceInfo.getSystemVersion());
        report.put("systemName", DeviceInfo.getSystemName());
        report.put("deviceModel", DeviceInfo.getDeviceModel());
        report.put("libOpentokVersion", DeviceInfo.getSdkVersion());
        report.put("networkStatus", DeviceInfo.getNetworkStatus());
        report.put("carrierName", DeviceInfo.getCarrierName());
        return generateClientEventReport("ComponentLoaded", reportable, report);
    }

    /**
     * Generates a component unloaded report.
     * @param reportable The object to generate the report from.
     * @return Map of the report to send.
     */
    public static Map<String, String> generateComponentUnloadedReport(
            Reportable reportable) {
        // Null extraData means the report carries no payload_type or payload keys.
        return generateClientEventReport("ComponentUnloaded", reportable,
                null);

    }

    /**
     * Generates a quality of service report.
     * @param reportable The object to generate the report from.
     * @return Map of the report to send.
     */
    public static Map<String, String> generateQosReport(Reportable reportable) {
        // The generic fields must come first, because buildQoSReport branches on the widget_type
        // key that generateGenericReport puts in.
        Map<String, String> report = generateGenericReport(reportable);
        report.put("media_server_name", reportable.getMediaHostname());
        // For example, 90000 becomes "90000".
        report.put("duration", String.valueOf(reportable.getUptimeMillis()));
        report.put("version", DeviceInfo.getSdkVersion());
        report = buildQoSReport(report, reportable);
        return report;
    }

    /**
     * Generates a client event report.
     * @param eventAction The action the event represents.
     * @param reportable The object to generate the report from.
     * @param extraData Any extra additional data to send.
     * @return Map of the report to send.
     */
    public static Map<String, String> generateClientEventReport(
            String eventAction,
            Reportable reportable,
            Map<String, String> extraData) {
        Map<String, String> report = generateGenericReport(reportable);
        report.put("action", eventAction);
        if (extraData != null) {
            // Extra keys and values are each joined into a :: delimited string.
            StringBuffer keys = new StringBuffer();
            StringBuffer values = new StringBuffer();
            // Keys and values are walked in the same entry order, so the n-th key pairs with the
            // n-th value. For example, {a:"1", b:"2"} gives "a::b::" and "1::2::" in the map's
            // iteration order. An empty map yields two empty strings. The delimiter is not
            // escaped, so keys and values must not contain "::".
            for (Map.Entry<String, String> entry : extraData.entrySet()) {
                keys.append(String.format("%s::", entry.getKey()));
                values.append(String.format("%s::", entry.getValue()));
            }
            report.put("payload_type", keys.toString());
            report.put("payload", values.toString());
            return report;
        } else {
            return report;
        }
    }

    /**
     * Fields shared by every report. getSessionImpl() must return non-null. Stream fields appear
     * only when the reportable has a stream id.
     */
    private static Map<String, String> generateGenericReport(Reportable reportable) {
        SessionImpl mySession = reportable.getSessionImpl();
        HashMap<String, String> report = new HashMap<String, String>();
        report.put("widget_type", reportable.getWidgetType());
        report.put("widget_id", reportable.getInstanceId());
        report.put("guid", mySession.getDeviceId());
        report.put("session_id", mySession.getSessionId());
        report.put("partner_id", mySession.getApiKey());
        report.put("connection_id", mySession.getConnectionId());

        if (reportable.getStreamId() != null) {
            report.put("stream_id", reportable.getStreamId());
            report.put("stream_type", "basic");
        }
        return report;
    }

    /**
     * Generates a report with qos statistics.
     * @param report A report containing all the known qos statistic keys.
     * @param reportable The object to generate the report from.
     * @return Map of the report to send.
     */
    public static Map<String, String> buildQoSReport(Map<String, String> report,
            Reportable reportable) {
        // The report must contain widget_type, otherwise get() returns null and equals() throws.
        // Widget types other than Publisher and Subscriber leave the report unchanged. The map
        // passed in is mutated and returned.
        if (report.get("widget_type").equals("Publisher")) {
            PublisherImpl publisher = reportable.getPublisherImpl();
            // Bitrates are divided by 1024.0, so 512000 bits per second is reported as "500.0".
            // FPS, dropped frames and resolution are sent unscaled.
            report.put("avg_video_bitrate",
                    String.valueOf(publisher.getNetworkPublisher()
                        .getOutVideoBitsPerSecondEMA()/1024.0));
            report.put("avg_fps",
                    String.valueOf(publisher.getNetworkPublisher()
                        .getVideoFpsEMA()));
            report.put("num_dropped_video_frames",
                    String.valueOf(publisher.getNetworkPublisher()
                        .getVideoDroppedFpsEMA()));
            report.put("frame_width",
                    String.valueOf(publisher.getNetworkPublisher()
                        .getVideoResolutionWidth()));
            report.put("frame_height",
                    String.valueOf(publisher.getNetworkPublisher()
                        .getVideoResolutionHeight()));
            report.put("avg_audio_bitrate",
                    String.valueOf(publisher.getNetworkPublisher()
                        .getOutAudioBitsPerSecondEMA()/1024.0));
        } else if (report.get("widget_type").equals("Subscriber")) {
            SubscriberImpl subscriber = reportable.getSubscriberImpl();
            report.put("avg_video_bitrate",
                    String.valueOf(subscriber.getNetworkSubscriber()
                        .getInBitsPerSecondEMA()/1024.0));
            report.put("avg_fps",
                    String.valueOf(subscriber.getNetworkSubscriber()
                        .getVideoRenderedFpsEMA()));
            report.put("num_dropped_video_frames",
                    String.valueOf(subscriber.getNetworkSubscriber()
                        .getVideoDroppedFpsEMA()));
            report.put("frame_width",
                    String.valueOf(subscriber.getNetworkSubscriber()
                        .getVideoResolutionWidth()));
            report.put("frame_height",
                    String.valueOf(subscriber.getNetworkSubscriber()
                        .getVideoResolutionHeight()));
            report.put("avg_audio_bitrate",
                    String.valueOf(subscriber.getNetworkSubscriber()
                        .getInAudioBitsPerSecondEMA()/1024.0));

        }
        return report;
    }

    /**
     * Interface used to provide data to the client logging utility.
     */
    public interface Reportable {
        public SessionImpl getSessionImpl();
        public String getInstanceId();
        public String getStreamId();
        public String getMediaHostname();
        /**
         * Duration of the stream in milliseconds.
         * @return The duration of the stream in milliseconds.
         */
        public long getUptimeMillis();
        public String getWidgetType();
        public PublisherImpl getPublisherImpl();
        public SubscriberImpl getSubscriberImpl();
    };
}
