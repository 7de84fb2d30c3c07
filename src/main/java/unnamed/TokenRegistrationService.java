/*
 * Reads the current Firebase instance-id token. When the token is non-null and the
 * pref_notification_enable preference is on, it hands the token to UserSession.registerPush for
 * each stored WAMP server index whose connection reports connected, then stops itself.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.braranix.android.mobile_keyboard.model.UserSession;
import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Started when the push token changes: registers the new token with every connected server, as
 * long as notifications are turned on.
 */
public class TokenRegistrationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.i("*** TokenRegistration", "Token refreshed");
        UserSession session = UserSession.getInstance(getApplicationContext());
        if (token != null && session.getPreferences().getBoolean("pref_notification_enable")) {
            int count = session.getPreferences().countWampServers();
            for (int i = 0; i < count; i++) {
                if (session.isConnected(i)) {
                    session.registerPush(i, token);
                }
            }
        }
        // Stopping with startId leaves the service running if a newer start arrived meanwhile.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
