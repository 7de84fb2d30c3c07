// Stand-in for the push-messaging library's com.google.firebase.iid.FirebaseInstanceId, which hands
// out this installation's push token. No push service is reachable here: the token is made here, once
// a process; servers get it with PushRegistration, but no push ever arrives through it.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Never null here, unlike the library's getToken, which returns null until a token exists.
        return token;
    }
}
