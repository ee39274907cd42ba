/*
 * Callback for a closed connection, given the id of the session that ended.
 */
package fr.nordara.chat.specification.listeners;

public interface CloseWebSocketListener<T> extends WebSocketListener<T> {

    void onClose(String sessionId);
}
