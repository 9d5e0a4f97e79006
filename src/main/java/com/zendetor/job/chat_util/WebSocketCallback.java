/*
 * Receives what WebSocketManager sees on its link: incoming text, errors and state changes.
 */
package com.zendetor.job.chat_util;

public interface WebSocketCallback {
    void onMessage(String message);

    void onError(Throwable t);

    void onStateChange(WebSocketConnectState state);
}
