/*
 * Stand-in, not the real messaging client library, which can't be had: a client of the in-process
 * RumorService. It delivers the service's events to its handler on a thread of its own, in order,
 * as a network client would. See README.md.
 */
package com.tokbox.rumor.client;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OpentokRumorClient {

    public enum MessageVersion {
        Legacy
    }

    private final IOpentokRumorClientHandler handler;
    private final RumorService service;
    private final String connectionId;
    private final String mediaServerHostname;
    private final ExecutorService inbox = Executors.newSingleThreadExecutor();
    private MessageVersion messageVersion;
    private String bindAddress;

    public OpentokRumorClient(IOpentokRumorClientHandler handler, List<String> messagingServers,
            String connectionId, String mediaServerHostname) {
        this.handler = handler;
        this.service = RumorService.at(messagingServers.get(0));
        this.connectionId = connectionId;
        this.mediaServerHostname = mediaServerHostname;
    }

    public void setMessageVersionMode(MessageVersion messageVersion) {
        this.messageVersion = messageVersion;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public void connectRumorClient() throws InterruptedException {
        service.join(this);
    }

    public void terminate() {
        service.leave(this);
        inbox.shutdown();
    }

    void connected() {
        inbox.execute(new Runnable() {
            @Override
            public void run() {
                handler.onConnected();
            }
        });
    }

    void streamCreated(final String streamId, final long creationTime) {
        inbox.execute(new Runnable() {
            @Override
            public void run() {
                handler.onStreamCreated(streamId, creationTime);
            }
        });
    }

    void streamDestroyed(final String streamId, final long creationTime) {
        inbox.execute(new Runnable() {
            @Override
            public void run() {
                handler.onStreamDestroyed(streamId, creationTime);
            }
        });
    }
}
