/*
 * Callback for each incoming message, already converted to T, with its sender's session id.
 */
package fr.nordara.chat.specification.listeners;

public interface MessageWebSocketListener<T> extends WebSocketListener<T> {

    void onMessage(String sessionId, T message);
}
