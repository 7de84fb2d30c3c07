/*
 * Lists the outputs of the group held in session.store and lets the user switch each one.
 * onCancel, the SelectionCallback hook, sets session and panelData, fills the header, then calls
 * loadOutputs. loadOutputs checks the network and the connection, requests fresh state with
 * getPanelState, stores the reply, keeps only outputs in the preference range and binds them to
 * the list. A tapped output in state 0 sends command 43 and one in state 1 sends 44, after an
 * optional confirm dialog. session is only assigned in onCancel, so taps and loads depend on
 * onCancel having run first.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class PanelOutputsFragment extends Fragment  implements SelectionCallback {

    private OutputAdapter outputAdapter;
    private ListView outputList;
    private TextView noDataView;
    private TextView panelIdView, panelNameView ,panelAddressView, secureStateTitleView;
    private ImageView secureStateIconView;
    /**
     * Copy of session.store taken in onCancel. loadOutputs reads its name and outputGroup id to
     * build the state request.
     */
    private DeviceState panelData;
    private UserSession session;
    private int panelIndex;


    public PanelOutputsFragment() {
    }

    /**
     * Sets panelIndex, and keeps it in the arguments for a fragment re-created by the system.
     */
    public static PanelOutputsFragment create(int panelIndex) {
        PanelOutputsFragment fragment = new PanelOutputsFragment();

        fragment.panelIndex = panelIndex;
        Bundle args = new Bundle();
        args.putInt("panelIndex", panelIndex);
        fragment.setArguments(args);

        return fragment;
    }




    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for an instance not built through create, and then this line
        // throws.
        panelIndex = getArguments().getInt("panelIndex");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        final View rootView = inflater.inflate(R.layout.fragment_panel_outputs_control,
                container, false);

        panelIdView = (TextView) rootView.findViewById(R.id.panelId);
        panelNameView = (TextView) rootView.findViewById(R.id.panelName);
        panelAddressView = (TextView) rootView.findViewById(R.id.panelAddressData);
        noDataView = (TextView) rootView.findViewById(R.id.noData);
        secureStateTitleView = (TextView) rootView.findViewById(R.id.secureStateTitle);
        secureStateIconView = (ImageView) rootView.findViewById(R.id.secureStateIcon);

        outputList = (ListView) rootView.findViewById(R.id.listview);

        // Starts empty. Items are only set once a state reply arrives in loadOutputs.
        outputAdapter = new OutputAdapter(inflater);



        noDataView = (TextView) rootView.findViewById(R.id.noData);
        // Kept hidden until a load or onCancel finds nothing to show.
        noDataView.setVisibility(View.GONE);

        outputList.setOnItemClickListener(itemClickListener);

        return rootView;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> av, View v, int pos, long id) {


            Log.d("*PanelOutputsCFragment", "Item clicked");


            // Only states 0 and 1 can be switched. A tap on an output in any other state does
            // nothing.
            OutputEntry operation = (OutputEntry) outputAdapter.getItem(pos);

            if (operation.state == 0 || operation.state == 1) {

                if (session.getPreferences().getBoolean("pref_confirm_output")) {

                    // Looks up the display name of the command for this state. If no entry
                    // matches, the title stays "" and command_id stays -1, and both are still
                    // passed to the dialog.
                    ArrayList<CommandIcon> commands = UserSession.getInstance(getContext()).store.commands;

                    String title = "";
                    int command_id = -1;

                    // command 43 for state 0, command 44 for state 1
                    if (operation.state == 0) {

                        for (CommandIcon c : commands) {
                            if (c.command == 43) {
                                title = c.name;
                                command_id = c.command;
                                break;
                            }
                        }
                    } else if (operation.state == 1) {
                        for (CommandIcon c : commands) {
                            if (c.command == 44) {
                                title = c.name;
                                command_id = c.command;
                                break;
                            }
                        }
                    }

                    // For example, a title of "On" and an output named "Gate" give the prompt
                    // text, a newline, then "On - Gate" in quotes.
                    String text = getString(R.string.areyousure) +
                            "\n\"" + title + " - " + operation.name + "\"";


                    showConfirmDialog(text, command_id, operation);
                } else {
                    if (operation.state == 0) {
                        // The output number sent is id + 1. Output id 0 goes out as 1, the same
                        // one-based numbering the range filter uses.
                        int result = Utils.sendCommand(panelIndex, getContext(), 43,
                                session.store.name, session.store.outputGroup.id, operation.id + 1, "", Utils.commandCallback);

                        // The progress display only appears when sendCommand returns a non-zero
                        // result.
                        if (result != 0) {
                            Utils.showCommandProgress();
                        }

                    } else {
                        int result = Utils.sendCommand(panelIndex, getContext(), 44,
                                session.store.name, session.store.outputGroup.id, operation.id + 1, "", Utils.commandCallback);

                        if (result != 0) {
                            Utils.showCommandProgress();
                        }
                    }
                }
            }
        }
    };

    /**
     * Each call starts with the empty message hidden. It then stops early, with the message shown,
     * when there is no network or no connection.
     */
    private void loadOutputs() {
        noDataView.setVisibility(View.GONE);

        if (!Utils.isNetworkAvailable(getContext())) {
            noDataView.setVisibility(View.VISIBLE);

            Utils.showMessageById(getContext(),  R.string.network_not_available);

            return;
        }


        if (!session.isConnected(panelIndex)) {
            noDataView.setVisibility(View.VISIBLE);
            noDataView.setText(R.string.no_data);
            Utils.showMessageById(getContext(),  R.string.no_connection);
            return;
        }

        // Restarts this panel's short timer for the request. Both callbacks cancel it.
        session.cancelTimer(panelIndex);
        session.startShortTimer(panelIndex);

        final UserSession currentSession = UserSession.getInstance(getContext());



        currentSession.getPanelState(panelIndex, this.panelData.name, this.panelData.outputGroup.id, new OperationCallback() {
            @Override public void onSuccess(final DeviceState info) {

                session.cancelTimer(panelIndex);


                // The callback may run off the main thread, so all view changes go through
                // runOnUiThread. A reply after the user left the screen is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        // The reply replaces the stored state before the null check, so a null
                        // reply also clears session.store.
                        UserSession.getInstance(getContext()).store = info;

                        noDataView.setVisibility(View.GONE);

                        List<OutputEntry> allOutputs;

                        if (info == null || info.outputGroup == null) {
                            return;
                        }

                        allOutputs = session.store.outputs;

                        List<OutputEntry> operations = null;

                        if ((allOutputs != null) && (allOutputs.size() > 0)) {
                            // subList(0, size) is a view backed by store.outputs, not a copy. The
                            // removeAll below therefore also removes the filtered entries from
                            // session.store.outputs.
                            operations = allOutputs.subList(0, allOutputs.size());
                        }

                        // The bounds are one-based and inclusive. With start 3 and end 5, outputs
                        // with ids 2, 3 and 4 are kept.
                        int outputStart = session.getPreferences().getOutputStart();
                        int outputEnd = session.getPreferences().getOutputEnd();


                        if (operations != null && operations.size() > 0) {
                            outputList.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);


                            // The adapter gets the sublist before filtering, and is told again
                            // after removeAll.
                            outputAdapter.setItems(operations);
                            outputList.setAdapter(outputAdapter);
                            outputAdapter.notifyDataSetChanged();



                            List<OutputEntry> toRemove = new ArrayList<OutputEntry>();

                            // keep only outputs inside the configured range
                            for (OutputEntry obj : operations) {

                                if(!((obj.id + 1 >= outputStart) && (obj.id + 1 <= outputEnd))) {
                                    toRemove.add(obj);
                                }
                            }

                            // The adapter holds this same list, so a notify is needed after
                            // entries are removed.
                            operations.removeAll(toRemove);
                            outputAdapter.notifyDataSetChanged();

                            // Any remaining output whose state is neither 0 nor 1 leads to a
                            // control-not-possible message and command 56, sent with output 0 and
                            // no callback.
                            boolean noStatus = false;

                                for (OutputEntry obj : operations) {
                                    if (obj.state != 0 && obj.state != 1) {
                                        noStatus = true;
                                        break;
                                    }
                                }

                            if (noStatus) {
                                Utils.showMessageById(getContext(), R.string.control_not_possible);

                                Utils.sendCommand(panelIndex, getContext(), 56,
                                        session.store.name, session.store.outputGroup.id, 0, "", null);

                            }

                            // Every output was outside the range, so the empty message replaces
                            // the list.
                            if(operations.isEmpty())
                            {
                                noDataView.setText(R.string.no_output);
                                noDataView.setVisibility(View.VISIBLE);
                                outputList.setVisibility(View.GONE);
                            }
                        } else {
                            noDataView.setText(R.string.no_output);
                            noDataView.setVisibility(View.VISIBLE);
                            outputList.setVisibility(View.GONE);
                        }
                    }
                  });
                }

                @Override public void onError(final String code, String error) {
                    Log.e("*PanelOutputsCFragment", "Get state error: " + code + " " + error);

                    // The timer is cancelled on failure too. The view is only touched if the
                    // fragment is still attached.
                    session.cancelTimer(panelIndex);

                    final String msg = error;

                    if (getActivity() == null) return;
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {

                            Utils.showMessage(getContext(), getResources().getString(R.string.object_error) +
                                    ": " + msg);

                            noDataView.setVisibility(View.VISIBLE);
                            noDataView.setText(R.string.no_data);
                            }
                    });
                }});
    }

    /**
     * Rebinds the header from session.store, then reloads. The store, its name and its outputGroup
     * must be non-null here.
     */
    @Override public void onCancel() {
        session = UserSession.getInstance(getContext());

        panelData = session.store;

        if (panelData.name != null) {
            panelIdView.setText(panelData.name + " / " + panelData.outputGroup.id);
        }
        String name = panelData.outputGroup.name;

        // The literal "&quo" in the stored name is shown as a double quote.
        if (name != null)
            panelNameView.setText(name.replace("&quo","\""));
        panelAddressView.setText(panelData.outputGroup.status);

        // The outputGroup.enabled flag picks the state text and the arm or disarm icon.
        if (panelData.outputGroup.enabled) {
            secureStateTitleView.setText(R.string.group_state_true);
            secureStateIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arm_big));
        } else {
            secureStateTitleView.setText(R.string.group_state_false);
            secureStateIconView.setImageDrawable(getResources().getDrawable(R.drawable.ic_disarm_big));
        }

        noDataView.setVisibility(View.GONE);

        // This message is hidden again at the start of loadOutputs, so it only stays if the load
        // ends early or also finds nothing.
        if (panelData.outputs == null || panelData.outputs.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }

        loadOutputs();
    }

    /**
     * Adds the dialog over rootPanelDetailsLayout with a back stack entry. On confirm the command
     * is chosen again from operation.state, not from commandId, and commandId is used only as the
     * dialog's callback id.
     */
    private void showConfirmDialog(
            final String message,
            final int commandId,
            final OutputEntry operation
    ) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.rootPanelDetailsLayout, ConfirmDialogFragment.newInstance(
                        getContext().getString(R.string.warning),
                        message,
                        new ProgressCallback() {
                            @Override
                            public void onConfirmed(int callbackId) {
                                if (operation.state == 0) {
                                    int result = Utils.sendCommand(panelIndex, getContext(), 43,
                                            session.store.name, session.store.outputGroup.id, operation.id + 1, "", Utils.commandCallback);

                                    if (result != 0) {
                                        Utils.showCommandProgress();
                                    }

                                } else {
                                    int result = Utils.sendCommand(panelIndex, getContext(), 44,
                                            session.store.name, session.store.outputGroup.id, operation.id + 1, "", Utils.commandCallback);

                                    if (result != 0) {
                                        Utils.showCommandProgress();
                                    }
                                }
                            }

                            @Override
                            public void onCancelled() {

                            }
                        },
                        commandId
                ))
                .addToBackStack(null).commit();
    }

    @Override public void onSelect(String pr) {

    }
}
