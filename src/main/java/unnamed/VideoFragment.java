/*
 * Shows the cameras linked to one panel's current store and group as a grid of video tiles, and
 * opens a full video screen for a tapped tile. onCreateView binds the views and the arm checkbox
 * listener, and builds a VideoGridAdapter with MKApp.libVlc. onCancel sizes the grid from the
 * orientation and the column preferences, rebuilds the item list through loadVideoItems and fills
 * the group header. The checkbox listener replaces the list. Checked, it shows cameras linked to
 * the group's alarm zones or the group; unchecked, cameras linked to the object. The items field
 * and the adapter's list must match, because tile taps index into items.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.activity.VideoActivity;
import com.braranix.android.mobile_keyboard.model.CameraLink;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.widget.RectangleCheckbox;

import java.util.ArrayList;
import java.util.List;

/**
 * Of the SelectionCallback methods only onCancel does work; it reads session.store and writes into
 * the views, so it must run after onCreateView.
 */
public class VideoFragment extends Fragment implements SelectionCallback {
    private DeviceState device;
    private ImageView stateIcon;
    private TextView stateTitleText;
    private TextView idText;
    private TextView nameText;
    private TextView addressText;
    private TextView noDataText;
    private GridView grid;
    private VideoGridAdapter adapter;
    private RectangleCheckbox armCheck;
    /**
     * Read back from the arguments in onCreate, so a fragment the system recreates still knows its
     * panel; it also indexes the pager pages in the marking step.
     */
    private int panelIndex; // Index of the panel in the session
    private UserSession session;
    /**
     * Taken once per view in onCreateView; onCancel uses it to choose the portrait or landscape
     * column count.
     */
    private int orientation;
    /**
     * Backs tile taps: the click listener indexes it by grid position, so onCancel and the
     * checkbox listener replace it whenever they give the adapter a new list.
     */
    private List<VideoItem> items = new ArrayList<>();

    // Creates the fragment for a panel
    public static VideoFragment newInstance(int index) {
        VideoFragment panelVideoFragment = new VideoFragment();
        panelVideoFragment.panelIndex = index;
        Bundle args = new Bundle();
        args.putInt("panelIndex", index);
        panelVideoFragment.setArguments(args);
        return panelVideoFragment;
    }

