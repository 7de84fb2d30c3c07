/*
 * Shows one panel's current group and the events the user can subscribe to for it, then sends the
 * chosen set back. newInstance puts the panel index in the arguments, and onCreateView binds the
 * views, the adapter and the submit listener. onCancel fills the group header from the session's
 * store and calls loadEvents. loadEvents asks the session for the current subscriptions under a
 * short timer, and its callbacks fill or empty the list on the UI thread. The submit listener
 * joins the event types of the active items into a comma list, posts it, and hides the submit
 * panel until a reply comes.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;

/**
 * Of the two SelectionCallback methods only onCancel does work; it is the refresh point and writes
 * into the views, so it needs onCreateView to have run first.
 */
public class NewEventsFragment extends Fragment implements SelectionCallback {
    /**
     * Copy of the session store taken in onCancel for the header; loadEvents and the submit
     * listener read session.store directly instead.
     */
    private DeviceState device;
    private ImageView stateIcon;
    private TextView stateTitleText;
    private TextView idText;
    private TextView nameText;
    private TextView addressText;
    private TextView noDataText;
    private ListView listView;
    private SubscribeAdapter adapter;
    /**
     * Assigned in loadEvents; the submit listener and both reply callbacks use it, so they rely on
     * loadEvents having run before them.
     */
    private UserSession session;
    private LinearLayout submitLayout;
    private Button submitButton;
    /**
     * Set by newInstance and kept in the arguments, which onCreate reads back when the system
     * recreates the fragment.
     */
    private int panelIndex; // Index of the panel in the session

    // Creates the fragment for a panel
    public static NewEventsFragment newInstance(int index) {
        NewEventsFragment panelEventsFragment = new NewEventsFragment();
        panelEventsFragment.panelIndex = index;
        Bundle args = new Bundle();
        args.putInt("panelIndex", index);
        panelEventsFragment.setArguments(args);
        return panelEventsFragment;
    }

