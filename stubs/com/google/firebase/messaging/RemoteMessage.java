// Stand-in for the push-messaging library's com.google.firebase.messaging.RemoteMessage: a push
// message's data, as key/value strings.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Called by the app, which ignores its result; nothing in the callers tells what it is for. */
    public void a() {
    }
}
