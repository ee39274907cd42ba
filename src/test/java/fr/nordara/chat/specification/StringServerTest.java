/*
 * Checks a String-typed server through one shared instance. The open listener gives an id that
 * send can reach, received text passes through unparsed, and sending to an unknown id throws.
 * Broadcast skips excluded ids, and the close listener runs after its session can no longer be
 * sent to. Stop refuses new connections until start is called again. Each listener records into a
 * static queue that the test thread reads with next, and the queues are emptied before each test.
 */
package fr.nordara.chat.specification;

import static fr.nordara.chat.specification.TestClient.next;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.nordara.chat.specification.exceptions.SessionNotFoundException;
import fr.nordara.chat.specification.listeners.CloseWebSocketListener;
import fr.nordara.chat.specification.listeners.MessageWebSocketListener;
import fr.nordara.chat.specification.listeners.OpenWebSocketListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.websocket.DeploymentException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class StringServerTest {

    private static final BlockingQueue<String> OPENED = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
    private static final BlockingQueue<String> CLOSED = new LinkedBlockingQueue<>();
    private static int port;
    private static WebSocketServer<String> server;

    @BeforeAll
    static void startServer() throws Exception {
        port = TestClient.freePort();
        server = WebSocketServer.get("localhost", port, String.class);
        server.addListener((OpenWebSocketListener<String>) OPENED::add);
        // The id and the text are joined by one space, so a single string checks both.
        server.addListener((MessageWebSocketListener<String>) (id, message) -> RECEIVED.add(id + " " + message));
        // Records the id and what a send to it gives while the close listener runs
        server.addListener((CloseWebSocketListener<String>) id -> {
            try {
                // The outcome is recorded rather than thrown, so a test can see whether the
                // session still existed while the close listener ran.
                server.send(id, "too late");
                CLOSED.add(id + " still open");
            } catch (Exception e) {
                CLOSED.add(id + " " + e.getClass().getSimpleName());
            }
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @BeforeEach
    void clearEvents() {
        // Without this, a leftover event from an earlier test, such as the close of the client in
        // stopRefusesConnections, would be read by next as the current test's event.
        OPENED.clear();
        RECEIVED.clear();
        CLOSED.clear();
    }

    @Test
    void stopRefusesConnections() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            // Waiting for the open event proves the connection was established before it is
            // closed.
            next(OPENED);
        }
        server.stop();
        try {
            assertThrows(DeploymentException.class, () -> TestClient.connect(port));
        } finally {
            // Restarting in finally leaves the shared server running for the other tests even if
            // the assertion fails.
            server.start();
        }
    }

    @Test
    void openGivesTheIdThatSendReachesAsJson() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            server.send(next(OPENED), "hi");
            // Send delivers a String as a JSON string literal, quotes included, while the
            // broadcast test expects plain unquoted text.
            assertEquals("\"hi\"", next(client.messages));
        }
    }

    @Test
    void receivedTextReachesTheListenerWithTheSenderId() throws Exception {
        try (TestClient client = TestClient.connect(port)) {
            final String id = next(OPENED);
            client.send(" {not json} 12 ");
            // The two spaces are the separator added by the listener plus the message's own
            // leading space, which shows the text is not trimmed or parsed.
            assertEquals(id + "  {not json} 12 ", next(RECEIVED));
        }
    }

    @Test
    void sendToAnUnknownIdThrows() {
        assertThrows(SessionNotFoundException.class, () -> server.send("no-such-id", "hi"));
    }

    @Test
    void broadcastReachesEveryClientButTheExcluded() throws Exception {
        try (TestClient first = TestClient.connect(port); TestClient second = TestClient.connect(port)) {
            final String firstId = next(OPENED);
            // The second id is only consumed; the test assumes the first open event belongs to the
            // first client.
            next(OPENED);
            server.broadcast("all");
            assertEquals("all", next(first.messages));
            assertEquals("all", next(second.messages));
            server.broadcast("not first", firstId);
            server.broadcast("last");
            assertEquals("not first", next(second.messages));
            // Messages to one session arrive in order, so the skipped one would come before this
            assertEquals("last", next(first.messages));
        }
    }

    @Test
    void closeGivesTheIdOfADroppedSession() throws Exception {
        final String id;
        try (TestClient client = TestClient.connect(port)) {
            id = next(OPENED);
        }
        // The close event arrives once the try block closes the client, and the send inside the
        // listener already fails, so the session is removed before close listeners run.
        assertEquals(id + " SessionNotFoundException", next(CLOSED));
        assertThrows(SessionNotFoundException.class, () -> server.send(id, "hi"));
    }
}
