/*
 * Collects the settings for a new server connection and, when the create button is pressed, stores
 * the server and starts connecting to it. The address and port are typed into two reusable dialogs
 * built once in onCreate, or are filled together with a server name by the PCN picker in
 * showPcnDialog. The five string fields are the state these paths share. A manual edit always
 * clears the picked name, and if a name had been picked it also clears the other picked value. The
 * create handler checks the fields, adds the server to UserSession, appends a tile and an event
 * adapter for the new index, resets that index's caches and flags, starts the connection and
 * closes the activity.
 */
package com.braranix.android.mobile_keyboard.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.ArrayList;
import java.util.Map;

import unnamed.AuthCallback;
import unnamed.EventAdapter;
import unnamed.GridTile;

/**
 * Each field starts as "" and is compared with "" rather than null, so an unset value and an empty
 * one are handled alike.
 */
public class CreateConnectionActivity extends BaseActivity {

	// parameters for establishing connection thru pcn
	private String login = "";
	private String password = "";
	private String serverAddress = "";
	private String portNumber = "";
	/**
	 * Non-empty only after a PCN pick; confirming either manual dialog resets it to "", so a name
	 * never stays next to a typed value.
	 */
	private String serverName = "";

	/**
	 * Both dialogs are built once in onCreate and reused; their confirm listeners refer back to
	 * these fields, which are assigned before the content views are built.
	 */
	private Dialog serverDialog = null;
	private Dialog portDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.initLayout(savedInstanceState, R.layout.create_connection_activity);

		View back_button = findViewById(R.id.back_button);
		back_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The connection icon and event layout of the base layout are hidden on this screen.
		getConnectionIcon().setVisibility(View.GONE);
		getEventLayout().setVisibility(View.GONE);

		// Captured as final so the create button's listener can use it.
		final UserSession session = UserSession.getInstance(this);
		// Building the dialogs here means the panel taps below always find them non-null.
		setupServerDialog();
		setupPortDialog();

        TextView tvServer = (TextView)this.findViewById(R.id.text_server);
        TextView tvPort = (TextView)this.findViewById(R.id.text_port);
        TextView tvServerName = (TextView)this.findViewById(R.id.text_server_name);
        // All three summary labels start empty, matching the empty fields.
        tvServer.setText("");
        tvPort.setText("");
        tvServerName.setText("");

