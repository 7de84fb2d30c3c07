/*
 * Stops playback when its broadcast arrives. It logs the receipt and asks the shared UserSession
 * to interrupt playback, and it does not read the intent.
 */
package com.braranix.android.mobile_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braranix.android.mobile_keyboard.model.UserSession;

public class CancelNotificationReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("***CancelNotificationReciever", "Cancel recieved");

    	UserSession.getInstance(context).interruptPlayback();
    }
}
