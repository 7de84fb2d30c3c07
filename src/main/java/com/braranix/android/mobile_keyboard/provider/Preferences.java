/*
 * Stores the app's settings in the private SharedPreferences file "mobileKeyboard" through typed
 * getters and setters. Per-connection values share one key scheme: a base name alone for index 0
 * or below, and the base name plus the index above that, so connection 3's server is
 * "wamp_server3". Every setter goes through the one shared editor, commits at once and returns
 * this, so calls can be chained. Camera sources and camera links are kept as Gson JSON strings and
 * always read back as non-null lists.
 */
package com.braranix.android.mobile_keyboard.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.CameraLink;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import unnamed.CameraSource;

public class Preferences {

	/**
	 * Tag for the log lines written when a stored camera list fails to parse and when camera links
	 * are saved.
	 */
	private final String TAG = "*** Preferences";

	/**
	 * Only a constant's ordinal is stored, and heartbeatIntervalMinutes turns it into minutes, so
	 * reordering or inserting constants changes the meaning of values already saved.
	 */
	public enum HEARTBEAT_INTERVAL {
		DEFAULT, MIN1, MIN2, MIN5, MIN10, MIN20, MIN40,
	}

	/**
	 * One editor is created in the constructor and reused by every setter, and each setter calls
	 * commit, so no separate save step is needed.
	 */
	private final SharedPreferences prefs;
	private final SharedPreferences.Editor editor;

