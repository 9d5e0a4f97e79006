/*
 * Keeps a single process-wide WebSocket connection for instant messaging in a static field.
 * webSocketStart builds the manager from a token, attaches a callback, then connects. This order
 * matters because the listener and connect steps act on the manager that initSocket has just
 * stored. The other methods skip a null manager, but webSocketMsgListener needs initSocket to have
 * run first.
 */
package com.zendetor.job.chat_util;

import java.net.URI;
import java.net.URISyntaxException;

public class IMNodetechUtils {
    private static WebSocketManager webSocketManager;
    public static WebSocketManager getWebSocketManager(){
        return webSocketManager;
    }

    public static void closeSocket(){
        if(webSocketManager != null){
            webSocketManager.disconnect();
        }

    }

    public static void initSocket(String token) {
        String serviceUrl = "https://app.example/";
        URI serviceUri = null;
        try {
            serviceUri = new URI(serviceUrl);
        } catch (URISyntaxException e) {
            // A malformed URL becomes an unchecked exception instead of leaving serviceUri null.
            throw new RuntimeException(e);
        }
        // Only the host of the service URL is kept; the scheme and path are replaced by wss and
        // the IM endpoint.
        String host = serviceUri.getHost();
        String url = "wss://" + host + "/api/im2/ws?token=" + token + "&x-cloud-site-id=135";

        // Each call replaces the stored manager, so the close and destroy methods act only on the
        // newest one.
        webSocketManager = new WebSocketManager
                .Builder(url)
                .setMaxReconnectCount(100) // 如果掉线，最多可以重连 100 次
                .setReconnectInterval(5000) // 重连时间间隔，单位毫秒
                .setHeartbeatInterval(60 * 1000) // 心跳时间间隔，单位毫秒
                .setHeartbeatTimeout(120 * 1000) // 心跳超时时间，单位毫秒
                .build();

    }

    public static void webSocketConnect() {
        if(webSocketManager != null){
            webSocketManager.connect();
        }
    }

    /**
     * Unlike closeSocket, this also releases the manager's executor service.
     */
    public static void webSocketManagerDestroy() {
        if(webSocketManager != null) {
            webSocketManager.disconnect();
            webSocketManager.releaseExecutorService();
        }

    }

    public static void webSocketMsgListener() {
        webSocketManager.setWebSocketCallback(new WebSocketCallback() {
            @Override
            public void onMessage(String message) {
                // 收到的消息
            }

            @Override
            public void onError(Throwable t) {
                // 错误回调
            }

            @Override
            public void onStateChange(WebSocketConnectState state) {
                // 连接状态回调
            }
        });



    }

    public static void webSocketStart(String token) {
        initSocket(token);
        webSocketMsgListener();
        webSocketConnect();

    }
}
