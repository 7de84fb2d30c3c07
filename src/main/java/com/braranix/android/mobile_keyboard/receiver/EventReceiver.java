/*
 * Turns new-event broadcasts into Event objects for the receiving BaseActivity. It parses the
 * "evn" JSON array, saves each raw entry through Utils.saveEvents, adds the parsed events to the
 * session's holder for the connection index and notifies it. It then rebroadcasts an update for
 * that index, plays a short sound unless sound is disabled, and refreshes the session view when an
 * event belongs to the panel and output group the session currently holds.
 */
package com.braranix.android.mobile_keyboard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.provider.Preferences;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DeviceState;

public class EventReceiver extends BroadcastReceiver {
	public static final String action_new_event = "EventReceiver.action_new_event";
	public static final String extra_event = "EventReceiver.extra_event";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || !action_new_event.equals(intent.getAction()) || context == null || !(context instanceof BaseActivity)) {
			return;
		}

		BaseActivity activity = (BaseActivity)context;

		// Unlike CommandReceiver, a missing index falls back to 0 here rather than -1.
		int index = intent.getIntExtra("ConnectivityService.extra_index", 0);

		ArrayList<Event> items = new ArrayList<Event>();
		ArrayList<String> saveItems = new ArrayList<String>();

		if (intent.hasExtra(extra_event)) {
			String str = intent.getStringExtra(extra_event);
			// Any missing key or malformed entry aborts the whole broadcast. Nothing is saved or
			// shown, including entries parsed before the failure.
			try {
				JSONObject o = new JSONObject(str);
				JSONArray jsonArr = o.getJSONArray("evn");
				if (jsonArr != null && jsonArr.length() > 0) {
					for (int i = 0; i < jsonArr.length(); i++) {
						JSONObject evn = jsonArr.getJSONObject(i);
						Event event = new Event();
						event.pannel = evn.getString("pnl");
						event.group = evn.getInt("gr");
						event.zone = evn.getInt("zn");
						event.message = evn.getString("msg");
						event.date = evn.getString("dt");
						event.type = evn.getInt("tEvt");
						event.msgType = evn.getString("mEvt");
						items.add(event);
						// Keeps each entry's own JSON text in the same order as items, so what is
						// saved matches what is displayed.
						saveItems.add(evn.toString());
					}
					Utils.saveEvents(context, index, saveItems);
				}
			} catch (Exception ex) {
				return;
			}
		}
		// With no extra, or an empty array, nothing is updated, broadcast or played.
		if (items.size() > 0) {
			UserSession session = UserSession.getInstance(activity);
			session.getHolder(index).addEvents(items);
			session.getHolder(index).notifyDataSetChanged();

			Intent updateIntent = new Intent();
			updateIntent.setAction("ConnectivityService.action_update_event");

			// Listeners for the update action receive only the connection index and have to read
			// the events back from the session.
			updateIntent.putExtra("ConnectivityService.extra_index", index);

			context.sendBroadcast(updateIntent);

			Preferences prefData = session.getPreferences();
			if (prefData.getBooleanDefaultTrue("pref_sound_enable")) {
				session.playShortSound();
			}

			if ((session.store != null) && (session.store.outputGroup != null)) {
				DeviceState panel = session.store;
				// The session view is refreshed at most once, on the first event that matches the
				// held panel and output group.
				for (Event event : items) {
					if ((event.pannel.equals(panel.name)) &&
						(event.group == panel.outputGroup.id)) {
						activity.onSessionUpdated(session);
						break;
					}
				}
			}
		}
	}
}
