/*
 * Shows the event list of one panel, using the session's adapter for that panel, and scrolls it to
 * the last row. It lets the user open an event, clear all events or export them. Clearing needs a
 * live connection. It asks the session to clear, empties the adapter, hides the indicator, tells
 * the hosting activity to refresh, closes the view and deletes the panel's cached event file. The
 * export icon opens a popup menu whose three entries run the save, share and print listeners, each
 * on the adapter's current events. Saving first checks the storage permission; when it is missing
 * it only requests it, so the user must tap save again after granting.
 */
package unnamed;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.activity.ImageActivity;
import com.braranix.android.mobile_keyboard.activity.PanelDetailsActivity;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class NotificationsFragment extends Fragment {
    /**
     * Checked by checkPermissions before the save entry writes its file.
     */
    private static final String[] storagePermissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Identifies the panel in every session call; onCreate restores it from the arguments, so a
     * recreated instance still has it.
     */
    private int panelId;
    /**
     * Held only in this field and not in the arguments, so it is null in a recreated instance,
     * which the clear handler checks before hiding it.
     */
    private View indicator;
    private ArrayList<PopupMenuItem> menuEntries ;
    /**
     * Taken from session.getHolder rather than built here; the list, the item clicks and all three
     * export listeners read their events from it.
     */
    private EventAdapter eventsAdapter;
    private final String logTag = "* NotificationsFragment";

    public static NotificationsFragment newInstance(int panelId, View indicator)
    {
        NotificationsFragment f = new NotificationsFragment();
        f.panelId = panelId;
        f.indicator = indicator;
        Bundle args = new Bundle();
        args.putInt("panelId", panelId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panelId = getArguments().getInt("panelId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root =  inflater.inflate(R.layout.fragment_notifications, container, false);
        final View backButton = root.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(root);
            }
        });

        final Button confirmButton = (Button) root.findViewById(R.id.confirmButton);
        final Button clearButton = (Button)root.findViewById(R.id.clearButton);
        final ImageView exportView = (ImageView)root.findViewById(R.id.export);

        final ListView listView = (ListView)root.findViewById(R.id.listview);
        final UserSession session = UserSession.getInstance(getContext());
        eventsAdapter = session.getHolder(panelId);
        menuEntries = new ArrayList<PopupMenuItem>();

        listView.setAdapter(eventsAdapter);
        eventsAdapter.notifyDataSetChanged();
        // Posted so the selection runs after the list has been laid out with the adapter. An empty
        // list is skipped, since count - 1 would be -1.
        listView.post(new Runnable() {
            @Override
            public void run() {
                if (eventsAdapter.getCount() > 0)
                    listView.setSelection(eventsAdapter.getCount() - 1);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Positions at or beyond the adapter's count are dropped before getItem is called.
                if (position >= eventsAdapter.getCount())
                    return;

                final Event event = (Event) eventsAdapter.getItem(position);

                // Events of type 93 pass their message to ImageActivity. All other events open the
                // details screen, but only when the session has a link for the event's panel and
                // group.
                if(event.type == 93){
                    ImageActivity.start(getActivity(),event.message);
                }
                else {
                    if (session.hasLinkForItem(panelId, event.pannel, event.group)) {
                        // The target panel name and output group are stored in session.store
                        // before the start call, because only panelId and 7 are passed to the
                        // details activity itself.
                        session.store.name = event.pannel;
                        session.store.outputGroup = new OutputGroup();
                        session.store.outputGroup.id = event.group;
                        PanelDetailsActivity.start(getContext(), panelId, 7);
                    }
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.removeView(root);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the panel is not connected, clearing is refused with remove_events_err and
                // the list is left as it is.
                if(session.isConnected(panelId)) {
                    session.clearUserNotifications(panelId, null);
                    eventsAdapter.clearEvents();
                    eventsAdapter.notifyDataSetChanged();
                    if (indicator != null)
                        indicator.setVisibility(View.GONE);
                    // The pages may have been rebuilt since the list opened: refresh the badge shown now.
                    ((BaseActivity) getActivity()).onEventsUpdated(session, null, null);

                    container.removeView(root);

                    // The local panelId holds the string id from the preferences and shadows the
                    // int field, which is why the field is reached through
                    // NotificationsFragment.this. The cached file is named
                    // event_<panelId>_<userId>.dat in Utils.eventDir; for ids A1 and 7 that gives
                    // event_A1_7.dat. A null or empty stored panel id returns before any file is
                    // touched.
                    if (session.getUser(panelId) != null) {
                        File dir = Utils.eventDir;
                        String panelId = session.getPreferences().getPanelId(NotificationsFragment.this.panelId);
                        String userId = session.getPreferences().getUserId(NotificationsFragment.this.panelId);
                        if (panelId == null || panelId.equals(""))
                            return;

                        File file = new File(dir, "event_" + panelId + "_" + userId + ".dat");
                        if (file.exists())
                            file.delete();
                    }
                }
                else
                {
                    Utils.showMessageById(getContext(), R.string.remove_events_err);
                }
            }
        });

        // The three menu listeners are field initializers, so they already exist when the entries
        // are built here.
        populateMenu();
        exportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenuFragment popup = PopupMenuFragment.newInstance(exportView, Utils.getStatusBarHeight(getContext()),
                        menuEntries);
                // The popup is added into the root_notifications_fragment container and put on the
                // back stack, so Back closes it.
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.root_notifications_fragment, popup).addToBackStack(null).commit();
            }
        });

        return root;
    }

    View.OnClickListener saveClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without the permission, the request is started and this tap does nothing more.
            // onRequestPermissionsResult only logs the outcome, so a save happens only on a later
            // tap.
            if (!checkPermissions()) {
                return;
            }

            // Exports the adapter's current events; a null path skips the notification.
            String filePath = Utils.exportEventsToCsv(getContext(), eventsAdapter.getEvents(), true, false);
            Log.d(logTag, "Saved file: " + filePath);
            if (filePath != null) {
                NotificationManager mNotifyMgr =
                        (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(),
                        MKApp.getChannelId())
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getContext().getResources().getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.file_path), filePath)))
                        .setContentText(String.format(getString(R.string.file_path), filePath))
                        .setAutoCancel(true);
                // The text is combined with the current time in milliseconds before hashing, so
                // saves made at different moments usually get different ids and post separate
                // notifications instead of replacing one another.
                int mNotificationId = (String.format(getString(R.string.file_path), filePath) + Long.toString(System.currentTimeMillis())).hashCode();
                mNotifyMgr.notify(mNotificationId, mBuilder.build());
            }
        }
    };
    View.OnClickListener shareClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String filePath = Utils.exportEventsToCsv(getContext(), eventsAdapter.getEvents(), true, false);
            Log.d(logTag, "Saved file: " + filePath);
            if (filePath != null) {
                // The CSV is shared as a content URI from the app's FileProvider authority. Read
                // permission is granted on both the send intent and the chooser, so the receiving
                // app can open the file.
                try{
                    Intent exportIntent = new Intent();
                    exportIntent.setAction(Intent.ACTION_SEND);
                    exportIntent.setType("text/csv");
                    exportIntent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(getContext().getApplicationContext(),
                                    "com.braranix.android.mobile_keyboard.fileprovider",
                                    new File(filePath))
                    );
                    exportIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    Intent sendIntent = Intent.createChooser(exportIntent, "");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(sendIntent);
                } catch (Exception e) {
                    Log.e(logTag, "Share error: " + e.getMessage());
                }
            }
        }
    };
    View.OnClickListener printClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            File downloadsFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsFolderPath.exists() || downloadsFolderPath.isFile())
                downloadsFolderPath.mkdirs();

            String pathName = downloadsFolderPath.getAbsolutePath();
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

            String fileNameTemplate = pathName + "/" + timestamp;
            String extension = ".html";

            String filePath = fileNameTemplate + extension;
            File file = new File(filePath);
            // Picks the first free name: <timestamp>.html, then <timestamp>_0.html,
            // <timestamp>_1.html and so on, until a name does not exist yet.
            int counter = 0;
            while (file.exists()) {
                filePath = fileNameTemplate + "_" + counter + extension;
                file = new File(filePath);
                counter++;
            }

            // The path returned by buildEventsHtml, not the one computed above, is the one passed
            // to printHtml.
            filePath = Utils.buildEventsHtml(getContext().getApplicationContext(),
                    eventsAdapter.getEvents(), filePath, null, 0, null, null, null);
            Utils.printHtml(getContext(), filePath);
        }
    };

    private void populateMenu()
    {
        menuEntries.clear();
        menuEntries.add(new PopupMenuItem(getString(R.string.save), R.drawable.ic_save_file_menu, saveClick));

        menuEntries.add(new PopupMenuItem(getString(R.string.share), R.drawable.ic_share_menu, shareClick));

        menuEntries.add(new PopupMenuItem(getString(R.string.print), R.drawable.ic_print_menu, printClick));
    }

    /**
     * Returns true only when every permission in storagePermissions is already granted. Otherwise
     * it requests the missing ones under request code 1001 and returns false at once, before the
     * user answers.
     */
    protected boolean checkPermissions() {
        final List<String> missingPermissions = new LinkedList<String>();
        for (final String permission : storagePermissions) {
            final int result = ContextCompat.checkSelfPermission(getContext(), permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            // request all missing permissions
            final String[] permissions = missingPermissions
                    .toArray(new String[missingPermissions.size()]);
            Log.d(logTag, "Requesting permissions " + missingPermissions);
            ActivityCompat.requestPermissions(getActivity(),
                    permissions, 1001);
            return false;
        }

        Log.d(logTag, "Has all required permissions");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // grantResults is indexed in step with permissions; results are only logged, and nothing
        // here repeats the save.
        int i = 0;
        for (String permission: permissions) {
            Log.i(logTag, "Permisson: " + permission);
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Granted");
            }
            else {
                Log.d(logTag, "Permissions not granted");
            }
            i++;
        }
    }
}
