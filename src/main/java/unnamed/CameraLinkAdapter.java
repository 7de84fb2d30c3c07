/*
 * Binds the CameraLink list given to setLinks to rows of R.layout.camera_link_item, reusing
 * recycled rows. Each row gets a text built from the link's type and a delete handler that only
 * posts a CameraItem for that link to the default EventBus. setLinks does not notify, so the
 * caller must call notifyDataSetChanged.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.CameraLink;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The links of one camera: what each one points at, and a delete button that asks the screen
 * (through EventBus, as a CameraItem) to confirm the removal.
 */
public class CameraLinkAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<CameraLink> links;

    public CameraLinkAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setLinks(List<CameraLink> links) {
        this.links = links;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the adapter can be attached before setLinks; getItem and
        // getView still need a list.
        return (links != null) ? links.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return links.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.camera_link_item, parent, false);
        }
        final CameraLink link = links.get(position);

        // Object, then group (for group and zone links), then zone (for zone links)
        String text = convertView.getContext().getString(R.string.object_title) + " " + link.objectId;
        // Example: a ZONE link with objectId 5, groupName "Hall", empty zoneName and group 3 gives
        // "<object_title> 5, <group_main_title> Hall, <zone_title> 3".
        if (link.type == CameraLink.LinkType.GROUP || link.type == CameraLink.LinkType.ZONE) {
            text += ", " + convertView.getContext().getString(R.string.group_main_title) + " "
                    + nameOrId(link.groupName, link.element);
        }
        if (link.type == CameraLink.LinkType.ZONE) {
            text += ", " + convertView.getContext().getString(R.string.zone_title) + " "
                    + nameOrId(link.zoneName, link.group);
        }
        ((TextView) convertView.findViewById(R.id.link_text)).setText(text);

        // The listener is set again on every bind, so a recycled row never posts the link it
        // showed before.
        convertView.findViewById(R.id.link_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new CameraItem(link));
            }
        });
        return convertView;
    }

    private static String nameOrId(String name, int id) {
        return (name == null || name.equals("")) ? Integer.toString(id) : name;
    }
}
