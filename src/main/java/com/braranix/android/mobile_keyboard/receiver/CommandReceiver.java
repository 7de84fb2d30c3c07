/*
 * Handles command-response broadcasts delivered to a BaseActivity context. It first asks the
 * session to reload panel groups for the connection index, merges the returned values, labels,
 * names and groups into the user's device lists, and then refreshes the activity. If the intent
 * also carries a command result, an error result shows a dialog built by createCommandDialog. A
 * success result parses JSON, shows its text and refreshes the session view when the response
 * targets the panel the session currently holds.
 */
package com.braranix.android.mobile_keyboard.receiver;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.DataCallback;
import unnamed.SensorRecord;
import unnamed.DeviceState;
import unnamed.FilterData;

public class CommandReceiver extends BroadcastReceiver {
	/**
	 * Action and extra keys shared with the senders of these broadcasts. The connection index is
	 * read under a ConnectivityService key instead.
	 */
	public static final String action_command_response = "CommandReceiver.action_command_response";
	public static final String extra_command = "CommandReceiver.extra_command";
	public static final String extra_error = "CommandReceiver.extra_error";
	public static final String extra_error_code = "CommandReceiver.extra_error_code";
	public static final String extra_command_id = "CommandReceiver.extra_command_id";
	public static final String extra_name = "CommandReceiver.extra_name";
	public static final String extra_panel = "CommandReceiver.extra_panel";
	public static final String extra_group = "CommandReceiver.extra_group";
	public static final String extra_num = "CommandReceiver.extra_num";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The context is cast to BaseActivity below, so a broadcast received with any other kind
		// of context is ignored.
		if (intent == null || !action_command_response.equals(intent.getAction()) || context == null || !(context instanceof BaseActivity)) {
			return;
		}

		Log.i("*** CommandReceiver", "Command response");
		final UserSession session = UserSession.getInstance(context);
		final BaseActivity activity = (BaseActivity)context;

		// A missing index gives -1, which is passed on unchanged to the session calls.
		final int index = intent.getIntExtra("ConnectivityService.extra_index", -1);

		// This reload is requested before the command result is examined. Its callback refreshes
		// the activity on success and on failure, and the result handling further down triggers
		// its own refresh as well.
		session.getPanelGroups(index, new DataCallback()
		{
			@Override
			public void onDataLoaded(ArrayList<String> oids,
					ArrayList<Integer> ids,
					ArrayList<Integer> values,
					ArrayList<String> names,
					ArrayList<String> logins,
					ArrayList<ArrayList<Integer>> groups)
			{
				Log.i("*** CommandReceiver", "Command response groups: OK");

				// Without a user or device list there is nothing to merge, and this path returns
				// without refreshing.
				if ((session.getUser(index) == null) ||
					(session.getUser(index).devices == null)) {
					return;
				}

				// For each device group whose name equals oids[i], this finds the position of
				// ids[i] in the group's ids and overwrites that slot. For example, with ids [5, 7,
				// 9] and ids[i] = 7, slot 1 of values, labels, names and groups is replaced.
				for (FilterData userGroup : session.getUser(index).devices) {
					for (int i = 0; i < oids.size(); i++) {
						if (userGroup.name.equals(oids.get(i))) {
							int j = 0;
							for (Integer value: userGroup.ids) {
								if (value.equals(ids.get(i))) {
									// Removing and then adding at the same position replaces the
									// entry in place, which keeps values, labels, names and groups
									// aligned with ids.
									userGroup.values.remove(j);
									userGroup.values.add(j, values.get(i));

									// A null or empty login or name leaves the existing label or
									// name in place. Values and groups are always replaced.
									if ((logins.get(i) != null) && (!logins.get(i).equals(""))) {
										userGroup.labels.remove(j);
										userGroup.labels.add(j, logins.get(i));
									}

									if ((names.get(i) != null) && (!names.get(i).equals(""))) {
										userGroup.names.remove(j);
										userGroup.names.add(j, names.get(i));
									}

									userGroup.groups.remove(j);
									userGroup.groups.add(j, groups.get(i));
									// Stops at the first matching id, so only one slot per group
									// is updated for each response entry.
									break;
								}
								j++;
							}
						}
					}
				}

				activity.onEventsUpdated(session, null, null);
			}

			@Override
			public void onFailure(String error, String errorCode)
			{
				Log.e("*** CommandReceiver", "ERROR");
				activity.onEventsUpdated(session, null, null);
			}
		});