    // Fragment lifecycle implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panelIndex = getArguments().getInt("panelIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_panel_subscribe, container, false);
        idText = (TextView) v.findViewById(R.id.panelId);
        nameText = (TextView) v.findViewById(R.id.panelName);
        addressText = (TextView) v.findViewById(R.id.panelAddressData);
        noDataText = (TextView) v.findViewById(R.id.noData);
        stateTitleText = (TextView) v.findViewById(R.id.secureStateTitle);
        stateIcon = (ImageView) v.findViewById(R.id.secureStateIcon);
        submitLayout = (LinearLayout) v.findViewById(R.id.submitPanel);
        submitButton = (Button) v.findViewById(R.id.submitButton);
        listView = (ListView) v.findViewById(R.id.listview);
        // The adapter is created here, but the list is only given it when loadEvents gets a
        // non-empty reply.
        adapter = new SubscribeAdapter(inflater);
        submitButton.setOnClickListener(submitClickListener);
        return v;
    }

    @Override
    public void onCancel() {
        // Show group details
        device = UserSession.getInstance(getContext()).store;
        // The header reads store name, " / ", group id; a store "A1" with group 3 shows "A1 / 3".
        // A null name leaves the previous text.
        if (device.name != null) idText.setText(device.name + " / " + device.outputGroup.id);
        // Each "&quo" in the group name becomes a double quote character, and the rest of the text
        // is kept as it is.
        if (device.outputGroup.name != null)
            nameText.setText(device.outputGroup.name.replace("&quo", "\""));
        addressText.setText(device.outputGroup.status);
        if (device.outputGroup.enabled) {
            stateTitleText.setText(R.string.group_state_true);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arm_big));
        } else {
            stateTitleText.setText(R.string.group_state_false);
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_disarm_big));
        }
        noDataText.setVisibility(View.GONE);
        // This first setting depends on the store's command list, not on events. loadEvents then
        // sets it again: both reply outcomes hide it, while a failure, a lost connection or a
        // missing network shows it.
        if (device.commands == null || device.commands.size() == 0) noDataText.setVisibility(View.VISIBLE);
        loadEvents();
    }

    @Override
    public void onSelect(String value) {
    }

    // Local methods
    private void loadEvents() {
        // The session is looked up again on each refresh, and the callbacks below and the submit
        // listener use this field.
        session = UserSession.getInstance(getContext());
        if (Utils.isNetworkAvailable(getContext())) {
            if (session.isConnected(panelIndex)) {
                // The panel's timer is replaced by a short one before the request, and both
                // callbacks cancel it when the reply arrives.
                session.cancelTimer(panelIndex);
                session.startShortTimer(panelIndex);
                // The reply comes through the callback, and view changes are posted with
                // runOnUiThread.
                session.getCurrentSubscriptions(panelIndex, session.store.name, session.store.outputGroup.id,  // Device and group name
                    new ListCallback() {
                        @Override
                        public void onListLoaded(ArrayList<EventItem> items) {
                            session.cancelTimer(panelIndex);
                            // A reply that comes after the user left the screen is dropped.
                            if (getActivity() == null) return;
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (items != null && items.size() > 0) {
                                        listView.setVisibility(View.VISIBLE);
                                        noDataText.setVisibility(View.GONE);
                                        adapter.setItems(items);
                                        // The same adapter instance is bound again on every
                                        // successful load.
                                        listView.setAdapter(adapter);
                                        adapter.notifyDataSetChanged();
                                        submitButton.setEnabled(true);
                                    } else {
                                        // For an empty reply the list is INVISIBLE, so it keeps
                                        // its layout space, and no-data stays hidden. The failure
                                        // path uses GONE and shows no-data instead.
                                        listView.setVisibility(View.INVISIBLE);
                                        noDataText.setVisibility(View.GONE);
                                        submitButton.setEnabled(false);
                                    }
                                }
                            });
                        }
                        @Override
                        public void onFailure(String errorText, String data) {
                            session.cancelTimer(panelIndex);
                            if (getActivity() == null) return;
                            // The message is the object_error string, ": " and the data argument,
                            // for example "<object_error>: 12"; errorText is not shown.
                            Utils.showMessage(getContext(), getResources().getString(R.string.object_error) + ": " + data);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listView.setVisibility(View.GONE);
                                    noDataText.setVisibility(View.VISIBLE);
                                    submitButton.setEnabled(false);
                                }
                            });
                        }
                    }
                );
            } else {
                // With no live connection for this panel, no request is sent, the list is removed
                // and submit stays off.
                listView.setVisibility(View.GONE);
                noDataText.setVisibility(View.VISIBLE);
                submitButton.setEnabled(false);
                Utils.showMessageById(getContext(), R.string.no_connection);
            }
        } else {
            listView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
            Utils.showMessageById(getContext(), R.string.network_not_available);
            submitButton.setEnabled(false);
        }
    }

    /**
     * This field is initialised with the instance, before onCreateView attaches it to
     * submitButton.
     */
    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Builds the payload from the event types of active items, comma separated, skipping
            // types -1 and -2. For items 5 (active), -1 (active), 9 (active) and 3 (inactive) the
            // result is "5,9"; with no active item it is "".
            String itemsOn = "";
            ArrayList<EventItem> list;
            if (adapter != null) {
                list = adapter.getItems();
                if (list != null) {
                    for (EventItem item : list) {
                        if (item.active && item.eventType != -1 && item.eventType != -2) itemsOn += Integer.toString(item.eventType) + ",";
                    }
                    // Removes the trailing comma. An empty string stays empty and is still sent.
                    if (!itemsOn.equals("")) itemsOn = itemsOn.substring(0, itemsOn.length() - 1);
                    // The panel is hidden and the button disabled until a callback restores them,
                    // so a second submit can't start while one is pending.
                    submitLayout.setVisibility(View.INVISIBLE);
                    submitButton.setEnabled(false);
                    session.selectPanelEventsForNotify(panelIndex, session.store.name, session.store.outputGroup.id, itemsOn, new FeedbackCallback() {
                        @Override
                        public void onSuccess() {
                            // A reply that arrives after the fragment is detached is ignored, and
                            // the panel is not restored then.
                            if (getContext() == null) return;
                            Utils.showMessageById(getContext(), R.string.subscrbe_set_ok);
                            submitButton.setEnabled(true);
                            submitLayout.setVisibility(View.VISIBLE);
                        }
                        @Override
                        public void onFailure(String code, String message) {
                            if (getContext() == null) return;
                            submitButton.setEnabled(true);
                            submitLayout.setVisibility(View.VISIBLE);
                            Utils.showMessageById(getContext(), R.string.subscrbe_set_error);
                        }
                    });
                }
            }
        }
    };
}
