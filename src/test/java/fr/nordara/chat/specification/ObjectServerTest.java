/*
 * Checks a server typed to Object: a JSON object sent as text reaches the message listener as a
 * Map, broadcasting that Map sends compact JSON back, and text that does not parse reaches the
 * error listener as a Jackson JsonProcessingException. Both tests share one server started on a
 * free port before all of them. Received values and errors are handed from server threads to the
 * test thread through blocking queues.
 */
package fr.nordara.chat.specification;

import static fr.nordara.chat.specification.TestClient.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.fasterxml.jackson.core.JsonProcessingException;

import fr.nordara.chat.specification.listeners.ErrorWebSocketListener;
import fr.nordara.chat.specification.listeners.MessageWebSocketListener;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObjectServerTest {

    private static final BlockingQueue<Object> RECEIVED = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Throwable> ERRORS = new LinkedBlockingQueue<>();
    private static int port;
    private static WebSocketServer<Object> server;

    @BeforeAll
    static void startServer() throws Exception {
        port = TestClient.freePort();
        server = WebSocketServer.get("localhost", port, Object.class);
        server.addListener((MessageWebSocketListener<Object>) (id, message) -> RECEIVED.add(message));
        server.addListener((ErrorWebSocketListener<Object>) ERRORS::add);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void jsonObjectArrivesAsAMapAndIsBroadcastAsJson() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            client.send("{\"text\":\"hi\"}");
            final Object message = next(RECEIVED);
            // Map equality compares entries only, so this holds for whatever Map implementation
            // the server builds.
            assertEquals(Collections.singletonMap("text", "hi"), message);
            server.broadcast(message);
            // The expected text has no spaces, so the map is written back as compact JSON rather
            // than echoing the client's original string.
            assertEquals("{\"text\":\"hi\"}", next(client.messages));
        }
    }

    @Test
    void textThatIsNotJsonReachesTheErrorListener() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            client.send("not json");
            assertInstanceOf(JsonProcessingException.class, next(ERRORS));
        }
    }
}
