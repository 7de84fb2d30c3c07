/*
 * Builds a zone list for one panel's current group from the session's store and ties three actions
 * to it. Each onCancel runs loadZones, which binds a new ZoneAdapter and works out two flags from
 * the store's command list: hasRssi shows the signal panel, and clickable lets taps open the
 * confirmation dialog. The tapped position is kept in selectedZone and read back in onConfirmed,
 * so it must still point at the same zone when the dialog returns. The reload button disables
 * itself while its command is pending.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

/**
 * Lists the zones of the current group. A zone tap asks for confirmation, and onConfirmed sends
 * command 57 or 58 for the selected zone. It also offers an RSSI reload.
 */
public class ZoneMainFragment extends Fragment implements SelectionCallback, ProgressCallback {
    /**
     * Set in loadZones. onConfirmed reads zone ids from it, while the tap listener reads the same
     * list through session.store.
     */
    private DeviceState device;
    private ListView zoneList;
    private TextView noDataText;

    private ZoneAdapter zoneAdapter;
    private int panelIndex;
    private UserSession session;
    /**
     * List position of the last tapped zone, set before the dialog opens and used by onConfirmed
     * as an index into device.outputGroup.items.
     */
    private int selectedZone;
    /**
     * Both flags are worked out again on each refresh.
     */
    private boolean clickable;
    private boolean hasRssi;
    private Button reloadButton;
    private LinearLayout rssiPanel;
    private TextView signalTitle;

    // Creates the fragment for a panel
    public static ZoneMainFragment newInstance(int index) {
        ZoneMainFragment panelZoneFragment = new ZoneMainFragment();
        panelZoneFragment.panelIndex = index;
        Bundle args = new Bundle();
        args.putInt("panelIndex", index);
        panelZoneFragment.setArguments(args);
        return panelZoneFragment;
    }