        RelativeLayout serverPanel = (RelativeLayout) CreateConnectionActivity.this.findViewById(R.id.layout_server);
        serverPanel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // Showing only when not already showing means a second tap does nothing while the
                // dialog is open.
                if (serverDialog != null && !serverDialog.isShowing())
                    serverDialog.show();
            }
        });
        RelativeLayout portPanel = (RelativeLayout) CreateConnectionActivity.this.findViewById(R.id.layout_port);
        portPanel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                if (portDialog != null && !portDialog.isShowing())
                    portDialog.show();
            }
        });

        RelativeLayout pcnPanel = (RelativeLayout) CreateConnectionActivity.this.findViewById(R.id.layout_server_name);
        pcnPanel.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // A value of -1 is passed as the index and handed on unchanged to
                // Utils.createPcnDialog.
                showPcnDialog(-1);
            }
        });

        final Button button = (Button) this.findViewById(R.id.create_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	            EditText editLogin = (EditText)CreateConnectionActivity.this.findViewById(R.id.login);
	            // Login and password are trimmed, but address and port are kept exactly as typed
	            // in their dialogs.
	            login = editLogin.getText().toString().trim();
	            EditText editPassword = (EditText)CreateConnectionActivity.this.findViewById(R.id.password);
	            password = editPassword.getText().toString().trim();

	            // The server name is not required, so a typed address and port are enough; any
	            // empty field shows a message and leaves the screen open.
	            if (serverAddress.equals("") || portNumber.equals("") || login.equals("") || password.equals(""))
	            {
	            	Utils.showMessageById(CreateConnectionActivity.this, R.string.no_params);
	            	return;
	            }

	            session.addServer(serverName, serverAddress, portNumber, login, password);
	            // Read after addServer, so the count includes the new server and its zero-based
	            // index is idx-1; with two servers stored before, idx is 3 and the new index is 2.
	            int idx = session.getPreferences().countWampServers();
	            // With no store the handler returns here after the server has been added, without
	            // building a tile or starting a connection, and the activity stays open.
	            if (session.store == null){
                    return;
                }
	            ArrayList<GridTile> gridTiles = session.panelPagerAdapter.getPages();
	            // When the adapter has no page list yet, a new one is made with room for 10 tiles;
	            // setPages below hands it to the adapter.
	            if (gridTiles == null)
	            {
                    gridTiles = new ArrayList<GridTile>(10);
	            }
	            // The tile's values are read back from preferences at index idx-1, not from this
	            // activity's fields, so it shows what was actually stored.
	            gridTiles.add(new GridTile(idx-1, getLayoutInflater(), getRequestedOrientation(), session.getPreferences().getServerName(idx-1), session.getPreferences().getWampServer(idx-1), session.getPreferences().getWampPort(idx-1), session.getPreferences().getLogin(idx-1), session.getPreferences().getPassword(idx-1), null));

	            // This reads the tile just added, the last one, which is the new server's tile even
	            // when the list holds fewer tiles than stored servers.
	            session.registerPush(idx-1, String.valueOf(gridTiles.get(gridTiles.size()-1).slot));
	            // The same tile slot used for push registration is recorded as this index's
	            // connection id and given to the event adapter below.
	            session.setConnectionId(idx-1, gridTiles.get(gridTiles.size()-1).slot);
	            session.panelPagerAdapter.setPages(gridTiles);
	            session.holders.add(new  EventAdapter(LayoutInflater.from(CreateConnectionActivity.this), true, false, gridTiles.get(gridTiles.size()-1).slot, idx-1));
                Log.d("***CreateConnection", "Connect: " + (idx - 1));

	            // Layout, help and panel caches and the help and panel files for the index are
	            // cleared, and its flags and timer are reset, all before startConnection is
	            // called.
	            session.getPreferences().setLayoutCache(idx-1, "");
	            session.getPreferences().setHelpCache(idx-1, "");
                session.getPreferences().setPanelCache(idx-1, "");
	            Utils.deleteHelpFiles(idx - 1, CreateConnectionActivity.this.getApplicationContext());
	            Utils.clearPanelImages(idx - 1, CreateConnectionActivity.this.getApplicationContext());
	            session.setConnected(idx-1, false);
	            session.setStopRequested(idx-1, false);
	            // The index's timer is cancelled before the short timer is started for it.
	            session.cancelTimer(idx -1);
	            session.startShortTimer(idx - 1);
	            session.setNotify(idx - 1, true);
	            session.startConnection(idx - 1);

	            finish();
            }
        });
    }

	/**
	 * Builds an explicit intent for this activity and starts it from the given context.
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, CreateConnectionActivity.class);

		context.startActivity(intent);
	}

    @Override
    public void onDestroy() {
        // Showing dialogs are dismissed so their windows are not left attached to the destroyed
        // activity.
        super.onDestroy();
        if (serverDialog != null && serverDialog.isShowing())
            serverDialog.dismiss();
        if (portDialog != null && portDialog.isShowing())
            portDialog.dismiss();
    }

    private View createServerDialogView()
    {
        // Inflated with no parent, so the dialog's setContentView supplies the layout parameters.
        LayoutInflater inflator = (LayoutInflater)CreateConnectionActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.sever_dialog, null);
        final Button confirmButton = (Button)customView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)customView.findViewById(R.id.cancelButton);
        final EditText newAddress = (EditText)customView.findViewById(R.id.editAddress);
        // Confirm dismisses the dialog and takes the text untrimmed; an empty entry sets the
        // address to "", which the create check then rejects.
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                serverDialog.dismiss();
                serverAddress = newAddress.getEditableText().toString();

                TextView tvServer = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_server);
                tvServer.setText(serverAddress);
                // If the current values came from a PCN pick, the picked port is cleared as well,
                // so a typed address is never paired with a port the user cannot see.
                if (!serverName.equals("")) {
                    portNumber = "";
                    TextView tvPort = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_port);
                    tvPort.setText(portNumber);
                }
                serverName = "";
                TextView tvServerName = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_server_name);
                tvServerName.setText("");
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                serverDialog.dismiss();
            }
        });

        return customView;
    }

    private void setupServerDialog() {

        serverDialog = new Dialog(this);
        // requestFeature has to be called before setContentView on the next line, or Android
        // throws.
        serverDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        serverDialog.setCanceledOnTouchOutside(true);
        serverDialog.setContentView(createServerDialogView());
        serverDialog.setCancelable(true);
        serverDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        serverDialog.getWindow().setGravity(Gravity.CENTER);

        // The attributes are read, changed and written back, because changing the returned copy
        // alone does not update the window.
        WindowManager.LayoutParams params = serverDialog.getWindow().getAttributes();
        // dim everything behind the dialog
        params.dimAmount = 0.7f;
        serverDialog.getWindow().setAttributes(params);
        serverDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // make the background transparent
        serverDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private View createPortDialogView()
    {
        LayoutInflater inflator = (LayoutInflater)CreateConnectionActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View customView = inflator.inflate(R.layout.port_dialog, null);
        final Button confirmButton = (Button)customView.findViewById(R.id.confirmButton);
        final Button cancelButton = (Button)customView.findViewById(R.id.cancelButton);
        // The port dialog's layout reuses the editAddress id for its port field.
        final EditText newAddress = (EditText)customView.findViewById(R.id.editAddress);
        confirmButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                portDialog.dismiss();
                portNumber = newAddress.getEditableText().toString();
                TextView tvPort = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_port);
                tvPort.setText(portNumber);

                // Mirrors the server dialog: after a PCN pick, typing a port also clears the
                // picked address.
                if (!serverName.equals("")) {
                    serverAddress = "";
                    TextView tvServer = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_server);
                    tvServer.setText(serverAddress);
                }
                serverName = "";
                TextView tvServerName = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_server_name);
                tvServerName.setText("");
            }
        });
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                portDialog.dismiss();
            }
        });

        return customView;
    }

    /**
     * Same window setup as setupServerDialog; requestFeature again comes before setContentView.
     */
    private void setupPortDialog() {

        portDialog = new Dialog(this);
        portDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        portDialog.setCanceledOnTouchOutside(true);
        portDialog.setContentView(createPortDialogView());
        portDialog.setCancelable(true);
        portDialog.getWindow().setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        portDialog.getWindow().setGravity(Gravity.CENTER);

        WindowManager.LayoutParams params = portDialog.getWindow().getAttributes();
        // dim everything behind the dialog
        params.dimAmount = 0.7f;
        portDialog.getWindow().setAttributes(params);
        portDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // make the background transparent
        portDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * This overrides the base PCN dialog and shows its own PCN server picker. A pick fills
     * in the name, address and port together.
     */
    @Override
    public void showPcnDialog(int index) {
        // Any earlier PCN dialog is dismissed first, so repeated taps never leave two dialogs
        // stacked.
        if (pcnDialog != null && pcnDialog.isShowing()) {
            pcnDialog.dismiss();
        }
        UserSession session = UserSession.getInstance(this);

        // With no known servers, a message is shown instead of the picker and no dialog is
        // created.
        Map<String, UserSession.ServerInfo> servers = session.getServers();
        if (servers == null || servers.size() == 0) {
            Utils.showMessageById(CreateConnectionActivity.this, R.string.pcn_not_available);
            return;
        }

        // The index is handed on unchanged; the callback below fills all three fields at once.
        pcnDialog = Utils.createPcnDialog(index, this, false, new AuthCallback() {
                    @Override
                    public void onResult(boolean result, String serverName, String address, String port) {
                        UserSession.getInstance(CreateConnectionActivity.this);
                        CreateConnectionActivity.this.serverName = serverName;
                        serverAddress = address;
                        portNumber = port;

                        TextView tvServerName = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_server_name);
                        tvServerName.setText(serverName);

                        // address and port of a PCN server are shown masked
                        TextView tvServer = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_server);
                        tvServer.setText(address.replaceAll(".","*"));
                        TextView tvPort = (TextView)CreateConnectionActivity.this.findViewById(R.id.text_port);
                        tvPort.setText(port.replaceAll(".","*"));
                    }
                });
        // The new dialog is kept in pcnDialog, so the next call can dismiss it before building
        // another.
        pcnDialog.show();
    }
}
