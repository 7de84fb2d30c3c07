/*
 * Shows and edits the connection settings of one server slot, chosen by an integer index from the
 * launching intent: address, port, named server, login and password, plus two dialogs that change
 * the password on the server. Four dialogs are built once in onCreate and reused. Their confirm
 * handlers write only into the host, port and serverName fields, not into preferences. The confirm
 * button compares those fields and the typed credentials with values copied from preferences when
 * the screen opened. Only when something differs does it schedule a delayed write of everything to
 * preferences, followed by a reconnect.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.R;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.model.UserSession;
import com.braranix.android.mobile_keyboard.util.Utils;

import java.util.Map;

import unnamed.AuthCallback;
import unnamed.GridTile;
import unnamed.UserCallback;

public class ServerSettingsActivity extends BaseActivity
{
	/**
	 * Pending values edited through the dialogs. The empty defaults are overwritten in onCreate
	 * with the stored values, and the confirm button compares these fields, not the on-screen
	 * text, with the saved copies.
	 */
	private String host = "";
	private String port = "";
	private String serverName = "";
	/**
	 * Copy of the stored settings, taken once in onCreate. It is the baseline the confirm button
	 * uses to decide whether anything changed and a reconnect is needed.
	 */
	private String savedHost, savedPort, savedServerName, savedLogin, savedPassword;
	private Dialog serverDialog;
	private Dialog portDialog;
	private Dialog passDialog;
	private Dialog passForceDialog;

	/**
	 * Key for every preference and session call on this screen. It is read from the intent and is
	 * -1 when the extra is missing.
	 */
	private int serverIndex;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.initLayout(savedInstanceState, R.layout.server_settings_activity);

		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		serverIndex = getIntent().getIntExtra("ConnectivityService.extra_index", -1);
		final UserSession session = UserSession.getInstance(this);
		session.loadServers();

		// Each dialog is created once here. The click handlers below only reset its fields and
		// show it, and their isShowing check stops a second tap from reopening a dialog that is
		// already open.
		initServerDialog();
		initPortDialog();
		initPassDialog();
		initPassForceDialog();

		// A server picked by name has its address and port masked
		TextView tvServer = (TextView) findViewById(R.id.text_server);
		if (session.getPreferences().getServerName(serverIndex).equals(""))
		{
			tvServer.setText(session.getPreferences().getWampServer(serverIndex));
		}
		else
		{
			tvServer.setText(session.getPreferences().getWampServer(serverIndex).replaceAll(".", "*"));
		}
		TextView tvPort = (TextView) findViewById(R.id.text_port);
		if (session.getPreferences().getServerName(serverIndex).equals(""))
		{
			tvPort.setText(session.getPreferences().getWampPort(serverIndex));
		}
		else
		{
			tvPort.setText(session.getPreferences().getWampPort(serverIndex).replaceAll(".", "*"));
		}

		((LinearLayout) findViewById(R.id.layout_server)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (serverDialog != null && !serverDialog.isShowing())
				{
					// The prefill comes from stored preferences, not from the pending host field.
					// A named server gets an empty field so its masked address is never revealed
					// for editing.
					EditText address = (EditText) serverDialog.getWindow()
							.getDecorView()
							.findViewById(R.id.editAddress);
					String host = session.getPreferences().getWampServer(serverIndex);
					if (session.getPreferences().getServerName(serverIndex).equals(""))
					{
						if (host != null)
						{
							address.setText(host);
						}
					}
					else
					{
						address.setText("");
					}
					serverDialog.show();
				}
			}
		});

		((LinearLayout) findViewById(R.id.layout_port)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (portDialog != null && !portDialog.isShowing())
				{
					// The port dialog reuses the editAddress id from its own layout. The hint and
					// title are set each time it opens.
					View decorView = portDialog.getWindow().getDecorView();

					EditText address = (EditText) decorView.findViewById(R.id.editAddress);
					String port = UserSession.getInstance(decorView.getContext()).getPreferences().getWampPort(serverIndex);
					TextView tvTitle = (TextView) decorView.findViewById(R.id.title);

					address.setHint(R.string.port_hint);
					tvTitle.setText(R.string.wamp_port_title);

					if (session.getPreferences().getServerName(serverIndex).equals(""))
					{
						if (port != null)
						{
							address.setText(port);
						}
					}
					else
					{
						address.setText("");
					}
					portDialog.show();
				}
			}
		});

		// Taken after the listeners are attached, but before any of them can run, since clicks are
		// only delivered after onCreate returns.
		savedHost = session.getPreferences().getWampServer(serverIndex);
		savedPort = session.getPreferences().getWampPort(serverIndex);
		savedServerName = session.getPreferences().getServerName(serverIndex);
		savedLogin = session.getPreferences().getLogin(serverIndex);
		savedPassword = session.getPreferences().getPassword(serverIndex);

		// The pending values start equal to the saved ones, so pressing confirm without any edits
		// counts as no change.
		host = savedHost;
		port = savedPort;
		serverName = savedServerName;

		((LinearLayout) findViewById(R.id.layout_pass)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The three password fields are emptied on every open so text typed earlier does
				// not reappear.
				if (passDialog != null && !passDialog.isShowing())
				{
					View decorView = passDialog.getWindow().getDecorView();

					EditText oldPwd = (EditText) decorView.findViewById(R.id.old_pwd);
					EditText newPwd = (EditText) decorView.findViewById(R.id.new_pwd);
					EditText confPwd = (EditText) decorView.findViewById(R.id.conf_pwd);

					oldPwd.setText("");
					newPwd.setText("");
					confPwd.setText("");

					passDialog.show();
				}
			}
		});

		((LinearLayout) findViewById(R.id.layout_pass_force)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (passForceDialog != null && !passForceDialog.isShowing())
				{
					View decorView = passForceDialog.getWindow().getDecorView();

					EditText newPwd = (EditText) decorView.findViewById(R.id.new_pwd);
					EditText confPwd = (EditText) decorView.findViewById(R.id.conf_pwd);

					newPwd.setText("");
					confPwd.setText("");

					passForceDialog.show();
				}
			}
		});

		((LinearLayout) findViewById(R.id.layout_server_name)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes to the showPcnDialog override at the end of this class, which updates the
				// pending fields through its callback.
				showPcnDialog(serverIndex);
			}
		});
		((TextView) findViewById(R.id.text_server_name)).setText(session.getPreferences()
				.getServerName(serverIndex));

		((Button) findViewById(R.id.confirm_button)).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Login and password are trimmed, so "  bob " becomes "bob", and a field of only
				// spaces counts as empty in the check below.
				String login = ((TextView) (findViewById(R.id.login))).getText().toString().trim();
				String password = ((TextView) (findViewById(R.id.password))).getText()
						.toString()
						.trim();

				boolean isRememberMe = ((CheckBox) (findViewById(R.id.check_remember))).isChecked();
				final UserSession session = UserSession.getInstance(ServerSettingsActivity.this);
				// Values captured at tap time for the delayed runnable, which runs after this
				// screen has finished.
				final String currentHost = host;
				final String currentPort = port;
				final String currentServerName = serverName;
				// Host, port, login and password must all be non-empty, while serverName may be
				// empty. Otherwise the no_params message is shown and the screen stays open.
				if (!currentHost.equals("") && !currentPort.equals("") && !login.equals("") && !password.equals(""))
				{
					// The timer is cancelled whenever the fields are complete, even if nothing
					// changed.
					session.cancelTimer(serverIndex);

					// Any of the five values differing from the snapshot starts the reconnect
					// path. The remember-me checkbox is not part of the comparison, so toggling
					// only that box saves nothing.
					if (!currentHost.equals(savedHost) || !currentPort.equals(savedPort) ||
							!currentServerName.equals(savedServerName) || !login.equals(savedLogin) ||
							!password.equals(savedPassword))
					{
						Log.i("*** ServerSettings", "Changed - neeed to reconnect");
						if (session.isConnected(serverIndex))
						{
							// Push is unregistered while the slot still reports connected, before
							// the delayed block marks it disconnected.
							session.unregisterPush(serverIndex);
						}
						// Runs 1000 ms later on MKApp.handler, after finish() below has been
						// called. It therefore works through the session, preferences and the
						// application context.
						MKApp.handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								session.getPreferences().setServerName(serverIndex, currentServerName);
								session.getPreferences().setWampPort(serverIndex, currentPort);
								session.getPreferences().setWampServer(serverIndex, currentHost);
								session.getPreferences().setRemember(serverIndex, isRememberMe);
								session.getPreferences().setLogin(serverIndex, login);
								session.getPreferences().setPassword(serverIndex, password, true);
								// Session id, token and key are blanked, so nothing from the old
								// connection's session is kept with the new settings.
								session.getPreferences().setSessionId(serverIndex, "");
								session.getPreferences().setSessionToken(serverIndex, "");
								session.getPreferences().setSessionKey(serverIndex, "");
								Utils.clearPanelData(serverIndex, ServerSettingsActivity.this.getApplicationContext());
								session.setConnected(serverIndex, false);
								// Stop is requested exactly when remember-me is off. After that, a
								// linked slot is stopped, and an unlinked one is started only when
								// remember-me is on.
								session.setStopRequested(serverIndex, !isRememberMe);
								session.cancelTimer(serverIndex);
								session.startShortTimer(serverIndex);
								if (session.isLinked(serverIndex))
								{
									session.stopConnection(serverIndex);
								}
								else
								{
									if (isRememberMe)
									{
										session.startConnection(serverIndex);
									}
								}

								// With no pages, the tile refresh below is skipped.
								if (session.panelPagerAdapter.getPages() == null)
								{
									finish();
									return;
								}

								// The page list is indexed by serverIndex. Label and address are
								// read back from the preferences just written.
								GridTile serverTile = session.panelPagerAdapter.getPages().get(serverIndex);
								serverTile.label = session.getPreferences().getServerName(serverIndex);
								serverTile.address = session.getPreferences()
										.getWampServer(serverIndex);
								// The tile's status, hasError and errorText are reset so it does not
								// show the state of the old connection.
								serverTile.panelAdapter.setGroups(null);
								serverTile.login = login;
								serverTile.hasError = false;
								serverTile.errorText = "";
								session.setNotify(serverIndex, true);
							}
						}, 1000);
					}
					// The screen closes as soon as the fields are complete, whether or not
					// anything changed. The saving happens later in the runnable.
					finish();
				}
				else
				{
					Utils.showMessageById(ServerSettingsActivity.this, R.string.no_params);
				}
			}
		});

		ImageView ivConnect = getConnectionIcon();
		ivConnect.setVisibility(View.VISIBLE);
		// The icon reflects the slot's current connection state when the screen opens.
		if(UserSession.getInstance(this).isConnected(serverIndex))
		{
			showConnectIcon(serverIndex);
		}
		else
		{
			showDisconnectIcon(serverIndex);
		}

		CheckBox checkBox = (CheckBox) findViewById(R.id.check_remember);
		// Below API 17, 10 dp is added to the existing left padding. From API 17 on, the left
		// padding is set to exactly 10 dp. At density 2.0 that is Math.round(10 * 2.0) = 20 px.
		boolean setPadding = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1;
		
		final float scale = getResources().getDisplayMetrics().density;
		
		checkBox.setPadding((setPadding ? checkBox.getPaddingLeft() + Math.round(10 * scale) : Math
				.round(10 * scale)), checkBox.getPaddingTop(), checkBox.getPaddingRight(),
				checkBox.getPaddingBottom());

		((TextView) findViewById(R.id.login)).setText(savedLogin);
		((TextView) findViewById(R.id.password)).setText(savedPassword);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Each dialog still showing is dismissed so its window does not outlive the activity.
		if (serverDialog != null && serverDialog.isShowing())
		{
			serverDialog.dismiss();
		}
		if (portDialog != null && portDialog.isShowing())
		{
			portDialog.dismiss();
		}
		if (passDialog != null && passDialog.isShowing())
		{
			passDialog.dismiss();
		}
		if (passForceDialog != null && passForceDialog.isShowing())
		{
			passForceDialog.dismiss();
		}
	}

	private View createServerDialogView()
	{
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.sever_dialog, null);

		Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		final EditText addressField = (EditText) view.findViewById(R.id.editAddress);

		confirmButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				serverDialog.dismiss();
				// The text is stored as typed, without trimming. An empty value is accepted here,
				// but the confirm button rejects it later.
				host = addressField.getEditableText().toString();
				((TextView) findViewById(R.id.text_server)).setText(host);

				// Entering an address by hand drops the named server selection
				if (!serverName.equals(""))
				{
					// Leaving a named server also drops its port, since that port was masked and
					// belonged to the named entry. A port the user entered by hand is kept.
					port = "";
					((TextView) findViewById(R.id.text_port)).setText(port);
				}
				serverName = "";
				((TextView) findViewById(R.id.text_server_name)).setText("");
			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				serverDialog.dismiss();
			}
		});

		return view;
	}

	private void initServerDialog()
	{
		serverDialog = new Dialog(this);
		// requestFeature has to come before setContentView, because Android rejects window
		// features once content has been added.
		serverDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		serverDialog.setCanceledOnTouchOutside(true);
		serverDialog.setContentView(createServerDialogView());
		serverDialog.setCancelable(true);
		serverDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		serverDialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = serverDialog.getWindow().getAttributes();
		// A dim of 0.7 only takes effect together with FLAG_DIM_BEHIND. The transparent window
		// background lets the inflated layout draw its own frame.
		lp.dimAmount = 0.7f;
		serverDialog.getWindow().setAttributes(lp);
		serverDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		serverDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private View createPortDialogView()
	{
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.port_dialog, null);

		Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		final EditText addressField = (EditText) view.findViewById(R.id.editAddress);

		confirmButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				portDialog.dismiss();
				port = addressField.getEditableText().toString();
				((TextView) findViewById(R.id.text_port)).setText(port);

				// Mirrors the server dialog: when leaving a named server, its host is dropped
				// along with the name.
				if (!serverName.equals(""))
				{
					host = "";
					((TextView) findViewById(R.id.text_server)).setText(host);
				}
				serverName = "";
				((TextView) findViewById(R.id.text_server_name)).setText("");
			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				portDialog.dismiss();
			}
		});

		return view;
	}

	private void initPortDialog()
	{
		portDialog = new Dialog(this);
		portDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		portDialog.setCanceledOnTouchOutside(true);
		portDialog.setContentView(createPortDialogView());
		portDialog.setCancelable(true);
		portDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		portDialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = portDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		portDialog.getWindow().setAttributes(lp);
		portDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		portDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private View createPassDialogView()
	{
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.pass_dialog, null);

		Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		final EditText oldPwdField = (EditText) view.findViewById(R.id.old_pwd);
		final EditText newPwdField = (EditText) view.findViewById(R.id.new_pwd);
		final EditText confPwdField = (EditText) view.findViewById(R.id.conf_pwd);

		final UserSession session = UserSession.getInstance(ServerSettingsActivity.this);

		confirmButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				// Ignores taps once the dialog is no longer showing.
				if(passDialog != null && passDialog.isShowing())
				{
					String oldPwd = oldPwdField.getEditableText().toString();
					String newPwd = newPwdField.getEditableText().toString();
					String confPwd = confPwdField.getEditableText().toString();

					// All three fields must be filled; otherwise pwd_empty is shown and the dialog
					// stays open.
					if (!oldPwd.equals("") && !newPwd.equals("") && !confPwd.equals(""))
					{
						// The old password is checked locally against the stored one, with no
						// request to the server.
						if (!oldPwd.equals(session.getPreferences().getPassword(serverIndex)))
						{
							Utils.showMessageById(ServerSettingsActivity.this, R.string.pwd_wrong);
							return;
						}
						
						if (!newPwd.equals(confPwd))
						{
							Utils.showMessageById(ServerSettingsActivity.this, R.string.pwd_conf);
							return;
						}

						// Network availability is checked first, then the slot's connection, and
						// each failure has its own message.
						if (Utils.isNetworkAvailable(ServerSettingsActivity.this))
						{
							if (session.isConnected(serverIndex))
							{
								// A short timer is started before the request, and both callbacks
								// cancel it.
								session.cancelTimer(serverIndex);
								session.startShortTimer(serverIndex);
								// The false argument here contrasts with true in the forced-change
								// dialog, which asks for no old password.
								session.changePassword(serverIndex,
										session.getPreferences().getLogin(serverIndex),
										newPwd,
										Utils.getDeviceName(ServerSettingsActivity.this),
										false,
										new UserCallback()
										{
											@Override
											public void onUserLoaded(User user)
											{
												session.cancelTimer(serverIndex);
												Utils.showMessageById(ServerSettingsActivity.this,
														R.string.pwd_succ);

												// On success the new user and password are stored and a
												// broadcast announces the authentication to listeners.
												session.setUser(serverIndex, user);
												session.getPreferences().setPassword(serverIndex, newPwd, true);
												passDialog.dismiss();
												Intent broadcastIntent = new Intent();
												broadcastIntent.putExtra("ConnectivityService.extra_index", serverIndex);
												// Uses the same extra key that onCreate reads from
												// its own intent, so receivers get the slot index.
												broadcastIntent.setAction("ConnectivityService.action_user_auth");
												sendBroadcast(broadcastIntent);
											}

											@Override
											public void onFailure(String errorKey,
													String errorDesc)
											{
												session.cancelTimer(serverIndex);
												// Without a description the generic failure text is
												// shown. Otherwise it is followed by ": " and the
												// server's description.
												if (errorDesc == null)
												{
													Utils.showMessageById(ServerSettingsActivity.this,
															R.string.pwd_fail);
												}
												else
												{
													Utils.showMessage(ServerSettingsActivity.this,
															getString(R.string.pwd_fail) + ": "
																	+ errorDesc);
												}
												// The dialog also closes on failure, so a retry
												// means reopening it, which clears every field.
												passDialog.dismiss();
											}
										});
							}
							else
							{
								Utils.showMessageById(ServerSettingsActivity.this,
										R.string.no_connection);
							}
						}
						else
						{
							Utils.showMessageById(ServerSettingsActivity.this,
									R.string.network_not_available);
						}
					}
					else
					{
						Utils.showMessageById(ServerSettingsActivity.this, R.string.pwd_empty);
					}
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(passDialog != null && passDialog.isShowing())
				{
					passDialog.dismiss();
				}
			}
		});

		return view;
	}

	private void initPassDialog()
	{
		passDialog = new Dialog(this);
		passDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// Unlike the server and port dialogs, a touch outside does not close it, though back still
		// cancels it because setCancelable is true.
		passDialog.setCanceledOnTouchOutside(false);
		passDialog.setContentView(createPassDialogView());
		passDialog.setCancelable(true);
		passDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		passDialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = passDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		passDialog.getWindow().setAttributes(lp);
		passDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		passDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	private View createPassForceDialogView()
	{
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = layoutInflater.inflate(R.layout.pass_force_layout, null);

		Button confirmButton = (Button) view.findViewById(R.id.confirmButton);
		Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
		final EditText newPwdField = (EditText) view.findViewById(R.id.new_pwd);
		final EditText confPwdField = (EditText) view.findViewById(R.id.conf_pwd);

		final UserSession session = UserSession.getInstance(ServerSettingsActivity.this);

		confirmButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(passForceDialog != null && passForceDialog.isShowing())
				{
					String newPwd = newPwdField.getEditableText().toString();
					String confPwd = confPwdField.getEditableText().toString();

					// Only the new password and its confirmation are required. There is no
					// old-password check, unlike the other dialog.
					if (!newPwd.equals("") && !confPwd.equals(""))
					{
						if (!newPwd.equals(confPwd))
						{
							Utils.showMessageById(ServerSettingsActivity.this, R.string.pwd_conf);
							return;
						}

						if (Utils.isNetworkAvailable(ServerSettingsActivity.this))
						{
							// This path starts and cancels no timers, unlike the regular password
							// change.
							if (session.isConnected(serverIndex))
							{
								// The true argument marks this as the forced variant of the
								// change.
								session.changePassword(serverIndex,
										session.getPreferences().getLogin(serverIndex),
										newPwd,
										Utils.getDeviceName(ServerSettingsActivity.this),
										true,
										new UserCallback()
										{
											@Override
											public void onUserLoaded(User user)
											{
												Utils.showMessageById(ServerSettingsActivity.this,
														R.string.pwd_force_succ);
												session.setUser(serverIndex, user);
												passForceDialog.dismiss();
												// The new password is saved locally after the
												// server accepts it.
												session.getPreferences().setPassword(serverIndex, newPwd, true);
											}

											@Override
											public void onFailure(String errorKey,
													String errorDesc)
											{
												// The message is built the same way as in the
												// regular dialog, using the pwd_force_fail text.
												if (errorDesc == null)
												{
													Utils.showMessageById(ServerSettingsActivity.this,
															R.string.pwd_force_fail);
												}
												else
												{
													Utils.showMessage(ServerSettingsActivity.this,
															getString(R.string.pwd_force_fail) + ": "
																	+ errorDesc);
												}
												// The dialog closes on failure as well, and its
												// fields are cleared when it is reopened.
												passForceDialog.dismiss();
											}
										});
							}
							else
							{
								Utils.showMessageById(ServerSettingsActivity.this,
										R.string.no_connection);
							}
						}
						else
						{
							Utils.showMessageById(ServerSettingsActivity.this,
									R.string.network_not_available);
						}
					}
					else
					{
						Utils.showMessageById(ServerSettingsActivity.this, R.string.pwd_empty);
					}
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if(passForceDialog != null && passForceDialog.isShowing())
				{
					passForceDialog.dismiss();
				}
			}
		});

		return view;
	}

	private void initPassForceDialog()
	{
		passForceDialog = new Dialog(this);
		passForceDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		passForceDialog.setCanceledOnTouchOutside(false);
		passForceDialog.setContentView(createPassForceDialogView());
		passForceDialog.setCancelable(true);
		passForceDialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);
		passForceDialog.getWindow().setGravity(Gravity.CENTER);
		WindowManager.LayoutParams lp = passForceDialog.getWindow().getAttributes();
		lp.dimAmount = 0.7f;
		passForceDialog.getWindow().setAttributes(lp);
		passForceDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		passForceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * Any PCN dialog already open is dismissed before a new one is built.
	 */
	@Override
	public void showPcnDialog(int serverIndex)
	{
		if (pcnDialog != null && pcnDialog.isShowing())
		{
			pcnDialog.dismiss();
		}

		// If no servers are available, the pcn_not_available message is shown and no dialog is
		// built. Any previous dialog has already been dismissed above.
		Map<String, UserSession.ServerInfo> servers = UserSession.getInstance(this)
				.getServers();
		if (servers == null || servers.size() == 0)
		{
			Utils.showMessageById(this, R.string.pcn_not_available);
			return;
		}

		// The callback only updates the pending fields and labels. Nothing reaches preferences
		// until the confirm button is pressed.
		pcnDialog = Utils.createPcnDialog(serverIndex, this, false, new AuthCallback() {
			@Override
			public void onResult(boolean success, String serverName, String host, String port) {
				TextView tvServer = (TextView) findViewById(R.id.text_server);
				ServerSettingsActivity.this.host = host;
				ServerSettingsActivity.this.port = port;
				ServerSettingsActivity.this.serverName = serverName;
				// A result with an empty serverName is a plain address and is shown as is. A named
				// server is masked one star per character, the same way onCreate does it.
				if (serverName.equals(""))
				{
					tvServer.setText(host);
				} else
				{
					tvServer.setText(host.replaceAll(".", "*"));
				}

				TextView tvPort = (TextView) findViewById(R.id.text_port);
				if (serverName.equals(""))
				{
					tvPort.setText(port);
				} else
				{
					tvPort.setText(port.replaceAll(".", "*"));
				}

				((TextView) findViewById(R.id.text_server_name)).setText(serverName);
			}
		});

		pcnDialog.show();
	}
}
