/*
 * Shows the zones of the panel's output group as a list and lets the user start an alarm on one
 * after confirming. Each onCancel call runs loadAlarms, which sends the panel state request
 * through UserSession and then either fills the list or shows a no-data or no-alarm text. Clicking
 * a zone builds a new confirmation dialog; confirming starts a server alarm and then waits on
 * checkAlarmBtn, whose outcome is reported through a ConfirmDialogFragment. Item clicks read
 * panelData, which only loadAlarms sets, so a click relies on at least one earlier load.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

/**
 * Shows the alarm zones of the panel's output group as a list; clicking a zone asks for
 * confirmation before an alarm is started.
 */
public class PanelAlarmFragment extends Fragment implements SelectionCallback, ProgressCallback {

    private int panelId;
    private ZoneAdapter alarmAdapter;
    private TextView noDataView;
    private ListView listView;
    /**
     * Holds the dialog built by the latest click; the confirm and cancel handlers dismiss whatever
     * dialog this field holds when they run.
     */
    private Dialog alarmDialog;
    /**
     * The session's stored state as read at the start of the last loadAlarms; it stays null until
     * the first load.
     */
    private DeviceState panelData;

    /**
     * Creates the fragment for one panel. The id is also kept in the arguments, which onCreate
     * reads back, so a fragment the system recreates keeps it.
     */
    public static PanelAlarmFragment newInstance(int panelId) {
        PanelAlarmFragment fragment = new PanelAlarmFragment();
        fragment.panelId = panelId;
        Bundle args = new Bundle();
        args.putInt("panelId", panelId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; the field set there does not survive recreation,
        // but the arguments do.
        panelId = getArguments().getInt("panelId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_panel_alarm_buttons, container, false);
        listView = (ListView)v.findViewById(R.id.listview);
        noDataView = (TextView)v.findViewById(R.id.noData);
        // Hidden until a load decides between the list and the message.
        noDataView.setVisibility(View.GONE);

        // The adapter is attached to the list only after a load returns at least one active item.
        alarmAdapter = new ZoneAdapter(inflater, true, false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // click on alarm
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Once a load has succeeded, the list's adapter is alarmAdapter, so the item is
                // one of the output group's zones.
                ZoneEntry s = (ZoneEntry)listView.getAdapter().getItem(position);

                if (alarmDialog != null) {
                    if (!alarmDialog.isShowing()) {
                        alarmDialog.dismiss();
                    }
                }

                // Builds a fresh dialog into alarmDialog, passing the panel name and output group
                // id from the last load and the clicked zone's id.
                showAlarmDialog(panelId, panelData.name, panelData.outputGroup.id, s.id);
                alarmDialog.show();
            }

        });

        return v;
    }

    @Override
    public void onCancel() {
        // The only caller of loadAlarms in this class, so the list is refreshed only when this
        // callback fires.
        loadAlarms();
    }

