// Stand-in for the WAMP v1 client library's de.tavendo.autobahn.WampCraConnection: a WAMP v1 client
// (WELCOME, CALL, CALLRESULT, CALLERROR, SUBSCRIBE, EVENT) over the Java-WebSocket library, with the
// members WampConnectionManager calls. Every callback is delivered on the Android main looper. One
// instance can connect again after it has closed; each connect opens a new WebSocket, and callbacks
// of a WebSocket that a later connect has replaced are dropped.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class WampCraConnection implements WampCra {

    private static final int MSG_WELCOME = 0;
    private static final int MSG_CALL = 2;
    private static final int MSG_CALL_RESULT = 3;
    private static final int MSG_CALL_ERROR = 4;
    private static final int MSG_SUBSCRIBE = 5;
    private static final int MSG_EVENT = 8;

    private final Gson gson = new Gson();
    private final AtomicInteger nextCallId = new AtomicInteger();
    private Handler mainHandler;

    private volatile Socket socket;
    private volatile boolean closeRequested;
    private WampOptions options = new WampOptions();
    private final Map<String, PendingCall> calls = new ConcurrentHashMap<String, PendingCall>();
    private final Map<String, List<Subscription>> subscriptions = new ConcurrentHashMap<String, List<Subscription>>();

    private static class PendingCall {
        final Class<?> resultType;
        final CallHandler handler;

        PendingCall(Class<?> resultType, CallHandler handler) {
            this.resultType = resultType;
            this.handler = handler;
        }
    }

    private static class Subscription {
        final Class<?> eventType;
        final EventHandler handler;

        Subscription(Class<?> eventType, EventHandler handler) {
            this.eventType = eventType;
            this.handler = handler;
        }
    }

    /**
     * Opens a WebSocket (subprotocol "wamp") to wsUri. headers, if not null, are added to the
     * opening handshake. A connect that fails ends in handler.onClose.
     */
    public void connect(String wsUri, final ConnectionHandler handler, WampOptions wampOptions,
                        Map<String, String> headers) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        Socket old = socket;
        socket = null;
        if (old != null) {
            old.close();
        }
        calls.clear();
        subscriptions.clear();
        closeRequested = false;
        options = (wampOptions != null) ? wampOptions : new WampOptions();
        try {
            List<IProtocol> protocols = Collections.<IProtocol>singletonList(new Protocol("wamp"));
            Draft_6455 draft = new Draft_6455(Collections.emptyList(), protocols, options.maxFramePayloadSize);
            Socket created = new Socket(new URI(wsUri), draft, headers, handler);
            created.setTcpNoDelay(options.tcpNoDelay);
            // The socket's threads do not keep the process alive on their own.
            created.setDaemon(true);
            socket = created;
            created.connect();
        } catch (final Exception e) {
            socket = null;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onClose(CloseFrame.NEVER_CONNECTED, e.toString());
                    }
                }
            });
        }
    }

    @Override
    public boolean isConnected() {
        Socket current = socket;
        return current != null && current.isOpen() && !closeRequested;
    }

    /** Closes the WebSocket; the handler given to connect then gets onClose. */
    @Override
    public void disconnect() {
        Socket current = socket;
        if (current != null) {
            closeRequested = true;
            current.close();
        }
    }

    @Override
    public void call(String procUri, Class<?> resultType, final CallHandler handler, Object... args) {
        // Call ids here are the decimal text of a counter that starts at 1 ("1", "2", "3" and so
        // on), where the real library's WampConnection makes a random string for each call.
        String callId = Integer.toString(nextCallId.incrementAndGet());
        JsonArray message = new JsonArray();
        message.add(MSG_CALL);
        message.add(callId);
        message.add(procUri);
        if (args != null) {
            for (Object arg : args) {
                message.add(gson.toJsonTree(arg));
            }
        }
        calls.put(callId, new PendingCall(resultType, handler));
        if (!send(message)) {
            calls.remove(callId);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onError("wamp.error.not_connected", "not connected");
                    }
                }
            });
        }
    }

    @Override
    public void subscribe(String topicUri, Class<?> eventType, EventHandler handler) {
        List<Subscription> list = subscriptions.get(topicUri);
        boolean first = (list == null);
        if (first) {
            list = new CopyOnWriteArrayList<Subscription>();
            subscriptions.put(topicUri, list);
        }
        list.add(new Subscription(eventType, handler));
        if (first) {
            JsonArray message = new JsonArray();
            message.add(MSG_SUBSCRIBE);
            message.add(topicUri);
            send(message);
        }
    }

    private boolean send(JsonArray message) {
        Socket current = socket;
        if (current == null || !current.isOpen()) {
            return false;
        }
        try {
            current.send(message.toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** A call result or event as the caller asked for it (see WampOptions.setReceiveTextMessagesRaw). */
    private Object convert(JsonElement value, Class<?> type) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (options.receiveTextMessagesRaw) {
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                return value.getAsString();
            }
            return value.toString();
        }
        return gson.fromJson(value, (type != null) ? type : Object.class);
    }

    /** Runs on the reader thread; hands each WAMP message to the main looper. */
    private void dispatch(Socket from, ConnectionHandler handler, String text) {
        final JsonArray message = JsonParser.parseString(text).getAsJsonArray();
        int type = message.get(0).getAsInt();
        switch (type) {
            case MSG_WELCOME: {
                final String sessionId = message.get(1).getAsString();
                post(from, new Runnable() {
                    @Override
                    public void run() {
                        if (handler != null) {
                            handler.onWelcome(sessionId);
                        }
                    }
                });
                break;
            }
            case MSG_CALL_RESULT:
            case MSG_CALL_ERROR: {
                final PendingCall call = calls.remove(message.get(1).getAsString());
                if (call == null || call.handler == null) {
                    break;
                }
                post(from, new Runnable() {
                    @Override
                    public void run() {
                        if (type == MSG_CALL_RESULT) {
                            call.handler.onResult(convert(message.size() > 2 ? message.get(2) : null, call.resultType));
                        } else {
                            call.handler.onError(textOf(message, 2), textOf(message, 3));
                        }
                    }
                });
                break;
            }
            case MSG_EVENT: {
                final String topicUri = message.get(1).getAsString();
                final List<Subscription> list = subscriptions.get(topicUri);
                if (list == null) {
                    break;
                }
                post(from, new Runnable() {
                    @Override
                    public void run() {
                        for (Subscription subscription : list) {
                            subscription.handler.onEvent(topicUri,
                                    convert(message.size() > 2 ? message.get(2) : null, subscription.eventType));
                        }
                    }
                });
                break;
            }
            default:
                break;
        }
    }

    private static String textOf(JsonArray message, int index) {
        if (message.size() <= index || message.get(index).isJsonNull()) {
            return null;
        }
        JsonElement value = message.get(index);
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** Runs r on the main looper, unless a later connect has replaced the WebSocket it came from. */
    private void post(final Socket from, final Runnable r) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (socket == from) {
                    r.run();
                }
            }
        });
    }

    private class Socket extends WebSocketClient {
        private final ConnectionHandler handler;

        Socket(URI uri, Draft_6455 draft, Map<String, String> headers, ConnectionHandler handler) {
            super(uri, draft, headers, 0);
            this.handler = handler;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (closeRequested && socket == this) {
                // disconnect() came before the socket existed; close it now, which ends in onClose.
                close();
                return;
            }
            post(this, new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onOpen();
                    }
                }
            });
        }

        @Override
        public void onMessage(String text) {
            if (text.getBytes(StandardCharsets.UTF_8).length > options.maxMessagePayloadSize) {
                close(CloseFrame.TOOBIG, "message too big");
                return;
            }
            try {
                dispatch(this, handler, text);
            } catch (RuntimeException e) {
                close(CloseFrame.PROTOCOL_ERROR, "bad WAMP message");
            }
        }

        @Override
        public void onClose(final int code, final String reason, boolean remote) {
            final Socket closed = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (socket != closed) {
                        return;
                    }
                    socket = null;
                    calls.clear();
                    subscriptions.clear();
                    if (handler != null) {
                        handler.onClose(code, reason);
                    }
                }
            });
        }

        @Override
        public void onError(Exception e) {
            // onClose follows every error that ends the connection.
        }
    }
}
