/*
 * Runs WebSocketManager, both directly and through IMNodetechUtils, against one ImServer on port
 * 443 that all tests in the class share. The callback queues each text message and state change in
 * events. await consumes the queue up to an expected event and returns what came before it, so a
 * test can check both that a state arrived and which states preceded it. Each test instance has
 * its own queue, but the server and its muted flag are shared.
 */
package com.zendetor.job.chat_util;

import static com.zendetor.job.chat_util.WebSocketConnectState.CONNECTED;
import static com.zendetor.job.chat_util.WebSocketConnectState.DISCONNECTED;
import static com.zendetor.job.chat_util.WebSocketConnectState.RECONNECTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import im.ImServer;
import org.java_websocket.framing.CloseFrame;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class IMNodetechUtilsTest {
    private static ImServer server;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
    private final WebSocketCallback callback = new WebSocketCallback() {
        @Override
        public void onMessage(String message) {
            events.add(message);
        }

        @Override
        public void onError(Throwable t) {
        }

        @Override
        public void onStateChange(WebSocketConnectState state) {
            events.add(state);
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ImServer(443);
        server.start();
        // Blocks until onStart, so no test connects before the server is listening.
        server.started.await();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Waits up to 10 s for the expected event and returns the events before it. */
    private List<Object> await(Object expected) throws InterruptedException {
        List<Object> before = new ArrayList<>();
        long end = System.nanoTime() + 10_000_000_000L;
        // poll returns null once the 10 s are used up, and assertNotNull then fails with the
        // events seen so far. The expected event itself is consumed but not returned.
        for (Object e; !expected.equals(e = events.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS));
                before.add(e)) {
            assertNotNull(before.toString(), e);
        }
        return before;
    }

    private WebSocketManager quickManager(String token, int maxReconnectCount, long heartbeatTimeout) {
        // A reconnect interval and heartbeat interval of 100 ms keep the test fast;
        // heartbeatTimeout decides whether silence ends the link.
        WebSocketManager manager = new WebSocketManager.Builder("wss://app.example/api/im2/ws?token=" + token)
                .setMaxReconnectCount(maxReconnectCount).setReconnectInterval(100)
                .setHeartbeatInterval(100).setHeartbeatTimeout(heartbeatTimeout).build();
        manager.setWebSocketCallback(callback);
        manager.connect();
        return manager;
    }

    @Test
    public void startConnectsWithTheTokenAndReceivesTextUntilClosed() throws Exception {
        IMNodetechUtils.webSocketStart("some-token");
        IMNodetechUtils.getWebSocketManager().setWebSocketCallback(callback);
        await(CONNECTED);
        assertTrue(server.getConnections().stream()
                .anyMatch(c -> c.getResourceDescriptor().contains("token=some-token&")));
        server.broadcast("hello");
        await("hello");
        IMNodetechUtils.closeSocket();
        // A deliberate close must end without any reconnect.
        assertFalse(await(DISCONNECTED).contains(RECONNECTING));
    }

    @Test
    public void emptyTokenIsRefusedAndDestroyStops() throws Exception {
        IMNodetechUtils.initSocket("");
        IMNodetechUtils.getWebSocketManager().setWebSocketCallback(callback);
        IMNodetechUtils.webSocketConnect();
        // The server's check needs at least one character after token=, so the attempt is refused
        // before it can reach CONNECTED.
        assertFalse(await(RECONNECTING).contains(CONNECTED));
        IMNodetechUtils.webSocketManagerDestroy();
        assertFalse(await(DISCONNECTED).contains(CONNECTED));
    }

    @Test
    public void reconnectsAfterTheServerDropsOrGoesSilentUntilTheMaxCount() throws Exception {
        WebSocketManager manager = quickManager("t", 5, 60_000);
        await(CONNECTED);
        server.getConnections().forEach(c -> c.closeConnection(CloseFrame.ABNORMAL_CLOSE, "drop"));
        await(RECONNECTING);
        await(CONNECTED);
        manager.disconnect();
        await(DISCONNECTED);

        // Without pongs nothing arrives, so with a timeout of 300 the beat at 300 ms drops the
        // link. Unmuting lets the next link keep receiving pongs.
        server.muted = true;
        manager = quickManager("t", 5, 300);
        await(CONNECTED);
        await(RECONNECTING);
        server.muted = false;
        await(CONNECTED);
        manager.disconnect();
        await(DISCONNECTED);

        manager = quickManager("", 2, 60_000);
        List<Object> before = await(DISCONNECTED);
        // With a limit of 2, closes at counts 0 and 1 reconnect and the next one reports
        // DISCONNECTED.
        assertEquals(2, before.stream().filter(RECONNECTING::equals).count());
        assertFalse(before.contains(CONNECTED));
        manager.releaseExecutorService();
    }
}
