/*
 * Lets the user create or edit one camera link, which ties a camera to a connection, then to an
 * object, and optionally to a group in that object and a zone in that group. onCreate reads the
 * camera name, create flag and link index from the intent, fills the connection and link-type
 * spinners, and in edit mode restores the stored link, dropping to defaults any part it can no
 * longer find. populateSpinners rebuilds the object, group and zone spinners from the shared
 * selection fields. Each spinner listener updates those fields, clears the levels below it and
 * calls populateSpinners again. Zone lists arrive asynchronously from the panel state, and Save
 * hands a CameraLink built from the fields to the session.
 */
package com.braranix.android.mobile_keyboard.activity;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.braranix.android.mobile_keyboard.model.CameraLink.LinkType.GROUP;
import static com.braranix.android.mobile_keyboard.model.CameraLink.LinkType.OBJECT;
import static com.braranix.android.mobile_keyboard.model.CameraLink.LinkType.ZONE;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.CameraLink;
import com.braranix.android.mobile_keyboard.model.CameraLink.LinkType;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.List;

import unnamed.CircleSpinnerAdapter;
import unnamed.OutputGroup;
import unnamed.GridTile;
import unnamed.OperationCallback;
import unnamed.FilterData;

public class CameraLinksEditActivity extends BaseActivity implements unnamed.ViewClickListener {
    /**
     * Intent extra keys, written by launch and read back in onCreate.
     */
    private static final String EXTRA_CAMERA_NAME = "CameraLinksEdit.extra_name";
    private static final String EXTRA_CREATE = "CameraLinksEdit.extra_create";
    private static final String EXTRA_CAMERA_IDX = "CameraLinksEdit.extra_idx";

    /**
     * Chooses the Save path: true adds a new link, false replaces the one at linkIndex.
     */
    private boolean isCreate = false;
    /**
     * Slot of the chosen connection as stored in the link, not its position in the list;
     * connectionIndex holds the position.
     */
    private int connectionId = 0;
    private LinkType linkType = OBJECT;
    private String objectName = "";
    /**
     * This holds the selected group id. It is read from cameraLink.element and
     * passed to CameraLink and getPanelState as the group id. -1 means none is chosen.
     */
    private int groupId = -1;
    /**
     * -1 means no zone is chosen; zoneName and groupName are kept next to the ids so they can be
     * saved with the link.
     */
    private int zoneId = -1;
    private String zoneName = "";
    private String groupName = "";

    /**
     * Spinner positions, kept in step with the ids and names above and passed to populateSpinners;
     * each must be a valid position in the list it indexes.
     */
    private int connectionIndex = 0;
    private int objectIndex = 0;
    private int groupIndex = 0;
    private int zoneIndex = 0;
    /**
     * Position of the edited link in the stored camera links; the intent default of -1 is only
     * left in create mode, where it is never used for a lookup.
     */
    private int linkIndex = -1;

    private Spinner connectionSpinner;
    private Spinner linkTypeSpinner;
    private Spinner objectSpinner;
    private Spinner groupSpinner;
    private Spinner zoneSpinner;

    private TextView groupTitle;
    private TextView zoneTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.initLayout(savedInstanceState, R.layout.edit_camera_link_activity);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // populateSpinners uses these views without null checks, so they must be looked up before
        // its first call.
        connectionSpinner = (Spinner) findViewById(R.id.connectionSpinner);
        linkTypeSpinner = (Spinner) findViewById(R.id.link);
        objectSpinner = (Spinner) findViewById(R.id.object);
        groupSpinner = (Spinner) findViewById(R.id.group);
        zoneSpinner = (Spinner) findViewById(R.id.zone);

        groupTitle = (TextView) findViewById(R.id.title_group);
        zoneTitle = (TextView) findViewById(R.id.title_zone);

        final UserSession userSession = UserSession.getInstance(this);

