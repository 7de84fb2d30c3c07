/*
 * Receives Firebase push messages, Base64-decodes the "message" data entry into JSON and turns
 * that JSON into system notifications. A payload carrying "push_disabled_notification" yields a
 * single notification with that text. Otherwise up to ten entries of the "evn" array become Event
 * objects, and each one is formatted into its own notification line. Notifications and the sound
 * appear only when the pref_notification_enable preference is set, and the sound plays once per
 * payload.
 */
package com.braranix.android.mobile_keyboard.aggregator;

import android.util.Base64;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.NotificationDbHelper;

public class GcmIntentService extends FirebaseMessagingService {

    private static String clientInfoPannel = "Client-Info";

    public GcmIntentService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        message.a();
        Map<String, String> data = message.getData();
        // Messages without a "message" key are ignored, and invalid Base64 is only logged.
        if (data.containsKey("message")) {
            String message_txt = data.get("message");
            try {
                final byte[] bytes = Base64.decode(message_txt, Base64.DEFAULT);
                // The decoded bytes become text in the platform default charset.
                message_txt = new String(bytes);
                showNotifications(message_txt);
            }
            catch (Exception e) {
                Log.e("*** GcmIntentService", "Parsing failed: " + e.getMessage());
            }
        }
    }

    private void showNotifications(String json) {


        Log.i("*** GcmIntentService", "Send notification " + json);

        UserSession session = UserSession.getInstance(this);

        ArrayList<Event> events = null;
        ArrayList<String> events_str = new ArrayList<String>();

        try {
            JSONObject object = new JSONObject(json);
            if (object.has("push_disabled_notification")) {
                String push_text = object.getString("push_disabled_notification");
                if (session.getPreferences().getBoolean("pref_notification_enable")) {
                    Utils.showEventNotification(this, json, push_text, null, -1, 0);
                    session.playNotificationSound();
                }
                // Returning here means the event array is never read for this kind of payload,
                // even when notifications are disabled.
                return;
            }
            // getJSONArray throws if "evn" is missing, which reaches the catch with events still
            // null, so nothing is shown.
            JSONArray array = object.getJSONArray("evn");
            if (object.has("uid")) {
                // The value is discarded, but a uid that is not an integer throws here, before any
                // event is parsed, so nothing is shown.
                object.getInt("uid");
            }

            if (array != null && array.length() > 0) {

                events = new ArrayList<Event>();

                // Caps the batch at ten, so an array of 15 events shows only the first 10.
                int len = array.length() < 10 ? array.length() : 10;

                for (int i = 0; i < len; i++) {

                    // A missing or mistyped field throws and ends the loop, but the events added
                    // before that entry are still shown below.
                    JSONObject obj = array.getJSONObject(i);

                    Event event = new Event();
                    event.pannel = obj.getString("pnl");
                    event.group = obj.getInt("gr");
                    event.zone = obj.getInt("zn");
                    event.msgType = obj.getString("mEvt");
                    event.message = obj.getString("msg");
                    event.date = obj.getString("dt");
                    event.type = obj.getInt("tEvt");

                    events_str.add(obj.toString());
                    events.add(event);
                }
            }
        } catch (Exception e) {
            Log.e("*** GcmIntentService", "Could not parser json: " + e.getMessage());
            events_str.clear();
        }

        if (session.getPreferences().getBoolean("pref_notification_enable") && null != events && events.size() > 0) {

            int index = 0;

            for (Event event : events) {
                String text = "";
                // Type 93 uses the camera wording and leaves out the event message. For example,
                // panel P1, group 2, zone 5 and msgType Alarm give P1/2, "Alarm: <camera string>
                // №5", and zone -1 drops the camera part.
                if (event.type == 93) {
                    text = event.pannel + "/" + event.group + ", \"" + event.msgType + ": " + getApplicationContext().getString(R.string.camera) + " №" + event.zone + "\"";
                    if (event.zone == -1) {
                        text = event.pannel + "/" + event.group + ", \"" + event.msgType + "\"";
                    }
                } else {
                    // Other types name the zone and append the message, e.g. P1/2, <zone string>
                    // 5, "Alarm: Door", and zone -1 leaves out the zone.
                    text = event.pannel + "/" + event.group + ", " + getApplicationContext().getResources().getString(R.string.command_zone) + " " + event.zone + ", \"" + event.msgType + ": " + event.message + "\"";
                    if (event.zone == -1) {
                        text = event.pannel + "/" + event.group + ", \"" + event.msgType + ": " + event.message + "\"";
                    }
                }

                // A panel named Client-Info, in any letter case, shows only the raw message and
                // also stores it through NotificationDbHelper.
                if (event.pannel.equalsIgnoreCase(clientInfoPannel)) {
                    text = event.message;
                    new NotificationDbHelper(getApplicationContext()).insertNotification(event.message);
                }

                // index rises by one per event, so each notification in a batch gets its own
                // position value.
                Utils.showEventNotification(this, json, text, event.pannel, event.group, index++);
            }

            session.playNotificationSound();
        }
    }

}
