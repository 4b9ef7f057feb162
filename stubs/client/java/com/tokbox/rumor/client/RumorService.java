/*
 * Stand-in for the messaging service behind OpentokRumorClient, in process: the clients of one
 * messaging host share its streams, which the media server stand-in creates and destroys. A client
 * that joins is told of the streams already there. See README.md.
 */
package com.tokbox.rumor.client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class RumorService {

    private static final Map<String, RumorService> services = new HashMap<String, RumorService>();

    private final Set<OpentokRumorClient> clients = new LinkedHashSet<OpentokRumorClient>();
    private final Map<String, Long> streams = new LinkedHashMap<String, Long>();

    public static synchronized RumorService at(String host) {
        RumorService service = services.get(host);
        if (service == null) {
            service = new RumorService();
            services.put(host, service);
        }
        return service;
    }

    synchronized void join(OpentokRumorClient client) {
        clients.add(client);
        client.connected();
        for (Map.Entry<String, Long> stream : streams.entrySet()) {
            client.streamCreated(stream.getKey(), stream.getValue());
        }
    }

    synchronized void leave(OpentokRumorClient client) {
        clients.remove(client);
    }

    public synchronized void streamCreated(String streamId, long creationTime) {
        streams.put(streamId, creationTime);
        for (OpentokRumorClient client : clients) {
            client.streamCreated(streamId, creationTime);
        }
    }

    public synchronized void streamDestroyed(String streamId) {
        Long creationTime = streams.remove(streamId);
        if (creationTime != null) {
            for (OpentokRumorClient client : clients) {
                client.streamDestroyed(streamId, creationTime);
            }
        }
    }
}
