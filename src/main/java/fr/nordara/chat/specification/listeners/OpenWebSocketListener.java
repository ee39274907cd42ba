/*
 * Callback for a new connection, run once its session is reachable by send.
 */
package fr.nordara.chat.specification.listeners;

public interface OpenWebSocketListener<T> extends WebSocketListener<T> {

    void onOpen(String sessionId);
}
