/*
 * Keeps a list of WAMP-CRA client connections indexed by an integer network id and runs server
 * operations over them. connect creates or reuses the connection at an index and reports the
 * session through an IdCallback. Each request method looks up the connection by that same index
 * and issues a named RPC call or topic subscription. A request method returns without any callback
 * when the index is past the end of the list, the slot is null, or the connection is not
 * connected. Replies arrive as JSON text and are parsed inside the CallHandler; errors from the
 * reply body, from parsing or from the transport go to the typed callback's failure method, so
 * connect must succeed on an index before requests on it have any effect.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.braranix.android.mobile_keyboard.MKApp;
import com.braranix.android.mobile_keyboard.model.Event;
import com.braranix.android.mobile_keyboard.model.User;
import com.braranix.android.mobile_keyboard.util.Utils;

import de.tavendo.autobahn.Wamp;
import de.tavendo.autobahn.WampCra;
import de.tavendo.autobahn.WampCraConnection;
import de.tavendo.autobahn.WampOptions;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation to work with wamp connections
 */
public class WampConnectionManager {

	/**
	 * The connection list starts empty, so every request method returns early until connect has
	 * filled a slot.
	 */
	public WampConnectionManager () {
	}

	//array of wamp connections
	private final ArrayList<WampCraConnection> connections = new ArrayList<WampCraConnection> (10);

	/**
	 * disconnects all connections and removes them from list
	 */
	public void disconnectAll() {
		// Only live connections are disconnected. Null padding slots are skipped.
		for (WampCra con : this.connections) {
			if (con != null && con.isConnected()) {
				con.disconnect();
			}
		}
		// Clearing happens after the loop, because removing inside the for-each would throw
		// ConcurrentModificationException. Afterwards every network id is out of range, so request
		// methods return early until connect runs again.
		this.connections.clear();
	}

	/**
	 * creates new or connects existing connection to server by address
	 * @param networkId - index of connection in list
	 * @param address - url address of server
	 * @param listener - callback for processing connection results
	 * @param actionId - identificator passed back to listener
	 */
	public void connect(final int networkId, String address, final IdCallback listener, final Integer actionId) {
		// networkId is both the list index and the id shown in the logs.
		Log.d("*** NetworkHandler", "connecting: " + address + " " + networkId);

		WampCraConnection connection = null;

		//if idx in bound of array - try to find connection, create it if not exists
		//if out of bounds - create it and add to array filling with nulls for intermediate values
		if (networkId >= connections.size()) {
			connection = new WampCraConnection();
			// The padding keeps list position equal to networkId. For example, with size 2 and
			// networkId 5, indices 2, 3 and 4 get null and the new connection lands at index 5, so
			// a later get(5) finds it.
			for (int i = connections.size(); i < networkId; i++) {
				connections.add(null);
			}
			connections.add(connection);
		}
		else {
			connection = connections.get(networkId);
			// A null slot left by earlier padding is filled in place with set, so the indices of
			// the other connections do not shift.
			if (connection == null) {
				connection = new WampCraConnection();
				connections.set(networkId, connection);
			}
		}

		// Both a freshly created object and one whose session has closed take this path, and the
		// same connection object is reused for the reconnect instead of being replaced in the
		// list.
		if (!connection.isConnected()) {
			//set limits for payload size and tcp options
			WampOptions options = new WampOptions();
			// Frame and message payload limits are both set to 256000. Replies larger than these
			// library limits are not accepted by the connection.
			options.setMaxFramePayloadSize(256000);
			options.setMaxMessagePayloadSize(256000);
			options.setReceiveTextMessagesRaw (true);
			// TCP_NODELAY disables Nagle's algorithm, so small RPC frames are sent without waiting
			// to be batched.
			options.setTcpNoDelay(true);
			//create connection by given address
			connection.connect(address, new Wamp.ConnectionHandler() {

				@Override
				public void onOpen() {
					Log.d("*** NetworkHandler", "connected!");
				}

				@Override
				public void onWelcome(String sessionId) {
					Log.d("*** NetworkHandler", "welcome!");
					if (listener != null) {
						listener.onConnected(actionId, sessionId);
					}
				}

				@Override
				public void onClose(int code, String reason) {
					Log.d("*** NetworkHandler", "disconnected! reason: " + reason);
					if (listener != null) {
						listener.onDisconnected(actionId);
					}
				}
			}, options, null);
		} else {
			Log.i("*** NetworkHandler", "Already connected: " + networkId);
			// On this path the listener receives actionId with a null session id. Only the
			// welcome path passes a real session id.
			if (listener != null) {
				listener.onConnected(actionId, null);
			}
		}
	}

	/**
	 * remove connection from array and reindex other
	 * @param networkId - id
	 */
	public void remove(int networkId)
	{
		// ArrayList.remove(int) shifts every later connection down by one. After remove(1), the
		// connection that was at id 2 answers to id 1, so callers that hold ids must renumber. The
		// connection is not disconnected here, and an id outside the list throws
		// IndexOutOfBoundsException.
		connections.remove(networkId);
	}

	/**
	 * Tells is connection for given id is really present and connected
	 * @param networkId - id
	 * @return true if connection aviable 
	 */
	public boolean isConnected(int networkId) {
		boolean ret = false;
		try {
			// Any id outside 0..size-1 throws IndexOutOfBoundsException, which is caught below.
			// That case and a null padding slot both leave ret false.
			ret = connections.get(networkId) != null && connections.get(networkId).isConnected();
		} catch (IndexOutOfBoundsException e) {
		}
		return ret;
	}

