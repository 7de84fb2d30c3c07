// Stand-in for the WAMP v1 client library's de.tavendo.autobahn.WampOptions: the transport options
// WampConnectionManager sets before each connect.
package de.tavendo.autobahn;

public class WampOptions {

    int maxFramePayloadSize = 128 * 1024;
    int maxMessagePayloadSize = 128 * 1024;
    boolean receiveTextMessagesRaw = false;
    boolean tcpNoDelay = true;

    /** Incoming frames with a larger payload close the connection. */
    public void setMaxFramePayloadSize(int size) {
        // Any size is kept here; the library ignores non-positive sizes.
        maxFramePayloadSize = size;
    }

    /** Incoming messages larger than this (in bytes) close the connection. */
    public void setMaxMessagePayloadSize(int size) {
        maxMessagePayloadSize = size;
    }

    /**
     * When set, call results and events are handed over as JSON text (a String): a JSON string is
     * given as its content, anything else as its serialized text. Otherwise they are converted to
     * the class given with the call or subscription.
     */
    public void setReceiveTextMessagesRaw(boolean raw) {
        receiveTextMessagesRaw = raw;
    }

    public void setTcpNoDelay(boolean noDelay) {
        tcpNoDelay = noDelay;
    }
}
