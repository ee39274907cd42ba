/*
 * Callback for each error the endpoint reports, run alongside the default logging listener.
 */
package fr.nordara.chat.specification.listeners;

public interface ErrorWebSocketListener<T> extends WebSocketListener<T> {

    void onError(Throwable error);
}
