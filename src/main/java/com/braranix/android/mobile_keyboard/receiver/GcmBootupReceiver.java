/*
 * When its broadcast arrives, it logs and cancels the keep-alive alarm through Utils. It does not
 * inspect the intent, so any delivered action leads to cancellation.
 */
package com.braranix.android.mobile_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.braranix.android.mobile_keyboard.util.Utils;

public class GcmBootupReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("***GcmBootupBroadcast", "Start alarm");

		Utils.cancelKeepAliveAlarm(context);
	}
}