	/**
	 * disconnect with given id
	 * @param networkId - id
	 */
	public void disconnect(int networkId)
	{
		Log.i("*** NetworkHandler", "Network stopped " + networkId);

		// The connection object stays in its slot after disconnecting, so a later connect with the
		// same id reconnects that object rather than creating a new one.
		if (networkId >= connections.size()) {
			Log.i("*** NetworkHandler", "Wrong idx in stop");
			return;
		}
		WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			Log.d("*** NetworkHandler", "Actual connection present, disconnecting");
			repo.disconnect();
		}
	}

	/**
	 * Calls the Signup RPC and turns its JSON reply into a User through Utils.parseUser. The User
	 * reaches onUserSelected; every other outcome goes to onFailure.
	 */
	public void signup(final int networkId, final Context context, String login, String password, String email, String phone,
					   final Integer userTypeId, String firstname, String lastname, String locale, final UserSelectCallback callback){

		// Ids past the end of the list return with no callback at all, so the caller hears
		// nothing. The same silent return happens when the slot is null or not connected, and
		// every request method below follows this pattern.
		if (networkId >= this.connections.size()) {
			return;
		}
		
		WampCraConnection connection = this.connections.get(networkId);
		if (connection != null && connection.isConnected()) {
			connection.call("Signup", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					User user = null;
					try {
						JSONObject value = new JSONObject((String)returnValue);
						// The "error" value may be plain text or JSON text holding a "message".
						// When Utils.isValidJson accepts it and the object has "message", that
						// inner text replaces the raw value. For example,
						// {"error":"{\"message\":\"taken\"}"} ends as onFailure(null, "taken"),
						// while {"error":"taken"} passes "taken" through as it is.
						if (value.has("error")) {
							String msg = value.getString("error");
							if (Utils.isValidJson(msg)) {
								JSONObject errValue = new JSONObject(msg);
								if (errValue.has("message")) {
									msg = errValue.getString("message");
								}
							}
                            if (callback != null) {
                                callback.onFailure(null, msg);
                            }
						}
						else {
							// Parsing uses the application-wide MKApp.context rather than the
							// context argument, together with networkId. A null User means the
							// reply could not be turned into a user and is reported with an empty
							// message.
							user = Utils.parseUser(MKApp.context, networkId, (String)returnValue);
							if (user == null) {
                                if (callback != null) {
                                    callback.onFailure(null, "");
                                }
							}
							else {
                                if (callback != null) {
                                    callback.onUserSelected(user);
                                }
							}
						}
					}
					catch (Exception ex) {
                        // Any exception ends in onFailure(null, "") with no detail. Examples are a
                        // reply that is not JSON, or a ClassCastException when the result is not a
                        // String.
                        if (callback != null) {
                            callback.onFailure(null, "");
                        }
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					// A transport or RPC error passes the server's error URI and description
					// straight through to onFailure.
					Log.d("*** NetworkHandler", "error = " + errorUri);
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			}, login, password, Utils.getDeviceName(context), phone, userTypeId, firstname, lastname, locale);			
		}
	}

	/**
	 * Retrieve user balance info from server and pass it into callback
	 * @param networkId - network id
	 * @param callback - callback
	 */
	public void getBalance(int networkId, final LoadCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		// The lookup checks only the upper bound. Past that, a null slot or a closed connection
		// makes the call a silent no-op, as in signup.
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			repo.call("GetBalance", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					final ArrayList<PanelItem> values = new ArrayList<PanelItem> ();
					try {
						PanelItem thisBalanceEntry;
						JSONArray subValues;
						JSONObject value = new JSONObject((String)returnValue);
						// optString returns "" when the key is absent, so this branch runs only
						// for a present, non-empty error. If "error" holds a JSON object rather
						// than a string, optString returns its text form, which also starts with
						// "{". A brace value is parsed for "message"; an empty message gives
						// onError(null, null), and any other value is passed through as the
						// message.
						String err = value.optString("error");
						if (err != null && !err.equals("")) {
							if (err.startsWith("{")) {
								String msg = new JSONObject(err).optString("message");
								if (msg != null && !msg.equals("")) {
									if (callback != null) {
										callback.onError(null, msg);
									}
								}
								else {
									if (callback != null) {
										callback.onError(null, null);
									}
								}
							}
							else {
								if (callback != null) {
									callback.onError(null, err);
								}
							}
							return;
						}
						if (value.has("error")) {
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onError(code, msg);
							}
							return;
						}
						
						// getJSONArray throws when "bal" is missing, so such a reply ends in
						// onError(null, ""). An empty array instead yields onLoaded with an empty
						// list.
						subValues = value.getJSONArray("bal");
						if (subValues != null && subValues.length() > 0) {
							for (int ii=0; ii < subValues.length(); ii++) {
								JSONObject subValue = subValues.getJSONObject(ii);
								thisBalanceEntry = new PanelItem();
								// Only cn and sum are required. cur, dscr, perc and mid are
								// optional: cur and dscr fall back to "", perc to NaN (which stays
								// NaN after the float cast), and mid to 0.
								thisBalanceEntry.title = subValue.getString("cn");
								// sum is read as a double and narrowed to float, so large or very
								// precise balances lose precision.
								thisBalanceEntry.weight = (float)subValue.getDouble("sum");
								thisBalanceEntry.iconUrl = subValue.optString("cur");
								thisBalanceEntry.label = subValue.optString("dscr");
								thisBalanceEntry.scale = (float)subValue.optDouble("perc");
								thisBalanceEntry.index = subValue.optInt("mid");
								values.add(thisBalanceEntry);
							}
						}						
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onError(null, "");
						}
						return;
					}
					if (callback != null) {
						// onLoaded runs outside the try, so an exception thrown by the callback
						// itself is not caught here.
						callback.onLoaded(values);
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onError(errorUri, errorDesc);
					}
				}
			});
		}
	}
	
	/*
	 * read version for images and help text on server
	 */
	public void getDataVersion(int networkId, final StatusCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// GetDataVersion takes no arguments. Its reply must carry imageVersion and helpVersion
			// as strings.
			repo.call("GetDataVersion", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					try {
						JSONObject value = new JSONObject((String)returnValue);
						
						String err = value.optString("error");
						if (err != null && !err.equals("")) {
							if (callback != null) {
								// Every failure, including a server error, malformed JSON or a
								// missing version field, collapses into onFailure with no detail.
								callback.onFailure();
							}
							return;
						}
						
						// Both version fields are required, and a missing one throws into the
						// catch. onStatus below is called without a null check, so with a null
						// callback the resulting NullPointerException also lands in the catch,
						// which then does nothing.
						String imgVersion = value.getString("imageVersion");
						String helpVersion = value.getString("helpVersion");
						callback.onStatus(imgVersion, helpVersion);
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure();
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
		}
	}
	
	/*
	 * get help text from server
	 */
	public void getHelpText(int networkId, final SubmitCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// GetHelpText takes no arguments. Any non-empty error in the reply becomes onFailure
			// with no detail.
			repo.call("GetHelpText", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					try {
						JSONObject value = new JSONObject((String)returnValue);
						
						String err = value.optString("error");
						if (err != null && !err.equals("")) {
							if (callback != null) {
								callback.onFailure();
							}
							return;
						}
						
						// Each language key is optional and arrives as "" when absent. A reply
						// with no help texts therefore still reaches onSubmitted, with six empty
						// strings in the order en, ru, es, uk, pt, fr.
						String helpTextEn = value.optString("helpText-en"); 
						String helpTextRu = value.optString("helpText-ru");
						String helpTextEs = value.optString("helpText-es");
						String helpTextUk = value.optString("helpText-uk");
						String helpTextPt = value.optString("helpText-pt");
                        String helpTextFr = value.optString("helpText-fr");
						
						// onSubmitted has no null check; with a null callback the exception is
						// caught, and the catch skips onFailure.
						callback.onSubmitted(helpTextEn, helpTextRu, helpTextEs, helpTextUk, helpTextPt, helpTextFr);
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure();
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
		}
	}
	
	/*
	 * read image text from server
	 */
	public void getImageText(int networkId, final DismissCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			repo.call("GetImageText", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					try {
						JSONObject value = new JSONObject((String)returnValue);
						
						// Unlike getBalance, any non-empty error, whether plain text or JSON,
						// becomes onFailure with no message or code.
						String err = value.optString("error");
						if (err != null && !err.equals("")) {
							if (callback != null) {
								callback.onFailure();
							}
							return;
						}
						
						String imageText = value.getString("imageText");
						// A missing imageText throws and ends in onFailure.
						callback.onImageText(imageText);
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure();
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure();
					}
				}
			});
		}
	}

	/*
	 * read panel state info from server
	 * panelId - id of panel
	 */
	public void getPanelState(int networkId, String panelId, Integer groupId, final OperationCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// The call sends panelId and groupId. The reply is a JSON object whose panel state
			// sits under "st", with the group and its zones nested under "st.gr".
			repo.call("GetPanelState", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					Log.d("*** NetworkHandler", "Panel: " + returnValue);
					// info is filled step by step, and outputGroup starts null and is set only
					// once "gr" is reached. Any exception before onSuccess discards info
					// completely, so the callback never sees a partial state.
					final DeviceState info = new DeviceState();
					info.outputGroup = null;
					try {
						JSONArray subValues;
						JSONObject subValue;
						JSONObject value = new JSONObject((String)returnValue);
						String err = value.optString("error");
						if (err != null && !err.equals("")) {
							if (err.startsWith("{")) {
								String msg = new JSONObject(err).optString("message");
								if (msg != null && !msg.equals("")) {
									if (callback != null) {
										callback.onError(null, msg);
									}
								}
								else {
									if (callback != null) {
										callback.onError(null, null);
									}
								}
							}
							else {
								if (callback != null) {
									callback.onError(null, err);
								}
							}
							return;
						}
						if (value.has("error")) {
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onError(code, msg);
							}
							return;
						}
						
						// From here on, value refers to the nested "st" object. A reply without
						// "st" throws and ends in onError(null, "").
						value = value.getJSONObject("st");

						// sgn is narrowed to a byte, so values outside -128..127 wrap around. For
						// example, 300 becomes 44.
						info.mode = (byte) value.getInt("sgn");

						//Parsing outputs
						subValues = value.optJSONArray("op");
						// Outputs are optional because optJSONArray returns null when "op" is
						// absent. In that case, or with an empty array, info.outputs is not
						// assigned here.
						if (subValues != null && subValues.length() > 0) {
							info.outputs = new ArrayList<OutputEntry>();
							OutputEntry output;
							for (int ii = 0; ii < subValues.length(); ii++)
							{
								subValue = subValues.getJSONObject(ii);
								output = new OutputEntry();
								// Server output ids are shifted down by one, so id 1 becomes
								// output index 0.
								output.id = subValue.getInt("id") - 1;
								String nm = subValue.getString("nm");
								if (nm != null) {
									// Each occurrence of "&quo" becomes a double quote. For
									// example, a&quob turns into a"b; the same replacement is
									// applied to every name read below.
									nm = nm.replace("&quo", "\"");
								}
								output.name = nm;
								int state;
								//try parsing state. In case any exception just default to zero
								try {
									state = subValue.getInt("st");
								} catch (Exception ex) {
									state = 0;
								}
								output.state = state;
								info.outputs.add(output);
							}
						}

						// "cmd" is required, unlike "op". A reply without it throws, and the whole
						// panel state fails with onError(null, "").
						subValues = value.getJSONArray("cmd");
						if (subValues != null && subValues.length() > 0) {
							info.commands = new ArrayList<CommandIcon>();
							CommandIcon command;
							for (int ii = 0; ii < subValues.length(); ii++)
							{
								subValue = subValues.getJSONObject(ii);
								command = new CommandIcon();
								// id is stored as command and clr as subcommand; both are required
								// integers.
								command.command = subValue.getInt("id");
								command.subcommand = subValue.getInt("clr");
								command.name = subValue.getString("nm");
								if (command.name != null) {
									command.name = command.name.replace("&quo", "\"");
								}
								info.commands.add(command);
							}
						}
						
						info.name = value.getString("pnl");
						// Each flag is true only for the exact value 1, so 0, 2 or any other
						// integer gives false.
						info.armed = (value.getInt("bPow") == 1) ? true : false;
						info.ready = (value.getInt("tst") == 1) ? true : false;
						info.online = (value.getInt("mPow") == 1) ? true : false;
						info.type = value.getInt("pnlTp");
						// tp is stored as address and ver as serial. Both default to "" when
						// absent, so the null check here always finds a string.
						info.address = value.optString("tp");
						if (info.address != null) {
							info.address = info.address.replace("&quo", "\"");
						}
						info.serial = value.optString("ver");
						
						// value now points at the nested "gr" object, so the reads below are
						// relative to the group rather than to "st".
						value = value.getJSONObject("gr");
						
						// grd is read before outputGroup is created. grd == 1 sets enabled, and
						// adr is stored as status.
						int active = value.getInt("grd");
						info.outputGroup = new OutputGroup();
						info.outputGroup.id = value.getInt("id");
						info.outputGroup.status = value.getString("adr");
						if (info.outputGroup.status != null) {
							info.outputGroup.status = info.outputGroup.status.replace("&quo", "\"");
						}
						info.outputGroup.enabled = (active == 1) ? true : false;
						info.outputGroup.name = value.getString("nm");
						if (info.outputGroup.name != null) {
							info.outputGroup.name = info.outputGroup.name.replace("&quo", "\"");
						}
						
						info.outputGroup.items = null;
						
						// "zn" is required even when it is empty. With an empty array, items stays
						// null rather than becoming an empty list.
						subValues = value.getJSONArray("zn");
						if (subValues != null && subValues.length() > 0) {
							info.outputGroup.items = new ArrayList<ZoneEntry>();
							ZoneEntry zone;
							for (int ii=0; ii < subValues.length(); ii++) {
								subValue = subValues.getJSONObject(ii);
								zone = new ZoneEntry();
								zone.id = subValue.getInt("id");
								// tp and sgn are optional and default to 0, while id, st and nm
								// are required and throw when missing.
								zone.type = subValue.optInt("tp");
								zone.state = subValue.getInt("st");
								zone.name = subValue.getString("nm");
								zone.alarmState = subValue.optInt("sgn");
								if (zone.name != null) {
									zone.name = zone.name.replace("&quo", "\"");
								}
								info.outputGroup.items.add(zone);
							}
						}
					}
					catch (Exception ex) {
						// This catch handles any missing required field or bad type anywhere in
						// the reply and reports onError(null, "").
						if (callback != null) {
							callback.onError(null, "");
						}
						return;
					}
					if (callback != null) {
						callback.onSuccess(info);
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onError(errorUri, errorDesc);
					}
				}
			}, panelId, groupId);
		}
	}

	/**
	 * Calls GetPanelGroups and returns six parallel lists with one entry per panel, in reply
	 * order. Index i in each list describes the same panel.
	 */
	public void getPanelGroups(int networkId, final DataCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			repo.call("GetPanelGroups", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue)
				{
					Log.i("*** NetworkHandler", "Result " + returnValue);
					final ArrayList<Integer> active = new ArrayList<Integer>(10);
					final ArrayList<Integer> groupIds = new ArrayList<Integer>(10);
					final ArrayList<String> panelIds = new ArrayList<String>(10);
					final ArrayList<String> panelNames = new ArrayList<String>(10);
					final ArrayList<String> panelAddresses = new ArrayList<String>(10);
					final ArrayList<ArrayList<Integer>> alarmGroups = new ArrayList<ArrayList<Integer>>(10);
					try {
						JSONObject value = new JSONObject((String)returnValue);
						// All error handling sits inside has("error"), so a reply without the key
						// goes straight to parsing. A non-empty error is decoded the same way as
						// in getBalance, but reported through onFailure.
						if (value.has("error")) {
							String err = value.optString("error");
							if (err != null && !err.equals("")) {
								if (err.startsWith("{")) {
									String msg = new JSONObject(err).optString("message");
									if (msg != null && !msg.equals("")) {
										if (callback != null) {
											callback.onFailure(null, msg);
										}
									}
									else {
										if (callback != null) {
											callback.onFailure(null, null);
										}
									}
								}
								else {
									if (callback != null) {
										callback.onFailure(null, err);
									}
								}
								return;
							}
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onFailure(code, msg);
							}
							return;
						}
						
						// "pnls" is required. An empty array gives onDataLoaded with six empty
						// lists.
						JSONArray panels = value.getJSONArray("pnls");
						JSONObject panel;
						int _active;
						int groupId;
						String panelId;
						for (int ii=0; ii < panels.length(); ii++) {
							panel = panels.getJSONObject(ii);
							// grd, gr and id are required for every panel; one incomplete panel
							// fails the whole call with onFailure(null, "").
							_active = panel.getInt("grd");
							groupId = panel.getInt("gr");
							panelId = panel.getString("id");
							active.add(_active);
							groupIds.add(groupId);
							panelIds.add(panelId);
							// An alarm list is added for every panel, left empty when "alarmzn" is
							// absent, so alarmGroups stays aligned with the other lists. An entry
							// that is not an integer becomes -1.
							ArrayList<Integer> alarmList = new ArrayList<Integer>();
							alarmGroups.add(alarmList);
							JSONArray alarmArray = panel.optJSONArray("alarmzn");
							if (alarmArray != null) {
								for (int jj = 0; jj < alarmArray.length(); jj++) {
									alarmList.add(alarmArray.optInt(jj, -1));
								}
							}

							// nm and adr default to "" when absent, so a panel without a name
							// still keeps its place in every list.
							String pnm = panel.optString("nm");
							String adr = panel.optString("adr");
							if (pnm != null) {
								pnm = pnm.replace("&quo", "\"");
							}
							if (adr != null) {
								adr = adr.replace("&quo", "\"");
							}
							panelNames.add(pnm);
							panelAddresses.add(adr);
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure(null, "");
						}
						return;
					}
					if (callback != null) {
						callback.onDataLoaded(panelIds, groupIds, active, panelNames, panelAddresses, alarmGroups);
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc)
				{
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			});
		}
	}
	
	/*
	 * read events list from server
	 * panelId - id of panel
	 * groupId - id of group
	 * from - period start date
	 * to - period end date
	 * callback
	 */
	public void getEvents(int networkId, String panelId, Integer groupId, long from, long to, Integer max, boolean unreadOnly, final EventsCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// Arguments are sent in the order panelId, groupId, from, to, max, followed by
			// unreadOnly encoded as 1 or 0.
			repo.call("GetEvents", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					Log.i("*** NetworkHandler", "Result: " + returnValue);
					// events is assigned only after the error checks, and every earlier exit
					// returns, so it is always set when onEventsLoaded runs.
					final ArrayList<Event> events;
					try {
						JSONObject evnData;
						JSONObject value = new JSONObject((String)returnValue);
						if (value.has("error")) {
							String err = value.optString("error");
							if (err != null && !err.equals("")) {
								if (err.startsWith("{")) {
									String msg = new JSONObject(err).optString("message");
									if (msg != null && !msg.equals("")) {
										if (callback != null) {
											// Errors and notices for events all go through
											// onMessage, which takes a code and a message like the
											// failure methods elsewhere.
											callback.onMessage(null, msg);
										}
									}
									else {
										if (callback != null) {
											callback.onMessage(null, null);
										}
									}
								}
								else {
									if (callback != null) {
										callback.onMessage(null, err);
									}
								}
								return;
							}
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onMessage(code, msg);
							}
							return;
						}
						
						// "evn" is required, and an empty array gives onEventsLoaded with an empty
						// list. Every event field is also required, so one incomplete entry fails
						// the whole batch with onMessage(null, null).
						JSONArray evns = value.getJSONArray("evn");
						Event event;
						events = new ArrayList<Event>();
						if (evns != null && evns.length() > 0) {
							for (int ii=0; ii < evns.length(); ii++) {
								evnData = evns.getJSONObject(ii);
								event = new Event();
								event.pannel = evnData.getString("pnl");
								event.group = evnData.getInt("gr");
								event.zone = evnData.getInt("zn");
								event.message = evnData.getString("msg");
								event.date = evnData.getString("dt");
								event.type = evnData.getInt("tEvt");
								// tEvt is an integer type while mEvt is kept as a string; dt stays
								// an unparsed string.
								event.msgType = evnData.getString("mEvt");
								events.add(event);
							}
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onMessage(null, null);
						}
						return;
					}
					if (callback != null) {
						callback.onEventsLoaded(events);
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onMessage(errorUri, errorDesc);
					}
				}
			}, panelId, groupId, from, to, max, (unreadOnly ? 1 : 0));
		}
	}

	/**
	 * read current subscriptions for user. 
	 * panelId - panel id
	 */
	public void getCurrentSubscriptions(int networkId, String panelId, Integer groupId, final ListCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}

		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			repo.call("GetCurrentSubscriptions", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					ArrayList<EventItem> subscriptions;
					try {
						// subscriptions stays null unless "subLst" has at least one entry. For an
						// empty subscription list, onListLoaded receives null rather than an empty
						// list.
						subscriptions = null;
						JSONObject eventData;
						JSONObject value = new JSONObject((String)returnValue);
						if (value.has("error")) {
							String err = value.optString("error");
							if (err != null && !err.equals("")) {
								if (err.startsWith("{")) {
									String msg = new JSONObject(err).optString("message");
									if (msg != null && !msg.equals("")) {
										if (callback != null) {
											callback.onFailure(null, msg);
										}
									}
									else {
										if (callback != null) {
											callback.onFailure(null, null);
										}
									}
								}
								else {
									if (callback != null) {
										callback.onFailure(null, err);
									}
								}
								return;
							}
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onFailure(code, msg);
							}
							return;
						}
						
						// "subLst" is required; a reply without it ends in onFailure(null, null).
						JSONArray evns = value.getJSONArray("subLst");
						if (evns != null && evns.length() > 0) {
							EventItem subscription;
							int eventType;
							int state;
							String text;
							int colorType;
							subscriptions = new ArrayList<EventItem>();
							for (int ii=0; ii < evns.length(); ii++) {
								eventData = evns.getJSONObject(ii);
								eventType = eventData.getInt("sub");
								state = eventData.getInt("st");
								text = eventData.optString("nm");
								colorType = eventData.optInt("clr");
								
								subscription = new EventItem();
								subscription.eventType = eventType;
								// Only st == 1 marks a subscription active. nm defaults to "" and
								// clr to 0 when absent.
								subscription.active = (state == 1) ? true : false;
								subscription.text = text;
								if (subscription.text != null) {
									subscription.text = subscription.text.replace("&quo", "\"");
								}
								subscription.colorType = colorType;
								subscriptions.add(subscription);
							}
						}
										
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure(null, null);
						}
						return;
					}
					if (callback != null) {
						callback.onListLoaded(subscriptions);
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			}, panelId, groupId);
		}
	}
	
	/**
	 * Change user password on server.
	 * login - login of user
	 * reset - sends "forced" reason to server when set
	 * callback
	 */
	public void changePassword(int networkId, String login, String oldPass, String newPass, Boolean reset, final UserCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		String reason = "";
		// reset is unboxed here, so a null Boolean throws NullPointerException before any network
		// call. A true value sends "forced" as the reason, and any other value sends "".
		if (reset.booleanValue()) {
			reason = "forced";
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			repo.call("ChangePassword", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					
					// The reply is first tried as a User. Only when parseUser returns null is the
					// text inspected for an error.
					final User user = Utils.parseUser(MKApp.context, networkId, (String) returnValue);
					
					if (user == null){
						// something wrong - may be error coming from server		
						try {
							JSONObject value = new JSONObject((String)returnValue);
							if (value.has("error")) {
								String msg = value.optString("error");
								if (msg != null && !msg.equals("")) {
									// A brace value is parsed for "message", and an empty message
									// gives onFailure(null, null). Any other non-empty value is
									// passed on as the message.
									if (msg.startsWith("{")) {
										String msg2 = new JSONObject(msg).optString("message");
										if (msg2 != null && !msg2.equals("")) {
											if (callback != null) {
												callback.onFailure(null, msg2);
											}
										}
										else {
                                            if (callback != null) {
                                                callback.onFailure(null, null);
                                            }
										}
									}
									else {
										if (callback != null) {
											callback.onFailure(null, msg);
										}
									}
									return;
								}
								JSONObject errValue = new JSONObject(value.getString("error"));
								if (errValue.has("code")) {
									int code = errValue.getInt("code");
									if (code == 25) {
										String msg2 = errValue.getString("message");
										if (callback != null) {
											callback.onFailure(Integer.toString(code), msg2);
										}
										return;
									}
								}
							}
						}
						catch (Exception e) {}

                        // Every path that does not return above ends here in onFailure(null,
                        // null). That includes a reply with no error key and any exception
                        // swallowed by the empty catch.
                        if (callback != null) {
                            callback.onFailure(null, null);
                        }
					}
					else {

						if (callback != null) {
							callback.onUserLoaded(user);
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						// Unlike most calls in this class, transport errors here drop the URI and
						// description.
						callback.onFailure(null, null);
					}
				}
			}, login, oldPass, "1232441241", reason);
		}
		
	}
	
	/*
	 * select panel events for notification on server and report result to callback
	 */
	public void selectPanelEventsForNotify(int networkId, String panelId, Integer groupId, String value, final FeedbackCallback callback)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// The call sends panelId, groupId and the value string. The reply must carry a boolean
			// "success".
			repo.call("SelectPanelEventsForNotify", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					try {
						JSONObject value = new JSONObject((String)returnValue);
						// "success" is required, and a missing or non-boolean value throws and
						// reports onFailure(null, null).
						boolean success = value.getBoolean("success");
						if (success) {
							// onSuccess is the success signal here. callback is used without a null
							// check, and with a null callback the exception ends in the catch,
							// which then does nothing.
							callback.onSuccess();
						}
						else {
							callback.onFailure(null, null);
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure(null, null);
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			}, panelId, groupId, value);
		}
	}
	
	//register for events and delegate them to callback 
	public void subscribePanelEvent(int networkId, final EventCallback listener, final Integer id)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// Events are forwarded unparsed as Object, tagged with the caller's id and the topic
			// URI. This lets a listener shared between subscriptions tell them apart.
			repo.subscribe("PanelEvent", Object.class, new Wamp.EventHandler() {
				
				@Override
				public void onEvent(String topicUri, Object event) {
					if (listener != null) {
						listener.onEvent(id, topicUri, event);
					}
				}
			});
		}
	}
	
	/*
	 * register for user refresh events and delegate them to callback
	 */
	public void subscribeRefreshUser(int networkId, final EventCallback listener, final Integer id)
	{
		if (networkId >= this.connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// Uses the same forwarding as subscribePanelEvent, on the RefreshUser topic. A single
			// EventCallback can serve both methods and branch on id or topicUri.
			repo.subscribe("RefreshUser", Object.class, new Wamp.EventHandler() {
				
				@Override
				public void onEvent(String topicUri, Object event) {
					if (listener != null) {
						listener.onEvent(id, topicUri, event);
					}
				}
			});
		}
	}
	
	/*
	 * register push token on server, result is ignored
	 */
	public void pushRegistration(int netId, String token)
	{
		if (netId >= connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(netId);
		if (repo != null && repo.isConnected()) {
			// Both handlers are empty, so the caller never learns whether registration succeeded.
			// The arguments are 0 followed by the token.
			repo.call("PushRegistration", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
				}

				@Override
				public void onError(String errorUri, String errorDesc) {
					
				}
			}, 0, token);
		}
	}

	public void pushTestRegistration(int netId)
	{
		if (netId >= connections.size()) {
			return;
		}

		final WampCra repo = connections.get(netId);
		if (repo != null && repo.isConnected()) {
			// Uses the same PushRegistration RPC, with 1 as the first argument and a fixed token
			// string in place of a caller-supplied one. Its result is also ignored.
			repo.call("PushRegistration", String.class, new Wamp.CallHandler() {

				@Override
				public void onResult(Object returnValue) {
				}

				@Override
				public void onError(String errorUri, String errorDesc) {

				}
			}, 1, "123");
		}
	}

	/*
	 * execute remote control command on server, pass parsed response and its raw text to callback
	 */
	public void remoteControl(int netId, int command, String panelId, Integer groupId, int value, final PickerCallback callback)
	{
		if (netId >= connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(netId);
		if (repo != null && repo.isConnected()) {
			// Arguments are sent in the order command, panelId, groupId, value.
			repo.call("RemoteControl", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					Log.i("*** NetworkHandler", "Command response: " + returnValue);
					final SensorRecord cResponse = new SensorRecord();
					try {
						JSONObject value = new JSONObject((String)returnValue);
						// Only the presence of the key is checked. Its value must parse as a JSON
						// object with "message" and "code", or the catch reports onError(null,
						// null).
						if (value.has("error")) {
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onError(code, msg);
							}
							return;
						}
						
						// The reply fields are stored under the SensorRecord names as they
						// stand. Any missing one throws and yields onError(null, null).
						cResponse.title = value.getString("pn");
						cResponse.width = value.getInt("gr");
						cResponse.height = value.getInt("num");
						cResponse.type = value.getInt("cmd");
						cResponse.url = value.getString("desc");
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onError(null, null);
						}
						return;
					}
					if (callback != null) {
						// The callback receives both the parsed SensorRecord and the raw reply
						// text, so it can read fields that the record does not hold.
						callback.onCommandResult(cResponse, (String)returnValue);
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onError(errorUri, errorDesc);
					}
				}
			}, command, panelId, groupId, value);
		}
	}

	/*
	 * notify server that technique is on panel
	 */
	public void techniqueOnPanel(int netId, String panelId, Integer minutes, final ErrorCallback callback)
	{
		if (netId >= connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(netId);
		if (repo != null && repo.isConnected()) {
			// Sends panelId and minutes. The reply is checked only for an "error" key; any other
			// content counts as success.
			repo.call("TechniqueOnPanel", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					Log.i("*** NetworkHandler", "Tech on panel: " + returnValue);
					try {
						JSONObject value = new JSONObject((String)returnValue);
						if (value.has("error")) {
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onError(code, msg);
							}
						}
						else {
							if (callback != null) {
								callback.onSuccess();
							}
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							// A reply that is not valid JSON still counts as success via onSuccess.
							// Only an explicit error object or a transport error reports failure.
							callback.onSuccess();
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					Log.e("*** NetworkHandler", "Tech on panel error: " + errorUri + " " + errorDesc);
					if (callback != null) {
						callback.onError(errorUri, errorDesc);
					}
				}
			}, panelId, minutes);
		}
	}

	/*
	 * notify server that technique left panel
	 */
	public void techniqueLeftPanel(int netId, String panelId, final ErrorCallback callback)
	{
		if (netId >= connections.size()) {
			return;
		}
		
		final WampCra repo = connections.get(netId);
		if (repo != null && repo.isConnected()) {
			// Mirrors techniqueOnPanel with panelId as the only argument, including the rule that
			// a reply that cannot be parsed counts as success.
			repo.call("TechniqueLeftPanel", String.class, new Wamp.CallHandler() {
				
				@Override
				public void onResult(Object returnValue) {
					Log.i("*** NetworkHandler", "Tech left panel: " + returnValue);
					try {
						JSONObject value = new JSONObject((String)returnValue);
						if (value.has("error")) {
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);
							
							if (callback != null) {
								callback.onError(code, msg);
							}
						}
						else {
							if (callback != null) {
								callback.onSuccess();
							}
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onSuccess();
						}
					}
				}
				
				@Override
				public void onError(String errorUri, String errorDesc) {
					Log.e("*** NetworkHandler", "Tech left panel error: " + errorUri + " " + errorDesc);
					if (callback != null) {
						callback.onError(errorUri, errorDesc);
					}
				}
			}, panelId);
		}
	}

	/**
	 * Asks server to clear notifications of user
	 *
	 * @param networkId - index of connection
	 * @param callback - returns result of operation
	 */
	public void clearUserNotifications(int networkId, final ResultCallback callback)
	{
		if (networkId >= connections.size()) {
			return;
		}

		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// The RPC is sent with no arguments. The reply must carry a boolean "success".
			repo.call("ClearUserNotifications", String.class, new Wamp.CallHandler() {

				@Override
				public void onResult(Object returnValue) {
					try {
						JSONObject value = new JSONObject((String)returnValue);
						boolean success = value.getBoolean("success");
						if (callback != null) {
							if (success) {
								// onSuccess means the server returned success true. Every
								// failure, including a missing "success", goes to onFailure, with
								// the uri and description only when the transport failed.
								callback.onSuccess();
							}
							else {
								callback.onFailure(null, null);
							}
						}
					}
					catch (Exception e) {
						if (callback != null) {
							callback.onFailure(null, null);
						}
					}
				}

				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			});
		}
	}

	/**
	 * Calls SetUserPreferences with the fixed arguments "dummy" and 0, and reports the server's
	 * success flag the same way as clearUserNotifications.
	 */
	public void setUserPreferences(int networkId, final ResultCallback callback)
	{
		if (networkId >= connections.size()) {
			return;
		}

		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			repo.call("SetUserPreferences", String.class, new Wamp.CallHandler() {

				@Override
				public void onResult(Object returnValue) {

					try {
						JSONObject value = new JSONObject((String)returnValue);
						// A missing or non-boolean "success" throws into the catch, which reports
						// onFailure(null, null).
						boolean success = value.getBoolean("success");
						if (callback != null) {
							if (success) {
								callback.onSuccess();
							}
							else {
								callback.onFailure(null, null);
							}
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure(null, null);
						}

					}
				}

				@Override
				public void onError(String errorUri, String errorDesc) {
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			}, "dummy", 0);
		}
	}

	/**
	 * Calls alarm button check on server and reports result to callback
	 * @param networkId
	 * @param panelId
	 * @param userId
	 * @param zone
	 * @param callback
	 */
	public void checkAlarmBtn(int networkId, String panelId, Integer userId, Integer zone, final ActionCallback callback)
	{
		if (networkId >= connections.size()) {
			return;
		}

		final WampCra repo = connections.get(networkId);
		if (repo != null && repo.isConnected()) {
			// Arguments are sent in the order panelId, userId, zone.
			repo.call("CheckAlarmBtn", String.class, new Wamp.CallHandler() {

				@Override
				public void onResult(Object returnValue) {
					Log.d("*** NetworkHandler", "CheckAlarm: " + returnValue);
					try {
						JSONObject value = new JSONObject((String)returnValue);
						// Error decoding matches getBalance, but results are routed to onFailure:
						// a brace value yields its "message", and an empty one yields null.
						String err = value.optString("error");
						if (err != null && !err.equals("")) {
							if (err.startsWith("{")) {
								String msg = new JSONObject(err).optString("message");
								if (msg != null && !msg.equals("")) {
									if (callback != null) {
										callback.onFailure(null, msg);
									}
								}
								else {
									if (callback != null) {
										callback.onFailure(null, null);
									}
								}
							}
							else {
								if (callback != null) {
									callback.onFailure(null, err);
								}
							}
							return;
						}

						if (value.has("error")) {
							JSONObject errValue = new JSONObject(value.getString("error"));
							String msg = errValue.getString("message");
							String code = errValue.getString("code");
							Log.i("*** NetworkHandler", "msg: " + msg);

							if (callback != null) {
								callback.onFailure(code, msg);
							}
							return;
						}
					} catch (Exception e) {
						if (callback != null) {
							// A reply that is not JSON counts as a failure here, with an empty
							// message.
							callback.onFailure(null, "");
						}
						return;
					}

					if (callback != null) {
						// onSuccess is the success signal. Any reply without a non-empty error,
						// even one with no other fields, counts as success.
						callback.onSuccess();
					}
				}

				@Override
				public void onError(String errorUri, String errorDesc) {
					Log.d("*** NetworkHandler", "CheckAlarm error: " + errorUri + " " + errorDesc);
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			}, panelId, userId, zone);
		}
	}

	/**
	 * Use generate nonce function from server to authentification and pass it to callback
	 * @param networkId
	 * @param context
	 * @param login
	 * @param callback
	 */
	public void generateNonce(int networkId, final Context context, String login, final MessageCallback callback) {

		if (networkId >= this.connections.size()) {
			return;
		}

		WampCraConnection connection = this.connections.get(networkId);
		if (connection != null && connection.isConnected()) {
			// Requests a nonce for the login, decoding errors the same way as signup. The context
			// parameter is not used on this path.
			connection.call("GenerateNonce", String.class, new Wamp.CallHandler() {

				@Override
				public void onResult(Object returnValue) {
					try {
						JSONObject value = new JSONObject((String)returnValue);
						if (value.has("error")) {
							String msg = value.getString("error");
							if (Utils.isValidJson(msg)) {
								JSONObject errValue = new JSONObject(msg);
								if (errValue.has("message")) {
									msg = errValue.getString("message");
								}
							}
							if (callback != null) {
								callback.onFailure(null, msg);
							}
						}
						else {
							// optString yields "" when "nonce" is absent, so both a missing and an
							// empty nonce fall into the else branch below.
							String nonce = value.optString("nonce");
							// An empty or missing nonce is a failure reported through
							// onFailure(null, ""). Only a non-empty nonce reaches onNonce.
							if (nonce != null && !nonce.isEmpty()) {
								if (callback != null) {
									callback.onNonce(nonce);
								}
							}
							else {
								if (callback != null) {
									callback.onFailure(null, "");
								}
							}
						}
					}
					catch (Exception ex) {
						if (callback != null) {
							callback.onFailure(null, "");
						}
					}
				}

				@Override
				public void onError(String errorUri, String errorDesc) {
					// The error description goes to the callback but not into the log line, which
					// records only the URI.
					Log.d("*** NetworkHandler", "error = " + errorUri);
					if (callback != null) {
						callback.onFailure(errorUri, errorDesc);
					}
				}
			}, login);
		}
	}
}
