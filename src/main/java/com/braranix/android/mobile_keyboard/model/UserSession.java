/*
 * UserSession is a process-wide singleton that holds the state of several server connections at
 * once, in parallel lists indexed by connection index. It forwards requests to a
 * WampConnectionManager and receives its connect and disconnect callbacks. It runs per-connection
 * watchdog countdowns and schedules reconnects on a main-looper Handler, reporting connectivity
 * changes as broadcast intents. It also plays notification sounds through two SoundPools and loads
 * a server list from a private file. Alarm countdowns and camera links are stored through
 * Preferences. Because removing a connection shifts every later index, deferred work captures the
 * stable connection id and maps it back to an index with indexOfConnection when it runs.
 */
package com.braranix.android.mobile_keyboard.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.activity.BaseNavigationActivity;
import com.braranix.android.mobile_keyboard.provider.Preferences;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.AlarmInfo;
import unnamed.EventAdapter;
import unnamed.OutputGroup;
import unnamed.HelpImageCallback;
import unnamed.GridTile;
import unnamed.DeviceState;
import unnamed.PanelPagerAdapter;
import unnamed.WampConnectionManager;
import unnamed.LoadCallback;
import unnamed.ActionCallback;
import unnamed.ResultCallback;
import unnamed.PickerCallback;
import unnamed.IdCallback;
import unnamed.StatusCallback;
import unnamed.EventsCallback;
import unnamed.SubmitCallback;
import unnamed.DismissCallback;
import unnamed.MessageCallback;
import unnamed.DataCallback;
import unnamed.OperationCallback;
import unnamed.UserCallback;
import unnamed.EventCallback;
import unnamed.ListCallback;
import unnamed.FeedbackCallback;
import unnamed.ErrorCallback;
import unnamed.UserSelectCallback;
import unnamed.CameraSource;
import unnamed.EventItem;

/**
 * Implements IdCallback, so startConnection and scheduleReconnect can pass this object to the
 * connection manager and receive onConnected and onDisconnected with the connection id given at
 * connect time.
 */
public class UserSession implements IdCallback {

    /**
     * Assigned from outside; its getPages() list is read by position with the same index as the
     * per-connection lists, by the timers, by onConnected, by onDisconnected, by removeConnection
     * and by the link-color checks.
     */
    public PanelPagerAdapter panelPagerAdapter;
    /**
     * Carries every server call, keyed by connection index; removeConnection also calls its remove
     * so its own indexing shifts together with the lists here.
     */
    private final WampConnectionManager connectionManager;
    /**
     * Used only by playShortSound; resetSoundPools releases and recreates it, along with
     * alarmPool.
     */
    private SoundPool eventPool;
    /**
     * Loads and plays the notification sound chosen in playNotificationSound; playAlarm stops and
     * unloads from it when the timed playback ends.
     */
    private SoundPool alarmPool;
    /**
     * Stream returned by the looping play call in playNotificationSound; playAlarm stops this
     * stream when its wait ends.
     */
    private int streamId;
    /**
     * Id returned by alarmPool.load; playback, the unload in the type-0 branch and playAlarm all
     * refer to this last loaded sound.
     */
    private int soundId;
    /**
     * Created once by getInstance; scheduleReconnect also locks on it, which is the same object as
     * this.
     */
    private static UserSession instance;
    /**
     * Bound to the main looper in the constructor, so reconnect runnables posted here run on the
     * main thread.
     */
    private final Handler handler;
    /**
     * Overwritten by every getInstance call; the watchdog timer falls back to the application
     * context when this is null.
     */
    private Context context;
    public DeviceState store;

    private final Preferences preferences;

    public Preferences getPreferences() {
        return preferences;
    }

    public int selectedGroup;
    public boolean inForeground;
    public boolean selectionPending;

    /**
     * -1 until playNotificationSound picks a resource; playAlarm stops and unloads only when it
     * holds a resource id.
     */
    private int soundResId = -1;

    public boolean openedFromNotification;
    public String selectedPanel;

    /**
     * Start of the per-connection lists: each holds one entry per configured server at the same
     * index. The constructor, addServer and removeConnection add or remove an entry in each, so
     * they must stay the same length and order. An entry of true here makes scheduleReconnect and
     * its posted runnables stop retrying.
     */
    private ArrayList<Boolean> stopRequested;
    /**
     * Set through setConnected; onDisconnected clears it. isConnected reads this flag, while
     * isLinked asks the connection manager directly.
     */
    private ArrayList<Boolean> connectedFlags;
    /**
     * Set to true by onDisconnected once the page error has been reset.
     */
    private ArrayList<Boolean> pendingFlags;
    /**
     * When true, onConnected refreshes the help text and image for that connection; starts as true
     * for every server.
     */
    private ArrayList<Boolean> notifyFlags;
    /**
     * Reconnect runnable currently posted on the handler for a connection, or null; stopConnection
     * removes and clears it.
     */
    private ArrayList<Runnable> reconnectTasks;
    private ArrayList<User> users;
    /**
     * Stable ids that survive index shifts; deferred runnables and timers keep the id and look up
     * the current index. The constructor stores -1 and addServer stores 0 until setConnectionId
     * replaces them.
     */
    private ArrayList<Integer> connectionIds;
    /**
     * Marked true while a connection is being opened or reopened, and cleared when it is stopped
     * or when a watchdog reports an error.
     */
    private ArrayList<Boolean> startingFlags;

    /**
     * Active alarm countdowns; the start methods refuse a second entry that has the same panel,
     * group, zone and id.
     */
    private ArrayList<AlarmInfo> alarms;
    /**
     * One watchdog countdown per connection index; it grows lazily and is padded with null so that
     * a slot exists at any requested index.
     */
    private ArrayList<CountDownTimer> timers;

    /**
     * Event lists per connection, padded with null by setItemList the same way as the timers.
     */
    private ArrayList<ArrayList<EventItem>> itemLists;

    /**
     * One EventAdapter per server built in the constructor; removeConnection removes the entry at
     * the removed index.
     */
    public final ArrayList<EventAdapter> holders;

    /* currently active panel index */
    private int currentIndex = -1;
    /* last nonce received from the server, per connection */
    private ArrayList<String> nonces;
    /* stored password */
    private String password;

    /**
     * One entry parsed from servers.dat: host and port as text, and category as the region code
     * from the line, or "OTH".
     */
    public class ServerInfo {
        public String host;
        public String port;
        public String category;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Plain flag exposed through setReady and getReady; nothing else in this class reads it.
     */
    private boolean ready;

    public void setReady(boolean _ready) {
        ready = _ready;
    }

    public boolean getReady() {
        return ready;
    }

    /**
     * Grows the list with null entries up to the requested index and then appends. For example,
     * with size 1 and connIdx 3, nulls are added at 1 and 2 and the list lands at 3.
     */
    public void setItemList(int connIdx, ArrayList<EventItem> list) {
        if (connIdx >= itemLists.size()){
            int idx = itemLists.size();
            while (idx < connIdx) {
                itemLists.add(idx, null);
                idx++;
            }
            itemLists.add(list);
        } else {
            // An index already present is overwritten in place.
            itemLists.set(connIdx, list);
        }
    }

    /**
     * Returns null both for an out-of-range index and for a slot that holds only padding.
     */
    public ArrayList<EventItem> getItemList(int connIdx) {
        if (connIdx >= 0 && connIdx < itemLists.size()) {
            return itemLists.get(connIdx);
        }
        return null;
    }

