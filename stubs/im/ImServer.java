/*
 * Stand-in for the IM server: a TLS WebSocket server at /api/im2/ws for app.example, with the JVM's
 * key store (stubs/app.example.p12), that refuses a connection without a token, answers pings
 * unless muted, and relays text to every client.
 */
package im;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class ImServer extends WebSocketServer {
    public final CountDownLatch started = new CountDownLatch(1);
    public volatile boolean muted;

    public ImServer(int port) throws Exception {
        super(new InetSocketAddress(port));
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(SSLContext.getDefault()));
        setReuseAddr(true);
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        URI uri = URI.create(request.getResourceDescriptor());
        // The library's default handshake hook accepts any path; this one refuses the connection
        // unless the query has a non-empty token.
        if (!"/api/im2/ws".equals(uri.getPath())
                || !String.valueOf(uri.getQuery()).matches("(.*&)?token=[^&]+.*")) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "token required");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onWebsocketPing(WebSocket conn, Framedata f) {
        // While muted no pong goes back, whereas the library's default answers each ping with a
        // pong.
        if (!muted) {
            super.onWebsocketPing(conn, f);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        broadcast(message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    public static void main(String[] args) throws Exception {
        new ImServer(443).start();
    }
}
