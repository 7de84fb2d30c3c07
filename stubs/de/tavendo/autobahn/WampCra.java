// Stand-in for the WAMP v1 client library's de.tavendo.autobahn.WampCra: the connection type
// WampConnectionManager keeps and calls (its challenge-response login is never used by the app).
package de.tavendo.autobahn;

public interface WampCra extends Wamp {

    boolean isConnected();

    void disconnect();

    /** Sends CALL [2, callId, procUri, args...]; the answer goes to handler as resultType. */
    void call(String procUri, Class<?> resultType, CallHandler handler, Object... args);

    /** Sends SUBSCRIBE [5, topicUri]; each EVENT on the topic goes to handler as eventType. */
    void subscribe(String topicUri, Class<?> eventType, EventHandler handler);
}
