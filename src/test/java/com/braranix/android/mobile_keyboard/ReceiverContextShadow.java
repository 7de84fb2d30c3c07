package com.braranix.android.mobile_keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support (robolectric.properties): as on Android, a registered receiver gets the context it
 * was registered on (an activity's, with robolectric.createActivityContexts) in onReceive, where
 * Robolectric 4.18 hands it the sender's context.
 */
@Implements(BroadcastReceiver.class)
public class ReceiverContextShadow extends ShadowBroadcastReceiver {

    @RealObject
    private BroadcastReceiver self;

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        // Finds this receiver's own registration among the application's registered receivers.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.broadcastReceiver == self) {
                context = w.context;
                try {
                    // getOuterContext is hidden, so it is called by reflection; on a ContextImpl
                    // behind an activity it yields that activity.
                    Method outer = context.getClass().getDeclaredMethod("getOuterContext");
                    outer.setAccessible(true);
                    context = (Context) outer.invoke(context);
                } catch (ReflectiveOperationException notContextImpl) {
                    // registered on a plain context: keep it
                }
            }
        }
        // A receiver found in no registration keeps the sender's context.
        super.onReceive(context, intent, abort);
    }
}
