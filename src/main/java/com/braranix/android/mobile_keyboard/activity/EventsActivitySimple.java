/*
 * Shows the event list for one device, fetched through UserSession, either for the last two days
 * or for a user filter made of a from date, a to date and a maximum count. reloadEvents and the
 * filter dialog's confirm button both work out a time window from stored preferences, copy it into
 * fromDate and toDate, start a short session timer and call session.getEvents with this activity
 * as the callback. onEventsLoaded and onMessage then update the list, the progress bar and the
 * filter label on the UI thread. The shared flags filterActive and useCurrentTime decide which
 * window is queried and how the label reads. An export menu saves the events as CSV, shares them,
 * or prints them as HTML, after a storage permission check that replays the chosen item once the
 * permission is granted.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;
import com.braranix.android.mobile_keyboard.widget.DateTimePicker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import unnamed.ActionMenu;
import unnamed.ActionMenuItem;
import unnamed.EventAdapter;
import unnamed.EventsCallback;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import unnamed.ScreenUtils;

/**
 * Implements EventsCallback so that session.getEvents can report results to onEventsLoaded or
 * onMessage. Both callbacks post their UI work with runOnUiThread, so they may be called from any
 * thread.
 */
public class EventsActivitySimple extends BaseActivity implements EventsCallback {

  private EventAdapter eventAdapter;

  private TextView noDataView;

  private ProgressBar progressBar;

  private ListView eventList;

  private Button fromTimeButton;

  private Button toTimeButton;

  private ImageButton timeButton;

  private Button countButton;

  private ImageView filterLine;

  private LinearLayout filterLayout;

  private TextView filterText;

  private Dialog filterDialog;

  /**
   * Size of the last loaded list. It is reset to 0 on every result or error and is shown in the
   * filter label.
   */
  private int eventCount;

  /**
   * Picks which end of the range the date-time dialog edits: true for from, false for to. The
   * filter fields, their focus changes and the dialog's own from/to buttons all set it.
   */
  private boolean isFromSelected;

  /**
   * Device slot taken from the launching intent, or -1 if the extra is missing. It is passed to
   * every session call and to the adapter.
   */
  private int deviceIndex;
  /**
   * Set only when the filter dialog is confirmed with a valid count, and cleared by the
   * remove-filter button. While it is false, reloadEvents ignores the stored dates and queries the
   * last two days.
   */
  private boolean filterActive;
  private ImageView removeFilterButton;
  /**
   * True when the end of the window is the current time rather than a stored date. The query then
   * sends 0 as the end time, and the filter label shows the today string instead of a date.
   */
  private boolean useCurrentTime = true;

