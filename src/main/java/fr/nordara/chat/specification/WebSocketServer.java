/*
 * Runs a Tyrus WebSocket server whose single endpoint at "/" forwards every connection event to
 * one shared server object, which tracks open sessions and fans events out to typed listener
 * lists. Incoming text is turned into the message type T chosen at creation, and send and
 * broadcast turn T values back into text for one session or for all of them. The endpoint reaches
 * the shared object through a static field, so get must create it, and listeners should be added
 * before start lets clients connect.
 */
package fr.nordara.chat.specification;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.nordara.chat.specification.exceptions.SessionNotFoundException;
import fr.nordara.chat.specification.listeners.CloseWebSocketListener;
import fr.nordara.chat.specification.listeners.ErrorWebSocketListener;
import fr.nordara.chat.specification.listeners.MessageWebSocketListener;
import fr.nordara.chat.specification.listeners.OpenWebSocketListener;
import fr.nordara.chat.specification.listeners.WebSocketListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketServer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebSocketServer.class);
    /**
     * Jackson mapper shared by reads and writes: fields of any visibility are used without getters
     * or setters, and JSON properties with no matching field are skipped instead of failing the
     * read.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setDefaultVisibility(JsonAutoDetect.Value.construct(JsonAutoDetect.Visibility.ANY, JsonAutoDetect.Visibility.DEFAULT, JsonAutoDetect.Visibility.DEFAULT, JsonAutoDetect.Visibility.DEFAULT, JsonAutoDetect.Visibility.DEFAULT))
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    /**
     * Set by the first get call and read by every endpoint callback; it is raw because one static
     * field has to serve any T.
     */
    private static WebSocketServer instance;

    /**
     * The container creates endpoint instances itself, so they hold no state and reach the server
     * only through the static instance.
     */
    @ServerEndpoint("/")
    public static final class MainEndpoint {

        @OnOpen
        public void onOpen(Session session) {
            LOGGER.debug("Connection opened by {}", session.getId());
            instance.firedOpenEvent(session);
        }

        @OnClose
        public void onClose(Session session, CloseReason reason) {
            LOGGER.debug("Connection closed by {} for reason {}", session.getId(), reason.getReasonPhrase());
            instance.firedCloseEvent(session);
        }

        @OnMessage
        public void onMessage(String message, Session session) throws IOException {
            LOGGER.debug("Message sent by {}", session.getId());
            // Each test is true when classMessage is that type or one of its supertypes, so order
            // decides. Number takes the Long branch, and Object gets Jackson's tree. A type no
            // branch matches is read from JSON as that class.
            if (instance.classMessage.isAssignableFrom(Object.class)) {
                instance.firedMessageEvent(session, MAPPER.readValue(message, instance.classMessage));
            } else if (instance.classMessage.isAssignableFrom(Long.class)) {
                // Text that is not a plain integer makes valueOf throw NumberFormatException, so
                // no message listener runs for it.
                instance.firedMessageEvent(session, Long.valueOf(message));
            } else if (instance.classMessage.isAssignableFrom(Integer.class)) {
                instance.firedMessageEvent(session, Integer.valueOf(message));
            } else if (instance.classMessage.isAssignableFrom(Float.class)) {
                instance.firedMessageEvent(session, Float.valueOf(message));
            } else if (instance.classMessage.isAssignableFrom(Boolean.class)) {
                // Boolean.valueOf yields true only for "true" in any letter case, so "yes" or "1"
                // arrive as false.
                instance.firedMessageEvent(session, Boolean.valueOf(message));
            } else if (instance.classMessage.isAssignableFrom(String.class)) {
                instance.firedMessageEvent(session, message);
            } else {
                instance.firedMessageEvent(session, MAPPER.readValue(message, instance.classMessage));
            }
        }

        @OnError
        public void onError(Throwable e) {
            // Errors go to every error listener, including the logging one added by the
            // constructor.
            instance.firedErrorEvent(e);
        }
    }

    /**
     * Each event kind has its own synchronized list, filled by addListener and walked in insertion
     * order by the matching fired method.
     */
    private final Collection<CloseWebSocketListener<T>> closeListeners = Collections.synchronizedList(new ArrayList<>());
    private final Collection<OpenWebSocketListener<T>> openListeners = Collections.synchronizedList(new ArrayList<>());
    private final Collection<MessageWebSocketListener<T>> messageListeners = Collections.synchronizedList(new ArrayList<>());
    private final Collection<ErrorWebSocketListener<T>> errorListeners = Collections.synchronizedList(new ArrayList<>());
    private final Server server;
    /**
     * Decides how onMessage parses incoming text and how broadcast formats outgoing values.
     */
    private final Class<T> classMessage;
    /**
     * Sessions are ordered and compared by id only, so add and remove match on id. A concurrent
     * set lets send and broadcast iterate while connections open and close.
     */
    private final Collection<Session> sessions = new ConcurrentSkipListSet<>(Comparator.comparing(Session::getId));


    private WebSocketServer() {
        this.server = null;
        this.classMessage = null;
    }

    private WebSocketServer(String hostname, int port, Class<T> classMessage) {
        // Builds the server without starting it; the host and port are only bound when start is
        // called.
        this.server = new Server(hostname, port, "/", null, MainEndpoint.class);
        this.classMessage = classMessage;
        // Default error listener that logs every error
        this.addListener((ErrorWebSocketListener<T>)
                error -> LOGGER.error("Une erreur est survenue", error)
        );
    }

    // Listener Core
    private void firedOpenEvent(Session session) {
        // The session is stored before listeners run, so an open listener can already send to the
        // new id.
        this.sessions.add(session);
        this.openListeners.forEach(tOpenWebSocketListener -> tOpenWebSocketListener.onOpen(session.getId()));
    }

    private void firedCloseEvent(Session session) {
        // Removing first keeps a broadcast made from a close listener from reaching the closing
        // session.
        this.sessions.remove(session);
        this.closeListeners.forEach(tCloseWebSocketListener -> tCloseWebSocketListener.onClose(session.getId()));
    }

    private void firedMessageEvent(Session fromSession, T message) {
        // Listeners get only the session id, never the Session, so replies have to go through send
        // or broadcast.
        this.messageListeners.forEach(tMessageWebSocketListener -> tMessageWebSocketListener.onMessage(fromSession.getId(), message));
    }

    private void firedErrorEvent(Throwable error) {
        this.errorListeners.forEach(tErrorWebSocketListener -> tErrorWebSocketListener.onError(error));
    }

    // Core
    public void send(String sessionId, T message) throws SessionNotFoundException, IOException {
        // A linear scan over open sessions; compareTo returning zero means the two ids are equal
        // strings.
        final Optional<Session> sessionToSendMessage = this.sessions.stream().filter(session -> session.getId().compareTo(sessionId) == 0).findFirst();
        if (!sessionToSendMessage.isPresent()) {
            throw new SessionNotFoundException(sessionId);
        }
        // Unlike broadcast, every type is written as JSON here, so a String message goes out
        // wrapped in quotes. The send is asynchronous and its result is not awaited, so delivery
        // failures do not surface here; IOException comes only from serialization.
        sessionToSendMessage.get().getAsyncRemote().sendText(MAPPER.writeValueAsString(message));
    }

    public void broadcast(T message) throws IOException {
        // An empty exclusion array sends to every open session.
        this.broadcast(message, new String[0]);
    }

    public void broadcast(T message, String... excludeSessionId) throws IOException {
        if (this.sessions.isEmpty()) {
            return;
        }
        // Example: with sessions a, b and c and exclusions {"b"}, only a and c receive the
        // message; contains is a linear check made once per session.
        final List<String> excludeSessionIdCopy = Arrays.asList(excludeSessionId);
        for (Session session : this.sessions) {
            if (!excludeSessionIdCopy.contains(session.getId())) {
                // The type test is repeated for each session and reads instance, which is this
                // same object when it was obtained from get.
                if (instance.classMessage.isAssignableFrom(Object.class)) {
                    // Numbers and booleans go out as toString text, String as is and any other
                    // type as JSON, so they round-trip through onMessage.
                    session.getAsyncRemote().sendText(MAPPER.writeValueAsString(message));
                } else if (instance.classMessage.isAssignableFrom(Long.class)) {
                    session.getAsyncRemote().sendText(message.toString());
                } else if (instance.classMessage.isAssignableFrom(Integer.class)) {
                    session.getAsyncRemote().sendText(message.toString());
                } else if (instance.classMessage.isAssignableFrom(Float.class)) {
                    session.getAsyncRemote().sendText(message.toString());
                } else if (instance.classMessage.isAssignableFrom(Boolean.class)) {
                    session.getAsyncRemote().sendText(message.toString());
                } else if (instance.classMessage.isAssignableFrom(String.class)) {
                    session.getAsyncRemote().sendText((String) message);
                } else {
                    session.getAsyncRemote().sendText(MAPPER.writeValueAsString(message));
                }
            }
        }
    }

    public void addListener(WebSocketListener<T> listener) {
        // Types are checked in close, open, message, error order, so an object implementing
        // several interfaces is registered only for the first match, and one implementing none of
        // them is dropped without notice.
        if (listener instanceof CloseWebSocketListener) {
            this.closeListeners.add((CloseWebSocketListener<T>) listener);
        } else if (listener instanceof OpenWebSocketListener) {
            this.openListeners.add((OpenWebSocketListener<T>) listener);
        } else if (listener instanceof MessageWebSocketListener) {
            this.messageListeners.add((MessageWebSocketListener<T>) listener);
        } else if (listener instanceof ErrorWebSocketListener) {
            this.errorListeners.add((ErrorWebSocketListener<T>) listener);
        }
    }

    public void start() throws DeploymentException {
        // Binds the host and port given to get; DeploymentException reports that the endpoint
        // could not be deployed.
        this.server.start();
    }

    public void stop() {
        this.server.stop();
    }

    /**
     * Only the first call builds the server; later calls return it unchanged and ignore their
     * hostname, port and classMessage.
     */
    public static <T> WebSocketServer<T> get(String hostname, int port, Class<T> classMessage) {
        if (instance == null) {
            instance = new WebSocketServer<T>(hostname, port, classMessage);
        }
        return instance;
    }
}