    /**
     * No bounds check: the index must already exist in connectionIds, or set throws
     * IndexOutOfBoundsException.
     */
    public void setConnectionId(int connIdx, int id) {
        connectionIds.set(connIdx, id);
    }

    /**
     * Returns -1 for an index outside the list, which matches the placeholder id the constructor
     * stores.
     */
    public int getConnectionId(int connIdx) {
        if (connIdx >= 0 && connIdx < connectionIds.size()) {
            return connectionIds.get(connIdx);
        }
        return -1;
    }

    /**
     * Cancels every watchdog but leaves the entries in the list; null padding slots are skipped.
     */
    public void cancelAllTimers() {
        for (CountDownTimer timer: timers) {
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    /**
     * Pads the timer list the same way as setItemList, so timers.get(connIdx) exists after the
     * if-else. A freshly created timer goes into the slot and is started at once.
     */
    public void startTimer(final int connIdx, final long period) {
        if (connIdx >= timers.size()){
            int idx = timers.size();
            while (idx < connIdx) {
                timers.add(idx, null);
                idx++;
            }
            timers.add(createTimer(connIdx, period));
        } else {
            timers.set(connIdx, createTimer(connIdx, period));
        }
        timers.get(connIdx).start();

    }

    /**
     * A 25 000 ms watchdog, the same default period that startEventTimer uses for most event
     * types.
     */
    public void startShortTimer(final int connIdx) {
        startTimer(connIdx, 25000);
    }

    /**
     * Ignores -1 and any index past the end of the list, and skips null padding slots, so it can
     * be called before any timer exists.
     */
    public void cancelTimer(final int connIdx) {
        if (connIdx < timers.size() && connIdx != -1) {
            if (timers.get(connIdx) != null)
                timers.get(connIdx).cancel();
        }
    }

    /**
     * Event type 54 starts no watchdog. Types 3, 0x31, 0x32, 0x33 and 0x35 get 35 000 ms and every
     * other type gets 25 000 ms; for example, 0x32 gives a 35 s countdown. The slot handling is
     * the same as in startTimer.
     */
    public void startEventTimer(final int connIdx, int eventType) {
        if (eventType == 54) {
            return;
        }
        long period = 25000;
        if ((eventType == 3)
                || (eventType == 0x31) || (eventType == 0x33)|| (eventType == 0x32)
                || (eventType == 0x35)) {
            period = 35000;
        }
        if (connIdx >= timers.size()) {
            int idx = timers.size();
            while (idx < connIdx) {
                timers.add(idx, null);
                idx++;
            }
            timers.add(createTimer(connIdx, period));
        } else {
            timers.set(connIdx, createTimer(connIdx, period));
        }
        timers.get(connIdx).start();
    }

    /**
     * Captures the connection id at creation, not the index, so onFinish can find the connection
     * even after removals shift indexes. It ticks every 1000 ms but only onFinish does any work.
     * connIdx must already exist in connectionIds.
     */
    private CountDownTimer createTimer(final int connIdx, final long period) {
        Log.d("*** UserSession", "Timer " + period);
        final Integer connectionId = connectionIds.get(connIdx);
        return new CountDownTimer(period, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("*** UserSession", "Timer finished" );
                // A connection removed before the countdown ends has no index any more, so nothing
                // is reported.
                final int idx = indexOfConnection(connectionId);
                if (idx == -1) return;
                Intent intent = new Intent();
                // The show_red broadcast goes out at once with the current index, before the
                // reachability result is known.
                intent.setAction("ConnectivityService.action_show_red");
                intent.putExtra("ConnectivityService.extra_index", idx);
                if (context == null) {
                    context = BaseNavigationActivity.getAppContext();
                }
                context.sendBroadcast(intent);

                // check whether the Internet is reachable at all
                Thread check = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // the index may have changed since the timer fired
                        int current = indexOfConnection(connectionId);
                        if (current == -1) return;
                        if (panelPagerAdapter.getPages() == null) return;
                        Log.d("*** UserSession", "Check if reachable" );
                        boolean reachable = Utils.isInternetAvailable(context);
                        // Reachable network: the page gets the no_mobis error and an open link is
                        // stopped. No network: the page gets the no_inet error and the connection
                        // is left alone.
                        if (reachable) {
                            // Page access is wrapped so that a page list shorter than the index
                            // cannot block the broadcast that follows.
                            try {
                                Log.d("*** UserSession", "Reachable" );
                                panelPagerAdapter.getPages().get(current).hasError = true;
                                panelPagerAdapter.getPages().get(current).errorText = context.getString(R.string.no_mobis);
                                setStarting(current, false);
                            } catch (Exception e) {

                            }
                            Intent intent = new Intent();
                            intent.setAction("ConnectivityService.action_no_mobis");
                            intent.putExtra("ConnectivityService.extra_index", current);
                            context.sendBroadcast(intent);
                            // Stops only when the connection manager itself reports the link as
                            // open; stopConnection also cancels any pending reconnect.
                            if (isLinked(current)) {
                                stopConnection(current);
                            }
                        } else {
                            try {
                                panelPagerAdapter.getPages().get(current).hasError = true;
                                panelPagerAdapter.getPages().get(current).errorText = context.getString(R.string.no_inet);
                                setStarting(current, false);
                            } catch (Exception e) {

                            }
                            Intent intent = new Intent();
                            intent.setAction("ConnectivityService.action_no_inet");
                            intent.putExtra("ConnectivityService.extra_index", current);
                            context.sendBroadcast(intent);
                        }
                    }
                });

                check.start();
            }
        };
    }

    /**
     * Picks the sound stream from the stored volume setting: 0 is music, 1 is ring, 2 is alarm,
     * and any other value falls back to music.
     */
    private UserSession(Context context) {
        this.context = context;
        this.preferences = new Preferences(context);
        connectionManager = new WampConnectionManager();
        handler = new Handler(context.getMainLooper());
        store = new DeviceState();
        store.outputGroup = new OutputGroup();
        // The capacity of 10 only presizes the lists; they are filled by the loop below, one entry
        // per stored server.
        nonces = new ArrayList<>(10);
        holders = new ArrayList<>(10);

        selectionPending = false;

        stopRequested = new ArrayList<>(10);
        connectedFlags = new ArrayList<>(10);
        pendingFlags = new ArrayList<>(10);
        notifyFlags = new ArrayList<>(10);
        startingFlags = new ArrayList<>(10);

        int vol = getPreferences().getVolume();
        switch (vol) {
            case 0:
                resetSoundPools(AudioManager.STREAM_MUSIC);
                break;
            case 1:
                resetSoundPools(AudioManager.STREAM_RING);
                break;
            case 2:
                resetSoundPools(AudioManager.STREAM_ALARM);
                break;
            default:
                resetSoundPools(AudioManager.STREAM_MUSIC);
                break;

        }

        // Snapshot taken once; it is not updated from BaseActivity after construction.
        inForeground = BaseActivity.isActive;

        reconnectTasks = new ArrayList<>(10);
        users = new ArrayList<>(10);
        connectionIds = new ArrayList<>(10);

        // Fills every per-connection list with defaults for each server already stored: stop
        // requested, so no reconnect runs until it is cleared; not connected; notify on; and id
        // -1.
        int servers = getPreferences().countWampServers();
        int idx = 0;

        while (idx < servers) {
            stopRequested.add(true);
            connectedFlags.add(false);
            pendingFlags.add(false);
            notifyFlags.add(true);
            users.add(null);
            reconnectTasks.add(null);
            startingFlags.add(false);
            nonces.add(null);

            // Each holder receives the tile slot stored for that server and its index.
            holders.add(new EventAdapter(LayoutInflater.from(context),
                    true,
                    false,
                    getPreferences().getTileSlot(idx),
                    idx));

            connectionIds.add(-1);
            idx++;
        }
        // Alarms, timers and item lists start empty; timers and item lists grow lazily when first
        // used at an index.
        alarms = new ArrayList<>(10);
        timers = new ArrayList<>(10);
        itemLists = new ArrayList<>(10);

    }

    /**
     * Builds the session on the first call. Every call then replaces the stored context with the
     * caller's, so later broadcasts and file reads use the most recent caller's context.
     */
    public static UserSession getInstance(Context context) {
        if (instance == null) {
            instance = new UserSession(context);
        }
        instance.context = context;
        return instance;
    }

    /**
     * The listener is registered before load is called, so the short sound plays once loading
     * completes; it plays the id passed to the listener, not a stored field.
     */
    public void playShortSound() {
        eventPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {
                eventPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        });

        eventPool.load(context, R.raw.short_event, 1);

    }

    /**
     * Reads the locally kept flag, returning false for an index out of range; isLinked asks the
     * connection manager instead.
     */
    public boolean isConnected(int connIdx) {
        if ((connIdx >= 0 ) && (connIdx < connectedFlags.size())) {
            return connectedFlags.get(connIdx);
        }
        return false;
    }

    public void setConnected(int connIdx, boolean flag) {
        connectedFlags.set(connIdx, flag);
    }

    public void disconnectAll() {
        connectionManager.disconnectAll();
    }

    public void startConnection(int connIdx) {
        Log.i("*** UserSession", "Start connection: " + connIdx + " " + connectionIds.get(connIdx));
        synchronized (this) {
            startingFlags.set(connIdx, true);
            connectionManager.connect(connIdx,
                    "ws://" + preferences.getWampServer(connIdx) + ":" + preferences.getWampPort(connIdx),
                    this,
                    connectionIds.get(connIdx));
        }
    }

    /**
     * Cancels a pending reconnect first, so a disconnect does not get reopened by an already
     * posted runnable. Returns whether the manager reported the link as open; only in that case is
     * starting cleared and the disconnect requested.
     */
    public boolean stopConnection(int connIdx) {
        Log.i("*** UserSession", "Stop connection: " + connIdx);
        boolean result;
        synchronized (this) {
            if (reconnectTasks.get(connIdx) != null) {
                // cancel reconnect
                Log.i("*** UserSession", "Remove callback");
                handler.removeCallbacks(reconnectTasks.get(connIdx));
                reconnectTasks.set(connIdx, null);
            }
            result = connectionManager.isConnected(connIdx);
            if (result) {
                Log.d("*** UserSession", "Connected, stop it");
                setStarting(connIdx, false);
                connectionManager.disconnect(connIdx);
            }
        }
        return result;
    }

    /**
     * Setting true makes any reconnect runnable already posted give up the next time it runs.
     */
    public void setStopRequested(int connIdx, boolean flag) {
        synchronized (this) {
            this.stopRequested.set(connIdx, flag);
        }
    }

    /**
     * Does nothing when a stop has been requested. Otherwise it posts a runnable after 100 ms.
     * While BaseActivity is inactive, the runnable reposts itself every 100 ms. Once the activity
     * is active, it marks the connection as starting, restarts the 25 s watchdog and reconnects
     * with the same listener and id.
     */
    private void scheduleReconnect(int connIdx, IdCallback listener, final Integer connectionId) {

        Log.i("*** UserSession", "Restart connection: " + (!stopRequested.get(connIdx)));
        synchronized (this) {
            if (!stopRequested.get(connIdx)) {
                // restart async
                Log.d("*** UserSession", "Setup reconnection" );
                reconnectTasks.set(connIdx, new Runnable() {
                    @Override
                    public void run () {
                        // could have changed for remaining servers in this list in termps of where our connection is in this array
                        Log.d("*** UserSession", "Reconnection fired" );
                        // The runnable can fire after other connections were removed, so the index
                        // is resolved again from the captured id.
                        final int current = indexOfConnection(connectionId);
                        if (current == -1) return;
                        Log.d("*** UserSession", "IDX: " + current );
                        if (BaseActivity.isActive) {
                            synchronized (instance) {
                                if (!stopRequested.get(current) && connectionManager != null) {
                                    Log.i("*** UserSession", "Postponed start");
                                    startingFlags.set(current, true);
                                    // The watchdog is cancelled before the short one starts, so
                                    // the reconnect attempt has a fresh 25 s countdown.
                                    cancelTimer(current);
                                    startShortTimer(current);
                                    connectionManager.connect(current,
                                            "ws://" + preferences.getWampServer(current) + ":" + preferences.getWampPort(current),
                                            listener, connectionId);
                                } else {
                                    Log.i("*** UserSession", "Reconnection was cancelled in thread");
                                }
                            }
                        } else {
                            // try again later
                            synchronized (instance) {
                                if (!stopRequested.get(current) && handler != null
                                        && reconnectTasks != null && reconnectTasks.get(current) != null) {
                                    // Reposts the runnable stored at the current index;
                                    // stopConnection clears that slot, which ends the loop.
                                    handler.postDelayed(reconnectTasks.get(current), 100);
                                } else {
                                    Log.i("*** UserSession", "Break reconnection");
                                }
                            }
                        }
                    }
                });

                handler.postDelayed(reconnectTasks.get(connIdx), 100);

            } else {
                Log.i("*** UserSession", "Cancel reconnection");
            }
        }
    }

    /**
     * For the "mobis/0.2" algorithm, a nonce is fetched first and stored per connection. The
     * password is then sent as an HMAC-based Base64 signature of that nonce, made with
     * Utils.signHmacBase64. Any other algorithm sends the password unchanged. A nonce failure
     * reaches the callback as onFailure(null, "").
     */
    public void connectServer(int connIdx, Context context, String login, String password, String region,
                              String code, int timezone, String signAlgo, String firstName, String surname,
                              String email, UserSelectCallback callback) {
        if (signAlgo.equals("mobis/0.2")) {
            connectionManager.generateNonce(connIdx, context, login, new MessageCallback() {
                @Override
                public void onNonce(String message) {
                    // The stored nonce is what changePassword later uses to mask the old code for
                    // this connection.
                    nonces.set(connIdx, message);
                    String response = Utils.signHmacBase64(password, message);

                    if ((login == null) || (password == null)) return;
                    connectionManager.signup(connIdx, context, login, response, region, code,
                            timezone, firstName, surname, email, callback);
                }

                @Override
                public void onFailure(String type, String message) {
                    if (callback != null) {
                        callback.onFailure(null, "");
                    }
                }
            });
        } else {
            if ((login == null) || (password == null)) return;
            connectionManager.signup(connIdx, context, login, password, region, code, timezone,
                    firstName, surname, email, callback);
        }
    }

    /**
     * This method and the ones down to checkAlarmBtn forward their arguments unchanged to the
     * connection manager under the same connection index, handing it the caller's callback.
     */
    public void getBalance(int connIdx, LoadCallback callback) {
        connectionManager.getBalance(connIdx, callback);
    }

    public void getPanelState(int connIdx, String panelId, int groupId, OperationCallback callback) {
        connectionManager.getPanelState(connIdx, panelId, groupId, callback);
    }

    public void getPanelGroups(int connIdx, DataCallback callback) {
        connectionManager.getPanelGroups(connIdx, callback);
    }

    public void getEvents(int connIdx, String panelId, int groupId, long from, long to, int limit,
                                 boolean subscription, EventsCallback callback) {
        connectionManager.getEvents(connIdx, panelId, groupId, from, to, limit, subscription, callback);
    }

    public void getCurrentSubscriptions(int connIdx, String panelId, int groupId, ListCallback callback) {
        connectionManager.getCurrentSubscriptions(connIdx, panelId, groupId, callback);
    }

    /**
     * When a nonce was stored for this connection by the mobis/0.2 signup path, the old code is
     * masked with a key derived from that nonce; otherwise it is sent as given. The new code is
     * passed through unchanged.
     */
    public void changePassword(int connIdx, String login, String oldCode, String newCode,
                                     boolean flag, UserCallback callback) {
        String result = oldCode;
        if (nonces.get(connIdx) != null) {
            result = Utils.maskPassword(oldCode, Utils.derivePasswordKey(nonces.get(connIdx)));
        }

        connectionManager.changePassword(connIdx, login, result, newCode, flag, callback);
    }

    public void selectPanelEventsForNotify(int connIdx, String panelId, int groupId, String object, FeedbackCallback callback) {
        connectionManager.selectPanelEventsForNotify(connIdx, panelId, groupId, object, callback);
    }

    public void clearUserNotifications(int connIdx, ResultCallback callback) {
        connectionManager.clearUserNotifications(connIdx, callback);
    }

    public void setUserPreferences(int connIdx, ResultCallback callback) {
        connectionManager.setUserPreferences(connIdx, callback);
    }

    public void techniqueOnPanel(int connIdx, String panelId, int reactivationTime, ErrorCallback callback) {
        connectionManager.techniqueOnPanel(connIdx, panelId, reactivationTime, callback);
    }

    public void getDataVersion(int connIdx, StatusCallback callback) {
        connectionManager.getDataVersion(connIdx, callback);
    }

    public void getHelpText(int connIdx, SubmitCallback callback) {
        connectionManager.getHelpText(connIdx, callback);
    }

    public void getImageText(int connIdx, DismissCallback callback) {
        connectionManager.getImageText(connIdx, callback);
    }

    public void techniqueLeftPanel(int connIdx, String panelId, ErrorCallback callback) {
        connectionManager.techniqueLeftPanel(connIdx, panelId, callback);
    }

    public void subscribePanelEvent(int connIdx, EventCallback listener, Integer key) {
        connectionManager.subscribePanelEvent(connIdx, listener, key);
    }

    public void subscribeRefreshUser(int connIdx, EventCallback listener, Integer key) {
        connectionManager.subscribeRefreshUser(connIdx, listener, key);
    }

    /**
     * Asks the connection manager for the live link state, unlike isConnected, which reads the
     * local flag.
     */
    public boolean isLinked(int connIdx) {
        return connectionManager.isConnected(connIdx);
    }

    public void registerPush(int index, String token) {
        Log.i("*** UserSession", "Register: " + index);
        connectionManager.pushRegistration(index, token);
    }

    /**
     * Logs the index and calls the manager's pushTestRegistration.
     */
    public void unregisterPush(int index ) {
        Log.i("*** UserSession", "Unregister: " + index);
        connectionManager.pushTestRegistration(index);

    }

    public void remoteControl(int connIdx, int command, String panelId, int group, int value, PickerCallback callback) {
        connectionManager.remoteControl(connIdx, command, panelId, group, value, callback);
    }

    public void checkAlarmBtn(int connIdx, String panelId, int group, int zone, ActionCallback callback) {
        connectionManager.checkAlarmBtn(connIdx, panelId, group, zone, callback);
    }

    /**
     * Thread that times a looping alarm sound; its finally block stops the stream and unloads the
     * sound.
     */
    private Thread playbackThread;

    /**
     * An interrupt cuts the sleep in playAlarm short, so the finally block stops the sound early.
     */
    public void interruptPlayback() {
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
    }

    /**
     * Single-element arrays let the anonymous listener read values set after it is created. Any
     * earlier playback thread is interrupted and polled every 100 ms until it has ended, so its
     * cleanup finishes before a new sound is loaded. Sound type 2 selects the alarm resource; the
     * other types use the short sound.
     */
    public void playNotificationSound() {
        final long[] duration = new long[1];
        final int[] flags = new int[1];
        final int soundType = getPreferences().getSoundType();
        if (playbackThread != null) {
            if (playbackThread.isAlive())
            playbackThread.interrupt();
            while (playbackThread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (Exception x) {
                    //
                }
            }
        }
        soundResId = R.raw.short_event;
        if (soundType == 2) {
            soundResId = R.raw.alarm;
        }

        if (soundResId == -1) return;

        duration[0] = 0;
        if (soundType == 1) {
            duration[0] = 1802;
        }
        flags[0] = 0;
        // For type 2, the stored duration is in seconds and is converted to milliseconds; for
        // example, 5 becomes 5000. A flag of -1 is SoundPool's loop-forever value, so the sound
        // repeats until playAlarm stops it.
        if (soundType== 2) {
            duration[0] = getPreferences().getSoundDuration();
            duration[0] = duration[0] * 1000;
            flags[0] = -1;
        }

        // Runs once alarmPool has loaded the sound. Type 0 unloads it at once; type 1 plays it
        // once. Other types loop it only when a non-zero duration was set, and start the stop
        // timer. Vibration follows the preference, which defaults to on.
        alarmPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            @Override
            public void onLoadComplete(SoundPool pool, int soundId, int status) {


                if (soundType == 0) { // none
                    alarmPool.unload(UserSession.this.soundId);
                } else {
                    if (soundType == 1) {
                        alarmPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
                    } else {
                        if (duration[0] != 0) {
                            // Plays the id stored from alarmPool.load, and keeps the stream id so
                            // playAlarm can stop this exact stream.
                            streamId = alarmPool.play(UserSession.this.soundId, 1.0f, 1.0f, 0, flags[0], 1.0f);
                            playAlarm(duration[0]);
                        }

                    }
                }

                if (getPreferences().getBooleanDefaultTrue("pref_notification_vibration")) {
                    if (soundType != 2) {
                        // Types other than 2 use the fixed vibration pattern; type 2 vibrates for
                        // the same number of milliseconds the sound plays.
                        Utils.vibrateAlarmPattern(context);
                    } else {
                        Utils.vibrateFor(context, duration[0]);
                    }
                }
            }
        });
        // soundId is set here, before the listener runs, so the listener and playAlarm refer to
        // this load.
        soundId = alarmPool.load(context, soundResId, 1);
    }

    /**
     * Sleeps for the requested milliseconds; the finally block runs both after a full wait and
     * after an interrupt. It re-reads the sound type to decide on a short vibration, then stops
     * the stream and unloads the sound.
     */
    private void playAlarm(final long duration) {
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(duration);
                } catch (Exception e) {
                    Log.i("*** UserSession", "Thread interrupted: " + e.getMessage());
                } finally {
                    if (getPreferences().getSoundType() == 2) {
                        if (getPreferences().getBooleanDefaultTrue("pref_notification_vibration")) {
                            Utils.vibrateBriefly(context);
                        }
                    }
                    if (soundResId != -1) {
                        alarmPool.stop(streamId);
                        alarmPool.unload(soundId);
                    }
                }
            }
        });
        playbackThread.start();
    }

    /**
     * Both pools are released and recreated with one stream each on the given stream type. For the
     * alarm stream, its system volume is also raised to the maximum, with no flags, so no volume
     * UI is shown.
     */
    public void resetSoundPools(int streamType) {
        if (eventPool != null) {
            eventPool.release();

        }
        if (alarmPool != null) {
            alarmPool.release();

        }
        eventPool = new SoundPool(1, streamType, 0);
        alarmPool = new SoundPool(1, streamType, 0);
        if (streamType == AudioManager.STREAM_ALARM) {
            AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            amanager.setStreamVolume(AudioManager.STREAM_ALARM,
                    amanager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
    }

    /**
     * Null until loadServers runs. LinkedHashMap keeps file order, and keys are the quoted display
     * names, so a repeated name keeps the last line's values.
     */
    private Map<String, ServerInfo> servers;
    public Map<String, ServerInfo> getServers() {
        return servers;
    }

    /**
     * Reads servers.dat from the app's private files line by line. A line holds a code, a quoted
     * name, one skipped character, then host:port. For example, the line AB"Name" h:80 gives code
     * AB, name Name, host h and port 80. The first parsed line drops its first character before
     * the code.
     */
    public void loadServers() {
        FileInputStream fis = null;
        BufferedReader reader = null;
        servers = new LinkedHashMap<String, ServerInfo>(10);
        try {
            fis = context.openFileInput("servers.dat");
            reader = new BufferedReader(new InputStreamReader(fis));
            // read lines one by one
            int modifier = 0;
            boolean exit = false;
            while (!exit) {
                String line = reader.readLine();
                if (line == null) {
                    exit = true;
                } else {
                    ServerInfo server = new ServerInfo();
                    String service = "";
                    String name = "";
                    String region = "";
                    // Lines without two quote marks are skipped and do not advance modifier.
                    int idx = line.indexOf('"'); // name in quotes for display text
                    int idx2 = line.indexOf('"', idx + 1);
                    if ((idx != -1) && (idx2 != -1)) {
                        if (modifier == 0) {
                            service = line.substring(1, idx);
                        } else {
                            service = line.substring(0, idx);
                        }
                        // Only the first line that has a quoted name loses its leading character;
                        // every later line keeps the code from position 0.
                        modifier += 1;
                        name = line.substring(idx+1,idx2);
                        region = line.substring(idx2 + 1);
                        // A line with no colon after the name throws in the substring below; the
                        // catch then ends the whole load, and the entries read so far remain in
                        // the map.
                        idx = region.indexOf(":");
                        server.host = region.substring(1, idx).trim();
                        server.port = region.substring(idx + 1).trim();

                        // An empty code, or one whose region name resolves to the "others" string,
                        // is filed under "OTH".
                        if (service.equals("") || Utils.getRegionName(context, service.trim()).equals(context.getString(R.string.others))) {
                            server.category = "OTH";
                        } else {
                            server.category = service.trim();
                        }
                        servers.put(name,server);
                        // update stored servers whose name matches this entry
                        int items = getPreferences().countWampServers();
                        int i = 0;
                        while (i < items) {
                            if (!getPreferences().getServerName(i).equals("") &&
                                    getPreferences().getServerName(i).equals(name)) {
                                //found a match
                                Log.i("*** UserSession", "Found listed server - update if needed: " + i);
                                getPreferences().setWampServer(i, server.host);
                                getPreferences().setWampPort(i, server.port);
                            }
                            i += 1;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("*** UserSession", "Failed to get servers.dat");
        } finally {
            try {
                if (reader != null){
                    reader.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * No bounds check, unlike isConnected; the index must exist in startingFlags.
     */
    public boolean isStarting(int connIdx) {
        return startingFlags.get(connIdx);
    }

    public void setStarting(int connIdx, boolean flag) {
        startingFlags.set(connIdx, flag);
    }

    /**
     * Resolves the index from the id and stops the watchdog. If notify is on, it refreshes help
     * and image data. It then broadcasts action_connected and logs the user in, but only when a
     * context is present.
     */
    @Override
    public void onConnected(final Integer connectionId, String category) {
        Log.i("*** UserSession", "On connected: " + connectionId);
        int index = indexOfConnection(connectionId);
        if (index == -1) return;
        cancelTimer(index);
        if (getNotify(index)) {
            Utils.updateHelpAndImage(index, context, new HelpImageCallback() {

                @Override
                public void onImageUpdate() {
                    try {
                        Log.i("*** UserSession", "Update image: ");
                        if (panelPagerAdapter.getPages() == null) return;
                        // Resolved again because the refresh can complete after the connections
                        // have shifted.
                        int index = indexOfConnection(connectionId);
                        int slot = panelPagerAdapter.getPages().get(index).slot;

                        // The image file is named after the page's slot; for example, slot 2 reads
                        // logo2.png.
                        FileInputStream fis = context.openFileInput("logo" + slot + ".png");
                        Bitmap customImage = BitmapFactory.decodeFileDescriptor(fis.getFD());
                        Bitmap thumb = panelPagerAdapter.getPages().get(index).thumbnail;
                        // The old thumbnail is recycled and cleared before the new bitmap takes
                        // its place, then a refresh_main broadcast redraws the page.
                        if (thumb != null) {
                            thumb.recycle();
                            panelPagerAdapter.getPages().get(index).thumbnail = null;
                        }
                        panelPagerAdapter.getPages().get(index).thumbnail = customImage;
                        Intent intent = new Intent();
                        intent.setAction("ConnectivityService.action_refresh_main");
                        context.sendBroadcast(intent);
                    } catch (Throwable t) {
                        Log.e("*** UserSession", "Error updating image: ");
                        t.printStackTrace();
                    }
                }
            }, connectionId);
        }
        Intent intent = new Intent();
        intent.setAction("ConnectivityService.action_connected");
        intent.putExtra("ConnectivityService.extra_index", index);

        if (context != null) {
            context.sendBroadcast(intent);
            Utils.loginUser(context, connectionId, category);
        }
    }

    /**
     * Finds the index with the same linear search as indexOfConnection. It then clears the
     * connected flag and schedules a reconnect, which does nothing if a stop was requested. After
     * that it broadcasts the disconnect, marks the connection as starting and clears its user.
     */
    @Override
    public void onDisconnected(Integer connectionId) {
        Log.i("*** UserSession", "On disconnected: " + connectionId);

        int index = 0;
        boolean found = false;
        Iterator<Integer> listIterator = connectionIds.iterator();
        while (listIterator.hasNext()) {
            if (listIterator.next().equals(connectionId)) {
                found = true;
                break;
            }
            index++;
        }
        if (found) {
            setConnected(index, false);
            scheduleReconnect(index, this, connectionId);

            Intent intent = new Intent();
            intent.setAction("ConnectivityService.action_disconnected");
            intent.putExtra("ConnectivityService.extra_index", index);

            context.sendBroadcast(intent);

            setStarting(index, true);

            setUser(index, null);
            // With no page list, the page error reset and the pending flag are skipped.
            if (panelPagerAdapter.getPages() == null) return;
            panelPagerAdapter.getPages().get(index).hasError = false;
            setPending(index, true);
        } else {
            Log.d("*** UserSession", "Connection not found" );
        }

    }

    /**
     * An index out of range is ignored silently, like setPending and setNotify.
     */
    public void setUser(int index, User user) {
        try {
            users.set(index, user);
        } catch (IndexOutOfBoundsException e) {

        }
    }

    public User getUser(int index) {
        if (index < users.size() && index >= 0) {
            return users.get(index);
        }
        return null;
    }

    public void setPending(int index, boolean flag) {
        try {
            pendingFlags.set(index, flag);
        } catch (IndexOutOfBoundsException e) {

        }
    }

    public void setNotify(int index, boolean flag) {
        try {
            notifyFlags.set(index, flag);
        } catch (IndexOutOfBoundsException e) {

        }
    }

    public boolean getNotify(int index) {
        if (index < notifyFlags.size() && index >= 0) {
            return notifyFlags.get(index);
        }
        return false;
    }

    /**
     * The new server takes index count-before-adding, so it goes at the end of the stored list. It
     * appends one default entry to each state list, matching the constructor's defaults except the
     * connection id, which starts at 0 rather than -1.
     */
    public void addServer(String serverName, String wampServer, String wampPort, String login, String password) {
        int index = getPreferences().countWampServers();

        getPreferences()
                .setServerName(index, serverName)
                .setWampServer(index, wampServer)
                .setWampPort(index, wampPort)
                .setLogin(index, login)
                .setPassword(index, password, false);

        stopRequested.add(true);
        connectedFlags.add(false);
        pendingFlags.add(false);
        notifyFlags.add(true);
        users.add(null);
        reconnectTasks.add(null);
        startingFlags.add(false);
        nonces.add(null);
        connectionIds.add(0);
        itemLists.add(null);
    }

    /**
     * Sets stopRequested at once, so reconnect runnables break, and unregisters push while still
     * connected. After 1000 ms it stops the connection; after 1500 ms it removes the entry at
     * every level: lists, stored preferences and pages. Each delayed step resolves the index from
     * the captured id and gives up if the id is gone.
     */
    public void removeConnection(int connIdx, final RemovalCallback callback) {
        Log.d("*** UserSession", "Remove connection: " + connIdx);

        final Integer connectionId = connectionIds.get(connIdx);
        synchronized (this){
            stopRequested.set(connIdx, true); // scheduleReconnects to break
            if (isConnected(connIdx)) {
                unregisterPush(connIdx);
            }
            // stop sync connection
            MKApp.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("*** UserSession", "Run stop connection");
                    // could have changed for remaining servers in this list in terms of where our connection is in this array
                    final int current = indexOfConnection(connectionId);
                    if (current == -1) return;
                    stopConnection(current);
                }
            },1000);
            // postpone removal
            MKApp.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("*** UserSession", "Run remove connection");
                    // could have changed for remaining servers in this list in terms of where our connection is in this array
                    final int current = indexOfConnection(connectionId);
                    if (current == -1) return;
                    synchronized (UserSession.this) {
                        // Everything below runs under the session lock, so scheduleReconnect and
                        // stopConnection do not see the lists half-removed.
                        ArrayList<GridTile> output;

                        removeLinksForServer(connectionIds.get(current));

                        stopRequested.remove(current);
                        connectedFlags.remove(current);
                        pendingFlags.remove(current);
                        notifyFlags.remove(current);
                        users.remove(current);
                        reconnectTasks.remove(current);
                        startingFlags.remove(current);
                        nonces.remove(current);
                        holders.remove(current);
                        connectionIds.remove(current);
                        connectionManager.remove(current);
                        try {
                            itemLists.remove(current);
                        } catch (Exception e) {

                        }
                        cancelTimer(current);
                        try {
                            // The slot is removed so later timers stay aligned with the shifted
                            // indexes; it may not exist if no timer was ever started, hence the
                            // try.
                            timers.remove(current);
                        } catch (Exception e) {

                        }
                        // Every remaining watchdog is cancelled too, not only the removed
                        // connection's.
                        cancelAllTimers();
                        Utils.clearPanelData(current, context);

                        // Moves each stored server after the removed one down by one slot, then
                        // deletes the keys of the last slot. For example, with 3 servers and index
                        // 0 removed, slot 1 goes to 0, slot 2 goes to 1, and slot 2's keys are
                        // removed.
                        int items = getPreferences().countWampServers();
                        int next = current + 1;
                        int i = next;
                        // shift the remaining servers down by one slot
                        while (i < items) {
                            String serverName = getPreferences().getServerName(i);
                            String wampServer = getPreferences().getWampServer(i);
                            String wampPort = getPreferences().getWampPort(i);
                            String login = getPreferences().getLogin(i);
                            String password = getPreferences().getPassword(i);
                            String sessionId = getPreferences().getSessionId(i);
                            String helpVersion = getPreferences().getHelpVersion(i);
                            String imageVersion = getPreferences().getImageVersion(i);
                            boolean remember = getPreferences().getRemember(i);
                            int connId = getPreferences().getTileSlot(i);

                            getPreferences().setServerName(i - 1, serverName);
                            getPreferences().setWampServer(i - 1, wampServer);
                            getPreferences().setWampPort(i - 1, wampPort);
                            getPreferences().setLogin(i - 1, login);
                            // Passwords are rewritten with true as the final argument, while
                            // addServer passes false.
                            getPreferences().setPassword(i - 1, password, true);
                            getPreferences().setSessionId(i - 1, sessionId);
                            getPreferences().setHelpVersion(i - 1, helpVersion);
                            getPreferences().setImageVersion(i - 1, imageVersion);
                            getPreferences().setRemember(i - 1, remember);
                            getPreferences().setTileSlot(i - 1, connId);
                            i += 1;
                        }
                        getPreferences().removeServerName(items - 1);
                        getPreferences().removeWampServer(items - 1);
                        getPreferences().removeWampPort(items - 1);
                        getPreferences().removeLogin(items - 1);
                        getPreferences().removePassword(items - 1);
                        getPreferences().removeRemember(items - 1);
                        getPreferences().removeSessionId(items - 1);
                        getPreferences().removeHelpVersion(items - 1);
                        getPreferences().removeImageVersion(items - 1);
                        getPreferences().removeTileSlot(items - 1);
                        /* update panels shown on the main page as well
                         */
                        output = panelPagerAdapter.getPages();
                        if (output != null) {
                            items = output.size();
                            while (next < items) {
                                output.set(next - 1, output.get(next));
                                next += 1;
                            }
                            output.remove(items - 1);
                        }
                        // Called inside the lock, after the lists, preferences and pages are all
                        // updated.
                        if (callback != null) {
                            callback.onRemoved();
                        }
                    }
                }
            },1500);
        }
    }

    /**
     * No bounds check; the index must exist in holders.
     */
    public EventAdapter getHolder(int connIdx) {
        return holders.get(connIdx);
    }

    /**
     * -1 until setCurrentIndex is called.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }


    public void setCurrentIndex(int value) {
        currentIndex = value;
    }

    /**
     * Records which start method created an alarm: server, press or restore timeout.
     */
    public enum ALARM_TYPE {
        SERVER,
        PRESS,
        RESTORE
    }

    /**
     * Invoked once by removeConnection after the delayed removal has finished.
     */
    public interface RemovalCallback {
        void onRemoved();
    }

    /**
     * Returns null when the alarm list is missing or the same alarm already exists; otherwise it
     * starts a one-shot 60 s countdown. The fields are reused: minute holds zone, hour holds
     * group, message holds panel, and alarmId holds the connection id at panelIndex. When the
     * countdown ends, the alarm removes itself and broadcasts server_timeout through the activity.
     */
    public AlarmInfo startServerAlarm(Activity activity, int panelIndex, String panel, int group, int zone) {
        if (alarms == null) {
            return null;
        }
        for (AlarmInfo item : alarms)
        {
            // A duplicate needs the same panel, group and zone, and an alarmId equal to
            // panelIndex.
            if (panel.equals(item.message) && (item.hour == group) && (item.minute == zone)
                    && (item.alarmId == panelIndex)) {
                return null; // ignore duplicate
            }
        }
        final AlarmInfo alarm = new AlarmInfo();
        alarm.minute = zone;
        alarm.hour = group;
        alarm.message = panel;
        alarm.alarmId = connectionIds.get(panelIndex);
        CountDownTimer timer = new CountDownTimer(60 * 1000, 60 * 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("*** UserSession", "Server alarm finished" );
                try {
                    alarms.remove(alarm);
                } catch (Exception e) {

                }
                Intent intent = new Intent();
                intent.setAction("ConnectivityService.action_dialog_server_timeout");
                activity.sendBroadcast(intent);
            }
        };
        alarm.timer = timer;
        alarm.type = ALARM_TYPE.SERVER;
        alarms.add(alarm);
        timer.start();
        Log.d("*** UserSession", "Server timeout added" );
        return alarm;
    }

    /**
     * Same pattern as startServerAlarm, with the PRESS type and a press_timeout broadcast on
     * expiry; there is no check for a missing list.
     */
    public AlarmInfo startPressAlarm(Activity activity, int panelIndex, String panel, int group, int zone) {
        for (AlarmInfo item : alarms)
        {
            if (panel.equals(item.message) && (item.hour == group) && (item.minute == zone)
                    && (item.alarmId == panelIndex)) {
                return null; // ignore duplicate
            }
        }
        final AlarmInfo alarm = new AlarmInfo();
        alarm.minute = zone;
        alarm.hour = group;
        alarm.message = panel;
        alarm.alarmId = connectionIds.get(panelIndex);
        CountDownTimer timer = new CountDownTimer(60 * 1000, 60 * 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("*** UserSession", "Press alarm finished" );
                try {
                    alarms.remove(alarm);
                } catch (Exception e) {

                }
                Intent intent = new Intent();
                intent.setAction("ConnectivityService.action_dialog_press_timeout");
                activity.sendBroadcast(intent);
            }
        };
        alarm.timer = timer;
        alarm.type = ALARM_TYPE.PRESS;
        alarms.add(alarm);
        timer.start();
        Log.d("*** UserSession", "Press timeout added" );
        return alarm;
    }

    /**
     * Same pattern again, with the RESTORE type; it broadcasts restore_timeout through the given
     * context instead of an activity.
     */
    public AlarmInfo startRestoreAlarm(Context context, int panelIndex, String panel, int group, int zone) {
        for (AlarmInfo item : alarms)
        {
            if (panel.equals(item.message) && (item.hour == group) && (item.minute == zone)
                    && (item.alarmId == panelIndex)) {
                return null; // ignore duplicate
            }
        }
        final AlarmInfo alarm = new AlarmInfo();
        alarm.minute = zone;
        alarm.hour = group;
        alarm.message = panel;
        alarm.alarmId = connectionIds.get(panelIndex);
        CountDownTimer timer = new CountDownTimer(60 * 1000, 60 * 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                Log.d("*** UserSession", "Restore  alarm finished" );
                try {
                    alarms.remove(alarm);
                } catch (Exception e) {

                }
                Intent intent = new Intent();
                intent.setAction("ConnectivityService.action_dialog_restore_timeout");
                context.sendBroadcast(intent);
            }
        };
        alarm.timer = timer;
        alarm.type = ALARM_TYPE.RESTORE;
        alarms.add(alarm);
        timer.start();
        Log.d("*** UserSession", "Restore timeout added" );
        return alarm;
    }

    /**
     * Returns the first alarm with the same panel, group in hour and zone in minute, whose alarmId
     * equals the given Integer by value; returns null when none matches.
     */
    public AlarmInfo findAlarm(Integer panelIndex, String panel, int group, int zone) {
        for (AlarmInfo item : alarms)
        {
            if (panel.equals(item.message) && (item.hour == group) && (item.minute == zone)
                    && (item.alarmId.equals(panelIndex))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Each step is wrapped separately, so a null alarm or a null timer does not stop the other
     * step.
     */
    public void cancelAlarm(AlarmInfo alarm) {
        try {
            alarm.timer.cancel();
        } catch (Exception e) {

        }
        try {
            alarms.remove(alarm);
        } catch (Exception e) {

        }
    }

    /**
     * Cancels every countdown before clearing the list, so no onFinish fires for a removed alarm.
     */
    public void cancelAllAlarms() {
        if (alarms == null) return;
        for (AlarmInfo item : alarms)
        {
            item.timer.cancel();
        }
        alarms.clear();
    }

    /**
     * Linear search for the id by equals; it returns -1 when the id is absent or null. For
     * example, with ids [7, 9], id 9 gives 1.
     */
    public int indexOfConnection(Integer connId) {
        // find index based on input parameter
        int index = 0;
        boolean exists = false;
        Iterator<Integer> it = connectionIds.iterator();
        while (it.hasNext()) {
            if (it.next().equals(connId)) {
                exists = true;
                break;
            }
            index += 1;
        }
        if (!exists) {
            return -1;
        }
        return index;
    }

    /**
     * Reads the stored camera list, appends the item, writes the list back and returns the item's
     * new position.
     */
    public int addCamera(CameraSource item) {
        List<CameraSource> list = getPreferences().getCameras();
        list.add(item);
        getPreferences().setCameras(list);
        return list.size() - 1;
    }

    /**
     * Replaces the camera at the given position in the stored list; an index out of range throws
     * from List.set.
     */
    public void setCamera(CameraSource item, int index) {
        List<CameraSource> list = getPreferences().getCameras();
        list.set(index, item);
        getPreferences().setCameras(list);
    }


    /**
     * Removes only the first camera with that label; the break leaves the for-each before the
     * modified list is iterated again.
     */
    public void removeCamera(String itemName) {
        List<CameraSource> list = getPreferences().getCameras();

        for (CameraSource item : list) {
            if (item.label.equals(itemName)) {
                list.remove(item);
                break;
            }
        }
        getPreferences().setCameras(list);
    }

    public CameraSource getCamera(int index) {
        return getPreferences().getCameras().get(index);
    }

    public boolean hasCamera(String itemName) {
        List<CameraSource> list = getPreferences().getCameras();
        for (CameraSource item : list) {
            if (item.label.equals(itemName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first camera with the label, or null; the linked-camera lookups below depend on
     * it.
     */
    public CameraSource findCamera(String itemName) {
        List<CameraSource> list = getPreferences().getCameras();
        for (CameraSource item : list) {
            if (item.label.equals(itemName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns null when the preferences hold no link list, and an empty list when no link has the
     * label.
     */
    public List<CameraLink> getLinks(String label) {
        List<CameraLink> list  = getPreferences().getCameraLinks();
        List<CameraLink> result = new ArrayList<>();
        if (list == null) return null;
        for (CameraLink item: list) {
            if (item.label.equals(label)) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Relabels every matching link in place and writes the whole list back.
     */
    public void renameLinks(String oldName, String newName) {
        List<CameraLink> list  = getPreferences().getCameraLinks();
        if (list == null) return;
        for (CameraLink item: list) {
            if (item.label.equals(oldName)) {
                item.label = newName;
            }
        }
        getPreferences().setCameraLinks(list);
    }

    /**
     * Returns positions in the stored link list, which are the indexes replaceLink expects.
     */
    public List<Integer> getLinkIndices(String label) {
        List<CameraLink> list  = getPreferences().getCameraLinks();
        List<Integer> result = new ArrayList<>();
        if (list == null) return null;
        int idx = 0;

        for (CameraLink item: list) {
            if (item.label.equals(label)) {
                result.add(idx);
            }
            idx += 1;
        }
        return result;
    }

    /**
     * A duplicate needs all six fields equal: label, type, slot, objectId, element and group. In
     * that case it returns false and writes nothing.
     */
    public boolean addLink(CameraLink record) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        for (CameraLink item: existing) {
            if (item.label.equals(record.label) && (item.type == record.type)
                    && (item.slot == record.slot) && (item.objectId.equals(record.objectId))
                    && item.element == record.element && item.group == record.group) {
                return false; // duplicate link
            }
        }
        existing.add(record);
        getPreferences().setCameraLinks(existing);
        return true;
    }

    /**
     * Removes only the first link that equals the record on those six fields; the break avoids
     * iterating the list after the removal.
     */
    public void removeLink(CameraLink record) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        for (CameraLink item: existing) {
            if (item.label.equals(record.label) && (item.slot == record.slot)
                    && (item.type == record.type) && (item.objectId.equals(record.objectId))
                    && item.element == record.element && item.group == record.group) {
                existing.remove(item);
                break;
            }
        }
        getPreferences().setCameraLinks(existing);
    }

    /**
     * Collects matches first and removes them afterwards, because removing inside the for-each
     * would break the iteration; every link whose slot equals the given value is dropped.
     */
    public void removeLinksForServer(int panelIndex) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        List<CameraLink> toDelete = new ArrayList<>();
        for (CameraLink item: existing) {
            if (item.slot == panelIndex){
                toDelete.add(item);
            }
        }
        existing.removeAll(toDelete);
        getPreferences().setCameraLinks(existing);

    }

    public void removeLinksForCamera(String label) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        List<CameraLink> toDelete = new ArrayList<>();
        for (CameraLink item: existing) {
            if (item.label.equals(label)){
                toDelete.add(item);
            }
        }
        existing.removeAll(toDelete);
        getPreferences().setCameraLinks(existing);
    }

    /**
     * Refuses the replacement when an identical link sits at any other position. An identical link
     * at the position being replaced is allowed, so saving an unchanged link succeeds. For
     * example, with three links and index 1, a copy at 1 gives true, but a copy at 2 gives false.
     */
    public boolean replaceLink(int indexToReplace, CameraLink record) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        int idx = 0;
        for (CameraLink item: existing) {
            // a matching link at the replaced position itself is accepted
            if (item.label.equals(record.label) && (item.type == record.type)
                    && (item.slot == record.slot) && (item.objectId.equals(record.objectId))
                    && item.element == record.element && item.group == record.group
                    && indexToReplace != idx) {
                return false; // duplicate link
            }
            idx += 1;
        }
        existing.set(indexToReplace, record);
        getPreferences().setCameraLinks(existing);
        return true;
    }

    /**
     * Compares link slots with the slot of the page at panelIndex, not with panelIndex itself. A
     * link matches on the same objectId when its type is OBJECT, or on the same objectId and
     * element whatever its type.
     */
    public boolean hasLinkForItem(int panelIndex, String id, int element) {
        List<CameraLink> links = getPreferences().getCameraLinks();
        ArrayList<GridTile> pages = panelPagerAdapter.getPages();
        if (pages == null) return false;
        GridTile page = pages.get(panelIndex);
        for (CameraLink item: links) {
            if ((item.slot == page.slot) && (((item.objectId.equals(id))
                    && (item.type == CameraLink.LinkType.OBJECT))
                    || ((item.objectId.equals(id)) && (item.element == element)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same matching as hasLinkForItem, but compares slot directly with panelIndex.
     * Matching labels are turned into cameras, and labels without a stored camera are skipped.
     * Several matching links with the same label add that camera more than once.
     */
    public List<CameraSource> getLinkedObjects(int panelIndex, String id, int group) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        List<CameraSource> results = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (CameraLink existingItem: existing) {
            if ((existingItem.slot == panelIndex) && (((existingItem.objectId.equals(id))
                    && (existingItem.type == CameraLink.LinkType.OBJECT))
                    || ((existingItem.objectId.equals(id)) && (existingItem.element == group)))) {
                labels.add(existingItem.label);
            }
        }
        // find in the device list
        for (String label: labels) {
            CameraSource device = findCamera(label);
            if (device != null) {
                results.add(findCamera(label));
            }
        }
        return results;
    }

    /**
     * Like getLinkedObjects, except that a match by element also requires the GROUP type.
     */
    public List<CameraSource> getLinkedGroups(int panelIndex, String id, int group) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        List<CameraSource> results = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (CameraLink existingItem: existing) {
            if ((existingItem.slot == panelIndex) && (((existingItem.objectId.equals(id))
                    && (existingItem.type == CameraLink.LinkType.OBJECT))
                    || ((existingItem.objectId.equals(id)) && (existingItem.element == group)
                    && (existingItem.type == CameraLink.LinkType.GROUP)))) {
                labels.add(existingItem.label);
            }
        }
        // find in the device list
        for (String label: labels) {
            CameraSource device = findCamera(label);
            if (device != null) {
                results.add(findCamera(label));
            }
        }
        return results;
    }

    /**
     * Only ZONE links match here, and each needs the same objectId, with element equal to zone and
     * group equal to group.
     */
    public List<CameraSource> getLinkedZones(int panelIndex, String id, int zone, int group) {
        List<CameraLink> existing = getPreferences().getCameraLinks();
        List<CameraSource> results = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (CameraLink existingItem: existing) {
            if ((existingItem.slot == panelIndex) && ((existingItem.type == CameraLink.LinkType.ZONE)
                    && (existingItem.objectId.equals(id)) && (existingItem.element == zone) && (existingItem.group == group))) {
                labels.add(existingItem.label);
            }
        }
        // find in the device list
        for (String label: labels) {
            results.add(findCamera(label));
        }
        return results;
    }

    /**
     * With null or empty groups, it returns the fixed color parsed from its hex string. A page
     * index outside the pages, or no page list, gives a fully transparent color. Otherwise the
     * first link that matches as in hasLinkForItem decides: OBJECT or GROUP type gives opaque red,
     * and any other type gives red only when its group is in groups, else the fixed color.
     */
    public int getLinkColor(int panelIndex, String id, int element, ArrayList<Integer> groups) {
        if ((groups != null) && (!groups.isEmpty())) {
            List<CameraLink> links = getPreferences().getCameraLinks();
            ArrayList<GridTile> pages = panelPagerAdapter.getPages();
            if ((pages == null) || (panelIndex < 0) || (panelIndex >= pages.size())) return Color.argb(0, 0, 0, 0);
            for (CameraLink item: links) {
                if ((item.slot == panelIndex) && (((item.objectId.equals(id)) && (item.type == CameraLink.LinkType.OBJECT))
                        || ((item.objectId.equals(id)) && (item.element == element)))) {
                        if ((item.type == CameraLink.LinkType.OBJECT) || (item.type == CameraLink.LinkType.GROUP)) {
                        return Color.argb(255, 255, 0, 0);
                    }
                    for (Integer group : groups) {
                        // The Integer from groups is unboxed, so this compares values. For
                        // example, a ZONE link with group 4 and groups [2, 4] gives red.
                        if (group == item.group) {
                            return Color.argb(255, 255, 0, 0);
                        }
                    }
                    return Color.parseColor("#278840");
                }
            }
            // No link matched, so the item gets no color.
            return Color.argb(0, 0, 0, 0);
        }
        return Color.parseColor("#278840");
    }
}