    // Fragment lifecycle implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read back from the arguments, so a fragment the system recreates still targets its
        // panel.
        panelIndex = getArguments().getInt("panelIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_panel_zones, container, false);
        zoneList = (ListView) v.findViewById(R.id.listview);
        rssiPanel = (LinearLayout) v.findViewById(R.id.rssiPanel);
        reloadButton = (Button) v.findViewById(R.id.reloadButton);
        signalTitle = (TextView) v.findViewById(R.id.signalTitle);
        noDataText = (TextView) v.findViewById(R.id.noData);
        noDataText.setVisibility(View.GONE);
        // itemClickListener is a field initialised with the instance, so it already exists here.
        zoneList.setOnItemClickListener(itemClickListener);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the session itself rather than using the field, which only loadZones
                // sets.
                if (Utils.isNetworkAvailable(getContext())) {
                    UserSession session = UserSession.getInstance(getContext());
                    if (session.isConnected(panelIndex)) {
                        // The button shows the wait text and stays disabled until either callback
                        // enables it again. With no network or connection it is left as it was.
                        setReloadEnabled(false);
                        // 63: reload RSSI command
                        Utils.sendCommand(panelIndex, getContext(), 63, session.store.name, session.store.outputGroup.id, 0, "", new PickerCallback() {
                            @Override
                            public void onCommandResult(SensorRecord sensorRecord, String data) {
                                setReloadEnabled(true);
                            }

                            @Override
                            public void onError(String errCode, String message) {
                                setReloadEnabled(true);
                            }
                        });
                    } else {
                        Utils.showMessageById(getContext(), R.string.no_connection);
                    }
                } else {
                    Utils.showMessageById(getContext(), R.string.network_not_available);
                }
            }
        });
        return v;
    }

    @Override
    public void onCancel() {
        loadZones();
    }

    @Override
    public void onSelect(String value) {
        // Hides the list and shows no-data whatever the value is; the next loadZones shows the
        // list again if there are zones.
        zoneList.setVisibility(View.GONE);
        noDataText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCancelled() {
    }

    @Override
    public void onConfirmed(int value) {
        // value is the code given to the dialog: 1 sends command 57, 2 sends 58, and other values
        // do nothing.
        switch (value) {
            case 1: {
                if (Utils.isNetworkAvailable(getContext())) {
                    if (session.isConnected(panelIndex)) {
                        // The zone id is taken at selectedZone, so the store's zone list must
                        // still hold that position.
                        int r = Utils.sendCommand(panelIndex, getContext(), 57,
                            device.name, device.outputGroup.id, device.outputGroup.items.get(selectedZone).id, "", Utils.commandCallback);
                        // A non-zero return from sendCommand triggers showCommandProgress.
                        if (r != 0) Utils.showCommandProgress();
                    } else {
                        Utils.showMessageById(getContext(), R.string.no_connection);
                    }
                } else {
                    Utils.showMessageById(getContext(), R.string.network_not_available);
                }
                break;
            }
            case 2: {
                if (Utils.isNetworkAvailable(getContext())) {
                    if (session.isConnected(panelIndex)) {
                        int r = Utils.sendCommand(panelIndex, getContext(), 58,
                            device.name, device.outputGroup.id, device.outputGroup.items.get(selectedZone).id, "", Utils.commandCallback);
                        if (r != 0) Utils.showCommandProgress();
                    } else {
                        Utils.showMessageById(getContext(), R.string.no_connection);
                    }
                } else {
                    Utils.showMessageById(getContext(), R.string.network_not_available);
                }
                break;
            }
        }
    }

    // Local methods
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps are ignored until loadZones has found command 57 or 58, and again after any
            // refresh that finds neither.
            if (clickable) {
                if (device.outputGroup.enabled) { // May not change modes for zones in armed mode
                    Utils.showMessageById(getContext(), R.string.zone_alert);
                } else {
                    selectedZone = position;
                    // The dialog asks to turn the zone on when its condition (type, wire "tp") is 7 (off) (and returns 2);
                    // otherwise it asks to turn it off (and returns 1). It is placed over the
                    // panel layout and added to the back stack.
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .add(R.id.rootPanelDetailsLayout,
                                    ConfirmDialogFragment.newInstance(getContext().getString(R.string.warning), ((session.store.outputGroup.items.get(position).type == 7) ?
                                            getContext().getString(R.string.zone_on) : getContext().getString(R.string.zone_off_command)) + "?", ZoneMainFragment.this, ((session.store.outputGroup.items.get(position).type == 7) ? 2 : 1)))
                            .addToBackStack(null).commit();
                }
            }
        }
    };

    /**
     * Called on each refresh. It rebinds a new adapter, and hides the list when items become
     * empty.
     */
    private void loadZones() {
        // device is taken from the store on each call, so it follows whatever group the session
        // holds at that time.
        session = UserSession.getInstance(getContext());
        device = UserSession.getInstance(getContext()).store;
        clickable = false;
        hasRssi = false;

        noDataText.setVisibility(View.GONE);
        // With no zones the adapter is not rebuilt and the RSSI panel keeps its previous
        // visibility.
        if (device.outputGroup.items == null || device.outputGroup.items.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
            zoneList.setVisibility(View.GONE);
        } else {
            // Checking for RSSI available
            if (device.commands != null) {
                for (CommandIcon commandIcon : device.commands) {
                    // Any command 63 in the store's list turns RSSI on. For example, commands 57
                    // and 63 make both hasRssi and clickable true.
                    if (commandIcon.command == 63) {
                        hasRssi = true;
                        break;
                    }
                }
            }

            if (hasRssi) {
                rssiPanel.setVisibility(View.VISIBLE);
                signalTitle.setVisibility(View.VISIBLE);
            } else {
                rssiPanel.setVisibility(View.GONE);
                signalTitle.setVisibility(View.GONE);
            }

            // A new adapter is made each time because hasRssi is a constructor argument.
            zoneAdapter = new ZoneAdapter(LayoutInflater.from(getContext()), false, hasRssi);
            // This always holds here, because the enclosing else already rules out a null list.
            if (device.outputGroup.items != null) {
                zoneAdapter.setZones(device.outputGroup.items);
                zoneList.setAdapter(zoneAdapter);
                zoneAdapter.notifyDataSetChanged();
                zoneList.setVisibility(View.VISIBLE);
            }

            // Zones are clickable only if the enable/disable commands are available
            if (device.commands != null) {
                for (CommandIcon commandIcon : device.commands) {
                    if (commandIcon.command == 57 || commandIcon.command == 58) {
                        clickable = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Disabled shows the wait text and enabled shows the reload label. The button handler and both
     * command callbacks call it.
     */
    private void setReloadEnabled(boolean enabled) {
        reloadButton.setEnabled(enabled);
        reloadButton.setText(enabled ? R.string.reload_rssi : R.string.wait);
    }

}
