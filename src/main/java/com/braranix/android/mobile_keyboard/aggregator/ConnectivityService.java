/*
 * Started service with no binding and no state of its own: creation and start are only logged, and
 * the real work runs when the service is destroyed or its task is removed. Both shutdown paths
 * walk every configured WAMP server index in the shared UserSession. Each index is marked
 * disconnected and stop-requested before its connection is stopped, and all session alarms are
 * then cancelled.
 */
package com.braranix.android.mobile_keyboard.aggregator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.braranix.android.mobile_keyboard.model.UserSession;

/**
 * Wrap up all connections into own background Service
 */
public class ConnectivityService extends Service {

    @Override
    public void onCreate() {
        Log.d("*** ConnectivityService", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("*** ConnectivityService", "received start id " + startId + ": " + intent + " flag " + flags);

        // START_NOT_STICKY means the system does not recreate the service by itself if the process
        // is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    public void onDestroy() {

        Log.d("*** ConnectivityService", "onDestroy");

        UserSession session = UserSession.getInstance(this);

        int count = session.getPreferences().countWampServers();

        for( int i = 0; i < count; i++) {
            // Errors for one index are swallowed, so the remaining servers are still stopped and
            // the alarms are still cancelled.
            try {
                session.setConnected(i, false);
                session.setStopRequested(i, true);
                session.stopConnection(i);
            }
            catch (Exception e) {
            }
        }

        session.cancelAllAlarms();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("*** ConnectivityService", "onTaskRemoved");

        UserSession session = UserSession.getInstance(this);

        int count = session.getPreferences().countWampServers();

        for( int i = 0; i < count; i++) {
            try {
                session.setConnected(i, false);
                session.setStopRequested(i, true);
                session.stopConnection(i);
            }
            catch (Exception e) {
            }
        }

        session.cancelAllAlarms();

        // Stopping itself leads to onDestroy, which runs the same shutdown loop a second time.
        stopSelf();
    }

}
