/*
 * Keeps one WebSocket link: pings every heartbeat interval, drops a link silent for the heartbeat
 * timeout, and after an unexpected close reconnects at most maxReconnectCount times in a row.
 */
package com.zendetor.job.chat_util;

import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * connect, disconnect, open, opened, beat and closed are synchronized on the manager because they
 * are called from the caller's thread, the client's thread and the scheduler thread.
 */
public class WebSocketManager {
    private final Builder builder;
    /**
     * Runs both the periodic beat and the delayed reopen, so releaseExecutorService belongs after
     * the manager's last use.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * connect and disconnect call it at once, so it must be set before either of them.
     */
    private volatile WebSocketCallback callback;
    private WebSocketClient client;
    private ScheduledFuture<?> heartbeat;
    private boolean stopped;
    /**
     * True from the start of an attempt until its onClose reaches closed. disconnect uses it to
     * tell whether a close event is still to come.
     */
    private boolean linked;
    /**
     * Reset by connect and by each successful open, so the limit caps a run of consecutive
     * failures and not the total number of reconnects.
     */
    private int reconnectCount;
    /**
     * Written on the client's thread by incoming text and pongs, and read by beat on the scheduler
     * thread.
     */
    private volatile long lastReceived;

    private WebSocketManager(Builder builder) {
        this.builder = builder;
    }

    public void setWebSocketCallback(WebSocketCallback callback) {
        this.callback = callback;
    }

    public synchronized void connect() {
        stopped = false;
        reconnectCount = 0;
        callback.onStateChange(WebSocketConnectState.CONNECTING);
        open();
    }

    public synchronized void disconnect() {
        // Set before closing so that closed reports DISCONNECTED instead of reconnecting, and so
        // that a reopen already scheduled returns at once.
        stopped = true;
        if (linked) {
            client.close();
        } else {
            // Between attempts no client is open and no onClose will follow, so the state is
            // reported here.
            callback.onStateChange(WebSocketConnectState.DISCONNECTED);
        }
    }

    public void releaseExecutorService() {
        executorService.shutdownNow();
    }

    private synchronized void open() {
        if (stopped) {
            return;
        }
        // Set before the handshake, so a disconnect while connecting closes this client and lets
        // its onClose report the state.
        linked = true;
        client = new WebSocketClient(URI.create(builder.url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                opened();
            }

            @Override
            public void onMessage(String message) {
                lastReceived = System.currentTimeMillis();
                callback.onMessage(message);
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                lastReceived = System.currentTimeMillis();
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                closed();
            }

            @Override
            public void onError(Exception ex) {
                callback.onError(ex);
            }
        };
        client.setConnectionLostTimeout(0); // the manager runs its own heartbeat
        client.connect();
    }

    private synchronized void opened() {
        lastReceived = System.currentTimeMillis();
        reconnectCount = 0;
        // The first beat comes one interval after opening. scheduleAtFixedRate rejects a zero
        // period, so heartbeatInterval must be set above zero.
        heartbeat = executorService.scheduleAtFixedRate(this::beat, builder.heartbeatInterval,
                builder.heartbeatInterval, TimeUnit.MILLISECONDS);
        callback.onStateChange(WebSocketConnectState.CONNECTED);
    }

    private synchronized void beat() {
        // With interval 100 and timeout 300 against a silent peer, the beats at 100 and 200 ms
        // send pings, and the beat at 300 ms finds a gap of 300 and drops the link.
        if (System.currentTimeMillis() - lastReceived >= builder.heartbeatTimeout) {
            // Ends the link without waiting for the peer's close reply, so onClose, and then the
            // reconnect, follow even when the peer is silent.
            client.closeConnection(CloseFrame.ABNORMAL_CLOSE, "heartbeat timeout");
        } else {
            client.sendPing();
        }
    }

    private synchronized void closed() {
        linked = false;
        if (heartbeat != null) {
            // heartbeat is null before the first open; cancel(false) lets a beat that is already
            // running finish.
            heartbeat.cancel(false);
        }
        // With a limit of 2 and a server that refuses each attempt, closes at counts 0 and 1
        // reconnect and the third reports DISCONNECTED. A limit left at 0 never reconnects.
        if (stopped || reconnectCount >= builder.maxReconnectCount) {
            callback.onStateChange(WebSocketConnectState.DISCONNECTED);
            return;
        }
        reconnectCount++;
        callback.onStateChange(WebSocketConnectState.RECONNECTING);
        executorService.schedule(this::open, builder.reconnectInterval, TimeUnit.MILLISECONDS);
    }

    public static class Builder {
        private final String url;
        private int maxReconnectCount;
        private long reconnectInterval;
        private long heartbeatInterval;
        private long heartbeatTimeout;

        public Builder(String url) {
            this.url = url;
        }

        public Builder setMaxReconnectCount(int maxReconnectCount) {
            this.maxReconnectCount = maxReconnectCount;
            return this;
        }

        public Builder setReconnectInterval(long reconnectInterval) {
            this.reconnectInterval = reconnectInterval;
            return this;
        }

        public Builder setHeartbeatInterval(long heartbeatInterval) {
            this.heartbeatInterval = heartbeatInterval;
            return this;
        }

        public Builder setHeartbeatTimeout(long heartbeatTimeout) {
            this.heartbeatTimeout = heartbeatTimeout;
            return this;
        }

        public WebSocketManager build() {
            return new WebSocketManager(this);
        }
    }
}
