/*
 * Shows one panel's header and its event list, and lets the user filter, save, share or print
 * those events. Views are bound in onCreateView. The header is filled and the list built only when
 * onCancel runs, which calls initEventList and then loadEvents. loadEvents works out a time window
 * and a row limit, starts a short session timer, and asks UserSession.getEvents with this fragment
 * as the callback. The reply arrives in onEventsLoaded or onMessage, which cancel the timer and
 * redraw on the UI thread. The filter dialog calls onRefresh, and the fields filtered, openEnded,
 * rangeStart, rangeEnd and eventCount carry state between these steps.
 */
package unnamed;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.ImageActivity;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class PanelEventsFragment extends Fragment implements SelectionCallback, EventsCallback, RefreshCallback {
    private String logTag = "*** PanelEventsFragment";
    /**
     * Set by newInstance and restored from the arguments in onCreate; it keys the connection
     * check, the timers, the tile slot and every event request.
     */
    private int panelId;
    private View rootView;
    private TextView panelIdView;
    private TextView panelNameView;
    private TextView panelAddressView;
    private TextView noDataView;
    private TextView secureStateTitleView;
    private ImageView secureStateIconView;
    private EventAdapter eventAdapter;
    private ListView listView;
    /**
     * Size of the list from the last successful load, or zero after an error or a null reply; it
     * only feeds the filter summary text.
     */
    private int eventCount;
    private LinearLayout eventsFilterLayout;
    private TextView filterTextView;
    private ImageView removeFilterView;
    private ImageView popupMenuView;
    private TextView groupZoneTitleView;
    /**
     * True when the window runs up to now; the request then sends end 0, and the summary shows the
     * "today" string instead of the end date.
     */
    private boolean openEnded = true;
    private ArrayList<PopupMenuItem> menuItems;
    /**
     * Captured from pref_all_groups in initEventList and passed to the CSV export, so a later
     * change to the preference is not seen until the next initEventList.
     */
    private boolean allGroups;
    /**
     * False means a fixed last-two-days window with getEventCount as the limit; true means the
     * stored date preferences with getFilterEventCount. Only onRefresh sets it, and the
     * remove-filter button and onCreateView clear it.
     */
    private boolean filtered;
    /**
     * Millisecond bounds of the last request, changed in place with setTime so that the summary
     * texts and the print export read the same values loadEvents used.
     */
    private final Date rangeStart = new Date();
    private final Date rangeEnd = new Date();
    /**
     * Replaced with UserSession.getInstance in onCancel and loadEvents; the menu handlers read it,
     * so they rely on one of those having run.
     */
    UserSession session;
    /**
     * Snapshot of session.store taken in onCancel; the print export reads its outputGroup name
     * from here, not from the session.
     */
    private DeviceState panelInfo;

    /**
     * The panel id is stored on the new instance and in its arguments, which onCreate reads back
     * when the system recreates the fragment; every later request reads it.
     */
    public static PanelEventsFragment newInstance(int panelId) {
        PanelEventsFragment fragment = new PanelEventsFragment();
        fragment.panelId = panelId;
        Bundle args = new Bundle();
        args.putInt("panelId", panelId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Restores panelId from the arguments, because a fragment the system recreates comes from the
     * no-argument constructor and the field starts at 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panelId = getArguments().getInt("panelId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view; every
        // view field bound below is assumed set by the later handlers.
        rootView = inflater.inflate(R.layout.fragment_panel_events, container, false);
        panelIdView = (TextView) rootView.findViewById(R.id.panelId);
        panelNameView = (TextView) rootView.findViewById(R.id.panelName);
        panelAddressView = (TextView) rootView.findViewById(R.id.panelAddressData);
        noDataView = (TextView) rootView.findViewById(R.id.noData);
        secureStateTitleView = rootView.findViewById(R.id.secureStateTitle);
        secureStateIconView = rootView.findViewById(R.id.secureStateIcon);
        listView = (ListView) rootView.findViewById(R.id.listview);
        popupMenuView = (ImageView) rootView.findViewById(R.id.events_popup_menu);
        eventsFilterLayout = (LinearLayout)rootView.findViewById(R.id.eventsFilter);
        filterTextView = (TextView) rootView.findViewById(R.id.filter_text);
        removeFilterView = (ImageView) rootView.findViewById(R.id.removeFilter);
        groupZoneTitleView = (TextView) rootView.findViewById(R.id.group_zone_title);
        menuItems = new ArrayList<PopupMenuItem>();
        // Each new view starts unfiltered, and the remove-filter button stays hidden until a
        // filtered load succeeds or fails.
        filtered = false;
        removeFilterView.setVisibility(View.GONE);
        // Clears the filter and reloads with the default two-day window, then resets the label and
        // hides the button at once, without waiting for the reply.
        removeFilterView.setOnClickListener (new View.OnClickListener() {
            public void onClick (View v) {
                filtered = false;
                loadEvents();
                eventsFilterLayout.setVisibility(View.VISIBLE);
                filterTextView.setText(R.string.last_two_days);
                removeFilterView.setVisibility(View.GONE);
            }
        });
        // The overflow icon opens the popup built from menuItems, so setupMenu must fill the list
        // before the first tap.
        popupMenuView.setOnClickListener(onObjectInfoClick);
        setupMenu();
        return rootView;
    }


    /**
     * Item order here is the order shown in the popup; clearing first keeps a recreated view from
     * duplicating the entries.
     */
    private void setupMenu() {
        menuItems.clear();
        menuItems.add(new PopupMenuItem(getString(R.string.event_filter_title), R.drawable.ic_filter_menu, onFilterClick));
        menuItems.add(new PopupMenuItem(getString(R.string.save), R.drawable.ic_save_file_menu, onSaveClick));
        menuItems.add(new PopupMenuItem(getString(R.string.share), R.drawable.ic_share_menu, onShareClick));
        menuItems.add(new PopupMenuItem(getString(R.string.print), R.drawable.ic_print_menu, onPrintClick));
    }


    /**
     * Refreshes the header from session.store and then rebuilds the list; the event list stays
     * empty until this callback runs.
     */
    @Override
    public void onCancel() {
        session = UserSession.getInstance(getContext());
        panelInfo = session.store;
        if (panelInfo.name != null) {
            panelIdView.setText(panelInfo.name + " / " + panelInfo.outputGroup.id);
        }
        String name = panelInfo.outputGroup.name;
        if (name != null) {
            // The literal text "&quo" in the group name is replaced by a double-quote character
            // before display.
            panelNameView.setText(name.replace("&quo","\""));
        }
        panelAddressView.setText(panelInfo.outputGroup.status);
        // The enabled flag picks the title string and the large arm or disarm icon.
        if (panelInfo.outputGroup.enabled) {
            secureStateTitleView.setText(R.string.group_state_true);
            secureStateIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arm_big));
        } else {
            secureStateTitleView.setText(R.string.group_state_false);
            secureStateIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_disarm_big));
        }
        noDataView.setVisibility(View.GONE);
        // The no-data view is shown when the store holds no commands, but the loadEvents call
        // reached through initEventList hides it again before the request.
        if (panelInfo.commands == null || panelInfo.commands.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }
        // The column title follows pref_all_groups, matching the flag handed to the adapter in
        // initEventList.
        if (!session.getPreferences().getBoolean("pref_all_groups")) {
            groupZoneTitleView.setText(R.string.zone_title);
        } else {
            groupZoneTitleView.setText(R.string.group_zone);
        }
        eventsFilterLayout.setVisibility(View.VISIBLE);
        filterTextView.setText(R.string.last_two_days);
        initEventList();
    }


    /**
     * Builds a new adapter each time, with the all-groups flag and the tile slot for this panel,
     * attaches the row click handler and starts the first load. The adapter reaches the ListView
     * only when a non-empty reply arrives.
     */
    private void initEventList() {
        allGroups = session.getPreferences().getBoolean("pref_all_groups");
        eventAdapter = new EventAdapter(LayoutInflater.from(getContext()), false,
                session.getPreferences().getBoolean("pref_all_groups"), session.getPreferences().getTileSlot(panelId), panelId);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skips clicks that land past the adapter's rows, for example after the list was
                // cleared.
                if (eventAdapter == null || position >= eventAdapter.getCount()) {
                    return;
                }
                Event event = (Event) eventAdapter.getItem(position);
                // Rows with type 93 open the image viewer with the event message. Other rows open
                // the details screen with 7, and only when the session has a link for this panel,
                // store and group.
                if (event.type == 93) {
                    ImageActivity.start(getContext(), event.message);
                } else if (session.hasLinkForItem(panelId, session.store.name, session.store.outputGroup.id)) {
                    PanelDetailsActivity.start(getContext(), panelId, 7);
                }
            }
        });
        loadEvents();
    }


    /**
     * Works out the request window in milliseconds, stores it in rangeStart and rangeEnd, and
     * converts it to seconds. It then sends the request only when the network is up and the
     * session is connected to this panel.
     */
    private void loadEvents() {
        session = UserSession.getInstance(getContext());
        long start = session.getPreferences().getDateFrom();
        long end = session.getPreferences().getDateTo();
        openEnded = false;
        // A stored end of 0 means no end date: the window runs to now and is marked open-ended.
        if (end == 0) {
            openEnded = true;
            end = System.currentTimeMillis();
        }
        if (start == 0) {
            // 2*24*3600*1000 is 172,800,000 ms, which still fits in an int, so with end T a
            // missing start becomes T − 172,800,000.
            start = end - 2 * 24 * 3600 * 1000;
        }
        int max = 0;
        max = session.getPreferences().getFilterEventCount();
        // Without a filter, the stored dates and the filter limit are overridden by a window
        // ending now and by the normal event count.
        if (!filtered) {
            end = System.currentTimeMillis();
            start = end - 2 * 24 * 3600 * 1000;
            max = session.getPreferences().getEventCount();
            openEnded = true;
        }
        rangeStart.setTime(start);
        rangeEnd.setTime(end);
        // The request uses whole seconds, and integer division drops the remainder: 1,700,123 ms
        // becomes 1,700 s.
        start /= 1000;
        end /= 1000;

        // Both the list and the no-data view are hidden while a reply is pending; one of the
        // callbacks or the branches below makes one of them visible.
        noDataView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        if (Utils.isNetworkAvailable(getContext())) {
            if (session.isConnected(panelId)) {
                if (!filtered) {
                    max = session.getPreferences().getEventCount();
                }
                // An open-ended window sends end 0 instead of the current time, while rangeEnd
                // still holds that time for display.
                if (openEnded) {
                    end = 0;
                }
                boolean allGroups = session.getPreferences().getBoolean("pref_all_groups");
                // The short timer for this panel is restarted before the request, and both
                // onEventsLoaded and onMessage cancel it on reply.
                session.cancelTimer(panelId);
                session.startShortTimer(panelId);
                session.getEvents(panelId, session.store.name,
                            session.store.outputGroup.id, start, end, max, allGroups, this);
            } else {
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                Utils.showMessageById(getContext(), R.string.no_connection);
            }
        } else {
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            Utils.showMessageById(getContext(), R.string.network_not_available);
        }
    }

    @Override
    public void onEventsLoaded(final ArrayList<Event> events) {
        // Called with the fetched list, and run on the UI thread through getActivity, since the
        // list views may only be changed there.
        session.cancelTimer(panelId);
        // A reply that comes after the user left the screen is dropped.
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                eventCount = 0;
                if (events != null && events.size() > 0) {
                    // The list is reversed in place before it goes to the adapter, so the caller's
                    // list changes order too.
                    Collections.reverse(events);
                    eventAdapter.setEvents(events);
                    listView.setAdapter(eventAdapter);
                    eventAdapter.notifyDataSetChanged();
                } else {
                    // Nothing is kept from an earlier load, so save, share and print find none.
                    eventAdapter.clearEvents();
                    listView.setVisibility(View.GONE);
                    Utils.showMessageById(getContext(), R.string.no_event);
                }
                if (events != null) {
                    eventCount = events.size();
                }
                if (filtered) {
                    eventsFilterLayout.setVisibility(View.VISIBLE);
                    removeFilterView.setVisibility(View.VISIBLE);
                    // The limit in the summary is read again from the filter preference, the same
                    // value loadEvents sent for a filtered load.
                    int max = UserSession.getInstance(getContext()).getPreferences().getFilterEventCount();
                    String text = getContext().getResources().getString(R.string.event_text_from) + " " +
                            rangeStart.toLocaleString() + " " +
                            getContext().getResources().getString(R.string.event_text_to) + " " +
                            rangeEnd.toLocaleString() + ", " +
                            getContext().getResources().getString(R.string.event_text_number) + " " +
                            eventCount + " (" + getContext().getResources().getString(R.string.max_count) + " " + max + ")";
                    // An open-ended window replaces the end date with the "today" string; the rest
                    // of the text is unchanged.
                    if (openEnded) {
                        text = getContext().getResources().getString(R.string.event_text_from) + " " +
                                rangeStart.toLocaleString() + " " +
                                getContext().getResources().getString(R.string.event_text_to) + " " +
                                getContext().getResources().getString(R.string.today) + ", " +
                                getContext().getResources().getString(R.string.event_text_number) + " " +
                                eventCount + " (" + getContext().getResources().getString(R.string.max_count) + " " + max + ")";
                    }
                    filterTextView.setText(text);
                } else {
                    eventsFilterLayout.setVisibility(View.VISIBLE);
                    filterTextView.setText(R.string.last_two_days);
                    removeFilterView.setVisibility(View.GONE);
                    // Posted so that the selection runs after the list has laid out the new rows,
                    // leaving the last row (the last after reversing) in view.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (eventAdapter.getCount() > 0) {
                                listView.setSelection(eventAdapter.getCount() - 1);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMessage(final String title, final String message) {
        // Error path: the message is shown, the list is hidden and the count reads 0. The adapter
        // keeps whatever it held, so save, share and print still use the last successful list.
        session.cancelTimer(panelId);
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Utils.showMessage(getContext(), getResources().getString(R.string.event_error) + ": " + message);
                noDataView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                eventCount = 0;
                int max = UserSession.getInstance(getContext()).getPreferences().getFilterEventCount();
                eventsFilterLayout.setVisibility(View.VISIBLE);
                // The summary mirrors onEventsLoaded, so the remove-filter button stays reachable
                // after a failed filtered load.
                if (!filtered) {
                    removeFilterView.setVisibility(View.GONE);
                    filterTextView.setText(R.string.last_two_days);
                } else {
                    removeFilterView.setVisibility(View.VISIBLE);
                    String text = getContext().getResources().getString(R.string.event_text_from) + " " +
                            rangeStart.toLocaleString() + " " +
                            getContext().getResources().getString(R.string.event_text_to) + " " +
                            rangeEnd.toLocaleString() + ", " +
                            getContext().getResources().getString(R.string.event_text_number) + " " +
                            eventCount + " (" + getContext().getResources().getString(R.string.max_count) + " " + max + ")";
                    if (openEnded) {
                        text = getContext().getResources().getString(R.string.event_text_from) + " " +
                                rangeStart.toLocaleString() + " " +
                                getContext().getResources().getString(R.string.event_text_to) + " " +
                                getContext().getResources().getString(R.string.today) + ", " +
                                getContext().getResources().getString(R.string.event_text_number) + " " +
                                eventCount + " (" + getContext().getResources().getString(R.string.max_count) + " " + max + ")";
                    }
                    filterTextView.setText(text);
                }
            }
        });
    }

    /**
     * Anchors the popup under the objectTopInfo view with a per-device offset, and adds it over
     * rootPanelDetailsLayout on the back stack so Back removes it; the host activity must contain
     * that container.
     */
    View.OnClickListener onObjectInfoClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenuFragment fragment = PopupMenuFragment.newInstance(
                    rootView.findViewById(R.id.objectTopInfo), Utils.getPopupOffset(getContext()), menuItems);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.rootPanelDetailsLayout, fragment).addToBackStack(null).commit();
        }
    };

    View.OnClickListener onFilterClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The filter dialog gets the session and this fragment as its callback; confirming it
            // reaches onRefresh.
            EventFilterFragment fragment = EventFilterFragment.newInstance(session, PanelEventsFragment.this);
            getActivity().getSupportFragmentManager().beginTransaction().add(R.id.rootPanelDetailsLayout, fragment).addToBackStack(null).commit();
        }
    };


    private static final String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Returns true only when every permission in storagePermissions is already granted. Otherwise
     * it asks for the missing ones with request code 1001 and returns false, so the save tap that
     * triggered the request does nothing, and the user must tap save again.
     */
    protected boolean checkPermissions() {
        List<String> permissionsRequired = new LinkedList<String>();
        for (String permission : storagePermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsRequired.add(permission);
            }
        }
        if (!permissionsRequired.isEmpty()) {
            // Request user to grant the permissions
            Log.d(logTag, "Requesting permissions " + permissionsRequired);
            String[] permissionsToRequest = permissionsRequired.toArray(
                    new String[permissionsRequired.size()]);
            ActivityCompat.requestPermissions(getActivity(), permissionsToRequest, 1001);
            return false;
        }
        Log.d(logTag, "Has all required permissions");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only logs each permission's outcome; it does not resume the save that triggered the
        // request.
        int i = 0;
        for (String name : permissions) {
            Log.i(logTag, "Permisson: " + name);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Granted");
            } else {
                Log.d(logTag, "Permissions not granted");
            }
            i++;
        }
    }



    View.OnClickListener onSaveClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!checkPermissions()) {
                return;
            }
            // Writes the adapter's current events to a CSV and returns its path, or null, in which
            // case no notification is posted.
            String path = Utils.exportEventsToCsv (getContext(),
                    eventAdapter.getEvents(), false, allGroups);

            Log.d(logTag, "Saved file: " + path);
            if (path != null) {
                NotificationManager notificationManager = (NotificationManager) getContext()
                        .getSystemService(getContext().NOTIFICATION_SERVICE);
                NotificationCompat.Builder builder = new NotificationCompat.Builder (
                        getContext().getApplicationContext(), MKApp.getChannelId())
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(String.format(getString(R.string.file_path), path)))
                        .setContentText(String.format(getString(R.string.file_path), path))
                        .setAutoCancel(true);
                // The notification id is the hash of the file-path text plus the current time, so
                // repeated saves usually get separate notifications instead of replacing one.
                notificationManager.notify(
                        (String.format(getString(R.string.file_path), path) + Long.toString(System.currentTimeMillis())).hashCode(), builder.build());
            }
        }
    };


    View.OnClickListener onShareClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Share writes a fresh CSV on each tap, with no permission check, and hands it to
            // other apps.
            String path = Utils.exportEventsToCsv (getContext(),
                    eventAdapter.getEvents(), false, allGroups);
            Log.d(logTag, "Saved file: " + path);
            if (path != null) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/csv");
                    // The authority string must match a FileProvider declared for this app;
                    // getUriForFile throws for files outside its configured paths, and the catch
                    // below only logs that.
                    Uri contentUri = FileProvider.getUriForFile(getContext().getApplicationContext(), "com.braranix.android.mobile_keyboard.fileprovider", new File(path));
                    intent.putExtra(Intent.EXTRA_STREAM,  contentUri);
                    // Read permission on the content URI is granted on both the inner intent and
                    // the chooser, so the chosen app can open the file.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent shareIntent = Intent.createChooser(intent, "");
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(shareIntent);
                } catch (Exception e) {
                    Log.e (logTag, "Share error: " + e.getMessage());
                }
            }
        }
    };


    View.OnClickListener onPrintClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The Downloads folder is created when it is missing or when a plain file sits at that
            // path.
            File downloadsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if ( !downloadsPath.exists() || downloadsPath.isFile()) {
                downloadsPath.mkdirs();
            }
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String fileBase = downloadsPath.getAbsolutePath() + "/" + timestamp;
            String filepath = fileBase + ".html";
            File file = new File(filepath);
            int index = 0;
            // Picks a name not yet taken: if base.html exists it tries base_0.html, then
            // base_1.html, and so on.
            while (file.exists()) {
                filepath = fileBase + "_" + index + ".html";
                index++;
                file = new File(filepath);
            }
            // The date range goes into the HTML only for a filtered list; otherwise both bounds
            // are null. The returned path is the one sent to printing.
            filepath = Utils.buildEventsHtml (getContext().getApplicationContext(), eventAdapter.getEvents(), filepath,
                    session.store.name, session.store.outputGroup.id, panelInfo.outputGroup.name, filtered ? rangeStart : null, filtered ? rangeEnd : null);
            Utils.printHtml(getContext(), filepath);
        }
    };


    /**
     * Selection callbacks are accepted and ignored here.
     */
    @Override
    public void onSelect(String value) {
    }

    /**
     * Called when the filter dialog is confirmed: it switches to the stored date range and filter
     * limit, then reloads.
     */
    @Override
    public void onRefresh() {
        filtered = true;
        loadEvents();
    }
}
