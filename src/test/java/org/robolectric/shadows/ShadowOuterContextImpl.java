package org.robolectric.shadows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Part of running the app here (robolectric.properties names it; with robolectric.createActivityContexts
 * each activity has its own ContextImpl), not a test: as on Android, a receiver a context registers
 * gets that context's outer context (the activity) in onReceive. Robolectric would hand it the
 * sender's context, which the app's EventReceiver and CommandReceiver turn away.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowOuterContextImpl extends ShadowContextImpl {

    private static final Map<BroadcastReceiver, BroadcastReceiver> RELAYS = new IdentityHashMap<>();

    @RealObject
    private Context real;

    private BroadcastReceiver relay(final BroadcastReceiver receiver) {
        final Context outer = ReflectionHelpers.callInstanceMethod(real, "getOuterContext");
        BroadcastReceiver relay = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.onReceive(outer, intent);
            }
        };
        synchronized (RELAYS) {
            RELAYS.put(receiver, relay);
        }
        return relay;
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return super.registerReceiver(receiver == null ? null : relay(receiver), filter);
    }

    @Implementation
    @Override
    protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return super.registerReceiver(receiver == null ? null : relay(receiver), filter, flags);
    }

    @Implementation
    @Override
    protected void unregisterReceiver(BroadcastReceiver receiver) {
        BroadcastReceiver relay;
        synchronized (RELAYS) {
            relay = RELAYS.remove(receiver);
        }
        super.unregisterReceiver(relay != null ? relay : receiver);
    }
}