	public Preferences(Context context) {
		prefs = context.getSharedPreferences("mobileKeyboard",
				Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	/**
	 * Reads "" when the key is absent, and that is also the state that countWampServers treats as
	 * an unused slot.
	 */
	public String getWampServer(int index) {
		String key = "wamp_server";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences setWampServer(int index, String name) {
		String key = "wamp_server";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, name).commit();
		return this;
	}

	public Preferences removeWampServer(int index) {
		String key = "wamp_server";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	/**
	 * Returns -1 when no slot is stored, and getPanelId relies on that value to mean "no slot
	 * yet".
	 */
	public int getTileSlot(int index) {
		String key = "pref_conn_idx";

		if (index > 0) {
			key += index;
		}

		return prefs.getInt(key, -1);
	}

	public Preferences setTileSlot(int index, int value) {
		String key = "pref_conn_idx";

		if (index > 0) {
			key += index;
		}

		editor.putInt(key, value).commit();
		return this;
	}

	public Preferences removeTileSlot(int index) {
		String key = "pref_conn_idx";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	/**
	 * Probes suffixes 0 to 99 and counts every key present without stopping at gaps. For example,
	 * "wamp_server" and "wamp_server2" give 2 even though "wamp_server1" is missing, and a server
	 * saved at index 100 or above is never counted.
	 */
	public int countWampServers() {
		int c = 0;
		for (int i = 0; i < 100; i++) {
			String key = "wamp_server";
			if (i > 0)
				key += i;

			if (hasKey(key))
				c++;
		}
		return c;
	}

	public String getWampPort(int index) {
		String key = "wamp_port";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences setWampPort(int index, String port) {
		String key = "wamp_port";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, port).commit();
		return this;
	}

	public Preferences removeWampPort(int index) {
		String key = "wamp_port";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	public String getLogin(int index) {
		String key = "pref_login";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences setLogin(int index, String login) {
		String key = "pref_login";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, login).commit();
		return this;
	}

	public Preferences removeLogin(int index) {
		String key = "pref_login";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	public String getPassword(int index) {
		String key = "pref_password";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences setPassword(int index, String password, boolean commit) {
		String key = "pref_password";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, password).commit();
		return this;
	}

	public Preferences removePassword(int index) {
		String key = "pref_password";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	public boolean getRemember(int index) {
		String key = "pref_remember";

		if (index > 0) {
			key += index;
		}

		return prefs.getBoolean(key, false);
	}

	public Preferences setRemember(int index, boolean remember) {
		String key = "pref_remember";

		if (index > 0) {
			key += index;
		}

		editor.putBoolean(key, remember).commit();
		return this;
	}

	public Preferences removeRemember(int index) {
		String key = "pref_remember";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	/**
	 * Checks presence only, so a key stored with an empty string still counts as present.
	 */
	public boolean hasKey(String key) {
		return prefs.contains(key);
	}

	public boolean getBoolean(String key) {
		return prefs.getBoolean(key, false);
	}

	/**
	 * An absent key reads as true. EventReceiver uses this for "pref_sound_enable", so sound stays
	 * on until the flag is explicitly saved as false.
	 */
	public boolean getBooleanDefaultTrue(String key) {
		return prefs.getBoolean(key, true);
	}

	/**
	 * Writes any caller-named key, so it can set flags such as "pref_sound_enable" that have no
	 * dedicated setter here.
	 */
	public Preferences setBoolean(String key, boolean value) {
		editor.putBoolean(key, value).commit();
		return this;
	}

	/**
	 * Reads 0 until a value has been saved, and getDateTo follows the same rule.
	 */
	public long getDateFrom() {
		return prefs.getLong("pref_datefrom", 0);
	}

	public Preferences setDateFrom(long date) {
		editor.putLong("pref_datefrom", date).commit();
		return this;
	}

	public long getDateTo() {
		return prefs.getLong("pref_dateto", 0);
	}

	public Preferences setDateTo(long date) {
		editor.putLong("pref_dateto", date).commit();
		return this;
	}

	/**
	 * Sound type falls back to 1 and sound duration to 10 when they were never saved.
	 */
	public int getSoundType() {
		return prefs.getInt("pref_sound_type", 1);
	}

	public Preferences setSoundType(int type) {
		editor.putInt("pref_sound_type", type).commit();
		return this;
	}

	public int getSoundDuration() {
		return prefs.getInt("pref_sound_duration", 10);
	}

	public Preferences setSoundDuration(int duration) {
		editor.putInt("pref_sound_duration", duration).commit();
		return this;
	}

	public int getVolume() {
		return prefs.getInt("pref_volume", 0);
	}

	public Preferences setVolume(int volume) {
		editor.putInt("pref_volume", volume).commit();
		return this;
	}

	public int getEventCount() {
		return prefs.getInt("pref_event_count",
				20);
	}

	public Preferences setEventCount(int count) {
		editor.putInt("pref_event_count", count).commit();
		return this;
	}

	public int getFilterEventCount() {
		return prefs.getInt("pref_filter_event_count",
				100);
	}

	public Preferences setFilterEventCount(int count) {
		editor.putInt("pref_filter_event_count", count).commit();
		return this;
	}

	public Preferences setSessionId(int index, String sessionId) {
		String key = "pref_session_id";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, sessionId).commit();
		return this;
	}

	public String getSessionId(int index) {
		String key = "pref_session_id";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences removeSessionId(int index) {
		String key = "pref_session_id";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	/**
	 * Returns the stored ordinal rather than minutes, with DEFAULT (0) when unset. Pass it to
	 * heartbeatIntervalMinutes to get minutes.
	 */
	public int getHeartbeatInterval() {
		return prefs.getInt("pref_heartbeat_interval",
				HEARTBEAT_INTERVAL.DEFAULT.ordinal());
	}

	/**
	 * The argument indexes HEARTBEAT_INTERVAL.values() directly, so anything outside 0 to 6 throws
	 * ArrayIndexOutOfBoundsException before the switch runs. For example, 3 selects MIN5 and
	 * returns 5, and 0 selects DEFAULT and returns 0.
	 */
	public static int heartbeatIntervalMinutes(int heartbeatValue) {
		HEARTBEAT_INTERVAL h = HEARTBEAT_INTERVAL.values()[heartbeatValue];

		switch (h) {
		case DEFAULT:
			return 0;
		case MIN1:
			return 1;
		case MIN2:
			return 2;
		case MIN5:
			return 5;
		case MIN10:
			return 10;
		case MIN20:
			return 20;
		case MIN40:
			return 40;
		default:
			return 0;
		}
	}

	public String getImageVersion(int index) {
		String key = "pref_image_version";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences setImageVersion(int index, String version) {
		String key = "pref_image_version";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, version).commit();
		return this;
	}

	public Preferences removeImageVersion(int index) {
		String key = "pref_image_version";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	public String getHelpVersion(int index) {
		String key = "pref_help_version";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences removeHelpVersion(int index) {
		String key = "pref_help_version";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	public Preferences setHelpVersion(int index, String ver) {
		String key = "pref_help_version";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, ver).commit();
		return this;
	}

	public String getServerName(int index) {
		String key = "pref_server_name";

		if (index > 0) {
			key += index;
		}

		return prefs.getString(key, "");
	}

	public Preferences setServerName(int index, String serverName) {
		String key = "pref_server_name";

		if (index > 0) {
			key += index;
		}

		editor.putString(key, serverName).commit();
		return this;
	}

	public Preferences removeServerName(int index) {
		String key = "pref_server_name";

		if (index > 0) {
			key += index;
		}

		editor.remove(key).commit();
		return this;
	}

	public String getProtPassword() {
		return prefs.getString("pref_prot_password", "");
	}

	public Preferences setProtPassword(String password) {
		editor.putString("pref_prot_password", password).commit();
		return this;
	}

	public String getForcePassword() {
		return prefs.getString("pref_force_password", "");
	}

	public Preferences setForcePassword(String password) {
		editor.putString("pref_force_password", password).commit();
		return this;
	}

	/**
	 * Falls back to the R.style.LightTheme resource id. The stored value is a style id that the
	 * caller applies as it is.
	 */
	public int getCurrTheme() {
		return prefs.getInt("pref_curr_theme", R.style.LightTheme);
	}

	public Preferences setCurrTheme(int key) {
		editor.putInt("pref_curr_theme", key).commit();
		return this;
	}

	public Preferences setPermRejected(boolean flag) {
		editor.putBoolean("perm_rejected", flag).commit();
		return this;
	}

	/**
	 * Together with getOutputEnd this gives the range 1 to 36 until either end is saved.
	 */
	public int getOutputStart() {
		return prefs.getInt("pref_output_start", 1);
	}

	public int getOutputEnd() {
		return prefs.getInt("pref_output_end", 36);
	}

	public Preferences setOutputStart(int start) {
		editor.putInt("pref_output_start", start).commit();
		return this;
	}

	public Preferences setOutputEnd(int end) {
		editor.putInt("pref_output_end", end).commit();
		return this;
	}

	/**
	 * The stored string may be missing, empty or malformed. A null result from Gson and a parse
	 * exception both end in a fresh empty list, so callers never receive null.
	 */
	public List<CameraSource> getCameras() {
		String strCameras = prefs.getString("pref_camera", "");

		List<CameraSource> cameras = null;

		try {
			// The anonymous TypeToken subclass keeps the List<CameraSource> element type at
			// runtime, so Gson builds CameraSource objects instead of generic maps.
			Type t = new TypeToken<List<CameraSource>>() {
			}.getType();
			cameras = new Gson().fromJson(strCameras, t);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to parse list");
		}

		if (cameras == null)
			cameras = new ArrayList<CameraSource>();

		return cameras;
	}

	/**
	 * Replaces the whole stored list with one JSON string, so saving a single camera means writing
	 * back the full list.
	 */
	public Preferences setCameras(List<CameraSource> cameras) {
		String strCameras = new Gson().toJson(cameras);

		editor.putString("pref_camera", strCameras).commit();
		return this;
	}

	/**
	 * Follows the same parse-or-empty rule as getCameras, but under the "pref_camera_link" key.
	 */
	public List<CameraLink> getCameraLinks() {
		String strCameras = prefs.getString("pref_camera_link", "");

		List<CameraLink> links = null;

		try {
			Type t = new TypeToken<List<CameraLink>>() {
			}.getType();
			links = new Gson().fromJson(strCameras, t);
		} catch (Exception ex) {
			Log.e(TAG, "Failed to parse list");
		}

		if (links == null)
			links = new ArrayList<CameraLink>();

		return links;
	}

	public Preferences setCameraLinks(List<CameraLink> links) {
		String strLinks = new Gson().toJson(links);
		// The full serialized list is written to the debug log on every save.
		Log.d(TAG, "Save: " + strLinks);
		editor.putString("pref_camera_link", strLinks).commit();
		return this;
	}

	/**
	 * The video grid defaults to 3 vertical and 5 horizontal when nothing has been saved.
	 */
	public int getVideoVertical() {
		return prefs.getInt("pref_video_vertical", 3);
	}

	public Preferences setVideoVertical(int count) {
		editor.putInt("pref_video_vertical", count).commit();
		return this;
	}

	public int getVideoHorizontal() {
		return prefs.getInt("pref_video_horizontal", 5);
	}

	public Preferences setVideoHorizontal(int count) {
		editor.putInt("pref_video_horizontal", count).commit();
		return this;
	}

	/**
	 * 0, the default, disables the panel dialog.
	 */
	public int getPanelMode() {
		return prefs.getInt("pref_panel_mode", 0);
	}

	/**
	 * Names a connection's events file: its tile slot (as its logo file is named), or "" when no
	 * slot is stored yet.
	 */
	public String getPanelId(int index) {
		int slot = getTileSlot(index);
		return slot == -1 ? "" : Integer.toString(slot);
	}

	/**
	 * Reads the same key as getLogin, so the user id for a connection is its stored login.
	 */
	public String getUserId(int index) {
		return getLogin(index);
	}

	public Preferences setSessionToken(int index, String token) {
		// Uses the same index-suffix scheme as the other per-connection keys, written inline.
		// Index 2 stores under "pref_session_token2". The setters below follow the same pattern.
		editor.putString(index > 0 ? "pref_session_token" + index : "pref_session_token", token).commit();
		return this;
	}

	public Preferences setSessionKey(int index, String key) {
		editor.putString(index > 0 ? "pref_session_key" + index : "pref_session_key", key).commit();
		return this;
	}

	public Preferences setPendingLogin(int index, String login) {
		editor.putString(index > 0 ? "pref_pending_login" + index : "pref_pending_login", login).commit();
		return this;
	}

	public Preferences setPendingPassword(int index, String password) {
		editor.putString(index > 0 ? "pref_pending_password" + index : "pref_pending_password", password).commit();
		return this;
	}

	public Preferences setPendingPort(int index, String port) {
		editor.putString(index > 0 ? "pref_pending_port" + index : "pref_pending_port", port).commit();
		return this;
	}

	public Preferences setLayoutCache(int index, String cache) {
		editor.putString(index > 0 ? "pref_layout_cache" + index : "pref_layout_cache", cache).commit();
		return this;
	}

	public Preferences setHelpCache(int index, String cache) {
		editor.putString(index > 0 ? "pref_help_cache" + index : "pref_help_cache", cache).commit();
		return this;
	}

	public Preferences setPanelCache(int index, String cache) {
		editor.putString(index > 0 ? "pref_panel_cache" + index : "pref_panel_cache", cache).commit();
		return this;
	}
}
