package fr.nordara.chat.specification;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.Session;

import org.glassfish.tyrus.client.ClientManager;

/**
 * A real Tyrus client that queues the text it receives.
 */
final class TestClient extends Endpoint implements AutoCloseable {

    /**
     * One client manager is shared by every connection the tests open.
     */
    private static final ClientManager CLIENT = ClientManager.createClient();

    /**
     * The tests poll this package-private queue with next, while Tyrus threads fill it.
     */
    final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private Session session;

    static TestClient connect(int port) throws DeploymentException, IOException {
        final TestClient client = new TestClient();
        // A refused handshake surfaces as DeploymentException, which stopRefusesConnections
        // expects.
        CLIENT.connectToServer(client, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/"));
        return client;
    }

    static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port, and closing the socket before
        // returning lets the server bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Waits for the next element, failing after five seconds. */
    static <E> E next(BlockingQueue<E> queue) throws InterruptedException {
        // Poll returns null on timeout, and the assertion turns that into a test failure.
        final E element = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull(element, "nothing arrived");
        return element;
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        this.session = session;
        // Each whole text message received becomes one queue element.
        session.addMessageHandler(String.class, this.messages::add);
    }

    void send(String text) throws IOException {
        // The basic remote sends synchronously, so this returns after the text is written.
        this.session.getBasicRemote().sendText(text);
    }

    @Override
    public void close() throws IOException {
        // Closing the session is what fires the server's close listener.
        this.session.close();
    }
}
