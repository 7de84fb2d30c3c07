// Stand-in for the push-messaging library's com.google.firebase.iid.FirebaseInstanceIdService.
// It is a plain Service: each intent started on it (the manifest routes action
// com.google.firebase.INSTANCE_ID_EVENT here) means the push token was refreshed, and is handed
// to onTokenRefresh on the calling thread.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