		// Both extras are required. Without them only the group reload above happens.
		if (intent.hasExtra(extra_command) &&
			intent.hasExtra(extra_error)) {
			SensorRecord response = new SensorRecord();

			boolean isError = intent.getBooleanExtra(extra_error, false);
			String str = intent.getStringExtra(extra_command);

			if (isError) {
				String strError = intent.getStringExtra(extra_error_code);

				// The error code stays 0 when the extra is missing or not numeric, and it then
				// takes the non-17 path.
				int errorCode = 0;
				try {
					errorCode = Integer.valueOf(strError);
				} catch (Exception ex) {
					Log.e("*** CommandReceiver", "Convertion error: " + ex.getMessage());
				}
				String name = null;
				String panel = null;
				int group = -1;
				int command = -1;
				int num = -1;

				// Both branches read the same extras and show a dialog only when the panel is
				// non-empty and the group and command are not -1. Code 17 differs only inside the
				// dialog, where it makes the confirm button visible.
				if (errorCode == 17) {
					panel = intent.getStringExtra(extra_panel);
					name = intent.getStringExtra(extra_name);
					group = intent.getIntExtra(extra_group, -1);
					command = intent.getIntExtra(extra_command_id, -1);
					num = intent.getIntExtra(extra_num, -1);

					if ((panel != null) && (!panel.equals("")) &&
						(group != -1) &&
						(command != -1)) {
						Dialog commandDialog = createCommandDialog(index, context, panel, group, command, num, name, errorCode, str);

						commandDialog.show();
					}
				} else {
					name = intent.getStringExtra(extra_name);
					panel = intent.getStringExtra(extra_panel);
					group = intent.getIntExtra(extra_group, -1);
					command = intent.getIntExtra(extra_command_id, -1);
					num = intent.getIntExtra(extra_num, -1);

					if ((panel != null) && (!panel.equals("")) &&
						(group != -1) &&
						(command != -1)) {
						Dialog commandDialog = createCommandDialog(index, context, panel, group, command, num, name, errorCode, str);

						commandDialog.show();
					}		
				}
			} else {
				try {
					// On success the JSON reuses SensorRecord fields: "pn" goes into title,
					// "desc" into url, "gr" into width and "num" into height. Any missing key
					// drops the whole response, and that early return also skips the refresh at
					// the end.
					JSONObject o = new JSONObject(str);

					response.title = o.getString("pn");
					response.url = o.getString("desc");
					response.width = o.getInt("gr");
					response.height = o.getInt("num");
				} catch (Exception ex) {
					return;
				}

				// Command 22 routes the text to the activity's confirm message. Any other command
				// shows it as a timed message for 5000 ms.
				int commandId = intent.getIntExtra(extra_command_id, -1);

				if (commandId == 22) {
					activity.showConfirmMessage(response.url);
				} else {
					Utils.showMessageWithTimeout(context, response.url, 5000);
				}

				// Refreshes only when the response names the panel the session currently holds and
				// the same output group. For example, "pn" "A1" with "gr" 2 matches a store named
				// "A1" whose outputGroup id is 2.
				if ((session.store != null) && (session.store.outputGroup != null)) {
					DeviceState panel = session.store;
					if ((response.title.equals(panel.name)) &&
						(response.width == panel.outputGroup.id)) {
						activity.onSessionUpdated(session);
					}
				}
			}

			// Reached after the error branch and after a successful parse, so the activity is
			// refreshed once more here.
			activity.onEventsUpdated(session, null, null);
		}
	}

	/**
	 * Builds the dialog without showing it. The caller shows it, and text, when not null, is
	 * appended under the summary line.
	 */
	private Dialog createCommandDialog(final int index, final Context context, final String panel, final int group, final int command,
			final int num, final String name, final int errorCode, String text) {
		final Dialog dialog = new Dialog(context);

		// Window features have to be requested before content is set, so this call must stay ahead
		// of setContentView.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A touch outside the dialog closes it, while the Back key does not.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(false);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

		View alertView = inflater.inflate(R.layout.command_dialog,
				null);

		TextView th = (TextView) alertView.findViewById(R.id.text2);

		String formattedText = null;

		// Commands 44, 43, 22 and 59 get a quoted summary that includes num. For example, name
		// "Door", panel "7", group 2 and num 5 become "Door, object 7, group 2, num 5" in quotes,
		// with the localized words shown here in English.
		if ((command != 44) &&
			(command != 43) &&
			(command != 22) &&
			(command != 59)) {
			formattedText = name + ", " +
					context.getResources().getString(R.string.object_small) +
					" " + panel + ", " +
					context.getResources().getString(R.string.group_small) +
					" " + group;
		} else {
			formattedText = "\"" + name + ", " +
					context.getResources().getString(R.string.object_small) +
					" " + panel + ", " +
					context.getResources().getString(R.string.group_small) +
					" " + group + ", " +
					context.getResources().getString(R.string.num_small) +
					" " + num + "\"";
		}

		if (text != null) {
			formattedText += "." + "\n" + text;
		}

		th.setText(formattedText);

		Button confirmButton = (Button)alertView.findViewById(R.id.confirmButton);
		Button noButton = (Button)alertView.findViewById(R.id.cancelButton);

		// Only error code 17 lets the user resend the command. Other errors show just the cancel
		// button.
		if (errorCode != 17) {
			confirmButton.setVisibility(View.GONE);
		} else {
			confirmButton.setVisibility(View.VISIBLE);
		}

		confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The isShowing check means a tap arriving after dismissal does not send the
					// command again.
					if (dialog.isShowing()) {
						// Resends the same command, panel, group, num and name, with null as the
						// last argument.
						Utils.sendCommand(index, context, command, panel, group, num, name, null);
						dialog.dismiss();
					}
				}
			});

		noButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});

		dialog.setContentView(alertView);

		// Sizes the dialog to its content, centres it, dims what lies behind it by 0.7 and clears
		// the window background so only the layout's own background shows.
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setGravity(Gravity.CENTER);

		WindowManager.LayoutParams lay = dialog.getWindow().getAttributes();
		lay.dimAmount = 0.7f;

		dialog.getWindow().setAttributes(lay);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
		Color.TRANSPARENT));

		return dialog;
	}
}
