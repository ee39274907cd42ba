/*
 * Runs a text-message chat server whose behaviour comes entirely from listeners registered before
 * start is called. The open listener sends directly to one session, while the message and close
 * listeners go through the broadcast helper. Checked exceptions raised inside listeners are
 * rethrown unchecked. The main thread only blocks on standard input and then stops the server.
 */
package fr.nordara.chat.example;

import fr.nordara.chat.specification.WebSocketServer;
import fr.nordara.chat.specification.exceptions.SessionNotFoundException;
import fr.nordara.chat.specification.listeners.CloseWebSocketListener;
import fr.nordara.chat.specification.listeners.MessageWebSocketListener;
import fr.nordara.chat.specification.listeners.OpenWebSocketListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A chat server playing the host program's part: greets each client, relays messages to the
 * others and tells them who left. Args: [host] [port].
 */
public final class ChatServerExample {

    public static void main(String[] args) throws Exception {
        // With no arguments this uses localhost and 8025; a non-numeric second argument makes
        // parseInt throw before any server exists.
        final String host = args.length > 0 ? args[0] : "localhost";
        final int port = args.length > 1 ? Integer.parseInt(args[1]) : 8025;
        final WebSocketServer<String> server = WebSocketServer.get(host, port, String.class);
        // The cast fixes which listener interface the lambda implements.
        server.addListener((OpenWebSocketListener<String>) id -> {
            try {
                server.send(id, "Welcome, your id is " + id);
            } catch (SessionNotFoundException | IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // Excluding the sender keeps authors from getting their own lines back; for example, id
        // "a" sending "hi" gives everyone else "a: hi".
        server.addListener((MessageWebSocketListener<String>) (id, message) -> broadcast(server, id + ": " + message, id));
        server.addListener((CloseWebSocketListener<String>) id -> broadcast(server, id + " left"));
        server.start();
        System.out.println("Chat server on ws://" + host + ":" + port + "/ - press Enter to stop");
        // readLine returns on Enter and on the end of standard input alike
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        server.stop();
    }

    /**
     * Wraps the IOException from server.broadcast so the listener lambdas can call it; with no
     * excluded ids the message goes to every session.
     */
    private static void broadcast(WebSocketServer<String> server, String message, String... excludedIds) {
        try {
            server.broadcast(message, excludedIds);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
