/*
 * Shows a panel's header (name with output group id, group name, status, armed state) and a grid
 * of its commands, all taken from the session's stored panel state. Each onCancel call rereads
 * that state, refreshes the header, and refills the grid without commands 57, 58 and 63. Clicking
 * a grid cell adds a CommandExecFragment for that command and the panel's outputs on top of the
 * details layout.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PanelCommandsFragment extends Fragment implements SelectionCallback {

    private DeviceState panelData;

    private int panelId;
    private TextView panelIdView, noDataView,panelNameView, addressView, secureStateTitleView;
    private ImageView secureStateIcon;
    private GridView commandGrid;
    private CommandAdapter commandAdapter;

    /**
     * The id is kept in the arguments as well, which onCreate reads back, so a recreated fragment
     * keeps it.
     */
    public static PanelCommandsFragment newInstance(int panelId) {
        PanelCommandsFragment fragment = new PanelCommandsFragment();
        fragment.panelId = panelId;
        Bundle args = new Bundle();
        args.putInt("panelId", panelId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panelId = getArguments().getInt("panelId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_panel_commands, container, false);

        panelIdView = (TextView)v.findViewById(R.id.panelId);
        panelNameView = (TextView)v.findViewById(R.id.panelName);
        addressView = (TextView)v.findViewById(R.id.panelAddressData);
        noDataView = (TextView)v.findViewById(R.id.noData);
        secureStateTitleView = (TextView)v.findViewById(R.id.secureStateTitle);
        secureStateIcon = (ImageView)v.findViewById(R.id.secureStateIcon);

        commandGrid = (GridView)v.findViewById(R.id.commandGrid);
        // The grid starts empty; populateCommands fills it once onCancel runs.
        commandAdapter = new CommandAdapter(getContext(), Arrays.asList(new CommandIcon[0]));
        commandGrid.setAdapter(commandAdapter);

        return v;
    }

    @Override
    public void onSelect(String selection) {

    }

    @Override
    public void onCancel() {
        // Read again on each call, so the screen shows whatever state the last load stored in the
        // session.
        panelData = UserSession.getInstance(getContext()).store;

        // Without a name or output group, the header keeps its previous text, but the command grid
        // is still refreshed below.
        if (panelData.name != null && panelData.outputGroup != null) {
            if (panelIdView != null) {
                panelIdView.setText(panelData.name + " / " + panelData.outputGroup.id);
            }

            String name = panelData.outputGroup.name;

            if (name != null) {
                // For example, the name Hall &quoA&quo becomes Hall "A".
                name = name.replace("&quo", "\"");
                panelNameView.setText(name);
            }

            addressView.setText(panelData.outputGroup.status);

            // The enabled flag selects both the armed text and icon; otherwise the disarmed text
            // and icon are shown.
            if (panelData.outputGroup.enabled) {
                secureStateTitleView.setText(R.string.group_state_true);
                secureStateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_arm_big));
            }
            else {
                secureStateTitleView.setText(R.string.group_state_false);
                secureStateIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_disarm_big));
            }
        }

        noDataView.setVisibility(View.GONE);

        // The no-data text appears when there are no commands; populateCommands then leaves the
        // grid's current items as they are.
        if (panelData.commands == null || panelData.commands.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        }

        populateCommands();

        // Set on every call and replaces the previous listener, which always reads the latest
        // panelData.
        commandGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Positions refer to the filtered list given to the adapter, not to
                // panelData.commands.
                CommandIcon command = (CommandIcon) commandAdapter.getItem(position);

                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(R.id.rootPanelDetailsLayout, CommandExecFragment.newInstance(panelId, command, panelData.outputs));
                ft.addToBackStack(null);
                // A plain commit, unlike the alarm screen's message, so it has to run while the
                // activity's state is not yet saved.
                ft.commit();
            }
        });
    }

    // populate commands

    private void populateCommands() {
        // When there are no commands, the grid keeps the items from the last call.
        if (panelData.commands != null && panelData.commands.size() > 0) {
            List<CommandIcon> commands = new ArrayList<>();

            for (int i = 0; i < panelData.commands.size(); i++) {
                // commands 57, 58 and 63 are left out of the grid
                if (panelData.commands.get(i).command != 57 &&
                        panelData.commands.get(i).command != 58 &&
                        panelData.commands.get(i).command != 63) {

                    commands.add(panelData.commands.get(i));
                }
            }

            // Replaces the adapter's whole item list with the filtered commands.
            commandAdapter.setItems(commands);
       }
    }
}
