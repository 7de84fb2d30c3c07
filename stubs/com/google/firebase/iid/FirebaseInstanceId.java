// Stand-in for the push-messaging library's com.google.firebase.iid.FirebaseInstanceId, which hands
// out this installation's push token. No push service is reachable here, so the token is a fixed
// local one: servers get it with PushRegistration, but no push ever arrives through it.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return "local-push-token";
    }
}