        final String cameraName = getIntent().getStringExtra(EXTRA_CAMERA_NAME);
        isCreate = getIntent().getBooleanExtra(EXTRA_CREATE, false);
        linkIndex = getIntent().getIntExtra(EXTRA_CAMERA_IDX, -1);
        Log.d("***CameraLinksEdit", "Links for camera: " + cameraName);
        ((TextView) findViewById(R.id.title)).setText(cameraName);

        // Each page is one connection; its slot is the id saved in the link, and its panelAdapter
        // supplies the objects.
        final List<GridTile> connections = userSession.panelPagerAdapter.getPages();

        final Button saveButton = (Button) findViewById(R.id.save);

        CircleSpinnerAdapter connectionAdapter = new CircleSpinnerAdapter(CameraLinksEditActivity.this, R.layout.spinner_item);
        if (connections != null) {
            // Each item shows slot+1 and the label, or "address:port" when the label is null or
            // empty; for example, slot 2 labelled "Home" shows "3 - Home".
            for (GridTile entry : connections) {
                String title = entry.label;
                if (title == null || title.equals("")) {
                    title = entry.address + ":" + entry.port;
                }
                connectionAdapter.addItem(Integer.toString(entry.slot + 1) + " - " + title);
            }
        }
        connectionSpinner.setAdapter(connectionAdapter);
        // The listener is cleared before the adapter and initial selection are set, so this setup
        // does not run the reset logic in the listener below.
        connectionSpinner.setOnItemSelectedListener(null);
        connectionIndex = 0;
        if (connections != null && !connections.isEmpty()) {
            // Matches the selection at position 0; with no connections connectionId stays 0.
            connectionId = connections.get(0).slot;
        }
        connectionSpinner.setSelection(0, false);
        connectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("***CameraLinksEdit", "Connection selected " + position);
                if (connections != null) {
                    connectionIndex = position;
                    // Assumes position is inside connections, which holds because the adapter was
                    // filled from that same list.
                    connectionId = connections.get(position).slot;
                }
                // A new connection makes every lower choice invalid, so object, group, zone and
                // type all go back to their defaults before the spinners are rebuilt.
                objectIndex = 0;
                groupIndex = 0;
                zoneIndex = 0;
                objectName = "";
                groupId = -1;
                groupName = "";
                zoneId = -1;
                zoneName = "";
                linkType = OBJECT;
                linkTypeSpinner.setSelection(0);
                populateSpinners(connectionIndex, objectIndex, groupIndex, zoneIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The item order must match the positions 0, 1 and 2 handled by the type listener's
        // switch.
        final CircleSpinnerAdapter linkAdapter = new CircleSpinnerAdapter(this, R.layout.spinner_item);
        linkAdapter.addItem(getString(R.string.object_title));
        linkAdapter.addItem(getString(R.string.group_main_title));
        linkAdapter.addItem(getString(R.string.zone_title));

        linkTypeSpinner.setAdapter(linkAdapter);
        linkTypeSpinner.setOnItemSelectedListener(null);

        linkType = OBJECT;
        if (!isCreate) {
            // Restore the stored link; any part that no longer exists falls back to defaults
            CameraLink cameraLink = userSession.getPreferences().getCameraLinks().get(linkIndex);
            linkType = cameraLink.type;
            objectName = cameraLink.objectId;
            groupId = cameraLink.element;
            groupName = cameraLink.groupName;
            zoneId = cameraLink.group;
            zoneName = cameraLink.zoneName;
            // A stored null zone name becomes "" so it never reaches the saved link as null.
            if (zoneName == null) {
                zoneName = "";
            }

            // The connection is found by slot, not by stored position, so it is still matched
            // after the pages are reordered.
            connectionId = cameraLink.slot;
            connectionIndex = 0;
            objectIndex = 0;
            groupIndex = 0;
            zoneIndex = 0;
            if (connections != null) {
                boolean found = false;
                int idx = 0;
                for (GridTile connection : connections) {
                    if (connection.slot == connectionId) {
                        connectionIndex = idx;
                        found = true;
                        break;
                    }
                    idx++;
                }
                // The stored connection no longer exists, so the whole link falls back to defaults
                // on the first connection.
                if (!found) {
                    connectionId = 0;
                    connectionIndex = 0;
                    objectName = "";
                    objectIndex = 0;
                    groupId = -1;
                    groupIndex = 0;
                    groupName = "";
                    zoneId = -1;
                    zoneIndex = 0;
                    zoneName = "";
                    linkType = OBJECT;
                } else {
                    unnamed.PanelExpandableAdapter adapter = connections.get(connectionIndex).panelAdapter;
                    idx = 0;
                    found = false;
                    if (adapter != null) {
                        final List<FilterData> objects = adapter.getGroups();
                        if (objects != null) {
                            // Objects are matched by name; there is no break, so if two objects
                            // share a name the last one sets objectIndex.
                            for (FilterData object : objects) {
                                if (object.name.equals(objectName)) {
                                    found = true;
                                    objectIndex = idx;
                                }
                                idx++;
                            }
                        }
                    }
                    // Without the object, no group or zone can be checked, so they are reset and
                    // the type drops to OBJECT.
                    if (!found) {
                        objectName = "";
                        objectIndex = 0;
                        groupId = -1;
                        groupIndex = 0;
                        groupName = "";
                        zoneId = -1;
                        zoneIndex = 0;
                        zoneName = "";
                        linkType = OBJECT;
                    } else if (linkType != OBJECT) {
                        final List<FilterData> objectsList = adapter.getGroups();
                        idx = 0;
                        found = false;
                        if (groupSpinner != null) {
                            List<Integer> ids = objectsList.get(objectIndex).ids;
                            // The stored group id is looked up in the object's ids; with no break,
                            // a repeated id leaves groupIndex on its last match.
                            for (Integer id : ids) {
                                if (id == groupId) {
                                    groupIndex = idx;
                                    found = true;

                                    // names may be missing or shorter than ids. In that
                                    // case the group keeps an empty name rather than failing.
                                    if (objectsList.get(objectIndex).names != null && idx < objectsList.get(objectIndex).names.size()) {
                                        groupName = objectsList.get(objectIndex).names.get(idx);
                                    } else {
                                        groupName = "";
                                    }
                                }
                                idx++;
                            }
                        }

                        // A missing group also makes the zone meaningless, so both are cleared and
                        // the type drops to OBJECT.
                        if (!found) {
                            groupId = -1;
                            groupIndex = 0;
                            groupName = "";
                            zoneId = -1;
                            zoneIndex = 0;
                            zoneName = "";
                            linkType = OBJECT;
                        } else if (linkType == ZONE) {
                            // The zone can only be checked once the panel state arrives, so this
                            // runs later; meanwhile populateSpinners below shows the first zone.
                            userSession.getPanelState(connectionIndex, objectName, groupId, new OperationCallback() {
                                @Override
                                public void onSuccess(final unnamed.DeviceState panelStatus) {
                                    runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The answer may arrive after the user has left the
                                            // screen; then nothing is touched.
                                            if (isFinishing()) {
                                                return;
                                            }

                                            OutputGroup group = panelStatus.outputGroup;
                                            boolean found = false;
                                            if (group != null) {
                                                List<unnamed.ZoneEntry> zones = group.items;
                                                if (zones != null) {
                                                    int idx = 0;
                                                    // Zones are matched by id, and the first match wins.
                                                    for (unnamed.ZoneEntry zone : zones) {
                                                        if (zone.id == zoneId) {
                                                            zoneIndex = idx;
                                                            zoneName = zone.name;
                                                            found = true;
                                                            break;
                                                        }
                                                        idx++;
                                                    }
                                                }
                                            }
                                            if (!found) {
                                                zoneId = -1;
                                                zoneIndex = 0;
                                                zoneName = "";
                                                // A zone that no longer exists downgrades the link
                                                // to GROUP. The type spinner follows, and its
                                                // listener hides the zone controls.
                                                linkType = GROUP;
                                                linkTypeSpinner.setSelection(linkType.ordinal() - 1);
                                            } else {
                                                // The restored zoneIndex is now known, so the
                                                // spinners are rebuilt to show it in place of the
                                                // first zone.
                                                populateSpinners(connectionIndex, objectIndex, groupIndex, zoneIndex);
                                            }
                                        }

                                    });
                                }

                                @Override
                                public void onError(String error, String commandId) {
                                    // Unlike onSuccess, this does not post to the UI thread or
                                    // touch the spinners; it only resets the zone fields and sets
                                    // the type to GROUP.
                                    zoneId = -1;
                                    zoneIndex = 0;
                                    zoneName = "";
                                    linkType = GROUP;
                                }

                            });
                        }
                    }
                }
            }

            // The zone position is passed as 0 here; the panel state callback above applies the
            // stored zone once it loads.
            populateSpinners(connectionIndex, objectIndex, groupIndex, 0);

            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link is built from whatever the fields hold at click time, which the
                    // spinner listeners and populateSpinners keep in step with the screen.
                    Log.d("***CameraLinksEdit", "Set link: " + connectionId + " " + cameraName + " " + linkType + " " + objectName + " " + groupId + " " + zoneId);
                    CameraLink link = new CameraLink(connectionId, cameraName, linkType, objectName, groupId, zoneId, zoneName, groupName);
                    // A false result keeps the screen open and is only logged as a duplicate link.
                    if (userSession.replaceLink(linkIndex, link)) {
                        finish();
                    } else {
                        Log.d("***CameraLinksEdit", "Link already exist");
                    }
                }
            });
        } else {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("***CameraLinksEdit", "Save link: " + connectionId + " " + cameraName + " " + linkType + " " + objectName + " " + groupId + " " + zoneId);
                    CameraLink link = new CameraLink(connectionId, cameraName, linkType, objectName, groupId, zoneId, zoneName, groupName);
                    // Same as the edit path, but the link is appended through addLink instead of
                    // replacing the one at linkIndex.
                    if (userSession.addLink(link)) {
                        finish();
                    } else {
                        Log.d("***CameraLinksEdit", "Link already exist");
                    }
                }
            });

            // Create mode starts with the first object, group and zone of the first connection.
            populateSpinners(connectionIndex, 0, 0, 0);
        }

        // The type spinner is set only after both branches so it shows the restored or reset
        // linkType, and without animation, before its listener is attached.
        linkTypeSpinner.setSelection(linkType.ordinal() - 1, false);
        linkTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("***CameraLinksEdit", "LinkType " + position);
                // Any position outside 0 to 2 leaves the type as OBJECT.
                linkType = OBJECT;
                switch (position) {
                    case 0:
                        // OBJECT clears both group and zone; GROUP below clears only the zone;
                        // ZONE keeps the chosen group.
                        linkType = OBJECT;
                        groupIndex = 0;
                        groupName = "";
                        zoneIndex = 0;
                        groupId = -1;
                        zoneId = -1;
                        zoneName = "";
                        break;

                    case 1:
                        linkType = GROUP;
                        zoneIndex = 0;
                        zoneId = -1;
                        zoneName = "";
                        break;

                    case 2:
                        linkType = ZONE;
                        break;
                }
                populateSpinners(connectionIndex, objectIndex, groupIndex, zoneIndex);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Hides the group and zone rows, detaches every adapter and listener, then rebuilds the object
     * spinner, the group spinner for GROUP and ZONE links, and the zone spinner for ZONE once the
     * panel state loads. It also writes objectName, groupId, groupName and, for zones, zoneId and
     * zoneName for the given positions, so the fields match the screen even if the user never
     * touches a spinner. Callers pass 0 for every level below the one that changed, and each index
     * must be inside its list.
     */
    private void populateSpinners(final int connIdx, final int objIdx, final int grpIdx, final int zoneIdx) {
        groupTitle.setVisibility(GONE);
        zoneTitle.setVisibility(GONE);
        groupSpinner.setVisibility(GONE);
        zoneSpinner.setVisibility(GONE);

        objectSpinner.setAdapter(null);
        groupSpinner.setAdapter(null);
        zoneSpinner.setAdapter(null);

        // Without this, the setSelection calls below could reach the old listeners and start
        // populateSpinners again.
        objectSpinner.setOnItemSelectedListener(null);
        groupSpinner.setOnItemSelectedListener(null);
        zoneSpinner.setOnItemSelectedListener(null);

        final UserSession userSession = UserSession.getInstance(this);
        final List<GridTile> connections = userSession.panelPagerAdapter.getPages();

        CircleSpinnerAdapter objectAdapter = new CircleSpinnerAdapter(CameraLinksEditActivity.this, R.layout.spinner_item);
        unnamed.PanelExpandableAdapter adapter = null;
        List<FilterData> objects = null;
        if (connections != null && !connections.isEmpty()) {
            // connIdx must be a valid position in connections; a connection without a panelAdapter
            // leaves the object spinner empty.
            adapter = connections.get(connIdx).panelAdapter;
            if (adapter != null) {
                objects = adapter.getGroups();
                if (objects != null) {
                    for (FilterData object : objects) {
                        objectAdapter.addItem(object.name);
                    }
                }
            }
        }
        objectSpinner.setAdapter(objectAdapter);
        objectSpinner.setSelection(objIdx, false);

        if (objects != null && !objects.isEmpty()) {
            objectName = objects.get(objIdx).name;
        }
        // Effectively final copy so the listener can read the list it was built from.
        final List<FilterData> objectList = objects;
        objectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d("***CameraLinksEdit", "Object selected " + position);
                // A new object invalidates its group and zone, so they are cleared and the
                // spinners rebuilt from the first group.
                objectIndex = position;
                groupIndex = 0;
                groupName = "";
                zoneIndex = 0;
                zoneName = "";
                if (objectList != null) {
                    objectName = objectList.get(position).name;
                }
                groupId = -1;
                zoneId = -1;
                populateSpinners(connIdx, objectIndex, 0, 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        objectSpinner.setVisibility(VISIBLE);

        if (linkType != OBJECT) {
            CircleSpinnerAdapter groupAdapter = new CircleSpinnerAdapter(CameraLinksEditActivity.this, R.layout.spinner_item);
            if (connections != null && !connections.isEmpty() && connections.get(connIdx).panelAdapter != null && objects != null) {
                FilterData object = objects.get(objIdx);
                int idx = 0;
                for (Integer id : object.ids) {
                    // A group shows "id - name" only when a non-empty name sits at the same
                    // position; for example ids [3, 7] with names ["Hall"] give "3 - Hall" and
                    // "7".
                    if (object.names != null && idx < object.names.size() && object.names.get(idx) != null && !object.names.get(idx).equals("")) {
                        groupAdapter.addItem(Integer.toString(id) + " - " + object.names.get(idx));
                    } else {
                        groupAdapter.addItem(Integer.toString(id));
                    }
                    idx++;
                }
            }

            // The group at grpIdx becomes the current choice, so Save stores it even if the group
            // spinner is never touched.
            if (objects != null && objects.get(objIdx).ids != null && !objects.get(objIdx).ids.isEmpty()) {
                // The group defaults to index grpIdx. names may be missing or shorter than ids;
                // the group then keeps an empty name.
                groupId = objects.get(objIdx).ids.get(grpIdx);
                groupName = objects.get(objIdx).names != null && grpIdx < objects.get(objIdx).names.size() ? objects.get(objIdx).names.get(grpIdx) : "";
            }

            groupSpinner.setAdapter(groupAdapter);
            groupSpinner.setSelection(grpIdx, false);
            groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Log.d("***CameraLinksEdit", "Group selected " + position);
                    groupIndex = position;
                    if (objectList != null) {
                        final FilterData object = objectList.get(objIdx);
                        // Uses the object captured as objIdx when this spinner was built, which is
                        // the one currently shown.
                        groupId = object.ids.get(groupIndex);
                        groupName = object.names != null && groupIndex < object.names.size() ? object.names.get(groupIndex) : "";
                    }
                    // A new group invalidates the chosen zone, so the zone is reset and the
                    // spinners rebuilt from the first zone.
                    zoneIndex = 0;
                    zoneId = -1;
                    zoneName = "";
                    populateSpinners(connIdx, objIdx, groupIndex, 0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            groupTitle.setVisibility(VISIBLE);
            groupSpinner.setVisibility(VISIBLE);
        }

        if (linkType == ZONE) {
            // A zone needs a group, so nothing is requested when the object has no group ids.
            if (connections != null && !connections.isEmpty() && connections.get(connIdx).panelAdapter != null && objects != null
                    && objects.get(objIdx).ids != null && !objects.get(objIdx).ids.isEmpty()) {
                final FilterData object = objects.get(objIdx);
                // This local shadows the field and is taken directly from grpIdx, so the request
                // asks for the group now shown.
                final int groupId = object.ids.get(grpIdx);

                // Zones are loaded from the panel asynchronously
                userSession.getPanelState(connIdx, object.name, groupId, new OperationCallback() {
                    @Override
                    public void onSuccess(final unnamed.DeviceState panelStatus) {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // The answer may come after the user switched away from ZONE or
                                // left the screen; showing the zone row then would contradict the
                                // chosen type.
                                if (isFinishing() || linkType != ZONE) {
                                    return;
                                }

                                zoneTitle.setVisibility(VISIBLE);
                                zoneSpinner.setVisibility(VISIBLE);

                                OutputGroup group = panelStatus.outputGroup;
                                List<unnamed.ZoneEntry> zones = null;
                                // Each zone is shown as "id - name".
                                CircleSpinnerAdapter zoneAdapter = new CircleSpinnerAdapter(CameraLinksEditActivity.this, R.layout.spinner_item);
                                if (group != null) {
                                    zones = group.items;
                                    if (zones != null) {
                                        for (unnamed.ZoneEntry zone : zones) {
                                            zoneAdapter.addItem(Integer.toString(zone.id) + " - " + zone.name);
                                        }
                                    }
                                }
                                // The default zone comes from the zoneIndex field, and the fields
                                // are set only when the list is non-empty.
                                if (zones != null && !zones.isEmpty()) {
                                    zoneId = zones.get(zoneIndex).id;
                                    zoneName = zones.get(zoneIndex).name;
                                }

                                zoneSpinner.setAdapter(zoneAdapter);
                                zoneSpinner.setSelection(zoneIdx, false);
                                final List<unnamed.ZoneEntry> zoneItems = zones;
                                zoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        Log.d("***CameraLinksEdit", "Zone selected " + position);
                                        zoneIndex = position;
                                        if (zoneItems != null) {
                                            zoneId = zoneItems.get(zoneIndex).id;
                                            zoneName = zoneItems.get(zoneIndex).name;
                                        }
                                        // Rebuilding after a zone change reloads the panel state,
                                        // so the zone spinner shows again only after a second
                                        // response.
                                        populateSpinners(connIdx, objIdx, grpIdx, zoneIndex);
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {
                                    }
                                });
                            }

                        });
                    }

                    // On failure the zone row simply stays hidden.
                    @Override
                    public void onError(String error, String commandId) {
                    }
                });
            }
        }
    }

    /**
     * index is the position of the link to edit and is read only when isCreate is false.
     */
    public static void launch(Context context, String cameraName, boolean isCreate, int index) {
        Intent launcher = new Intent(context, CameraLinksEditActivity.class);
        launcher.putExtra(EXTRA_CAMERA_NAME, cameraName);
        launcher.putExtra(EXTRA_CREATE, isCreate);
        launcher.putExtra(EXTRA_CAMERA_IDX, index);
        context.startActivity(launcher);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(View v, int itemIndex) {
        Spinner spinner = (Spinner)v;
        spinner.setSelection(itemIndex);
    }
}
