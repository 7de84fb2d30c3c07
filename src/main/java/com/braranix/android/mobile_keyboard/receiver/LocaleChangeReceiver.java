/*
 * Relays any broadcast it receives as a new ConnectivityService.action_locale broadcast with no
 * extras. The incoming intent is not checked, so every delivery is forwarded.
 */
package com.braranix.android.mobile_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocaleChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		Log.i("***LocaleChangeReceiver", "Locale changed");

		Intent actionIntent = new Intent();
		actionIntent.setAction("ConnectivityService.action_locale");

		context.sendBroadcast(actionIntent);
	}
}
