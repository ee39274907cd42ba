/*
 * Runs its own server typed to a small class to show three things: JSON fills a private field that
 * has no setter, an unknown property is dropped instead of causing an error, and broadcasting the
 * object writes only its field as JSON.
 */
package fr.nordara.chat.specification;

import static fr.nordara.chat.specification.TestClient.next;
import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.nordara.chat.specification.listeners.MessageWebSocketListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

class PlainClassServerTest {

    /** A plain class: a private field, no setters. */
    static final class ChatMessage {
        /**
         * This field is the only one, so the serialized form is exactly {"text":...}.
         */
        private String text;
    }

    @Test
    void jsonArrivesAsThePlainClassAndIsBroadcastAsJson() throws Exception {
        final BlockingQueue<ChatMessage> received = new LinkedBlockingQueue<>();
        final int port = TestClient.freePort();
        final WebSocketServer<ChatMessage> server = WebSocketServer.get("localhost", port, ChatMessage.class);
        server.addListener((MessageWebSocketListener<ChatMessage>) (id, message) -> received.add(message));
        server.start();
        try (TestClient client = TestClient.connect(port)) {
            // The class has no field for "extra"; the test expects it to be ignored without any
            // error event.
            client.send("{\"text\":\"hi\",\"extra\":1}");
            final ChatMessage message = next(received);
            assertEquals("hi", message.text);
            server.broadcast(message);
            assertEquals("{\"text\":\"hi\"}", next(client.messages));
        } finally {
            server.stop();
        }
    }
}
