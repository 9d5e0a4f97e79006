/*
 * The states that WebSocketManager reports to its WebSocketCallback.
 */
package com.zendetor.job.chat_util;

public enum WebSocketConnectState {
    CONNECTING, CONNECTED, RECONNECTING, DISCONNECTED
}
