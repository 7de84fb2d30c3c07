/*
 * On each broadcast it sends two Google heartbeat intents, GTALK_HEARTBEAT and MCS_HEARTBEAT, as
 * ordinary broadcasts. The incoming intent is not read, so how often this runs depends entirely on
 * whoever sends it.
 */
package com.braranix.android.mobile_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmKeepAliveBroadcast extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("***GcmKeepAliveBroadcast", "Send heartbeats");
        Intent heartbeatGtalkIntent = new Intent("com.google.android.intent.action.GTALK_HEARTBEAT");
        Intent heartbeatMcsIntent = new Intent("com.google.android.intent.action.MCS_HEARTBEAT");

        context.sendBroadcast(heartbeatGtalkIntent);
        context.sendBroadcast(heartbeatMcsIntent);
	}
}