    private void loadAlarms() {
        final UserSession session = UserSession.getInstance(getContext());
        // Snapshot taken before the request; session.store is replaced on success, but panelData
        // keeps this object until the next load.
        panelData = session.store;

        String group = session.store.name;
        int groupId = session.store.outputGroup.id;

        // Both views are hidden while the request runs, and the text is reset to no_data so the
        // error path shows that text.
        noDataView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        noDataView.setText(R.string.no_data);

        if (Utils.isNetworkAvailable(getContext())) {
            if (session.isConnected(panelId)) {
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

                // The short timer is restarted for this request and cancelled by both reply paths.
                session.cancelTimer(panelId);
                session.startShortTimer(panelId);

                UserSession.getInstance(getContext()).getPanelState(panelId, group, groupId,
                        new OperationCallback() {

                            @Override
                            public void onError(String errorCode, final String errorMsg) {
                                session.cancelTimer(panelId);

                                // The reply may arrive off the main thread, so views are touched
                                // only inside runOnUiThread. getActivity() is null once the
                                // fragment is detached, and the reply is then dropped.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        noDataView.setVisibility(View.VISIBLE);
                                        listView.setVisibility(View.GONE);
                                        Utils.showMessage(getContext(), getResources().getString(R.string.object_error) + ": " + errorMsg);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(final DeviceState panelInfo) {
                                session.cancelTimer(panelId);

                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A reply without state or output group leaves both views
                                        // hidden, as set at the start of the load.
                                        if (panelInfo == null || panelInfo.outputGroup == null) {
                                            return;
                                        }

                                        // Later loads and the commands screen read this stored
                                        // state.
                                        session.store = panelInfo;

                                        if (session.store.outputGroup.items != null) {
                                            // The list is shown only when
                                            // OutputGroup.hasActiveItem accepts the items;
                                            // otherwise the no_alarm text replaces it.
                                            if (OutputGroup.hasActiveItem(session.store.outputGroup.items)) {
                                                alarmAdapter.setZones(session.store.outputGroup.items);
                                                listView.setAdapter(alarmAdapter);
                                                alarmAdapter.notifyDataSetChanged();
                                                listView.setVisibility(View.VISIBLE);
                                            }
                                            else {
                                                noDataView.setText(R.string.no_alarm);
                                                noDataView.setVisibility(View.VISIBLE);
                                                listView.setVisibility(View.GONE);
                                            }
                                        }
                                        else {
                                            noDataView.setText(R.string.no_alarm);
                                            noDataView.setVisibility(View.VISIBLE);
                                            listView.setVisibility(View.GONE);
                                        }
                                    }
                                });
                            }
                        });
            }
            else {
                // Without a connection to the panel, the list is shown again with whatever adapter
                // and items it already had.
                Utils.showMessageById(getContext(), R.string.no_connection);
                noDataView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
        else {
            Utils.showMessageById(getContext(), R.string.network_not_available);
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selection and confirmation callbacks are accepted but not acted on here.
     */
    @Override
    public void onSelect(String selection) {

    }

    @Override
    public void onCancelled() {

    }

    @Override
    public void onConfirmed(int callbackId) {

    }

    // alarm dialog

    private void showAlarmDialog(final int panelId, final String group, final int groupId, final int zoneId) {
        // A new dialog is built on every call; the old one is not reused.
        alarmDialog = new Dialog(getContext());
        // The title feature has to be requested before setContentView adds content to the window.
        alarmDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back closes the dialog, but a touch outside it does not.
        alarmDialog.setCanceledOnTouchOutside(false);
        alarmDialog.setContentView(createDialogView(panelId, group, groupId, zoneId));
        alarmDialog.setCancelable(true);
        alarmDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        alarmDialog.getWindow().setGravity(Gravity.CENTER);

        WindowManager.LayoutParams wlp = alarmDialog.getWindow().getAttributes();
        // Together with FLAG_DIM_BEHIND, this darkens the screen behind the dialog to 70%; the
        // transparent background lets the inflated layout draw its own shape.
        wlp.dimAmount=0.7f;
        alarmDialog.getWindow().setAttributes(wlp);
        alarmDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alarmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * showAlarmDialog passes the group name as name, the group id as zone and the zone id as
     * zoneName; all three go unchanged to startServerAlarm, checkAlarmBtn and startPressAlarm.
     */
    private View createDialogView(final int panelId, final String name, final Integer zone, final Integer zoneName) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.user_confirmation_dialog, null);
        TextView text = (TextView)dialogView.findViewById(R.id.text);
        text.setText(R.string.alarm_launch);
        Button confirmButton = (Button) dialogView.findViewById(R.id.confirmButton);
        Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.isNetworkAvailable(getContext())) {
                    Log.d("*** PanelAlarmBFragment", "Check alarm: " + name + " " + zone + " " + zoneName);

                    // A null result means the server alarm could not be started, and the user sees
                    // the "not possible" message. The reply may come after the user left the
                    // screen: the alarm then goes on with this activity, and no message is shown.
                    final Activity activity = getActivity();
                    final AlarmInfo alarm = UserSession.getInstance(getContext()).startServerAlarm(getActivity(), panelId, name, zone, zoneName);

                    if (alarm != null) {
                        Log.d("*** PanelAlarmBFragment", "Alarm is set, wait for event");

                        // The returned alarm is held until the panel answers, and is then
                        // cancelled on either outcome.
                        UserSession.getInstance(getContext()).checkAlarmBtn(panelId, name, zone, zoneName,new ActionCallback() {

                            @Override
                            public void onFailure(String errorCode, final String errorMsg) {
                                if (getActivity() != null) showMessage(errorMsg);
                                UserSession.getInstance(activity).cancelAlarm(alarm);
                            }

                            @Override
                            public void onSuccess() {
                                // start alarm on pult
                                Log.d("*** PanelAlarmBFragment", "Success");

                                if (getActivity() != null) showMessage(getResources().getString(R.string.alarm_started));

                                // The server alarm is cancelled first, and the press alarm is
                                // started after it, with the activity captured before the request.
                                UserSession.getInstance(activity).cancelAlarm(alarm);
                                UserSession.getInstance(activity).startPressAlarm(activity, panelId, name, zone, zoneName);
                            }

                        });
                    }
                    else {
                        // show message "alarm already set / in progress"
                        Log.d("*** PanelAlarmBFragment", "Alarm was already set, show msg");
                        showMessage(getResources().getString(R.string.alarm_not_possible));
                    }
                }
                else {
                    Utils.showMessageById(getContext(), R.string.network_not_available);
                }

                // The dialog closes as soon as confirm is pressed; the server reply is handled
                // later in the callbacks.
                alarmDialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; nothing is sent.
                alarmDialog.dismiss();
            }
        });

        return dialogView;
    }

    // show message

    private void showMessage(String message) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The message fragment is put on top of rootPanelDetailsLayout and recorded in the back
        // stack, so Back removes it.
        ft.add(R.id.rootPanelDetailsLayout, ConfirmDialogFragment.newInstance(getContext().getString(R.string.warning), message, null, -1));
        ft.addToBackStack(null);
        // Replies can arrive after the activity saved its state, so this commit is allowed to lose
        // its state instead of throwing.
        ft.commitAllowingStateLoss();
    }

}
