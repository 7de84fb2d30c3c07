package com.braranix.android.mobile_keyboard.model;

/**
 * Links a camera (by its label) to an object of a connection, or to one of its groups, or to one
 * zone of a group. Kept as JSON in the preferences (pref_camera_link), so the field names are the
 * stored keys.
 */
public class CameraLink {

    /**
     * NONE holds position 0, so the edit screen's spinner positions 0..2 are ordinal() - 1.
     */
    public enum LinkType {
        NONE, OBJECT, GROUP, ZONE
    }

    /** Label of the linked camera. */
    public String label;
    public LinkType type;
    /** Connection id of the panel the link belongs to. */
    public int slot;
    /** The object (panel) name. */
    public String objectId;
    /** Group id, for GROUP and ZONE links. */
    public int element;
    /** Zone id, for ZONE links. */
    public int group;
    public String groupName;
    public String zoneName;

    public CameraLink(int connectionId, String cameraName, LinkType linkType, String objectName,
                      int groupId, int zoneId, String zoneName, String groupName) {
        this.slot = connectionId;
        this.label = cameraName;
        this.type = linkType;
        this.objectId = objectName;
        this.element = groupId;
        this.group = zoneId;
        this.zoneName = zoneName;
        this.groupName = groupName;
    }
}
