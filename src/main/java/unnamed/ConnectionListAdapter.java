/*
 * Lists connection entries (GridTile) set from outside, one row each with number, name, address,
 * port, user and a connection icon. Tapping a field or the remove button sends a broadcast: the
 * action names the field and the ConnectivityService.extra_index extra carries the row position.
 * The adapter itself changes no data and leaves edits and removal to whatever receives those
 * broadcasts. The connection icon is read from UserSession by the same position, so a row's list
 * position also serves as the session's connection index.
 */
package unnamed;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;

import java.util.ArrayList;

public class ConnectionListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The list is held by reference, so changes the caller makes appear only after the list view
     * is told to refresh.
     */
    private ArrayList<GridTile> servers;


    public ConnectionListAdapter(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    public void setServers(ArrayList<GridTile> servers) {
        this.servers = servers;
    }

    @Override
    public int getCount() {
        return servers != null ? servers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A recycled row keeps its old listeners until they are set again below, so every listener
        // is reassigned on each bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.single_server_list_layout, null);
        }

        UserSession session = UserSession.getInstance(convertView.getContext());

        TextView numberLabel = (TextView) convertView.findViewById(R.id.text_number);
        TextView serverLabel = (TextView) convertView.findViewById(R.id.text_server_name);
        TextView addressLabel = (TextView) convertView.findViewById(R.id.text_server);
        TextView portLabel = (TextView) convertView.findViewById(R.id.text_port);
        TextView userLabel = (TextView) convertView.findViewById(R.id.text_user);

        final RelativeLayout layoutUser = (RelativeLayout) convertView.findViewById(R.id.layout_user);
        final LinearLayout layoutPass = (LinearLayout) convertView.findViewById(R.id.layout_pass);
        final LinearLayout layoutPassForce = (LinearLayout) convertView.findViewById(R.id.layout_pass_force);
        final RelativeLayout layoutServerName = (RelativeLayout) convertView.findViewById(R.id.layout_server_name);
        final RelativeLayout layoutAddress = (RelativeLayout) convertView.findViewById(R.id.layout_server);
        final RelativeLayout layoutPort = (RelativeLayout) convertView.findViewById(R.id.layout_port);


        // Each listener captures this call's position, so a recycled row reports the index it is
        // showing now.
        layoutServerName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_server");
                i.putExtra("ConnectivityService.extra_index", position);
                layoutServerName.getContext().sendBroadcast(i);
            }
        });

        layoutAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_address");
                i.putExtra("ConnectivityService.extra_index", position);
                layoutAddress.getContext().sendBroadcast(i);
            }
        });

        layoutPort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_port");
                i.putExtra("ConnectivityService.extra_index", position);
                layoutPort.getContext().sendBroadcast(i);
            }
        });

        GridTile bean = servers.get(position);
        // slot is zero-based, so slot 0 is shown as "1".
        numberLabel.setText(Integer.toString(bean.slot + 1));
        // With a null or empty label, the raw address and port are shown. Once a label is set,
        // both are masked.
        if (bean.label == null || bean.label.equals("")) {
            serverLabel.setText("");
            addressLabel.setText(bean.address);
            portLabel.setText(bean.port);
        } else {
            serverLabel.setText(bean.label);
            addressLabel.setText(bean.address.replaceAll(".", "*"));
            portLabel.setText(bean.port.replaceAll(".", "*"));
        }

        userLabel.setText(bean.login);

        // The password rows and the user row send their broadcasts through a context taken from a
        // row view. Any view in the row gives the same context.
        layoutPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_pass");
                i.putExtra("ConnectivityService.extra_index", position);
                layoutPassForce.getContext().sendBroadcast(i);
            }
        });

        layoutPassForce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_pass_force");
                i.putExtra("ConnectivityService.extra_index", position);
                layoutPassForce.getContext().sendBroadcast(i);
            }
        });

        layoutUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_user");
                i.putExtra("ConnectivityService.extra_index", position);
                layoutPassForce.getContext().sendBroadcast(i);
            }
        });

        final Button removeButton = (Button) convertView.findViewById(R.id.remove_button);

        // Removal is only requested here. The list changes after the receiver updates the data and
        // hands it back through setServers.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction("ConnectivityService.action_update_connection_list");
                i.putExtra("ConnectivityService.extra_index", position);
                removeButton.getContext().sendBroadcast(i);
            }
        });

        final ImageView connectionImage = (ImageView) convertView.findViewById(R.id.connection);
        // If either drawable fails to load, the error is logged and the row is still returned with
        // its old icon. On OutOfMemoryError a garbage collection is also requested.
        try {
            if (session.isConnected(position)) {
                connectionImage.setImageResource(R.drawable.ic_connect_icon);
            } else {
                connectionImage.setImageResource(R.drawable.ic_disconnect_icon);
            }
        } catch (Exception e) {
            Log.e("*** ServerListdapter", "Could set image " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("*** ServerListdapter", "Error during set image: " + e.getMessage());
            System.gc();
        }

        return convertView;
    }
}