    // Fragment lifecycle implementation
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        panelIndex = getArguments().getInt("panelIndex");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_panel_video, container, false);
        orientation = getResources().getConfiguration().orientation;
        idText = (TextView) v.findViewById(R.id.panelId);
        nameText = (TextView) v.findViewById(R.id.panelName);
        addressText = (TextView) v.findViewById(R.id.panelAddressData);
        noDataText = (TextView) v.findViewById(R.id.noData);
        stateTitleText = (TextView) v.findViewById(R.id.secureStateTitle);
        stateIcon = (ImageView) v.findViewById(R.id.secureStateIcon);
        // The listener does nothing until onCancel has set session; a check state restored before
        // that is applied by onCancel.
        armCheck = (RectangleCheckbox) v.findViewById(R.id.check_arm);
        // MKApp.libVlc is a static field of the app class handed to the adapter.
        adapter = new VideoGridAdapter(getContext(), MKApp.libVlc);
        grid = (GridView) v.findViewById(R.id.grid);
        noDataText = (TextView) v.findViewById(R.id.noData);
        noDataText.setVisibility(View.GONE);
        armCheck.setOnCheckedChangeListener(checkListener);
        // Every new view starts unchecked. The listener is already attached, so a change here
        // would reach it, and it returns at once while session is still null.
        armCheck.setChecked(false);

        return v;
    }

    @Override
    public void onCancel() {
        // Setting session here also lets the checkbox listener act from now on.
        session = UserSession.getInstance(getContext());
        device = session.store;

        // Set grid columns
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The adapter gets the same column count as the grid; for example, a vertical
            // preference of 2 in portrait gives two columns in both. The count is set before
            // computeCellWidth is called below.
            grid.setNumColumns(session.getPreferences().getVideoVertical());
            adapter.setColumns(session.getPreferences().getVideoVertical());
        } else {
            grid.setNumColumns(session.getPreferences().getVideoHorizontal());
            adapter.setColumns(session.getPreferences().getVideoHorizontal());
        }

        // Set grid
        grid.setColumnWidth(adapter.computeCellWidth());
        // NO_STRETCH keeps each column at the computed width instead of spreading leftover space
        // across the columns.
        grid.setStretchMode(GridView.NO_STRETCH);
        // Starts from an empty list, so cameras no longer linked leave the grid; the old players
        // are released first.
        items = new ArrayList<>();
        // loadVideoItems appends to items, so the fresh empty list above is needed before this
        // call.
        loadVideoItems();

        adapter.resetAdapter();
        adapter.setItems(items);

        // The listener reads the items field at tap time, so it follows later replacements made by
        // the checkbox listener; the tapped position must lie within items.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                VideoActivity.start(getContext(), items.get(i).cameraId, items.get(i).url);
            }
        });

        // Show group details
        if (device.name != null) idText.setText(device.name + " / " + device.outputGroup.id);
        // Each "&quo" in the group name becomes a double quote character, as in the other panel
        // screens.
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
        // Emptiness is judged from the adapter after setItems. With no cameras the checkbox is
        // hidden too, so the filter can't be used.
        if (adapter.getCount() == 0) {
            noDataText.setVisibility(View.VISIBLE);
            armCheck.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
        } else {
            noDataText.setVisibility(View.GONE);
            armCheck.setVisibility(View.VISIBLE);
            grid.setVisibility(View.VISIBLE);
            // This is the only place the grid gets its adapter, so when the first refresh finds no
            // cameras the grid has none yet.
            grid.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
        // A checked box narrows the fresh list to the cameras of alarm zones and groups.
        if (armCheck.isChecked()) checkListener.onCheckedChanged(armCheck, true);
    }

    @Override
    public void onSelect(String value) {
    }

    // Local methods
    private void loadVideoItems() {
        // Fills items in three steps. It finds the alarm zones of the current group in the user's
        // device filters, adds one VideoItem per distinct camera label from the object's linked
        // sources, then marks items whose links point at this tile slot, the group or one of those
        // zones.
        List<CameraSource> objects = null;

        ArrayList<Integer> groupZonesAlarm = null;

        // With no store, objects stays null and the method returns before the marking step.
        if (session.store != null) {
            OutputGroup group = session.store.outputGroup;
            ArrayList<FilterData> filterData;
            User user = session.getUser(panelIndex);

            if (user != null && group != null) {
                filterData = user.devices;
                if (filterData != null) {
                    // Finds the user's entry for this store name. The position of the group in
                    // ids selects the matching list in groups, so both lists must be the
                    // same length and in the same order.
                    for (FilterData dm : filterData) {
                        if (dm.ids != null) {
                            if (dm.name.equals(session.store.name)) {
                                int i = 0;
                                for (Integer address : dm.ids) {
                                    if (address == group.id) {
                                        // Found our group, so get alarm zones
                                        groupZonesAlarm = dm.groups.get(i);
                                        // break leaves only the ids loop. Later filter entries
                                        // with the same name are still scanned, and a later match
                                        // overwrites groupZonesAlarm.
                                        break;
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            }

            // With no output group, group id 0 is passed to getLinkedObjects.
            if (session.store.outputGroup != null) {
                objects = session.getLinkedObjects(session.getConnectionId(panelIndex), session.store.name, session.store.outputGroup.id);
            } else {
                objects = session.getLinkedObjects(session.getConnectionId(panelIndex), session.store.name, 0);
            }
        }

        // A null result returns before marking, leaving items as it was, which is empty after
        // onCancel's reset.
        if (objects != null) {
            boolean added = true;
            // Example: sources labelled cam1, cam2 and cam1 give the items cam1 and cam2. The
            // label is passed as the camera id and as the third argument, and the preferred URL as
            // the stream.
            for (CameraSource item : objects) {
                added = true;
                for (VideoItem itemCurrent : items) {
                    // Keeps one entry per camera id.
                    if (itemCurrent.cameraId.equals(item.label)) {
                        added = false;
                        break;
                    }
                }
                if (added) {
                    VideoItem i = new VideoItem(item.label, item.getPreferredUrl(), item.label, 0, "", 0, 0, false, false, false);
                    items.add(i);
                }
            }
        } else {
            return;
        }

        List<CameraLink> cameraLinks;
        if (session.store != null) {
            // Mark cameras linked to this object, its group or its alarm zones
            List<GridTile> gridTiles = session.panelPagerAdapter.getPages();
            if (gridTiles != null) {
                GridTile gridTile = gridTiles.get(panelIndex);
                // Marking runs once per alarm zone, so when no zones were found no item is marked,
                // not even for object or group links.
                if (groupZonesAlarm != null) {
                    for (Integer z : groupZonesAlarm) {
                        for (VideoItem videoItem : items) {
                            cameraLinks = session.getLinks(videoItem.cameraId);
                            if (cameraLinks != null && !cameraLinks.isEmpty()) {
                                for (CameraLink cl : cameraLinks) {
                                    // An item is marked when any of its links is an OBJECT link on
                                    // this tile's slot and store name, a GROUP link on this store
                                    // and group, or a ZONE link on this store and group whose
                                    // group equals the current zone z. && binds tighter than ||,
                                    // so each line is one alternative.
                                    if (cl.slot == gridTile.slot && cl.objectId.equals(session.store.name) && cl.type == CameraLink.LinkType.OBJECT ||
                                            cl.objectId.equals(session.store.name) && session.store.outputGroup != null && cl.element == session.store.outputGroup.id && cl.type == CameraLink.LinkType.GROUP ||
                                            cl.objectId.equals(session.store.name) && session.store.outputGroup != null && cl.element == session.store.outputGroup.id && cl.group == z && cl.type == CameraLink.LinkType.ZONE) {
                                        // The flag is only set to true here and never cleared.
                                        videoItem.alarmLinked = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list from the session each time the box changes. onCancel also calls it
     * directly, so a checked box is applied to every refresh.
     */
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The same group-to-zone lookup as in loadVideoItems. Before the first refresh there is
            // no session and nothing to filter.
            ArrayList<Integer> groupZonesAlarm = null;

            if (session == null) return;
            User user = session.getUser(panelIndex);
            OutputGroup group = session.store.outputGroup;
            if (user != null && group != null) {
                ArrayList<FilterData> filterData = user.devices;
                if (filterData != null) {
                    for (FilterData dm : filterData) {
                        if (dm.ids != null) {
                            if (dm.name.equals(session.store.name)) {
                                int i = 0;
                                for (Integer address : dm.ids) {
                                    if (address == group.id) {
                                        // Found our group, so get alarm zones
                                        groupZonesAlarm = dm.groups.get(i);
                                        break;
                                    }
                                    i++;
                                }
                            }
                        }
                    }
                }
            }

            // Checked with alarm zones: collects the sources linked to each zone and to the group,
            // keeps one item per label, marks the items and swaps them in. Checked with no zones:
            // the grid is emptied.
            if (isChecked) {
                // Checked
                if (groupZonesAlarm != null && !groupZonesAlarm.isEmpty()) {
                    Log.d("*** PanelVideoFragment", "Not empty alarm zones");
                    for (Integer z : groupZonesAlarm)   Log.d("*** PanelVideoFragment", "Alarm zone " + z);

                    List<VideoItem> objects_all_states = new ArrayList<>();
                    List<CameraSource> cameraSources = new ArrayList<>();
                    DeviceState store = session.store;

                    // Retrieve zones linked to alert zones
                    for (Integer zoneId : groupZonesAlarm) {
                        if (store != null && session.store.outputGroup != null) {
                            // Sources for several zones are appended one after another; repeated
                            // labels are dropped in the pass below.
                            cameraSources.addAll(session.getLinkedZones(session.getConnectionId(panelIndex), session.store.name, session.store.outputGroup.id, zoneId));
                        }
                    }

                    // Retrieve groups linked to panel
                    if (store != null && session.store.outputGroup != null) {
                        cameraSources.addAll(session.getLinkedGroups(session.getConnectionId(panelIndex), session.store.name, session.store.outputGroup.id));
                    }

                    boolean added = true;
                    for (CameraSource item : cameraSources) {
                        added = true;
                        // Duplicates are checked against the new list being built, not against the
                        // items field.
                        for (VideoItem itemCurrent : objects_all_states) {
                            if (itemCurrent.cameraId.equals(item.label)) {
                                added = false;
                                break;
                            }
                        }
                        if (added) {
                            VideoItem i = new VideoItem(item.label, item.getPreferredUrl(), item.label, 0, "", 0, 0, false, false, false);
                            objects_all_states.add(i);
                        }
                    }

                    // Mark cameras linked to this object, its group or its alarm zones
                    List<CameraLink> cameraLinks;
                    List<GridTile> gridTiles = session.panelPagerAdapter.getPages();
                    if (gridTiles != null) {
                        GridTile gridTile = gridTiles.get(panelIndex);
                        // The same marking rule as in loadVideoItems, applied to the new list.
                        for (Integer z : groupZonesAlarm) {
                            for (VideoItem videoItem : objects_all_states) {
                                cameraLinks = session.getLinks(videoItem.cameraId);
                                if (cameraLinks != null && !cameraLinks.isEmpty()) {
                                    for (CameraLink cl : cameraLinks) {
                                        if (cl.slot == gridTile.slot && cl.objectId.equals(session.store.name) && cl.type == CameraLink.LinkType.OBJECT ||
                                                cl.objectId.equals(session.store.name) && session.store.outputGroup != null && cl.element == session.store.outputGroup.id && cl.type == CameraLink.LinkType.GROUP ||
                                                cl.objectId.equals(session.store.name) && session.store.outputGroup != null && cl.element == session.store.outputGroup.id && cl.group == z && cl.type == CameraLink.LinkType.ZONE) {
                                            videoItem.alarmLinked = true;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // items is reassigned to the new list, so tap positions line up with what the
                    // adapter now shows.
                    adapter.clear();
                    adapter.setItems(objects_all_states);
                    items = objects_all_states;
                    adapter.notifyDataSetChanged();
                } else {
                    Log.d("*** PanelVideoFragment", "Empty alarm zones");
                    // An empty list is set, and the grid keeps its visibility, so the no-data text
                    // is not shown for this case.
                    adapter.clear();
                    List<VideoItem> fakeList = new ArrayList<>();
                    adapter.setItems(fakeList);
                    items = new ArrayList<>();
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Unchecked
                List<VideoItem> objects_alarm_states = new ArrayList<>();

                // Unchecked: the same object-linked list that loadVideoItems builds, computed
                // again from the session rather than restored.
                List<CameraSource> cameraSources = null;
                if (session.store != null) {
                    OutputGroup g = session.store.outputGroup;
                    if (session.store.outputGroup != null) {
                        cameraSources = session.getLinkedObjects(session.getConnectionId(panelIndex), session.store.name, session.store.outputGroup.id);
                    } else {
                        cameraSources = session.getLinkedObjects(session.getConnectionId(panelIndex), session.store.name, 0);
                    }
                }

                // With no store or a null result, the adapter is still cleared and given the empty
                // list below.
                if (cameraSources != null) {
                    boolean added = true;
                    for (CameraSource item : cameraSources) {
                        added = true;
                        for (VideoItem itemCurrent : objects_alarm_states) {
                            if (itemCurrent.cameraId.equals(item.label)) {
                                added = false;
                                break;
                            }
                        }
                        if (added) {
                            VideoItem i = new VideoItem(item.label, item.getPreferredUrl(), item.label, 0, "", 0, 0, false, false, false);
                            objects_alarm_states.add(i);
                        }
                    }

                    // Mark cameras linked to this object, its group or its alarm zones
                    List<CameraLink> cameraLinks;
                    List<GridTile> gridTiles = session.panelPagerAdapter.getPages();
                    // Marking also needs groupZonesAlarm, so without zones no item is marked, as
                    // in loadVideoItems.
                    if (gridTiles != null && groupZonesAlarm != null) {
                        GridTile gridTile = gridTiles.get(panelIndex);
                        for (Integer z : groupZonesAlarm) {
                            for (VideoItem videoItem : objects_alarm_states) {
                                cameraLinks = session.getLinks(videoItem.cameraId);
                                if (cameraLinks != null && !cameraLinks.isEmpty()) {
                                    for (CameraLink cl : cameraLinks) {
                                        if (cl.slot == gridTile.slot && cl.objectId.equals(session.store.name) && cl.type == CameraLink.LinkType.OBJECT ||
                                                cl.objectId.equals(session.store.name) && session.store.outputGroup != null && cl.element == session.store.outputGroup.id && cl.type == CameraLink.LinkType.GROUP ||
                                                cl.objectId.equals(session.store.name) && session.store.outputGroup != null && cl.element == session.store.outputGroup.id && cl.group == z && cl.type == CameraLink.LinkType.ZONE) {
                                            videoItem.alarmLinked = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                adapter.clear();
                adapter.setItems(objects_alarm_states);
                items = objects_alarm_states;
                adapter.notifyDataSetChanged();
            }
        }
    };
}
