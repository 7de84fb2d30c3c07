/*
 * Lets the user choose which event types trigger notifications for the session's current object
 * and output group. loadSubscriptions fetches the current list into a SubscribeAdapter, choosing
 * between a no-network, connected or disconnected branch. The submit button is enabled only after
 * a non-empty list loads. Submitting sends the active event types as a comma-separated string
 * through UserSession and closes the screen on success. A per-index short timer runs while a fetch
 * is in flight and is cancelled on reply or on destroy.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

import unnamed.EventItem;
import unnamed.FeedbackCallback;
import unnamed.ListCallback;
import unnamed.SubscribeAdapter;

public class SubscribeActivity extends BaseActivity {
    private SubscribeAdapter subscribeAdapter;
    private ListView listView;

    private Button submitButton;
    private TextView noDataView;
    private ProgressBar loadingBar;
    private ProgressBar submitProgressBar;

    /**
     * Taken from the ConnectivityService.extra_index extra, or -1 when it is absent. It keys every
     * timer and connection call.
     */
    private int activityIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.subscribe_activity);

        Intent i = getIntent();
        activityIndex = i.getIntExtra("ConnectivityService.extra_index", -1);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        submitButton = (Button)findViewById(R.id.submitButton);
        loadingBar = (ProgressBar)findViewById(R.id.progress1);
        submitProgressBar = (ProgressBar)findViewById(R.id.progress2);
        noDataView = (TextView)findViewById(R.id.noData);
        listView = (ListView)findViewById(R.id.listview);
        // The adapter is created once and reused across reloads; loadSubscriptions only replaces
        // its items.
        subscribeAdapter = new SubscribeAdapter(LayoutInflater.from(this));

        final TextView objectTitle = (TextView)findViewById(R.id.objectTitle);
        final TextView objectName = (TextView)findViewById(R.id.objectName);
        final TextView objectAddress = (TextView)findViewById(R.id.objectAddress);
        final UserSession userSession = UserSession.getInstance(this);

        if (userSession.store.name != null)
            objectTitle.setText(getResources().getString(R.string.object_title) + " " +
                userSession.store.name + "\n" +
                getResources().getString(R.string.group_main_title) + " " +
                Integer.toString(userSession.store.outputGroup.id));

        String groupName = userSession.store.outputGroup.name;
        // Each "&quo" in the name becomes a double-quote character.
        if (groupName != null)
            objectName.setText(groupName.replace("&quo", "\""));
        objectAddress.setText(userSession.store.outputGroup.status);

        // Loading state: the spinner shows, and submit and the connection icon stay disabled until
        // a reply.
        loadingBar.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        submitProgressBar.setVisibility(View.GONE);
        submitButton.setEnabled(false);
        getConnectionIcon().setEnabled(false);

        loadSubscriptions();

        // A tap resets to the loading layout and reloads, while the adapter keeps its old items
        // until the new list arrives.
        getConnectionIcon().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadingBar.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
                noDataView.setVisibility(View.GONE);
                submitProgressBar.setVisibility(View.GONE);
                loadSubscriptions();
            }
        });

        // If the adapter or its items are null, the tap does nothing.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (subscribeAdapter != null) {
                    ArrayList<EventItem> events = subscribeAdapter.getItems();
                    if (events != null) {
                        String eventsString = "";
                        for (EventItem event : events) {
                            if (event.active) {
                                // Types -1 and -2 are never sent, even when marked active.
                                if (event.eventType == -1 || event.eventType == -2)
                                    continue;

                                eventsString += Integer.toString(event.eventType) + ",";
                            }
                        }

                        if (!eventsString.equals(""))
                            eventsString = eventsString.substring(0, eventsString.length() - 1);

                        // The button and icon are locked during submit, so a second tap cannot
                        // send twice; onFailure unlocks them.
                        submitButton.setVisibility(View.INVISIBLE);
                        submitProgressBar.setVisibility(View.VISIBLE);
                        getConnectionIcon().setEnabled(false);
                        submitButton.setEnabled(false);

                        // The selection is stored against the session's current object name and
                        // output group id.
                        userSession.selectPanelEventsForNotify(activityIndex,
                            userSession.store.name,
                            userSession.store.outputGroup.id,
                            eventsString, new FeedbackCallback() {
                                // onSuccess is the path that shows the success message and closes
                                // the screen.
                                @Override
                                public void onSuccess() {
                                    Utils.showMessageById(SubscribeActivity.this, R.string.subscrbe_set_ok);
                                    finish();
                                }

                                @Override
                                public void onFailure(String errorCode, String errorMessage) {
                                    // Failure restores the submit controls so the user can retry
                                    // with the same selection.
                                    getConnectionIcon().setEnabled(true);
                                    submitButton.setEnabled(true);
                                    Utils.showMessageById(SubscribeActivity.this, R.string.subscrbe_set_error);
                                    submitProgressBar.setVisibility(View.GONE);
                                    submitButton.setVisibility(View.VISIBLE);
                                }
                            });
                    }
                }
            }
        });

        if (UserSession.getInstance(this).isConnected(activityIndex))
            showConnectIcon(activityIndex);
        else
            showDisconnectIcon(activityIndex);
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer for this index keeps a pending short timer from outliving the
        // screen.
        super.onDestroy();

        UserSession userSession = UserSession.getInstance(this);
        userSession.cancelTimer(activityIndex);
    }

    /**
     * Without a network or connection, the no-data message shows and submit is disabled, so
     * nothing is sent for a list that never loaded.
     */
    private void loadSubscriptions() {
        final UserSession userSession = UserSession.getInstance(this);
        if (!Utils.isNetworkAvailable(this)) {
            getConnectionIcon().setEnabled(true);
            loadingBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            Utils.showMessageById(this, R.string.network_not_available);
            submitButton.setEnabled(false);
        }
        else if (userSession.isConnected(activityIndex)) {

            // The short timer is restarted for each fetch, and both callbacks cancel it.
            userSession.cancelTimer(activityIndex);
            userSession.startShortTimer(activityIndex);

            userSession.getCurrentSubscriptions(activityIndex, userSession.store.name,
                    userSession.store.outputGroup.id, new ListCallback() {
                        @Override
                        public void onListLoaded(final ArrayList<EventItem> list) {
                            userSession.cancelTimer(activityIndex);
                            // View changes are posted to the UI thread because the callback may
                            // arrive on another thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showConnectIcon(activityIndex);
                                    getConnectionIcon().setEnabled(true);

                                    // Only a non-empty list is bound to the list view and enables
                                    // submit.
                                    if (list != null && list.size() > 0) {
                                        loadingBar.setVisibility(View.GONE);
                                        listView.setVisibility(View.VISIBLE);
                                        noDataView.setVisibility(View.GONE);

                                        subscribeAdapter.setItems(list);
                                        listView.setAdapter(subscribeAdapter);
                                        subscribeAdapter.notifyDataSetChanged();

                                        submitButton.setEnabled(true);
                                    }
                                    else {
                                        // With a null or empty list, neither the list nor the
                                        // no-data message is visible, and submit stays disabled.
                                        loadingBar.setVisibility(View.GONE);
                                        listView.setVisibility(View.INVISIBLE);
                                        noDataView.setVisibility(View.GONE);
                                        submitButton.setEnabled(false);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(String errorCode, final String errorMessage) {
                            userSession.cancelTimer(activityIndex);
                            // The error text is built from the message the callback supplies.
                            Utils.showMessage(SubscribeActivity.this, 
                                    getResources().getString(R.string.object_error) + ": " + errorMessage);
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showConnectIcon(activityIndex);
                                    getConnectionIcon().setEnabled(true);
                                    loadingBar.setVisibility(View.GONE);
                                    listView.setVisibility(View.GONE);
                                    noDataView.setVisibility(View.VISIBLE);
                                    submitButton.setEnabled(false);
                                }
                            });
                        }
                    });
        }
        else {
            // The network is up but the session is not connected for this index, so no fetch is
            // made.
            getConnectionIcon().setEnabled(true);
            loadingBar.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
            submitButton.setEnabled(false);
            Utils.showMessageById(this, R.string.no_connection);
        }
    }
}
