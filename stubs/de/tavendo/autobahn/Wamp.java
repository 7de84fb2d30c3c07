// Stand-in for the WAMP v1 client library's de.tavendo.autobahn.Wamp: the three callback interfaces
// that WampConnectionManager implements for a connection, a remote call and a topic subscription.
package de.tavendo.autobahn;

public interface Wamp {

    /** Connection events, all delivered on the main looper. */
    interface ConnectionHandler {
        /** The WebSocket is open; the server's WELCOME has not arrived yet. */
        void onOpen();

        /** The server's WELCOME [0, sessionId, version, serverIdent] has arrived. */
        void onWelcome(String sessionId);

        /** The connection is closed, failed to open, or was closed by disconnect(). */
        void onClose(int code, String reason);
    }

    /** The answer to one CALL: CALLRESULT or CALLERROR. */
    interface CallHandler {
        void onResult(Object result);

        void onError(String errorUri, String errorDesc);
    }

    /** One EVENT on a subscribed topic. */
    interface EventHandler {
        void onEvent(String topicUri, Object event);
    }
}
