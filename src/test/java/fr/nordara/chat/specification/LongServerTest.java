/*
 * Checks a server typed to Long against a real client: digit text becomes a Long for the message
 * listener, a broadcast Long reaches the client as decimal text, and non-numeric text reaches the
 * error listener as a NumberFormatException. Both tests share one server, started once on a free
 * port and stopped after all of them.
 */
package fr.nordara.chat.specification;

import static fr.nordara.chat.specification.TestClient.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import fr.nordara.chat.specification.listeners.ErrorWebSocketListener;
import fr.nordara.chat.specification.listeners.MessageWebSocketListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LongServerTest {

    /**
     * These are static queues because listeners run on server threads while the test thread waits
     * on them through next.
     */
    private static final BlockingQueue<Long> RECEIVED = new LinkedBlockingQueue<>();
    private static final BlockingQueue<Throwable> ERRORS = new LinkedBlockingQueue<>();
    private static int port;
    private static WebSocketServer<Long> server;

    @BeforeAll
    static void startServer() throws Exception {
        port = TestClient.freePort();
        server = WebSocketServer.get("localhost", port, Long.class);
        server.addListener((MessageWebSocketListener<Long>) (id, message) -> RECEIVED.add(message));
        // The error listener receives only the Throwable, which the method reference queues as is.
        server.addListener((ErrorWebSocketListener<Long>) ERRORS::add);
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void digitsArriveAsALongAndAreBroadcastAsText() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            client.send("-42");
            final Long message = next(RECEIVED);
            assertEquals(-42L, message);
            // No ids are excluded, so the test's only client receives it.
            server.broadcast(message);
            assertEquals("-42", next(client.messages));
        }
    }

    @Test
    void textThatIsNotANumberReachesTheErrorListener() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            client.send("forty-two");
            assertInstanceOf(NumberFormatException.class, next(ERRORS));
        }
    }
}
