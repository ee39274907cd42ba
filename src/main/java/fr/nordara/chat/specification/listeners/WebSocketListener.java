/*
 * Marker type accepted by addListener, which files each listener by the subinterface it
 * implements.
 */
package fr.nordara.chat.specification.listeners;

public interface WebSocketListener<T> {

}
