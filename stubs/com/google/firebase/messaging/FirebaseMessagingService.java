// Stand-in for the push-messaging library's com.google.firebase.messaging.FirebaseMessagingService.
// It is a plain Service: each intent started on it (the manifest routes action
// com.google.firebase.MESSAGING_EVENT here) is a push message whose extras are the message's data,
// and is handed to onMessageReceived on the calling thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Map<String, String> data = new HashMap<String, String>();
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null) {
                        data.put(key, value.toString());
                    }
                }
            }
            // Runs on the main thread here, unlike the library, which calls onMessageReceived on a
            // background thread.
            onMessageReceived(new RemoteMessage(data));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
