/*
 * Builds a settings screen whose rows read and write preferences held by the shared UserSession.
 * onCreate wires each row: the about, outputs and cameras titles add fragments over R.id.split
 * that onBackPressed later removes, check boxes store booleans when changed, the sound and volume
 * groups store an index, and the event-count and sound-duration rows open reusable dialogs that
 * check a number before storing it. The two protection rows and their fingerprint sub-rows are
 * bound through bindPreferenceRow, which sends each toggle through a password dialog rebuilt on
 * every open; a separate dialog sets the force password. The notification flag read in onCreate is
 * checked again in onDestroy, and a change is pushed to each connection index that is connected.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.FingerPrintUtil;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.view.BackButtonView;
import com.braranix.android.mobile_keyboard.widget.CircleCheckbox;
import com.braranix.android.mobile_keyboard.widget.GroupButtons;
import com.braranix.android.mobile_keyboard.widget.GroupCircleCheckboxes;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AboutFragment;
import unnamed.CameraCountFragment;
import unnamed.OutputsSettingFragment;
import unnamed.ActionItem;
import unnamed.ActionButton;

public class SettingsActivitySlide extends BaseNavigationActivity {
	/**
	 * Built once in onCreate by initEventDialog and reused; the event row's click handler
	 * reattaches its confirm listener on every open.
	 */
	private Dialog eventDialog;
	private Dialog spareDialog;
	/**
	 * Built once by setupDurationDialog with both buttons wired at creation; only its text field
	 * is refreshed on each open.
	 */
	private Dialog durationDialog;
	/**
	 * Replaced by a new Dialog each time a password or force-password dialog is set up, so it
	 * always holds the most recently built one; callers dismiss the showing one first.
	 */
	private Dialog passwordDialog;
	/**
	 * Snapshot of pref_notification_enable taken in onCreate; onDestroy compares it with the
	 * stored value to decide whether connections need updating.
	 */
	private boolean notificationEnabled;
	
	/**
	 * Back first removes the topmost fragment; only when none remain does it act on the screen
	 * itself, depending on the navigation extra.
	 */
	@Override
	public void onBackPressed() {
		// get fragment count
		int count = getSupportFragmentManager().getBackStackEntryCount();
		// size() - 1 is the index of the last fragment in the manager's list, or -1 when the list
		// is empty; e.g. two fragments give index 1.
		int index = getSupportFragmentManager().getFragments().size() -1;
		
		// on the top level: close the menu, leave the screen or open the panel state screen
		if(count == 0 || index == -1){
			// With the extra absent the screen behaves as if the extra were true: close the open
			// split view, otherwise open PanelStateActivity.
			if(getIntent().hasExtra("SettingsActiitySlide.navigation")){
				if(getIntent().getBooleanExtra(
						"SettingsActiitySlide.navigation", false)){
					if(splitView.isOpen()){
						splitView.close();
					} else {
						openActivity(PanelStateActivity.class);
					}
				}else{
					// Extra present and false: back clears the inherited sessionActive flag and
					// finishes this activity instead of opening the panel state screen.
					sessionActive = false;
					finish();
				}
			} else {
				if(splitView.isOpen()){
					splitView.close();
				} else {
					openActivity(PanelStateActivity.class);
				}
			}
		}else if(index != -1){
			// remove it
			Fragment f = getSupportFragmentManager().getFragments().get(index);
			getSupportFragmentManager().beginTransaction().remove(f)
			.commit();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class's initLayout takes the saved state and this screen's layout; it runs
		// before every findViewById below, and each of those lookups needs that layout.
		super.initLayout(savedInstanceState, R.layout.settings_activity_hd);
		if(getIntent().hasExtra("SettingsActiitySlide.navigation")){
			// When the navigation extra is false, real_back_button replaces the base back button
			// and simply finishes; when the extra is absent or true, the base button stays.
			if(!getIntent().getBooleanExtra("SettingsActiitySlide.navigation", false)){
				BackButtonView realBackButton = (BackButtonView) findViewById(R.id.real_back_button);
				realBackButton.setVisibility(View.VISIBLE);
				getBackButton().setVisibility(View.GONE);
				realBackButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						finish();
					}
				});
			}
		}
		
		// Both reusable dialogs are built before the row listeners that show them, so those
		// listeners find them non-null.
		initEventDialog();
		setupDurationDialog();
		
        // Every preference read and write in the listeners below goes through this one session,
        // which the closures capture.
        final UserSession session = UserSession.getInstance(SettingsActivitySlide.this);
        
		TextView about = (TextView) findViewById(R.id.title_about);
		about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each title row adds its fragment over R.id.split and records a back-stack entry,
				// so onBackPressed removes fragments before it leaves the screen.
				getSupportFragmentManager()
		        .beginTransaction()
		        .add(R.id.split, AboutFragment.newInstance())
		        .addToBackStack(null)
				.commit();
			}
		});
		
		TextView outputs = (TextView) findViewById(R.id.title_outputs);
		outputs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getSupportFragmentManager()
		        .beginTransaction()
		        .add(R.id.split, OutputsSettingFragment.newInstance())
		        .addToBackStack(null)
				.commit();
			}
		});
		
		TextView ipCameras = (TextView) findViewById(R.id.title_ipcameras);
		ipCameras.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getSupportFragmentManager()
		        .beginTransaction()
		        .add(R.id.split, CameraCountFragment.newInstance())
		        .addToBackStack(null)
				.commit();
			}
		});
		
        final CircleCheckbox rememberGcmConfirm = (CircleCheckbox) findViewById(R.id.check_remember_gcm);
        final CircleCheckbox rememberGcmVibro = (CircleCheckbox) findViewById(R.id.check_vibration);
        final CircleCheckbox rememberGcmSound = (CircleCheckbox) findViewById(R.id.check_sound);
        final CircleCheckbox allGroupsCheckbox = (CircleCheckbox) findViewById(R.id.check_all);
        
        final CircleCheckbox keyboardCheckbox = (CircleCheckbox) findViewById(R.id.protection_enter); 
        final CircleCheckbox fingerprintKeyboardCheckbox = (CircleCheckbox) findViewById(R.id.protection_enter_touch);
        final CircleCheckbox keyboardAlarmCheckbox = (CircleCheckbox) findViewById(R.id.protection_alarm);
        final CircleCheckbox fingerprintKeyboardAlarmCheckbox = (CircleCheckbox) findViewById(R.id.protection_alarm_touch);
        final CircleCheckbox expandGroupsCheckbox = (CircleCheckbox) findViewById(R.id.expand_groups);
        
        // Gives the protection and expand-group check boxes a left padding of 10 dp, computed by
        // applyCheckboxPadding.
        applyCheckboxPadding(keyboardCheckbox);
        applyCheckboxPadding(fingerprintKeyboardCheckbox);
        applyCheckboxPadding(keyboardAlarmCheckbox);
        applyCheckboxPadding(fingerprintKeyboardAlarmCheckbox);
        applyCheckboxPadding(expandGroupsCheckbox);
        
		// The main enter-protection row controls its fingerprint sub-row: turning the main key off
		// disables the sub-row and clears its key. All four bindings pass true, so every toggle
		// must get through the password dialog.
		bindPreferenceRow((LinearLayout) findViewById(R.id.protection_enter_layout),
				(LinearLayout) findViewById(R.id.protection_enter_touch_layout),
				keyboardCheckbox, "pref_protection_enter",
				fingerprintKeyboardCheckbox,
				"pref_protection_enter_touch", true);
		// The sub-row is also bound on its own with no secondary, so tapping its layout toggles
		// only the fingerprint key, again through the password dialog.
		bindPreferenceRow((LinearLayout) findViewById(R.id.protection_enter_touch_layout),
				null,
				fingerprintKeyboardCheckbox,
				"pref_protection_enter_touch", null, null, true);
		bindPreferenceRow((LinearLayout) findViewById(R.id.protection_alarm_layout),
				(LinearLayout) findViewById(R.id.protection_alarm_touch_layout),
				keyboardAlarmCheckbox,
				"pref_protection_alarm",
				fingerprintKeyboardAlarmCheckbox,
				"pref_protection_alarm_touch", true);
		bindPreferenceRow((LinearLayout) findViewById(R.id.protection_alarm_touch_layout),
				null,
				fingerprintKeyboardAlarmCheckbox,
				"pref_protection_alarm_touch", null, null, true);

		// Check if hardware supports fingerprint scanner
		if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M){
				FingerPrintUtil fpUtil = FingerPrintUtil.getInstance(getApplicationContext());
				if (fpUtil.isHardwareAvailable()) {
					// Hardware is available, show fingerprint menu entry
					fingerprintKeyboardAlarmCheckbox.setVisibility(View.VISIBLE);
					fingerprintKeyboardCheckbox.setVisibility(View.VISIBLE);
				} else {
					// Hardware not available, do not show fingerprint menu entry
					fingerprintKeyboardAlarmCheckbox.setVisibility(View.GONE);
					fingerprintKeyboardCheckbox.setVisibility(View.GONE);
				}
		} else {
			// Device running old Android, do not show fingerprint menu entry
			fingerprintKeyboardAlarmCheckbox.setVisibility(View.GONE);
			fingerprintKeyboardCheckbox.setVisibility(View.GONE);
		}
		// The main protection boxes are always enabled; they are not clickable, so taps are
		// handled by their row layouts.
		keyboardCheckbox.setEnabled(true);
		keyboardAlarmCheckbox.setEnabled(true);
		
		// A fingerprint sub-option is enabled only while its main protection key is stored as on,
		// which repeats the state bindPreferenceRow already set.
		if(session.getPreferences().getBoolean("pref_protection_enter")){
			fingerprintKeyboardCheckbox.setEnabled(true);
		}else{
			fingerprintKeyboardCheckbox.setEnabled(false);
		}
		
		if(session.getPreferences().getBoolean("pref_protection_alarm")){
			fingerprintKeyboardAlarmCheckbox.setEnabled(true);
		}else{
			fingerprintKeyboardAlarmCheckbox.setEnabled(false);
		}
		
		// Checked states come from the stored preferences after the enable states above, so each
		// box shows the saved value.
		keyboardAlarmCheckbox.setChecked(session.getPreferences().getBoolean("pref_protection_alarm"));
		keyboardCheckbox.setChecked(session.getPreferences().getBoolean("pref_protection_enter"));
		fingerprintKeyboardAlarmCheckbox.setChecked(session.getPreferences().getBoolean("pref_protection_alarm_touch"));
		fingerprintKeyboardCheckbox.setChecked(session.getPreferences().getBoolean("pref_protection_enter_touch"));
		expandGroupsCheckbox.setChecked(session.getPreferences().getBoolean("pref_expand_groups"));
		
        // before API 17 the padding is added to the existing left padding
        boolean isLegacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        // The left inset is 10 dp in pixels: density 2.0 gives Math.round(20.0f) = 20 px. Below
        // API 17 it is added to the existing left padding, e.g. 8 + 20 = 28 px; from API 17 it
        // replaces it.
        final float displayDensity = getResources().getDisplayMetrics().density;
        rememberGcmConfirm.setPadding(
        		isLegacyApi ? rememberGcmConfirm.getPaddingLeft() + Math.round(displayDensity * 10.0f) :
        		Math.round(displayDensity * 10.0f),
        		rememberGcmConfirm.getPaddingTop(),
        		rememberGcmConfirm.getPaddingRight(),
        		rememberGcmConfirm.getPaddingBottom());
        rememberGcmVibro.setPadding(
        		isLegacyApi ? rememberGcmVibro.getPaddingLeft() + Math.round(displayDensity * 10.0f) :
        		Math.round(displayDensity * 10.0f),
        				rememberGcmVibro.getPaddingTop(),
        				rememberGcmVibro.getPaddingRight(),
        				rememberGcmVibro.getPaddingBottom());
        expandGroupsCheckbox.setPadding(
        		isLegacyApi ? expandGroupsCheckbox.getPaddingLeft() + Math.round(displayDensity * 10.0f) :
        		Math.round(displayDensity * 10.0f),
        		expandGroupsCheckbox.getPaddingTop(),
        		expandGroupsCheckbox.getPaddingRight(),
        		expandGroupsCheckbox.getPaddingBottom());
        rememberGcmSound.setPadding(
        		isLegacyApi ? 
        				rememberGcmSound.getPaddingLeft() + Math.round(displayDensity * 10.0f) :
        		        Math.round(displayDensity * 10.0f),
        		        rememberGcmSound.getPaddingTop(),
        		        rememberGcmSound.getPaddingRight(),
        		        rememberGcmSound.getPaddingBottom());
        
        // These listeners write every change straight to the preferences. They are attached before
        // the initial setChecked calls further down, so those calls can at most write the stored
        // value back.
        rememberGcmConfirm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				session.getPreferences().setBoolean("pref_notification_enable", isChecked);
			}
        });
        
        rememberGcmVibro.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				session.getPreferences().setBoolean("pref_notification_vibration", isChecked);
			}
        });
        
        expandGroupsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				session.getPreferences().setBoolean("pref_expand_groups", isChecked);
			}
        });
        
        rememberGcmSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				session.getPreferences().setBoolean("pref_sound_enable", isChecked);
			}
        });
        
        allGroupsCheckbox.setPadding(
        		isLegacyApi ? 
        				allGroupsCheckbox.getPaddingLeft() + Math.round(displayDensity * 10.0f) :
        		        Math.round(displayDensity * 10.0f),
        		        allGroupsCheckbox.getPaddingTop(),
        		        allGroupsCheckbox.getPaddingRight(),
        		        allGroupsCheckbox.getPaddingBottom());
        
        // The all-groups box stores its flag on change; its initial setChecked runs after this
        // listener is attached and writes back the same stored value.
        allGroupsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				session.getPreferences().setBoolean("pref_all_groups", isChecked);
			}
        });
        allGroupsCheckbox.setChecked(session.getPreferences().getBoolean("pref_all_groups"));
        
        // Kept in the field so onDestroy can tell whether the notification setting changed while
        // this screen was open.
        notificationEnabled = session.getPreferences().getBoolean("pref_notification_enable");
        rememberGcmConfirm.setChecked(notificationEnabled);
        // Vibration and sound are read with getBooleanDefaultTrue, while the other flags here use
        // getBoolean.
        rememberGcmVibro.setChecked(session.getPreferences().getBooleanDefaultTrue("pref_notification_vibration"));
        rememberGcmSound.setChecked(session.getPreferences().getBooleanDefaultTrue("pref_sound_enable"));
        expandGroupsCheckbox.setChecked(session.getPreferences().getBoolean("pref_expand_groups"));
        
        // Stored sound type 0, 1 or 2 decides which of the three buttons starts selected; each
        // button's click stores its own index, e.g. the short sound button stores 1.
        int soundPosition = session.getPreferences().getSoundType();
        
        final GroupButtons soundButtons = (GroupButtons) this.findViewById(R.id.soundBtnGroup);
        soundButtons.setButtons(
                new ArrayList<ActionItem>(Arrays
                        .asList(new ActionItem[] {
                            new ActionItem(getString(R.string.no_sound),
                                    soundPosition == 0 ? true
                                            : false, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            session.getPreferences().setSoundType(0);

                                        }

                                    }),
                            new ActionItem(getString(R.string.short_sound),
                                    soundPosition == 1 ? true
                                            : false, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                            session.getPreferences().setSoundType(1);

                                        }

                                    }),
                            new ActionItem(getString(R.string.long_sound),
                                    soundPosition == 2 ? true
                                            : false, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v) {
                                        	session.getPreferences().setSoundType(2);

                                        }

                                    })
                            })));

		TextView duration = (TextView) findViewById(R.id.text_duration);
		// The label shows the stored duration followed by the localized seconds string, e.g. a
		// stored 30 shows as 30 plus that word.
		duration.setText(Integer.toString(session.getPreferences().getSoundDuration()) + " " + getResources().getString(R.string.seconds));
		LinearLayout durationLayout = (LinearLayout) findViewById(R.id.layout_duration);
		durationLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Ignores the tap if the dialog is missing or already open; otherwise refills the
				// field with the stored duration, which discards any input left from an earlier
				// open.
				if (durationDialog == null || durationDialog.isShowing()) {
					return;
				}
				EditText dialogText = (EditText) durationDialog.getWindow().getDecorView().findViewById(R.id.editAddress);
				dialogText.setText(Integer.toString(session.getPreferences().getSoundDuration()));
				
				durationDialog.show();
			}
		});
		
        // Volume index 0, 1 or 2 picks the starting check box. Each choice stores its index and
        // resets the session's sound pools on the matching stream: 0 music, 1 ring, 2 alarm.
        int volumePosition = session.getPreferences().getVolume();
        
        GroupCircleCheckboxes volumeCB = (GroupCircleCheckboxes) this.findViewById(R.id.volumeCbGroup);
        volumeCB.setTextSize(getResources().getDimension(R.dimen.menu_settings_item_text_size));
        volumeCB.setCheckboxes(new ArrayList<ActionButton>(Arrays
                .asList(new ActionButton[] {
                    new ActionButton(getString(R.string.volume_text1),
                            volumePosition == 0 ? true
                                    : false, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    session.getPreferences().setVolume(0);
                                    session.resetSoundPools(AudioManager.STREAM_MUSIC);

                                }

                            }),
                    new ActionButton(getString(R.string.volume_text2),
                            volumePosition == 1 ? true
                                    : false, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    session.getPreferences().setVolume(1);
                                    session.resetSoundPools(AudioManager.STREAM_RING);

                                }

                            }),
                    new ActionButton(getString(R.string.volume_text3),
                            volumePosition == 2 ? true
                                    : false, new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                	session.getPreferences().setVolume(2);
                                	session.resetSoundPools(AudioManager.STREAM_ALARM);
                                }

                            })	
                            })));

		TextView message = (TextView) findViewById(R.id.text_event);
		// The event row shows the stored count; the confirm handler below updates this same text
		// view after a valid entry.
		message.setText(Integer.toString(session.getPreferences().getEventCount()));
		LinearLayout messageLayout = (LinearLayout) findViewById(R.id.layout_event);
		messageLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The event dialog is shared, so on every open this handler sets its title, clears
				// the hint, loads the stored count and attaches a new confirm listener that
				// replaces the previous one.
				if(eventDialog == null || eventDialog.isShowing()){
					return;
				}
				
				View v = eventDialog.getWindow().getDecorView();
				
				final EditText dialogText = (EditText) v.findViewById(R.id.editAddress);
				TextView title = (TextView) v.findViewById(R.id.title);
				
				dialogText.setHint("");
				title.setText(R.string.event_pref_title);
				dialogText.setText(Integer.toString(session.getPreferences().getEventCount()));
				

				Button confirmButton = (Button) v.findViewById(R.id.confirmButton);
				confirmButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String message = dialogText.getEditableText().toString();
						try {
							// The accepted range is 1 to 300 inclusive: 0 or 301 shows count_error
							// and keeps the dialog open. Text that is not a number throws
							// NumberFormatException, and the catch shows the same message.
							int count = Integer.parseInt(message);
							if(count > 300 || count < 1){
								Utils.showMessage(SettingsActivitySlide.this, R.string.count_error);
								return;
							}
							// On success the count is stored and the row label updated; only then
							// is the dialog dismissed.
							TextView current = (TextView) findViewById(R.id.text_event);
							UserSession.getInstance(v.getContext()).getPreferences().setEventCount(count);
							current.setText(Integer.toString(count));
							eventDialog.dismiss();
						} catch(Exception e) {
							Log.e("*** SettActSlide", "Exception: " + e.getMessage());
							Utils.showMessage(SettingsActivitySlide.this, R.string.count_error);
						}
					}
				});
				
				eventDialog.show();
			}
		});

		TextView connections = (TextView) findViewById(R.id.title_connections);
		connections.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ListConnectionsActivity.start(SettingsActivitySlide.this);
			}
		});
		
		TextView password = (TextView) findViewById(R.id.title_enter_password);
		password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A new password dialog is built on every tap; a showing one is dismissed first,
				// because the field is overwritten and that dialog could no longer be reached.
				if(passwordDialog != null &&
						passwordDialog.isShowing()){
					passwordDialog.dismiss();
				}
				// requirePassword false with null targets: this dialog only sets or changes the
				// protection password and toggles nothing.
				setupPasswordDialog(false, null, null, null, null, null);
				passwordDialog.show();
			}
		});
		
		password = (TextView) findViewById(R.id.title_enter_password_force);
		password.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(passwordDialog != null &&
						passwordDialog.isShowing()){
					passwordDialog.dismiss();
				}
				// The same pattern for the force password, using the force-password view.
				setupForcePasswordDialog();
				passwordDialog.show();
			}
		});
		
		// Menu visibility depends on the current user: an ENGINEER also sees the engineer menu,
		// any found user sees the balance menu, and with no user both are hidden.
		int currUserIndex = UserSession.getInstance(this).getCurrentIndex();
		
		User usr = UserSession.getInstance(this).getUser(currUserIndex);
		if(usr != null){
			setEngMenuVisible(usr.role == User.Role.ENGINEER ? View.VISIBLE : View.GONE);
			setBalanceMenuVisible(View.VISIBLE);
		}else{
			setEngMenuVisible(View.GONE);
			setBalanceMenuVisible(View.GONE);
		}
	}
	
	/**
	 * Dismisses each showing dialog so none outlives the activity's window, then applies a changed
	 * notification setting.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(eventDialog != null && eventDialog.isShowing()){
			eventDialog.dismiss();
		}
		if(spareDialog != null && spareDialog.isShowing()){
			spareDialog.dismiss();
		}
		if(durationDialog != null && durationDialog.isShowing()){
			durationDialog.dismiss();
		}
		if(passwordDialog != null &&
				passwordDialog.isShowing()){
			passwordDialog.dismiss();
		}
		final UserSession session = UserSession.getInstance(SettingsActivitySlide.this);
		final boolean currentNotificationEnabled = session.getPreferences().getBoolean("pref_notification_enable");
		// Runs only when the stored flag differs from the onCreate snapshot. E.g. false at start
		// and true now calls enableNotifications for each index i below countWampServers where
		// isConnected(i) holds; indexes that are not connected are skipped.
		if(currentNotificationEnabled != notificationEnabled){
			final int connCount = session.getPreferences().countWampServers();
			for(int i = 0; i < connCount; i ++){
				if(session.isConnected(i)){
					if(currentNotificationEnabled){
						Utils.enableNotifications(i, this);
					} else {
						Utils.disableNotifications(i, this);
					}
				}
			}
		}
	}
	
	/**
	 * Inflates port_dialog for the event count. Only cancel is wired here; the row handler in
	 * onCreate attaches the confirm listener each time it opens the dialog.
	 */
	private View createEventDialogView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.port_dialog, null);
        
		Button confirmButton = (Button) dialogLayout.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelButton);
		EditText dialogText = (EditText) dialogLayout.findViewById(R.id.editAddress);
        
       	cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					eventDialog.dismiss();
				}
			});
		return dialogLayout;
	}

	/**
	 * Builds the event dialog once: no title, closed by back or an outside tap, wrap-content size
	 * centered on screen, the screen behind dimmed by 0.7, and a transparent window background.
	 */
	private void initEventDialog(){
		eventDialog = new Dialog(SettingsActivitySlide.this);
		// requestFeature has to be called before setContentView, which Android requires for window
		// features.
		eventDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		eventDialog.setCanceledOnTouchOutside(true);
		eventDialog.setContentView(createEventDialogView());
		eventDialog.setCancelable(true);
		eventDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		eventDialog.getWindow().setGravity(android.view.Gravity.CENTER);

		LayoutParams lp = eventDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		eventDialog.getWindow().setAttributes(lp);
		eventDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		eventDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	
	}
	
	/**
	 * Inflates duration_dialog and wires both buttons once; the session captured here is used by
	 * every later confirm.
	 */
	private View createDurationDialogView(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.duration_dialog, null);
        
		Button confirmButton = (Button) dialogLayout.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) dialogLayout.findViewById(R.id.cancelButton);
		final EditText dialogText = (EditText) dialogLayout.findViewById(R.id.editAddress);
        
        final UserSession session = UserSession.getInstance(dialogLayout.getContext());
       	confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int durationValue = 0;
				try{
					durationValue = Integer.parseInt(dialogText.getEditableText().toString());
				}catch(Exception e){
					Log.e("*** SettActSlide", "Exception while parsing: " + e.getMessage());
					Utils.showMessage(SettingsActivitySlide.this,
							R.string.duration_err);
					return;
				}
				// The accepted range is 0 to 600 inclusive: 601 or -1 shows duration_err and keeps
				// the dialog open, while 0 is accepted. Text that does not parse has already been
				// rejected by the catch above.
				if(durationValue > 600 || durationValue < 0){
					Utils.showMessage(SettingsActivitySlide.this,
							R.string.duration_err);
					return;
				}
				// On success the dialog is dismissed, the value stored, and the row label rebuilt
				// the same way as in onCreate.
				durationDialog.dismiss();
				session.getPreferences().setSoundDuration(durationValue);
				final TextView duration = (TextView) SettingsActivitySlide.this.findViewById(R.id.text_duration);
				duration.setText(Integer.toString(durationValue) + " " + getResources().getString(R.string.seconds));
			}
		});
       	
       	cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				durationDialog.dismiss();
			}
		});
		return dialogLayout;
	}
	
	/**
	 * Same window setup as the event dialog; built once in onCreate and reused for every open.
	 */
	private void setupDurationDialog(){
		durationDialog = new Dialog(SettingsActivitySlide.this);
		durationDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		durationDialog.setCanceledOnTouchOutside(true);
		durationDialog.setContentView(createDurationDialogView());
		durationDialog.setCancelable(true);
		durationDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		durationDialog.getWindow().setGravity(android.view.Gravity.CENTER);

		LayoutParams lp = durationDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		durationDialog.getWindow().setAttributes(lp);
		durationDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		durationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));	
	}
	
	/**
	 * Sets the left padding to 10 dp in pixels, or below API 17 adds that amount to the current
	 * left padding; top, right and bottom keep their values. With density 1.5, Math.round(15.0f)
	 * gives 15 px.
	 */
	private void applyCheckboxPadding(CheckBox checkBox) {
        // before API 17 the padding is added to the existing left padding
        boolean isLegacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        final float displayDensity = getResources().getDisplayMetrics().density;
        checkBox.setPadding(
        		isLegacyApi ? checkBox.getPaddingLeft() + Math.round(displayDensity * 10.0f) :
        		Math.round(displayDensity * 10.0f),
        				checkBox.getPaddingTop(),
        				checkBox.getPaddingRight(),
        				checkBox.getPaddingBottom());
	}
	
	/**
	 * Binds a row layout to a boolean preference. The check box is made non-clickable and
	 * non-focusable so taps reach the layout, which toggles the key directly or, with
	 * requirePassword, through a password dialog. When secondaryCheckbox and secondaryKey are
	 * given, the secondary row is enabled only while the primary key is on, and turning the
	 * primary off also clears the secondary key. secondaryLayout must be non-null whenever those
	 * two are given, because it is enabled and disabled with them.
	 */
	private void bindPreferenceRow(LinearLayout layout,
		LinearLayout secondaryLayout, final CheckBox primaryCheckbox,
		final String primaryKey, final CheckBox secondaryCheckbox,
		final String secondaryKey, final boolean requirePassword) {
		final UserSession session = UserSession.getInstance(SettingsActivitySlide.this);
		primaryCheckbox.setClickable(false);
		primaryCheckbox.setFocusable(false);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!requirePassword) {
					// The toggle is based on the stored value, not the check box state; e.g. a
					// stored true becomes false, the box is unchecked, and any secondary key is
					// set to false.
					boolean enable = !session.getPreferences().getBoolean(primaryKey);
					primaryCheckbox
							.setChecked(enable);
					session.getPreferences().setBoolean(primaryKey,
							enable);
					if (enable && secondaryCheckbox != null
							&& secondaryKey != null) {
						secondaryCheckbox.setEnabled(true);
						secondaryLayout.setEnabled(true);
					} else if (!enable && secondaryCheckbox != null
							&& secondaryKey != null) {
						secondaryCheckbox.setEnabled(false);
						secondaryLayout.setEnabled(false);
						session.getPreferences().setBoolean(
								secondaryKey, false);
						secondaryCheckbox.setChecked(false);
					}
				} else {
					// The row's keys and views are passed into a freshly built dialog, so its
					// confirm handler toggles this row.
					if (passwordDialog != null
							&& passwordDialog.isShowing()) {
						passwordDialog.dismiss();
					}
					setupPasswordDialog(requirePassword, primaryCheckbox,
							primaryKey, secondaryCheckbox, secondaryKey,
							secondaryLayout);
					passwordDialog.show();
				}
			}
		});
		// Initial state: the primary box mirrors the stored key, and a secondary row starts
		// disabled and unchecked when the primary is off; the stored secondary key is not changed
		// here.
		final boolean enabled = session.getPreferences().getBoolean(primaryKey);
		primaryCheckbox.setChecked(enabled);
		if (secondaryCheckbox != null) {
			if (enabled && secondaryCheckbox != null
					&& secondaryKey != null) {
				secondaryCheckbox.setEnabled(true);
				secondaryLayout.setEnabled(true);
			} else if (!enabled && secondaryCheckbox != null
					&& secondaryKey != null) {
				secondaryCheckbox.setEnabled(false);
				secondaryCheckbox.setChecked(false);
				secondaryLayout.setEnabled(false);
			}
		}
	}

	/**
	 * Rebuilds passwordDialog around a view from createPasswordDialogView that carries this row's
	 * targets. Unlike the event and duration dialogs, an outside tap does not close it, but back
	 * still does.
	 */
	private void setupPasswordDialog(boolean requirePassword,
			final CheckBox primaryCheckbox, final String primaryKey,
			final CheckBox secondaryCheckbox, final String secondaryKey,
			final LinearLayout secondaryLayout) {
		passwordDialog = new Dialog(SettingsActivitySlide.this);
		passwordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setCanceledOnTouchOutside(false);
		passwordDialog.setContentView(createPasswordDialogView(requirePassword,
				primaryCheckbox, primaryKey, secondaryCheckbox, secondaryKey, secondaryLayout));
		passwordDialog.setCancelable(true);
		passwordDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		passwordDialog.getWindow().setGravity(android.view.Gravity.CENTER);

		LayoutParams lp = passwordDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		passwordDialog.getWindow().setAttributes(lp);
		passwordDialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Rebuilds passwordDialog around the force-password view, with the same window setup as
	 * setupPasswordDialog.
	 */
	private void setupForcePasswordDialog() {
		passwordDialog = new Dialog(SettingsActivitySlide.this);
		passwordDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passwordDialog.setCanceledOnTouchOutside(false);
		passwordDialog.setContentView(createForcePasswordDialogView());
		passwordDialog.setCancelable(true);
		passwordDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		passwordDialog.getWindow().setGravity(android.view.Gravity.CENTER);

		LayoutParams lp = passwordDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		passwordDialog.getWindow().setAttributes(lp);
		passwordDialog.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		passwordDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/**
	 * Builds the protection-password dialog. Which fields show and what confirm does depend on
	 * whether a protection password is stored and on requirePassword. The stored password is read
	 * once here, so it is the value at the time the dialog is built.
	 */
	private View createPasswordDialogView(final boolean requirePassword, 
			final CheckBox primaryCheckbox, final String primaryKey,
			final CheckBox secondaryCheckbox, final String secondaryKey,
			final LinearLayout secondaryLayout) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.enter_pass_dialog, null);

		Button confirmButton = (Button) dialogLayout
				.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) dialogLayout
				.findViewById(R.id.cancelButton);
		final EditText oldPwd = (EditText) dialogLayout.findViewById(R.id.old_pwd);
		final EditText newPwd = (EditText) dialogLayout.findViewById(R.id.new_pwd);
		final EditText confPwd = (EditText) dialogLayout.findViewById(R.id.conf_pwd);
		
        final UserSession session = UserSession.getInstance(SettingsActivitySlide.this);
        
        final String password = session.getPreferences().getProtPassword();
        
        // No stored password: the old-password field is hidden and the user must create one.
        // Stored password with requirePassword: only the old field shows, hinted as the login
        // password, to approve a toggle. Stored password without requirePassword: visibility is
        // left as inflated, for changing the password.
        if(password == null || password.equals("")){
        	oldPwd.setVisibility(View.GONE);
        	dialogLayout.findViewById(R.id.old_pwd_underline).setVisibility(View.GONE);
        }else{
        	if(requirePassword){
        		newPwd.setVisibility(View.GONE);
        		dialogLayout.findViewById(R.id.new_pwd_underline).setVisibility(View.GONE);
        		confPwd.setVisibility(View.GONE);
        		dialogLayout.findViewById(R.id.conf_pwd_underline).setVisibility(View.GONE);
        		oldPwd.setVisibility(View.VISIBLE);
        		dialogLayout.findViewById(R.id.old_pwd_underline).setVisibility(View.VISIBLE);
        		oldPwd.setHint(R.string.login_password);
        	}
        }

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Ignores confirm taps that arrive after the dialog has been dismissed.
				if (passwordDialog == null || !passwordDialog.isShowing()) {
					return;
				}
				String oldPassword = oldPwd.getEditableText().toString();
				String newPassword = newPwd.getEditableText().toString();
				String confirmPassword = confPwd.getEditableText().toString();
				String currPassword = password;
				boolean requestFilled = false;
				
				// With no stored password, both sides of the old-password comparison get the same
				// string, so the empty and mismatch checks on the old field pass; requestFilled
				// then sends control to the set-password branch even when requirePassword is true.
				if(password == null || password.equals("")){
					currPassword = "Fake";
					oldPassword = "Fake";
					requestFilled = true;
				}
				if(requirePassword &&
						!requestFilled){
					// Approval branch: a match toggles the primary key exactly as
					// bindPreferenceRow does without a password, then closes the dialog; a
					// mismatch shows pwd_wrong and keeps it open.
					if(!oldPassword.equals(currPassword)){
						Utils.showMessage(SettingsActivitySlide.this, R.string.pwd_wrong);
					} else {
						boolean enable = !session.getPreferences().getBoolean(primaryKey);
						session.getPreferences().setBoolean(primaryKey,
								enable);
						primaryCheckbox.setChecked(enable);
						if (enable && secondaryCheckbox != null
								&& secondaryKey != null) {
							secondaryCheckbox.setEnabled(true);
							secondaryLayout.setEnabled(true);
						} else if (!enable && secondaryCheckbox != null
								&& secondaryKey != null) {
							secondaryCheckbox.setEnabled(false);
							session.getPreferences().setBoolean(
									secondaryKey, false);
							secondaryCheckbox.setChecked(false);
							secondaryLayout.setEnabled(false);
						}
						passwordDialog.dismiss();
					}
				} else {
					// Set-or-change branch, checked in this order: any empty field, new password
					// shorter than 4 characters, old password mismatch, new and confirmation
					// differing, new equal to the stored force password. E.g. with nothing stored,
					// new 1234 and confirm 1234, and a different force password, every check
					// passes.
					String pass = session.getPreferences().getForcePassword();
			        if (oldPassword.equals("") || newPassword.equals("")
			                || confirmPassword.equals("")) {
			        	Utils.showMessage(SettingsActivitySlide.this,
			        			R.string.pwd_empty);
			        } else if (newPassword.length() < 4) {
			            Utils.showMessage(SettingsActivitySlide.this,
			            		R.string.pwd_short);
			        } else if (!oldPassword.equals(currPassword)) {
			            Utils.showMessage(SettingsActivitySlide.this,
			            		R.string.pwd_wrong);
			        } else if (!newPassword.equals(confirmPassword)) {
			            Utils.showMessage(SettingsActivitySlide.this,
			            		R.string.pwd_conf);
			        } else if(newPassword.equals(pass)) {
			        	Utils.showMessage(SettingsActivitySlide.this,
			        			R.string.force_pass_equals);
			        } else {
			        	// The new password is stored before the optional toggle; with
			        	// requirePassword the same confirm also toggles the row, so creating the
			        	// first password also switches the option.
			        	session.getPreferences().setProtPassword(newPassword);
			        	if(requirePassword){
			        		boolean enable = !session.getPreferences().getBoolean(primaryKey);
							session.getPreferences().setBoolean(primaryKey,
									enable);
							primaryCheckbox.setChecked(enable);
							if (enable && secondaryCheckbox != null
									&& secondaryKey != null) {
								secondaryCheckbox.setEnabled(true);
								secondaryLayout.setEnabled(true);
							} else if (!enable && secondaryCheckbox != null
									&& secondaryKey != null) {
								secondaryCheckbox.setEnabled(false);
								session.getPreferences().setBoolean(
										secondaryKey, false);
								secondaryCheckbox.setChecked(false);
								secondaryLayout.setEnabled(false);
							}
			        	}
			            passwordDialog.dismiss();
			        }
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (passwordDialog != null && passwordDialog.isShowing()) {
					passwordDialog.dismiss();
				}
			}
		});
		return dialogLayout;
	}
	
	/**
	 * Reuses the password layout with the password_force title to set the force password. The
	 * stored force and protection passwords are both read once, when the view is built.
	 */
	private View createForcePasswordDialogView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.enter_pass_dialog, null);

		TextView title = (TextView) dialogLayout.findViewById(R.id.title);
		title.setText(R.string.password_force);
		
		Button confirmButton = (Button) dialogLayout
				.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) dialogLayout
				.findViewById(R.id.cancelButton);
		final EditText oldPwd = (EditText) dialogLayout.findViewById(R.id.old_pwd);
		final EditText newPwd = (EditText) dialogLayout.findViewById(R.id.new_pwd);
		final EditText confPwd = (EditText) dialogLayout.findViewById(R.id.conf_pwd);
		
        final UserSession session = UserSession.getInstance(SettingsActivitySlide.this);
        
        final String forcedPassword = session.getPreferences().getForcePassword();
        final String password = session.getPreferences().getProtPassword();
        
        // With no stored force password the old field is hidden, and the confirm handler gives
        // both sides of the old-password comparison the same string so those checks pass.
        if(forcedPassword == null || forcedPassword.equals("")){
        	oldPwd.setVisibility(View.GONE);
        	dialogLayout.findViewById(R.id.old_pwd_underline).setVisibility(View.GONE);
        }

		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (passwordDialog == null || !passwordDialog.isShowing()) {
					return;
				}
				String oldPassword = oldPwd.getEditableText().toString();
				String newPassword = newPwd.getEditableText().toString();
				String confirmPassword = confPwd.getEditableText().toString();
				String forcePassword = forcedPassword;
				
				if(forcedPassword == null || forcedPassword.equals("")){
					oldPassword = "Fake";
					forcePassword = "Fake";
				}

				// Same checks in the same order as the protection dialog, except that the old
				// entry is compared with the force password and the new one must differ from the
				// protection password; e.g. a new password of 12 fails with pwd_short before the
				// old password is checked.
				if (oldPassword.equals("") || newPassword.equals("")
                        || confirmPassword.equals("")) {
                    Utils.showMessage(SettingsActivitySlide.this,
                    		R.string.pwd_empty);
                } else if (newPassword.length() < 4) {
                    Utils.showMessage(SettingsActivitySlide.this,
                    		R.string.pwd_short);
                } else if (!oldPassword.equals(forcePassword)) {
                    Utils.showMessage(SettingsActivitySlide.this,
                    		R.string.pwd_wrong);
                } else if (!newPassword.equals(confirmPassword)) {
                    Utils.showMessage(SettingsActivitySlide.this,
                    		R.string.pwd_conf);
                } else if(newPassword.equals(password)) {
                    Utils.showMessage(SettingsActivitySlide.this,
                    		R.string.force_pass_equals);
                } else {
                	// Only the force password is written; no preference is toggled here.
                	session.getPreferences().setForcePassword(newPassword);
                    passwordDialog.dismiss();
                }
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (passwordDialog != null && passwordDialog.isShowing()) {
					passwordDialog.dismiss();
				}
			}
		});
		return dialogLayout;
	}
}