  /**
   * Checked by checkPermissions before any export action runs.
   */
  private static final String[] requiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };

  /**
   * The last menu item chosen and its position, kept so that onRequestPermissionsResult can run
   * that item again after a grant.
   */
  private int pendingItemId;
  private int pendingPosition;
  ActionMenu actionMenu;

  /**
   * Bounds of the last computed window. They are final and changed with setTime, so the print step
   * and the filter label always read the current values.
   */
  private final Date fromDate = new Date();
  private final Date toDate = new Date();

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // initLayout sets the content view, so it must run before any findViewById call below.
    initLayout(savedInstanceState, R.layout.events_activity_simple);
    deviceIndex = getIntent().getIntExtra("ConnectivityService.extra_index", -1);

    final UserSession session = UserSession.getInstance(this);

    // The date dialog starts on the from side, and no filter is active until the user confirms
    // one.
    isFromSelected = true;
    filterActive = false;

    // The filter dialog is built once here. The magnifier listener only reuses it, and returns
    // early if it is null.
    createFilterDialog();

    findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        finish();
      }
    });

    filterLayout = (LinearLayout) findViewById(R.id.eventsFilter);
    filterLine = (ImageView) findViewById(R.id.line1);
    filterText = (TextView) findViewById(R.id.filter_text);
    removeFilterButton = (ImageView) findViewById(R.id.removeFilter);
    removeFilterButton.setVisibility(View.GONE);

    removeFilterButton.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Clearing the flag first makes reloadEvents fall back to the two-day window and the
        // default event count.
        filterActive = false;
        reloadEvents(session);

        filterLayout.setVisibility(View.VISIBLE);
        filterLine.setVisibility(View.VISIBLE);
        filterText.setText(R.string.last_two_days);
        removeFilterButton.setVisibility(View.GONE);
      }
    });

    filterLayout.setVisibility(View.VISIBLE);
    filterText.setText(R.string.last_two_days);
    filterLine.setVisibility(View.VISIBLE);

    ImageView magnifier = (ImageView) findViewById(R.id.magnifier);
    magnifier.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        // Returning while the dialog is already visible avoids refilling its fields and
        // re-attaching listeners under the user.
        if (filterDialog == null || filterDialog.isShowing()) {
          return;
        }

        View filterView;
        // Fields are looked up through the dialog's decor view on each open. Setting a listener
        // replaces the one attached on the previous open.
        filterView = filterDialog.getWindow().getDecorView();
        final EditText from = (EditText) filterView.findViewById(R.id.from);
        final EditText to = (EditText) filterView.findViewById(R.id.to);
        final EditText count = (EditText) filterView.findViewById(R.id.count);
        // Both gaining focus and clicking open the date-time dialog, so the picker appears on the
        // first tap that gives the field focus and on any later tap.
        from.setOnFocusChangeListener(new OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              isFromSelected = true;
              showDateTimeDialog();
            }
          }
        });

        from.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            isFromSelected = true;
            showDateTimeDialog();
          }
        });

        to.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            isFromSelected = false;
            showDateTimeDialog();
          }
        });

        to.setOnFocusChangeListener(new OnFocusChangeListener() {
          @Override
          public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
              isFromSelected = false;
              showDateTimeDialog();
            }
          }
        });

        // Pre-fills the count field with the last confirmed filter count.
        int countMax = session.getPreferences().getFilterEventCount();
        count.setText(String.valueOf(countMax));

        long timeFromPrefs = session.getPreferences().getDateFrom();
        long timeTo = session.getPreferences().getDateTo();
        long timeFrom = 0;

        // Same window rule as reloadEvents: use the stored to date, or now if none is stored; use
        // the stored from date, or the to time minus 172800000 ms (2 × 24 × 3600 × 1000) if none
        // is stored. For example, with nothing stored and now at 1,000,000,000,000, from becomes
        // 999,827,200,000.
        useCurrentTime = false;
        if (timeTo == 0) {
          // toDate is empty, but is used to fill the toDate object
          useCurrentTime = true;
          timeTo = System.currentTimeMillis();
        }

        if (timeFromPrefs == 0) {
          // fromDate is  empty
          final int TWO_DAYS_MS = 172800000;
          timeFrom = timeTo - TWO_DAYS_MS;
        } else
          timeFrom = timeFromPrefs;

        fromDate.setTime(timeFrom);
        toDate.setTime(timeTo);

        // The fields only display the bounds. The date-time dialog reads its own values from the
        // stored preferences, not from these texts.
        from.setText(fromDate.toLocaleString());
        to.setText(toDate.toLocaleString());

        filterDialog.show();
      }
    });

    fromTimeButton = (Button) findViewById(R.id.from_time_text);
    toTimeButton = (Button) findViewById(R.id.to_time_text);
    countButton = (Button) findViewById(R.id.count_button);
    Button resetCountButton = (Button) findViewById(R.id.reset_button);
    // getDimension returns pixels, so the size is set with COMPLEX_UNIT_PX to avoid scaling it a
    // second time.
    fromTimeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size));
    toTimeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size));
    countButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size));
    resetCountButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size));

    // When ScreenUtils.isSmallScreen() is false, the tablet dimension overrides the size just set.
    if (!ScreenUtils.isSmallScreen()) {
      fromTimeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size_tablet));
      toTimeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size_tablet));
      countButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size_tablet));
      resetCountButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.time_button_text_size_tablet));
    }

    TextView groupZoneTitle = (TextView)findViewById(R.id.group_zone_title);
    // The column title follows the pref_all_groups preference: zone_title when it is off,
    // group_zone when it is on.
    if (! session.getPreferences().getBoolean("pref_all_groups")) {
      groupZoneTitle.setText(R.string.zone_title);
    } else {
      groupZoneTitle.setText(R.string.group_zone);
    }

    eventList = (ListView) findViewById(R.id.listview);
    // The adapter is only attached to the list in onEventsLoaded, when a non-empty result arrives.
    eventAdapter = new EventAdapter(LayoutInflater.from(this), false, session.getPreferences().getBoolean("pref_all_groups"), session.getPreferences().getTileSlot(deviceIndex), deviceIndex);

    timeButton = (ImageButton) findViewById(R.id.time_button);
    timeButton.setEnabled(false);

    progressBar = (ProgressBar) findViewById(R.id.progress1);
    noDataView = (TextView) findViewById(R.id.noData);

    TextView objectTitleView = (TextView) findViewById(R.id.objectTitle);
    TextView objectNameView = (TextView) findViewById(R.id.objectName);
    TextView objectAddressView = (TextView) findViewById(R.id.objectAddress);

    // The title adds the store name and output group id only when a store name is present.
    if (session.store.name != null) {
      objectTitleView.setText(getResources().getString(R.string.object_title) + " " + session.store.name + "\n"
          + getResources().getString(R.string.group_main_title) + " " + session.store.outputGroup.id);
    }
    final String objectName = session.store.outputGroup.name;
    if (objectName != null) {
      // Every occurrence of the text "&quo" in the group name is shown as a double-quote
      // character.
      objectNameView.setText(objectName.replace("&quo", "\""));
    }
    objectAddressView.setText(session.store.outputGroup.status);

    eventList.setOnItemClickListener(new OnItemClickListener() {
      @Override
      public void onItemClick(final AdapterView<?> arg0, final View arg1, final int position, final long arg3) {
        // The bounds check guards against taps on rows that are not in the adapter's current data.
        if (eventAdapter != null && position < eventAdapter.getCount()) {
          final Event event = (Event) eventAdapter.getItem(position);
          // Events of type 93 open ImageActivity with the event message. Any other event opens
          // PanelDetailsActivity only when the session has a link for this device, store and
          // group.
          if (event.type == 93) {
            ImageActivity.start(EventsActivitySimple.this, event.message);
          } else if (session.hasLinkForItem(deviceIndex, session.store.name, session.store.outputGroup.id)) {
            PanelDetailsActivity.start(EventsActivitySimple.this, deviceIndex, 7);
          }
        }
      }
    });

    // Initial load. It disables the connection icon until a callback or a failure branch enables
    // it again.
    reloadEvents(session);

    // Tapping the connection icon repeats the load with the current filter state.
    getConnectionIcon().setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        reloadEvents(session);
      }
    });

    if (UserSession.getInstance(this).isConnected(deviceIndex)) {
      showConnectIcon(deviceIndex);
    } else {
      showDisconnectIcon(deviceIndex);
    }

    final ImageView export = (ImageView) findViewById(R.id.export);

    // The ids 1001, 1002 and 1003 are matched by the switch in the menu listener below.
    ActionMenuItem save = new ActionMenuItem(1001, getString(R.string.save),
            getResources().getDrawable(R.drawable.ic_menu_save));
    ActionMenuItem share = new ActionMenuItem(1002, getString(R.string.share),
            getResources().getDrawable(R.drawable.ic_menu_share));

    ActionMenuItem print = new ActionMenuItem(1003, getString(R.string.print),
            getResources().getDrawable(R.drawable.ic_print_grey600_48dp));

    actionMenu = new ActionMenu(this, 1);
    actionMenu.addItem(save);
    actionMenu.addItem(share);
    actionMenu.addItem(print);

    // Read once when the activity is created. All three export actions use this value.
    final boolean isAllGroups = session.getPreferences().getBoolean("pref_all_groups");

    actionMenu.addListener(new ActionMenu.ActionMenuListener() {
      @Override
      public void onMenuItemSelected(ActionMenu menu, int position, int menuItemId) {
        // Stored before the permission check, so the same item can be replayed from
        // onRequestPermissionsResult.
        pendingItemId = menuItemId;
        pendingPosition = position;

        // If a permission is missing, checkPermissions has already sent the request. The action
        // stops here and runs again after the grant.
        if (! checkPermissions()) {
          return;
        }

        switch (menuItemId) {

          case 1001:
            // Exports the events the adapter currently holds. A null path means no file was saved,
            // and then no notification is posted.
            String path = Utils.exportEventsToCsv(EventsActivitySimple.this, eventAdapter.getEvents(), false, isAllGroups);
            Log.d("*** EventsActivity", "Saved file: " + path);
            if (path != null) { // if  file successfully saved
              NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
              NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), MKApp.getChannelId())
                      .setSmallIcon(R.drawable.ic_stat_ic_notification)
                      .setContentTitle(getResources().getString(R.string.app_name))
                      .setStyle(new NotificationCompat.BigTextStyle().bigText(String.format(getString(R.string.file_path), path)))
                      .setContentText(String.format(getString(R.string.file_path), path))
                      .setAutoCancel(true);
              Notification notification = builder.build();
              // The notification id is the hash of the message plus the current millis, so each
              // save posts its own notification instead of replacing the previous one.
              notificationManager.notify((String.format(getString(R.string.file_path), path) + Long.toString(System.currentTimeMillis())).hashCode(), notification);
            }
            break;

          case 1002:
            String filePath = Utils.exportEventsToCsv(EventsActivitySimple.this, eventAdapter.getEvents(), false, isAllGroups);
            Log.d("*** EventsActivity", "Saved file: " + filePath);
            if (filePath != null) {
              try {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("text/csv");
                // The authority string must match the FileProvider declared for the app. The read
                // grant is set on both the send intent and the chooser so the receiving app can
                // open the content URI.
                Uri uri = FileProvider.getUriForFile(EventsActivitySimple.this.getApplicationContext(), "com.braranix.android.mobile_keyboard.fileprovider", new File(filePath));
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooserIntent = Intent.createChooser(intent, "");
                chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(chooserIntent);
              } catch (Exception e) {
                // Share failures are only logged. The user sees no message.
                Log.e("*** EventsActivity", "Share error: " + e.getMessage());
              }
            }
            break;

          case 1003:
            // Builds a file name in the public Downloads folder that does not exist yet:
            // yyyyMMdd_HHmmss.html, then yyyyMMdd_HHmmss_0.html, _1 and so on while each name is
            // taken.
            File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            int suff = 0;
            if (!downloadsFolder.exists() || downloadsFolder.isFile()) {
              downloadsFolder.mkdirs();
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String fileNameWithoutExtension = downloadsFolder.getAbsolutePath() + "/" + format.format(new Date());
            File newFile = new File(fileNameWithoutExtension + ".html");
            while (newFile.exists()) {
              newFile = new File(fileNameWithoutExtension + "_" + suff++ + ".html");
            }

            // The date bounds go into the HTML only while a filter is active; otherwise null is
            // passed for both.
            String processedFileName = Utils.buildEventsHtml(getApplicationContext(), eventAdapter.getEvents(), newFile.getPath(), session.store.name, session.store.outputGroup.id, objectName, filterActive ? fromDate : null, filterActive ? toDate : null);
            Utils.printHtml(EventsActivitySimple.this, processedFileName);
            break;

          default:
            break;
        }
      }
    });

    export.setVisibility(View.VISIBLE);
    export.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The menu is anchored to the export icon.
        actionMenu.show(export);
      }
    });
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    // requestCode is not checked. Each granted entry replays the pending menu item, which now
    // passes checkPermissions. With the single entry in requiredPermissions, at most one replay
    // happens.
    for (int i = 0, len = permissions.length; i < len; i++) {
      Log.i("*** EventsActivity", "Permisson: " + permissions[i]);
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
        Log.d("*** EventsActivity", "Granted");
        actionMenu.dispatchItemSelected(actionMenu, pendingPosition, pendingItemId);
      } else {
        Log.d("*** EventsActivity", "Permissions not granted");
      }
    }
  }

  /**
   * Collects the required permissions not yet granted. If any are missing it requests them with
   * code 1001 and returns false; it returns true only when none are missing.
   */
  protected boolean checkPermissions() {
    List<String> list = new LinkedList<>();
    for (String permission : requiredPermissions) {
      if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
        list.add(permission);
      }
    }
    if(!list.isEmpty()) {
      Log.d("*** EventsActivity", "Requesting permissions " + list);
      ActivityCompat.requestPermissions(this, list.toArray(new String[list.size()]), 1001);
      return false;
    } else {
      Log.d("*** EventsActivity", "Has all required permissions");
      return true;
    }
  }

  @Override
  public void onEventsLoaded(final ArrayList<Event> events) {
    // Stops the timer that was started just before session.getEvents.
    UserSession.getInstance(this).cancelTimer(deviceIndex);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showConnectIcon(deviceIndex);
        getConnectionIcon().setEnabled(true);
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        eventList.setVisibility(View.VISIBLE);
        timeButton.setEnabled(true);
        eventCount = 0;
        if (events != null && events.size() > 0) {
          // Reverses the received list in place, so [a, b, c] is stored in the adapter as [c, b,
          // a].
          Collections.reverse(events);
          eventAdapter.setEvents(events);
          eventList.setAdapter(eventAdapter);
          eventAdapter.notifyDataSetChanged();
        } else {
          // no data
          eventAdapter.setEvents(new ArrayList<Event>());
          eventAdapter.notifyDataSetChanged();
          eventList.setVisibility(View.GONE);
          Utils.showMessageById(EventsActivitySimple.this, R.string.no_event);
        }
        // A null result leaves eventCount at 0.
        if (events != null) {
          eventCount = events.size();
        }

        // The filter label shows from, to (or the today string when useCurrentTime is set), the
        // number of events loaded and the stored maximum count.
        if (filterActive) {
          filterLayout.setVisibility(View.VISIBLE);
          filterLine.setVisibility(View.VISIBLE);
          removeFilterButton.setVisibility(View.VISIBLE);
          final UserSession session = UserSession.getInstance(EventsActivitySimple.this);
          int maxCount = session.getPreferences().getFilterEventCount();

          String filterTextString = getResources().getString(R.string.event_text_from) + " "
              + fromDate.toLocaleString() + " " + getResources().getString(R.string.event_text_to)
              + " " + toDate.toLocaleString() + ", "
              + getResources().getString(R.string.event_text_number) + " " + eventCount + " ("
              + getResources().getString(R.string.max_count) + " " + maxCount + ")";

          if (useCurrentTime) {
            filterTextString = getResources().getString(R.string.event_text_from) + " "
                + fromDate.toLocaleString() + " " + getResources().getString(R.string.event_text_to)
                + " " + getResources().getString(R.string.today) + ", "
                + getResources().getString(R.string.event_text_number) + " " + eventCount + " ("
                + getResources().getString(R.string.max_count) + " " + maxCount + ")";
          }

          filterText.setText(filterTextString);

        } else {
          filterLayout.setVisibility(View.VISIBLE);
          filterLine.setVisibility(View.VISIBLE);
          filterText.setText(R.string.last_two_days);
          removeFilterButton.setVisibility(View.GONE);
          // Posted so the selection runs after the list has taken the new data, which scrolls the
          // last row into view. This happens only without a filter.
          eventList.post(new Runnable() {
            @Override
            public void run() {
              // Select the last row so it will scroll into view...
              if (eventAdapter.getCount() > 0) {
                eventList.setSelection(eventAdapter.getCount() - 1);
              }
            }
          });
        }
      }
    });
  }

  @Override
  public void onMessage(final String code, final String errorMessage) {
    // Error path. It stops the same timer as the success path and resets the same views, but shows
    // noDataView and an error message built from errorMessage.
    UserSession.getInstance(this).cancelTimer(deviceIndex);
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showConnectIcon(deviceIndex);
        Utils.showMessage(EventsActivitySimple.this,
            getResources().getString(R.string.event_error) + ": " + errorMessage);
        getConnectionIcon().setEnabled(true);
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        eventList.setVisibility(View.GONE);
        timeButton.setEnabled(true);
        eventCount = 0;
        final UserSession session = UserSession.getInstance(EventsActivitySimple.this);
        int maxCount = session.getPreferences().getFilterEventCount();
        filterLayout.setVisibility(View.VISIBLE);
        filterLine.setVisibility(View.VISIBLE);

        if (!filterActive) {
          removeFilterButton.setVisibility(View.GONE);
          filterText.setText(R.string.last_two_days);
        } else {
          removeFilterButton.setVisibility(View.VISIBLE);

          // Built the same way as in onEventsLoaded, with eventCount always 0 here.
          String filterTextString = getResources().getString(R.string.event_text_from) + " "
              + fromDate.toLocaleString() + " " + getResources().getString(R.string.event_text_to)
              + " " + toDate.toLocaleString() + ", "
              + getResources().getString(R.string.event_text_number) + " " + eventCount + " ("
              + getResources().getString(R.string.max_count) + " " + maxCount + ")";

          if (useCurrentTime) {
            filterTextString = getResources().getString(R.string.event_text_from) + " "
                + fromDate.toLocaleString() + " " + getResources().getString(R.string.event_text_to)
                + " " + getResources().getString(R.string.today) + ", "
                + getResources().getString(R.string.event_text_number) + " " + eventCount + " ("
                + getResources().getString(R.string.max_count) + " " + maxCount + ")";
          }
          filterText.setText(filterTextString);
        }
      }
    });
  }

  /**
   * Builds a new picker dialog on each call. It is loaded with the stored from and to values, and
   * only the side chosen by isFromSelected is edited.
   */
  private void showDateTimeDialog() {
    final Dialog dialog = new Dialog(this);
    LayoutInflater inflater = LayoutInflater.from(this);
    RelativeLayout dialogLayout = (RelativeLayout) inflater.inflate(R.layout.date_time_dialog, null);
    final DateTimePicker dateTimePicker = (DateTimePicker) dialogLayout.findViewById(R.id.DateTimePicker);
    final UserSession session = UserSession.getInstance(this);
    Button dateButton = (Button) dialogLayout.findViewById(R.id.ResetDateTime);
    final Button buttonFrom = dateTimePicker.getButtonFrom();
    final Button buttonTo = dateTimePicker.getButtonTo();
    Button okDialog = (Button) dialogLayout.findViewById(R.id.SetDateTime);

    okDialog.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {

        dateTimePicker.clearFocus();
        // The picker holds separate from and to values, and setIsFrom picks which one getMillis
        // returns. Both are read, then the side being edited is restored.
        dateTimePicker.setIsFrom(true);
        long fromTimeL = dateTimePicker.getMillis();

        dateTimePicker.setIsFrom(false);

        long toTimeL = dateTimePicker.getMillis();

        dateTimePicker.setIsFrom(isFromSelected);

        // A from time later than the to time keeps the dialog open with a message. Equal times are
        // accepted.
        if (fromTimeL > toTimeL) {
          Utils.showMessageById(EventsActivitySimple.this, R.string.wrong_date);
          return;
        }

        Date fromTime = new Date(fromTimeL);
        Date toTime = new Date(toTimeL);

        // Both ends are persisted. reloadEvents only uses them while filterActive is true, but the
        // filter dialog always shows them.
        session.getPreferences().setDateFrom(fromTimeL);
        session.getPreferences().setDateTo(toTimeL);

        // Only the label of the side being edited is refreshed.
        if (isFromSelected) {
          fromTimeButton.setText(formatDateTimeLabel(fromTimeL,
              getResources().getString(R.string.time_from)));
        } else {
          toTimeButton.setText(formatDateTimeLabel(toTimeL,
              getResources().getString(R.string.time_to)));
        }

        // If the filter dialog is open behind this one, its from and to fields are updated to the
        // new values.
        if (filterDialog != null && filterDialog.isShowing()) {
          View filterView;
          filterView = filterDialog.getWindow().getDecorView();
          final EditText from = (EditText) filterView.findViewById(R.id.from);
          final EditText to = (EditText) filterView.findViewById(R.id.to);
          from.setText(fromTime.toLocaleString());
          to.setText(toTime.toLocaleString());
        }

        dialog.dismiss();
      }
    });

    Button cancelDialog = (Button) dialogLayout.findViewById(R.id.CancelDialog);
    cancelDialog.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.cancel();
      }
    });

    // The disabled button marks the side being edited. The enabled one switches to the other side.
    if (isFromSelected) {
      buttonFrom.setEnabled(false);
      buttonTo.setEnabled(true);
    } else {
      buttonFrom.setEnabled(true);
      buttonTo.setEnabled(false);
    }

    buttonFrom.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Switches the picker to the from side and redisplays its stored value. Date.getYear()
        // counts years since 1900, so 1900 is added; getMonth() is passed through unchanged.
        isFromSelected = true;
        buttonFrom.setEnabled(false);
        buttonTo.setEnabled(true);
        dateTimePicker.setIsFrom(true);
        Date fromDate = new Date(dateTimePicker.getMillis());
        dateTimePicker.updateDate(fromDate.getYear() + 1900, fromDate.getMonth(),
            fromDate.getDate());

        dateTimePicker.updateTime(fromDate.getHours(), fromDate.getMinutes());
      }
    });

    buttonTo.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        isFromSelected = false;
        buttonFrom.setEnabled(true);
        buttonTo.setEnabled(false);
        dateTimePicker.setIsFrom(false);
        Date toDate = new Date(dateTimePicker.getMillis());
        dateTimePicker.updateDate(toDate.getYear() + 1900, toDate.getMonth(), toDate.getDate());
        dateTimePicker.updateTime(toDate.getHours(), toDate.getMinutes());
      }
    });

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(dialogLayout);

    // Defaults: from is now minus two calendar days and to is now. A non-zero stored preference
    // replaces either default.
    long timeFrom = session.getPreferences().getDateFrom();
    long timeTo = session.getPreferences().getDateTo();
    Calendar calendarFrom = Calendar.getInstance();
    Calendar calendarTo = Calendar.getInstance();
    calendarFrom.add(Calendar.DAY_OF_MONTH, -2);
    if (timeFrom != 0) {
      calendarFrom.setTime(new Date(timeFrom));
    }
    if (timeTo != 0) {
      calendarTo.setTime(new Date(timeTo));
    }
    dateTimePicker.setIs24HourView(true);

    // Loads the from side and then the to side, then selects the edited side and applies its value
    // once more so the visible fields show that side.
    dateTimePicker.setIsFrom(true);

    Date fromDate = calendarFrom.getTime();
    dateTimePicker.updateDate(fromDate.getYear() + 1900, fromDate.getMonth(), fromDate.getDate());
    dateTimePicker.updateTime(fromDate.getHours(), fromDate.getMinutes());

    dateTimePicker.setIsFrom(false);

    Date toDate = calendarTo.getTime();
    dateTimePicker.updateDate(toDate.getYear() + 1900, toDate.getMonth(), toDate.getDate());
    dateTimePicker.updateTime(toDate.getHours(), toDate.getMinutes());

    dateTimePicker.setIsFrom(isFromSelected);

    if (isFromSelected) {
      fromDate = calendarFrom.getTime();
      dateTimePicker.updateDate(fromDate.getYear() + 1900, fromDate.getMonth(), fromDate.getDate());
      dateTimePicker.updateTime(fromDate.getHours(), fromDate.getMinutes());
      // The reset button is labelled with the side that is not being edited.
      dateButton.setText(R.string.time_to);
    } else {
      toDate = calendarTo.getTime();
      dateTimePicker.updateDate(toDate.getYear() + 1900, toDate.getMonth(), toDate.getDate());
      dateTimePicker.updateTime(toDate.getHours(), toDate.getMinutes());
      dateButton.setText(R.string.time_from);
    }
    dialog.show();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Dismisses a filter dialog that is still showing when the activity is destroyed, and stops
    // any pending session timer.
    if (filterDialog != null && filterDialog.isShowing()) {
      filterDialog.dismiss();
    }

    UserSession.getInstance(this).cancelTimer(deviceIndex);
  }

  /**
   * Formats millis as the prefix, a newline, DD/MM/YYYY, another newline and HH:MM:SS, padding
   * each part to two digits. Calendar.MONTH is zero-based, hence the +1. For example, day 5 of
   * month 3 at 9:07:03 gives "prefix\n05/03/YYYY\n09:07:03".
   */
  private String formatDateTimeLabel(long millis, String prefix) {
    final Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    int year = calendar.get(Calendar.YEAR);
    int month = calendar.get(Calendar.MONTH) + 1;
    int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minutes = calendar.get(Calendar.MINUTE);
    int seconds = calendar.get(Calendar.SECOND);

    final String zero = "0";
    final String slash = "/";
    final String nextLine = "\n";
    String label = prefix + nextLine;
    if (dayOfMonth < 10) {
      label = label + zero + dayOfMonth + slash;
    } else {
      label = label + dayOfMonth + slash;
    }
    if (month < 10) {
      label = label + zero + month + slash + year + nextLine;
    } else {
      label = label + month + slash + year + nextLine;
    }
    if (hour < 10) {
      label += zero + hour + ":";
    } else {
      label += hour + ":";
    }
    if (minutes < 10) {
      label += zero + minutes + ":";
    } else {
      label += minutes + ":";
    }
    if (seconds < 10) {
      label += zero + seconds;
    } else {
      label += seconds;
    }

    return label;
  }

  /**
   * The no-title feature is requested before setContentView, as Android requires. The window is
   * centred and sized to its content, dims the screen behind it by 0.7, and has a transparent
   * background so only the layout's own drawing shows.
   */
  private void createFilterDialog() {
    filterDialog = new Dialog(this);
    filterDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    filterDialog.setCanceledOnTouchOutside(true);
    filterDialog.setContentView(createFilterDialogView());
    filterDialog.setCancelable(true);
    filterDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    filterDialog.getWindow().setGravity(Gravity.CENTER);
    LayoutParams lp = filterDialog.getWindow().getAttributes();
    lp.dimAmount = 0.7F;
    filterDialog.getWindow().setAttributes(lp);
    filterDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    filterDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }

  /**
   * Inflates the filter layout and wires its buttons. The count field is captured here and reused
   * by the confirm listener.
   */
  private View createFilterDialogView() {
    LayoutInflater mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View convertView = mInflater.inflate(R.layout.filter_dialog, null);

    Button confirm = (Button) convertView.findViewById(R.id.confirmButton);
    Button cancel = (Button) convertView.findViewById(R.id.cancelButton);

    final EditText count = (EditText) convertView.findViewById(R.id.count);

    confirm.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        final Context context = v.getContext();
        final UserSession session = UserSession.getInstance(context);
        String countText = count.getEditableText().toString();
        try {
          // The count must be between 1 and 300 inclusive. For example, 0 or 301 shows count_error
          // and leaves the dialog open. Non-numeric text throws NumberFormatException, which the
          // catch below only logs.
          int countParse = Integer.parseInt(countText);
          if (countParse > 300 || countParse < 1) {
            Utils.showMessageById(EventsActivitySimple.this, R.string.count_error);
          } else {
            // The filter becomes active before the network and connection checks, so it stays
            // active even if no request is sent.
            filterActive = true;
            session.getPreferences().setFilterEventCount(countParse);
            long timeFromPrefs = session.getPreferences().getDateFrom();
            long timeTo = session.getPreferences().getDateTo();
            long timeFrom = 0;
            long toDateInSeconds = 0;
            useCurrentTime = false;
            if (timeTo == 0) {
              // toDate is empty, but is used to fill the toDate object
              useCurrentTime = true;
              timeTo = System.currentTimeMillis();

            }
            // Same window rule as reloadEvents. When the end is the current time, 0 is sent as the
            // end instead of a timestamp.
            if (timeFromPrefs == 0) {
              // fromDate is empty
              final int TWO_DAYS_MS = 172800000;
              timeFrom = timeTo - TWO_DAYS_MS;
            } else
              timeFrom = timeFromPrefs;
            fromDate.setTime(timeFrom);
            toDate.setTime(timeTo);
            // The session API takes seconds. For example, 1,000,000,000,000 ms becomes
            // 1,000,000,000.
            long fromTs = timeFrom / 1000L;
            if (useCurrentTime) {
              toDateInSeconds = 0;
            } else {
              toDateInSeconds = timeTo / 1000L;
            }

            countButton.setText(getResources().getString(R.string.count_max) + "\n" + countParse);
            progressBar.setVisibility(View.VISIBLE);
            noDataView.setVisibility(View.GONE);
            eventList.setVisibility(View.GONE);
            if (!Utils.isNetworkAvailable(EventsActivitySimple.this)) {
              progressBar.setVisibility(View.GONE);
              noDataView.setVisibility(View.VISIBLE);
              eventList.setVisibility(View.GONE);
              timeButton.setEnabled(true);
              Utils.showMessageById(EventsActivitySimple.this, R.string.network_not_available);
            } else {
              if (session.isConnected(deviceIndex)) {
                final boolean isAllGroups = session.getPreferences().getBoolean("pref_all_groups");
                // Restarts the short timer before the request. Both callbacks cancel it.
                session.cancelTimer(deviceIndex);
                session.startShortTimer(deviceIndex);
                session.getEvents(deviceIndex,
                    session.store.name,
                    session.store.outputGroup.id,
                    fromTs,
                    toDateInSeconds,
                    countParse,
                    isAllGroups,
                    EventsActivitySimple.this);

              } else {
                progressBar.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
                eventList.setVisibility(View.GONE);
                timeButton.setEnabled(true);
                Utils.showMessageById(EventsActivitySimple.this, R.string.no_connection);
              }
            }

            // Reached on every valid count, including the no-network and not-connected branches,
            // which report their own message.
            filterDialog.dismiss();
          }
        } catch (Exception e) {
          Log.e("*** EventsActivity", "Exception: " + e.getMessage());
        }
      }
    });

    cancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        filterDialog.dismiss();
      }
    });

    return convertView;
  }

  /**
   * Works out the query window, updates the time buttons and fromDate/toDate, and then sends the
   * request or shows why it cannot. The connection icon stays disabled until a callback or a
   * failure branch enables it again.
   */
  private void reloadEvents(final UserSession session) {
    getConnectionIcon().setEnabled(false);
    long timeFromPrefs = session.getPreferences().getDateFrom();
    long timeTo = session.getPreferences().getDateTo();
    long timeFrom = 0;
    useCurrentTime = false;
    if (timeTo == 0) {
      // toDate is empty, but is used to fill the toDate object
      useCurrentTime = true;
      timeTo = System.currentTimeMillis();
    }

    if (timeFromPrefs == 0) {
      // fromDate is  empty
      final int TWO_DAYS_MS = 172800000;
      timeFrom = timeTo - TWO_DAYS_MS;
    } else {
      timeFrom = timeFromPrefs;
    }

    int countMax = session.getPreferences().getFilterEventCount();
    // Without a filter the stored dates are overridden. The window is now minus two days, the
    // count is getEventCount(), and useCurrentTime is set so the end is sent as 0.
    if (!filterActive) {
      timeTo = System.currentTimeMillis();
      // this is two days in mili seconds
      final int TWO_DAYS_MS = 172800000;
      timeFrom = timeTo - TWO_DAYS_MS;
      countMax = session.getPreferences().getEventCount();
      useCurrentTime = true;
    }

    this.fromDate.setTime(timeFrom);
    this.toDate.setTime(timeTo);

    String fromTimeButtonString = formatDateTimeLabel(timeFrom, getResources().getString(
        R.string.time_from));
    String toTimeButtonString = formatDateTimeLabel(timeTo, getResources().getString(
        R.string.time_to));

    // Both ends are converted from milliseconds to seconds for session.getEvents.
    long fromTs = timeFrom / 1000L;
    long toDateInSeconds = timeTo / 1000L;

    fromTimeButton.setText(fromTimeButtonString);
    toTimeButton.setText(toTimeButtonString);

    progressBar.setVisibility(View.VISIBLE);
    noDataView.setVisibility(View.GONE);
    eventList.setVisibility(View.GONE);

    if (Utils.isNetworkAvailable(EventsActivitySimple.this)) {
      if (session.isConnected(deviceIndex)) {
        if (!filterActive) {
          countMax = session.getPreferences().getEventCount();
        }

        // A window ending at the current time is sent with an end of 0.
        if (useCurrentTime) {
          toDateInSeconds = 0;
        }

        final boolean isAllGroups = session.getPreferences().getBoolean("pref_all_groups");
        // Restarts the short timer before the request. onEventsLoaded or onMessage cancels it.
        session.cancelTimer(deviceIndex);
        session.startShortTimer(deviceIndex);
        session.getEvents(
            deviceIndex,
            session.store.name,
            session.store.outputGroup.id,
            fromTs,
            toDateInSeconds, countMax,
            isAllGroups,
            EventsActivitySimple.this);

      } else {
        // When the device is not connected, the view is reset and the icon enabled again, so the
        // user can retry.
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
        eventList.setVisibility(View.GONE);
        timeButton.setEnabled(true);
        Utils.showMessageById(EventsActivitySimple.this, R.string.no_connection);
        getConnectionIcon().setEnabled(true);
      }
    } else {
      // When no network is available, the icon is enabled again and noDataView is shown.
      getConnectionIcon().setEnabled(true);
      progressBar.setVisibility(View.GONE);
      noDataView.setVisibility(View.VISIBLE);
      eventList.setVisibility(View.GONE);
      timeButton.setEnabled(true);
      Utils.showMessageById(EventsActivitySimple.this, R.string.network_not_available);
    }
  }

  @Override
  public void onSessionUpdated(UserSession session) {
    reloadEvents(session);
  }

}
