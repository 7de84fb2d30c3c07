/*
 * Shows the status of the group held in session.store: ids, an optional name and status line, a
 * type text, three ok or cancel flags, a signal icon, the enabled icon and a line joining address
 * and serial. Views are only filled when onCancel runs, not in onCreateView. For a user with the
 * ENGINEER role a leave button opens a confirm dialog that calls back into this fragment.
 * onConfirmed checks the network and the connection before leavePanel asks the session to leave
 * the panel and reports the result as a message.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.BaseActivity;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

public class PanelStateFragment extends Fragment  implements SelectionCallback, ProgressCallback {


    private int panelIndex;
    /**
     * Kept so bindPanelState can find its views after onCreateView has returned.
     */
    private View rootView;
    /**
     * Assigned in bindPanelState and used by onConfirmed and leavePanel, so a confirm depends on a
     * bind having run first.
     */
    private UserSession session;

    private String tag = "*** PanelStateFragment";



    public PanelStateFragment() {
    }

    /**
     * Sets panelIndex, and keeps it in the arguments for a fragment re-created by the system.
     */
    public static PanelStateFragment create(int panelIndex) {
        PanelStateFragment fragment = new PanelStateFragment();

        fragment.panelIndex = panelIndex;
        Bundle args = new Bundle();
        args.putInt("panelIndex", panelIndex);
        fragment.setArguments(args);

        return fragment;
    }




    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panelIndex = getArguments().getInt("panelIndex");
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_panel_state,
                container, false);

        return rootView;
    }

    @Override public void onCancel() {

        bindPanelState();

    }

    /**
     * Reads everything from session.store, so the store and its outputGroup must be non-null.
     */
    private void bindPanelState() {

        session = UserSession.getInstance(getContext());

        ImageView groupIconView = (ImageView) rootView.findViewById(R.id.groupIcon);
        ImageView mainPowerIconView = (ImageView) rootView.findViewById(R.id.mainPowerIcon);
        ImageView reservePowerIconView = (ImageView) rootView.findViewById(R.id.reservePowerIcon);
        ImageView moduleTestIconView = (ImageView) rootView.findViewById(R.id.testPeriodIcon);
        ImageView signalImage = (ImageView) rootView.findViewById(R.id.signalLevelIcon);


        DeviceState info = session.store;


        ((TextView) rootView.findViewById(R.id.panel_id)).setText(info.name + " / " + String.valueOf(info.outputGroup.id));
        ((TextView) rootView.findViewById(R.id.group_id)).setText(String.valueOf(info.outputGroup.id));

        TextView panelNameTitleView = (TextView) rootView.findViewById(R.id.panel_name_title);
        TextView panelNameView = (TextView) rootView.findViewById(R.id.panel_name);
        TextView panelAddressTitleView = (TextView) rootView.findViewById(R.id.panel_address_title);
        TextView panelAddressView = (TextView) rootView.findViewById(R.id.panel_address);


        boolean isName = false;
        boolean isAddress = false;

        // A null or empty name hides the name view, and a null or empty status hides both status
        // views.
        if((info.outputGroup.name != null) && (info.outputGroup.name.length() > 0))
            isName = true;

        if((info.outputGroup.status != null) && (info.outputGroup.status.length() > 0))
            isAddress = true;

        panelNameView.setVisibility(isName? View.VISIBLE : View.GONE);
        panelAddressTitleView.setVisibility(isAddress? View.VISIBLE : View.GONE);
        panelAddressView.setVisibility(isAddress? View.VISIBLE : View.GONE);

        if(isName)
            panelNameView.setText(info.outputGroup.name.replace("&quo","\""));



        if(isAddress)
            panelAddressView.setText(info.outputGroup.status);


        ((TextView) rootView.findViewById(R.id.typeText)).setText(ObjectStateText.getObjectStateText(getContext(),info.type));

        // online drives mainPowerIcon, armed drives reservePowerIcon and ready drives
        // testPeriodIcon, each as an ok or cancel image.
        if (info.online) {
            mainPowerIconView.setImageResource(R.drawable.ic_ok);
        } else {
            mainPowerIconView.setImageResource(R.drawable.ic_cancel);
        }

        if (info.armed) {
            reservePowerIconView.setImageResource(R.drawable.ic_ok);
        } else {
            reservePowerIconView.setImageResource(R.drawable.ic_cancel);
        }

        if (info.ready) {
            moduleTestIconView.setImageResource(R.drawable.ic_ok);
        } else {
            moduleTestIconView.setImageResource(R.drawable.ic_cancel);
        }

        // The icon is looked up from info.mode. A null result hides the signal view.
        Drawable signal_icon = Utils.getSignalIcon(getContext(),info.mode);

        if (signal_icon != null) {
            signalImage.setVisibility(View.VISIBLE);
            signalImage.setImageDrawable(signal_icon);
        }
        else{
            signalImage.setVisibility(View.GONE);
        }

        if (info.outputGroup.enabled) {
            groupIconView.setImageResource(R.drawable.ic_arm_big);
        } else {
            groupIconView.setImageResource(R.drawable.ic_disarm_big);
        }

        // address and serial must be non-null. Address "A" with serial "S" gives "A, S"; an empty
        // address gives "S"; both empty give "".
        String state = "";

        if(!info.address.equals("")) {
            state = info.address;

            if(!info.serial.equals("")) {
                state = state+", "+info.serial;
            }
        }
        else if(!info.serial.equals("")) {
            state = info.serial;
        }


        ((TextView) rootView.findViewById(R.id.deviceText)).setText(state);



        Button engLeaveButton = (Button) rootView.findViewById(R.id.actionEngLeaveBtn);

        User user = UserSession.getInstance(getContext()).getUser(panelIndex);

        // Only an ENGINEER user for this panel sees the leave button. No user or any other role
        // hides it.
        if(user != null && user.role == User.Role.ENGINEER)
            engLeaveButton.setVisibility(View.VISIBLE);
        else
            engLeaveButton.setVisibility(View.GONE);


        engLeaveButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This fragment is the dialog's callback and -1 is the callback id, which
                // onConfirmed ignores.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.rootPanelDetailsLayout, ConfirmDialogFragment.newInstance(
                                getContext().getString(R.string.leave_eng_title),
                                getContext().getString(R.string.leave_eng_text),
                                PanelStateFragment.this,-1
                        )).addToBackStack(null).commit();
            }
        });
    }

    @Override
    public void onConfirmed(int callbackId)
    {

        // The network is checked before the connection, and only a connected panel reaches
        // leavePanel.
        if (!Utils.isNetworkAvailable(getContext())) {

            Utils.showMessageById(getContext(),  R.string.network_not_available);
        }
        else if (session.isConnected(panelIndex)) {
            leavePanel(panelIndex);
        } else {

            Utils.showMessageById(getContext(),  R.string.no_connection);
        }

    }

    @Override public void onCancelled() {

    }

    private void leavePanel(final int panelId) {
        // Without a stored name there is no id to send, so nothing happens and no message is
        // shown.
        if (session.store == null || session.store.name == null) {
            return;
        }
        final String pid = session.store.name;

        // Switches to the short timer for the request. Both results cancel it.
        session.cancelTimer(panelId);
        session.startShortTimer(panelId);


        session.techniqueLeftPanel(panelId, pid, new ErrorCallback() {
            @Override public void onSuccess() {

                session.cancelTimer(panelId);

                // Results are reported through BaseActivity.getAppContext(), not this fragment's
                // context.
                Utils.showMessage(BaseActivity.getAppContext().getApplicationContext(),
                        BaseActivity.getAppContext().getResources().getString(R.string.leave_eng_success));

            }

            @Override public void onError(String code, String error) {
                Log.e(tag, "Tech leave pnl error: " + code + " " + error);

                session.cancelTimer(panelId);

                // The server's error text is appended only when one was given.
                if (error != null) {
                    Utils.showMessage(BaseActivity.getAppContext(),
                            BaseActivity.getAppContext().getResources().getString(R.string.leave_eng_error) + ": " + error);
                }
                else {
                    Utils.showMessage(BaseActivity.getAppContext(),
                            BaseActivity.getAppContext().getResources().getString(R.string.leave_eng_error));

                }
            }
        });
    }

    @Override public void onSelect(String pr) {

    }
}
