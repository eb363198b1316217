/*
 * Manages one XMPP account session with Smack. It builds the connection from string resources,
 * logs in, and keeps the local database and the app's screens in step with roster, presence and
 * chat traffic. connect() registers this object as packet, chat, roster and connection listener,
 * so incoming events reach the callbacks below. Those callbacks write rows through DatabaseHelper
 * and then send broadcasts limited to this package (ACTION_CHAT, ACTION_PRESENCE,
 * ACTION_ADD_CONTACT) so open screens can refresh. Adding a contact runs as a small state machine
 * over subscriptionState, shared by addContact, processPacket, entriesAdded and entriesDeleted.
 * Most callbacks need a successful connect() first, because they use connection and userId.
 */
package arki.freddy.myanmartalkrevolution.service;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.HandlerThread;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.CallActivity;
import arki.freddy.myanmartalkrevolution.ChatActivity;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.NtpClient;
import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.utility.b.FileUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Acts as its own listener for every Smack event it uses; connect() attaches it and disconnect()
 * detaches it, so one instance serves a single connection at a time.
 */
public class XmppManager implements ChatManagerListener, ConnectionListener, MessageListener,
		PacketListener, RosterListener {

	Context context;
	private final int serviceType;
	String userId;
	private final String account;
	private final String password;
	private final ConnectionConfiguration config;
	private HandlerThread photoThread;
	private AvatarHandler avatarHandler;
	private final String resourceName;
	/**
	 * Set from outside through setForeground and read back through isForeground.
	 */
	private boolean foreground = true;
	private String serverUrl;
	/**
	 * Resource integers read in the constructor. fakeMyanmarChar is inserted before every code
	 * point found in prefixChars and after every code point found in suffixChars, in the rewriting
	 * loops of getContacts, presenceChanged and processMessage.
	 */
	private final int fakeMyanmarChar;
	private int[] prefixChars;
	private int[] suffixChars;
	private final String ntpServer;
	private final int ntpTimeout;
	private final Uri soundUri;
	private final long[] vibratePattern;
	/**
	 * Maps a contact's bare address to one row per resource it has reported. Each row is shaped
	 * id, address, name, status code, status text, resource, custom name, and presenceChanged
	 * merges these rows into one combined status.
	 */
	private HashMap<String, List<String[]>> contactStates;
	AppApplication app;

	// 1 while a subscription request is pending, 2 after it failed, else 0
	private short subscriptionState = 0;

	/**
	 * The column order must match the value arrays passed to insertRow in sendMessage and
	 * processMessage; the last column holds -1 for outgoing and 0 for incoming messages.
	 */
	private static final String[] messageColumns = { "user_id",
			"contact_id", "date",
			"time", "body", "read" };

	/**
	 * Null whenever there is no session: before connect(), after a failed connect or login, and
	 * after disconnect().
	 */
	XMPPConnection connection = null;

	private DatabaseHelper db;

	static volatile List loadingAvatars = new ArrayList();

	public XmppManager(Context context, int serviceType, String account,
			String password) {
		this.context = context;
		this.app = (AppApplication) this.context.getApplicationContext();
		this.serviceType = serviceType;
		this.account = account;
		this.password = password;

		SmackAndroid.init(context);

		// for service
		String host, service;
		int port;
		// Service type 1 reads the xmpp_fb_* host, port and service strings; any other value uses
		// the default xmpp_* set. The port string must parse as an integer or the constructor
		// throws NumberFormatException.
		switch (this.serviceType) {
		case 1:
			host = this.context.getString(R.string.xmpp_fb_host);
			port = Integer.parseInt(this.context.getString(R.string.xmpp_fb_port));
			service = this.context.getString(R.string.xmpp_fb_service);
			break;
		default:
			host = this.context.getString(R.string.xmpp_host);
			port = Integer.parseInt(this.context.getString(R.string.xmpp_port));
			service = this.context.getString(R.string.xmpp_service);
			break;
		}
		config = new ConnectionConfiguration(host, port, service);

		// No presence goes out automatically at login; callers announce themselves through
		// setPresence.
		config.setSendPresence(false);
		// connectionClosedOnError signs in again through the service; Smack's own reconnection would log in a second time
		config.setReconnectionAllowed(false);

		// Registers PLAIN in Smack's static SASL mechanism list at index 0, which affects every
		// connection created afterwards, not only this one.
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);

		serverUrl = context.getString(R.string.server_url);

		Resources res = context.getResources();
		resourceName = res.getString(R.string.resource_name);
		ntpServer = res.getString(R.string.ntp_server);
		ntpTimeout = res.getInteger(R.integer.ntp_timeout_milliseconds);
		fakeMyanmarChar = res.getInteger(R.integer.MYANMAR_UNICODE_FAKE);
		prefixChars = res.getIntArray(R.array.need_prefix_myanmar_chars);
		suffixChars = res.getIntArray(R.array.need_suffix_myanmar_chars);

		String myPackage = this.context.getApplicationContext().getPackageName();
		// Builds an android.resource URI from the numeric id of the raw resource named by
		// notification_sound_file_name; both incoming notifications and the outgoing ringtone use
		// it.
		soundUri = Uri
				.parse("android.resource://" + myPackage + "/"
						+ this.context.getResources().getIdentifier(this.context.getString(R.string.notification_sound_file_name), "raw", myPackage));
		int[] pattern = this.context.getResources().getIntArray(
				R.array.vibrate_pattern);
		// NotificationCompat.Builder.setVibrate takes a long array, so the integer resource is
		// widened element by element.
		vibratePattern = new long[pattern.length];
		for (int i = 0; i < pattern.length; i++) {
			vibratePattern[i] = pattern[i];
		}

		db = new DatabaseHelper(context);

		contactStates = new HashMap<String, List<String[]>>();

		// get user id
		String[][] user = db.queryWhere("user", new String[] {
				"account", "service" },
				new String[] { this.account, String.valueOf(this.serviceType) });
		// userId stays null when no user row matches both account and service; connect() then
		// inserts that row after the first successful login.
		if (user != null) {
			userId = user[0][0];
		}
	}

	/**
	 * Posts a notification whose id is type, so each new one replaces the previous notification of
	 * the same type. Type 2 opens CallActivity and stays ongoing. Type 1 opens ChatActivity and
	 * cancels itself when tapped; it plays sound or vibration only when the INCOMING_SOUND or
	 * INCOMING_VIBRATION preference is on.
	 */
	private void showNotification(String action, String text, Bundle extras,
			int type) {
		Intent intent = new Intent();
		switch (type) {
		case 2:
			intent.setClass(context, CallActivity.class);
			break;
		case 1:
			intent.setClass(context, ChatActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			break;
		}
		// PendingIntent matching compares categories, so a distinct action string yields a
		// separate PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same string is
		// used again.
		intent.addCategory(action);
		intent.putExtras(extras);
		// pendingIntent for linking with the notification bar
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				context);

		notificationBuilder.setSmallIcon(R.drawable.ic_launcher);

		// set the content
		notificationBuilder.setTicker(text);
		notificationBuilder.setContentTitle(context
				.getString(R.string.app_name));
		notificationBuilder.setContentText(text);
		notificationBuilder.setContentIntent(pendingIntent);

		switch (type) {
		case 2:
			notificationBuilder.setOngoing(true);
			break;
		case 1:
			notificationBuilder.setAutoCancel(true);
			if (SharedPrefs.getBooleanPref(context, "INCOMING_SOUND")) {
				notificationBuilder.setSound(soundUri);
			}
			if (SharedPrefs.getBooleanPref(context, "INCOMING_VIBRATION")) {
				notificationBuilder.setVibrate(vibratePattern);
			}
			break;
		}

		// get a NotificationManager instance and send a Notification
			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(type, notificationBuilder.build());
	}

	public String getAccount() {
		return account;
	}

	/**
	 * Type 1 maps to unavailable, and 0, 2 and 3 to available with mode chat, away and dnd, the
	 * same codes used for contacts elsewhere. Any other value sends plain available with no mode.
	 * Without a connection nothing is sent.
	 */
	public void setPresence(int type, String status) {
		if (this.connection != null) {
			Presence presence = new Presence(Presence.Type.available);
			switch (type) {
			case 1:
				presence.setType(Presence.Type.unavailable);
				break;
			case 0:
				presence.setMode(Presence.Mode.chat);
				break;
			case 2:
				presence.setMode(Presence.Mode.away);
				break;
			case 3:
				presence.setMode(Presence.Mode.dnd);
				break;
			}
			presence.setStatus(status);
			presence.setPriority(24);
			this.connection.sendPacket(presence);
		}
	}

	/**
	 * Starts the add-contact sequence: subscriptionState becomes 1, a subscribe presence goes to
	 * the address, and a roster entry is created if none exists. The outcome arrives later: an
	 * error presence in processPacket moves the state to 2, while a roster addition in
	 * entriesAdded resets it to 0. A null or empty user, or no connection, is ignored.
	 */
	public void addContact(String user) {
		if (this.connection != null && user != null && user.length() != 0) {
			subscriptionState = 1;
			Presence subscribe = new Presence(Presence.Type.subscribe);
			subscribe.setTo(user);
			subscribe.setPriority(24);
			this.connection.sendPacket(subscribe);
			Roster roster = this.connection.getRoster();
			try {
				RosterEntry entry = roster.getEntry(user);
				if (entry == null) {
					/* buddy does not exist */
					roster.createEntry(user, null, null);
				}
			} catch (XMPPException e) {
				Log.e("createEntry", e.toString());
			}
		}
	}

	/**
	 * Sends the text as a chat packet, then stores and broadcasts it with read flag -1 to mark it
	 * outgoing. contactId is the local contacts row id used for storage, while contactAccount is
	 * the address the packet goes to. Nothing is sent or stored without a connection.
	 */
	public void sendMessage(String contactId, String contactAccount, String msg) {
		if (this.connection != null) {
			Message message = new Message(contactAccount, Message.Type.chat);
			message.setBody(msg);
			this.connection.sendPacket(message);
			if (SharedPrefs.getBooleanPref(context, "OUTGOING_SOUND")) {
				// Failures while playing the outgoing sound are swallowed, so they never stop the
				// message from being stored and broadcast.
				try {
					Ringtone r = RingtoneManager.getRingtone(context, soundUri);
					r.play();
				} catch (Exception e) {
				}
			}
			NtpClient ntpClient = new NtpClient();
			long time;
			// When the NTP query succeeds, the timestamp is the server time plus the milliseconds
			// elapsed on System.nanoTime since the value getNanoTime returns. For example, NTP
			// 1,000,000, getNanoTime 500 and a current nanoTime of 800 ms give 1,000,300.
			// Otherwise the device clock is used.
			if (ntpClient.requestTime(ntpServer, ntpTimeout)) {
				time = ntpClient.getNtpTime() + (System.nanoTime() / 1000000)
						- ntpClient.getNanoTime();
			} else {
				time = System.currentTimeMillis();
			}
			Date date = new Date(time);
			// The date column gets eight digits, year then month then day in the device time zone;
			// the time column gets the full epoch milliseconds as text.
			String dateString = new SimpleDateFormat("yyyyMMdd").format(date);
			String timeString = String.valueOf(time);

			// store message (outgoing)
			String messageId = db.insertRow("messages",
					messageColumns, new String[] { userId, contactId, dateString,
							timeString, msg, "-1" });

			// update chat window

			Bundle extras = new Bundle();
			extras.putString("RESPONSE_USER_ID", userId);
			// The array mirrors the stored row with its new id first: id, user id, contact id,
			// date, time, body, read flag.
			extras.putStringArray("RESPONSE_DATA", new String[] {
					messageId, userId, contactId, dateString, timeString, msg,
					"-1" });
			Intent intent = new Intent();
			intent.setAction("ACTION_CHAT");
			intent.setPackage(context.getPackageName());
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	public void setForeground(boolean isForeground) {
		foreground = isForeground;
	}

	public int getServiceType() {
		return serviceType;
	}

	/**
	 * Reports Smack's own state, so after a dropped connection it returns false even though the
	 * field is not reset to null.
	 */
	public boolean isConnected() {
		if (connection == null) {
			return false;
		} else {
			return connection.isConnected();
		}
	}

	@Override
	public void chatCreated(Chat chat, boolean createdLocally) {
		// Only chats started by the other side get this object as message listener; outgoing text
		// goes out as a raw packet in sendMessage rather than through a Chat.
		if (!createdLocally) {
			chat.addMessageListener(this);
		}
	}

	@Override
	public void connectionClosed() {
		Log.e("MTR", "connectionClosed");
	}

	/**
	 * On an error close, a sign-in request with AUTO set is sent to SmackBackService, carrying the
	 * service type and credentials it needs to sign in again. The connection field is left
	 * unchanged here.
	 */
	@Override
	public void connectionClosedOnError(Exception e) {
		Log.e("MTR", "connectionClosedOnError");

		Bundle extras = new Bundle();
		extras.putBoolean("AUTO", true);
		extras.putInt("SERVICE", serviceType);
		extras.putString("USER", account);
		extras.putString("PASS", password);
		Intent intent = new Intent(context, SmackBackService.class);
		intent.setAction("ACTION_SIGNIN");
		intent.putExtras(extras);
		context.startService(intent);
	}

	public String getUserId() {
		return userId;
	}

	public boolean isForeground() {
		return foreground;
	}

	/**
	 * Roster additions either finish or undo an add-contact request, depending on
	 * subscriptionState. In state 1 the request succeeded, so the state drops to 0 and the entries
	 * are recorded. In state 2 the server already rejected the address, so the new entries are
	 * removed from the roster again, which leads on to entriesDeleted.
	 */
	@Override
	public void entriesAdded(Collection addresses) {
		Log.e("MTR", "entriesAdded");
		if (subscriptionState == 1) {
			subscriptionState = 0;
		}
		if (subscriptionState == 2) {
			Roster roster = connection.getRoster();
			Iterator iter = addresses.iterator();
			while (iter.hasNext()) {
				String user = iter.next().toString();
				try {
					RosterEntry entry = roster.getEntry(user);
					roster.removeEntry(entry);
				} catch (XMPPException e) {
					Log.e("removeEntry", e.toString());
				}
			}
		} else {
			// Each address becomes a new contacts row. Where a row exists and its column 6 reads
			// 0, exist is set back to 1 and the contact is broadcast as offline with an existence
			// flag of 1. Existing rows not flagged 0 are left untouched.
			Iterator iter = addresses.iterator();
			while (iter.hasNext()) {
				// new added or restore deleted
				String account = iter.next().toString();
				String[][] contact = db.queryWhere("contacts",
						new String[] { "user_id",
								"account" }, new String[] {
								userId, account });
				if (contact == null) {
					// new added
					db.insertRow("contacts", new String[] {
							"user_id", "account" },
							new String[] { userId, account });
				} else if (contact[0][6].equals("0")) {
					// restore deleted
					db.updateRowWhereColumns("contacts",
							"exist", "1", new String[] {
									"user_id",
									"account" }, new String[] {
									userId, account });

					// tell the contact lists
					Bundle extras = new Bundle();
					// The eight fields follow the shape getContacts returns: id, account, name,
					// status code, status text, resource, custom name, exists. Column 3 goes out
					// as the name, column 4 as the status text and column 5 as the custom name.
					extras.putString("RESPONSE_USER_ID", userId);
					extras.putStringArray("RESPONSE_DATA", new String[] {
							contact[0][0], account,
							contact[0][3], "1",
							contact[0][4], "",
							contact[0][5], "1" });
					Intent intent = new Intent();
					intent.setAction("ACTION_PRESENCE");
					intent.setPackage(context.getPackageName());
					intent.putExtras(extras);
					context.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Unless the deletion comes from undoing a rejected add (state 2), each address's contacts row
	 * is kept but flagged exist 0, and broadcast as offline with existence 0. The state is reset
	 * to 0 in every case, which ends the add-contact sequence.
	 */
	@Override
	public void entriesDeleted(Collection addresses) {
		Log.e("MTR", "entriesDeleted");
		if (subscriptionState != 2) {
			Iterator iter = addresses.iterator();
			while (iter.hasNext()) {
				String account = iter.next().toString();
				String[][] contact = db
						.queryWhere(
								"contacts",
								new String[] { "user_id", "account" },
								new String[] { userId, account });
				if (contact != null) {
					
					db.updateRowWhere("contacts",
							"exist", "0",
							"id", contact[0][0]);
					
					// tell the contact lists
					Bundle extras = new Bundle();
					extras.putString("RESPONSE_USER_ID", userId);
					extras.putStringArray(
							"RESPONSE_DATA",
							new String[] {
									contact[0][0],
									account,
									contact[0][3],
									"1",
									contact[0][4],
									"", contact[0][5],
									"0" });
					Intent intent = new Intent();
					intent.setAction("ACTION_PRESENCE");
					intent.setPackage(context.getPackageName());
					intent.putExtras(extras);
					context.sendBroadcast(intent);
				}
			}
		}
		subscriptionState = 0;
	}

	@Override
	public void entriesUpdated(Collection addresses) {
		Log.e("MTR", "entriesUpdated");
	}

	/**
	 * Opens and logs in a fresh connection unless one is already connected. Returns 0 on success,
	 * -2 when already connected, -3 when connecting fails and -4 when login fails. In both failure
	 * cases connection is left null, so the next call starts over.
	 */
	public int connect() {
		int result = 0;
		if (connection == null || !connection.isConnected()) {
			connection = new XMPPConnection(config);

			try {
				connection.connect();
				// Smack 3.2.1 takes connection listeners only once connected
				connection.addConnectionListener(this);
			} catch (XMPPException e) {
				connection = null;
				return -3;
			}
			try {
				connection.login(account, password, resourceName);
			} catch (XMPPException e) {
				Log.e("login", e.toString());
				// The connected but unauthenticated connection is closed before the reference is
				// dropped.
				connection.disconnect();
				connection = null;
				return -4;
			}

			// The user row is created only after a successful login, so failed credentials never
			// leave a row behind; the id insertRow returns becomes userId.
			if (userId == null) {
				// first connect
				userId = db.insertRow("user", new String[] {
						"account", "password",
						"presence_status",
						"service" }, new String[] {
						account,
						password,
						context.getString(R.string.default_status_text),
						String.valueOf(serviceType) });
			}

			// The packet, chat and roster listeners are attached only once userId is known,
			// because every callback below keys its database reads and writes on it. The null
			// filter passes every packet to processPacket.
			connection.addPacketListener(this, null);
			connection.getChatManager().addChatListener(this);
			connection.getRoster().addRosterListener(this);
		} else {
			result = -2;
		}
		return result;
	}

	/**
	 * Closes the session, detaches the listeners attached in connect() and stops the avatar
	 * thread. A second call does nothing, because both parts check for null first, and a later
	 * getContacts starts a new avatar thread.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void disconnect() {
		if (connection != null) {
			connection.disconnect();
			connection.removePacketListener(this);
			connection.getChatManager().removeChatListener(this);
			connection.getRoster().removeRosterListener(this);
			connection.removeConnectionListener(this);
			connection = null;
		}
		if (photoThread != null) {
			photoThread.quit();
			photoThread = null;
		}
	}

	/**
	 * Deletes the cached avatar folder, then walks the roster. Each entry is inserted into or
	 * updated in contacts and returned as an eight-field row: id, account, name, status code,
	 * status text, presence resource, custom name, 1. Each address is also queued for
	 * AvatarHandler on a background thread started on first use. Returns null without a
	 * connection.
	 */
	@TargetApi(Build.VERSION_CODES.DONUT)
	public List getContacts() {
		if (connection != null) {
			FileUtil.deleteRecursively(app.getAvatarFolder());
			List contactList = new ArrayList();
			Roster roster = connection.getRoster();
			Collection<RosterEntry> entries = roster.getEntries();

			for (Iterator<RosterEntry> i = entries.iterator(); i.hasNext();) {
				RosterEntry entry = i.next();
				String account = entry.getUser();
				String presenceMode;
				String name = entry.getName();
				Presence presence = roster.getPresence(account);
				Type type = presence.getType();
				// Anything other than available counts as 1. Available is refined by mode to 0 for
				// chat, 2 for away and 3 for dnd; available with no mode or another mode stays 0.
				switch (type) {
				case available:
					presenceMode = "0";
					break;
				default:
					presenceMode = "1";
					break;
				}
				if (presenceMode.equals("0")) {
					Mode mode = presence.getMode();
					if (mode != null) {
						switch (mode) {
						case chat:
							presenceMode = "0";
							break;
						case away:
							presenceMode = "2";
							break;
						case dnd:
							presenceMode = "3";
							break;
						}
					}
				}
				String status = presence.getStatus();
				// On Jelly Bean and later, the status text is rewritten. fakeMyanmarChar is
				// inserted before each prefixChars code point and after each suffixChars code
				// point, and j steps past the inserted character so it is never matched again.
				// With P in prefixChars, S in suffixChars and F the inserted character, PxS
				// becomes FPxSF.
				if (status != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					StringBuilder sb = new StringBuilder(presence.getStatus());
					for (int j = 0; j < sb.length(); j++) {
						char c = sb.charAt(j);
						boolean found = false;
						for (int k = 0; k < prefixChars.length; k++) {
							if (c == prefixChars[k]) {
								sb.insert(j, (char) fakeMyanmarChar);
								j++;
								found = true;
								break;
							}
						}
						if (!found) {
							for (int k = 0; k < suffixChars.length; k++) {
								if (c == suffixChars[k]) {
									if (j + 1 == sb.length()) {
										sb.append((char) fakeMyanmarChar);
									} else {
										sb.insert(j + 1, (char) fakeMyanmarChar);
									}
									j++;
									break;
								}
							}
						}
					}
					status = sb.toString();
				}
				String customName = null;
				// The resource of the contact's current roster presence is reported in the service
				// field.
				String service = StringUtils.parseResource(presence.getFrom());
				String[][] rows = db.queryWhere("contacts",
						new String[] { "user_id",
								"account" }, new String[] {
								userId, account });
				String contactId;
				if (rows == null) {
					// new added contact
					contactId = db.insertRow("contacts", new String[] {
							"user_id",
							"account", "name",
							"presence_status" }, new String[] {
							userId, account, name, status });
				} else {
					contactId = rows[0][0];
					// Column 5 of the stored row is reported as the custom name, while the name
					// and status text from the server overwrite the stored ones.
					customName = rows[0][5];
					db.updateWhereColumns("contacts",
							new String[] { "name",
									"presence_status" },
							new String[] { name, status },
							new String[] { "user_id",
									"account" }, new String[] {
									userId, account });
				}
				contactList.add(new String[] { contactId, account, name, presenceMode,
						status, service, customName, "1" });
				
				// The photo thread starts once and is reused for every entry until disconnect()
				// quits it; each queued message carries only the account string.
				if (photoThread == null) {
					photoThread = new HandlerThread("SMACK PHOTO");
					photoThread.start();
					avatarHandler = new AvatarHandler(this,
							photoThread.getLooper());
				}
				android.os.Message message = avatarHandler.obtainMessage();
				message.obj = account;
				avatarHandler.sendMessage(message);
			}

			return contactList;
		}
		return null;
	}

	/**
	 * Merges one resource's presence into the contact's list in contactStates and broadcasts the
	 * combined result. data keeps the raw status text from before the character rewriting below,
	 * so text borrowed from the list in later merges is rewritten only once.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void presenceChanged(Presence presence) {
		String account = presence.getFrom();

		String resource = StringUtils.parseResource(account);

		String from = StringUtils.parseBareAddress(account);
		Roster roster = connection.getRoster();
		String name = null;
		if (roster != null) {
			RosterEntry entry = roster.getEntry(from);
			if (entry != null) {
				name = entry.getName();
			}
		}

		String status;
		Type type = presence.getType();
		switch (type) {
		case available:
			status = "0";
			break;
		default:
			status = "1";
			break;
		}
		if (status.equals("0")) {
			Mode mode = presence.getMode();
			if (mode != null) {
				switch (mode) {
				case chat:
					status = "0";
					break;
				case away:
					status = "2";
					break;
				case dnd:
					status = "3";
					break;
				}
			}
		}
		String presenceStatus = presence.getStatus();

		String[] data = new String[7];
		data[1] = from;
		data[2] = name;
		data[3] = status;
		data[4] = presenceStatus;
		data[5] = resource;

		List<String[]> presences = contactStates.get(from);

		// The contacts row for this address supplies the id and, from column 5, the custom name.
		String[][] contact = db.queryWhere("contacts", new String[] {
				"user_id", "account" },
				new String[] { userId, from });
		data[0] = contact[0][0];
		data[6] = contact[0][5];

		// For a contact seen before, the loop replaces the first row with the same resource and
		// takes the first non-empty status text when the new presence has none. It also tallies
		// the states seen and remembers the first resource that is not offline and whose name
		// contains resourceName.
		if (presences != null) {
			String appResource = null;
			boolean gotResource = false, isBusy = false, isAway = false, isOnline = false;
			for (int i = 0; i < presences.size(); i++) {
				String[] item = presences.get(i);
				// found same resource so update the value
				if (!gotResource && item[5].equals(resource)) {
					presences.set(i, data);
					gotResource = true;

					item = data;
				}
				if (presenceStatus == null || presenceStatus.length() == 0) {
					presenceStatus = item[4];
				}

				switch (Integer.parseInt(item[3])) {
				case 0:
					isOnline = true;
					break;
				case 2:
					isAway = true;
					break;
				case 3:
					isBusy = true;
					break;
				}
				if (appResource == null) {
					if (!item[3].equals("1")
							&& item[5].contains(resourceName)) {
						appResource = item[5];
					}
				}
			}
			// resource not in the list yet, add the presence
			if (!gotResource) {
				switch (Integer.parseInt(status)) {
				case 0:
					isOnline = true;
					break;
				case 2:
					isAway = true;
					break;
				case 3:
					isBusy = true;
					break;
				}
				if (!status.equals("1") && resource.contains(resourceName)) {
					appResource = resource;
				}
				// A resource seen for the first time is appended after its state has been counted.
				presences.add(data);
			}
			// The broadcast resource becomes the app resource found above, or empty when there is
			// none. In the tally, any resource in state 0 gives 0; otherwise, a resource away (2)
			// and another dnd (3) give 3.
			resource = appResource;
			if (resource == null) {
				resource = "";
			}

			// the most available state wins
			if (isOnline) {
				status = "0";
			} else if (isBusy) {
				status = "3";
			} else if (isAway) {
				status = "2";
			} else {
				status = "1";
			}
		} else {
			// use new presences to save the presence of account
			presences = new ArrayList<String[]>();
			// The first presence for an address is broadcast without merging, keeping its own
			// status code and resource.
			presences.add(data);
		}
		// Storing the list back keeps a newly created list; an existing list is the same object
		// already in the map.
		contactStates.put(from, presences);

		if (presenceStatus != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			StringBuilder sb = new StringBuilder(presenceStatus);
			for (int j = 0; j < sb.length(); j++) {
				char c = sb.charAt(j);
				boolean found = false;
				for (int k = 0; k < prefixChars.length; k++) {
					if (c == prefixChars[k]) {
						sb.insert(j, (char) fakeMyanmarChar);
						j++;
						found = true;
						break;
					}
				}
				if (!found) {
					for (int k = 0; k < suffixChars.length; k++) {
						if (c == suffixChars[k]) {
							if (j + 1 == sb.length()) {
								sb.append((char) fakeMyanmarChar);
							} else {
								sb.insert(j + 1, (char) fakeMyanmarChar);
							}
							j++;
							break;
						}
					}
				}
			}
			presenceStatus = sb.toString();
		}

		// The stored name and status text take the latest values, even when the text was borrowed
		// from another resource's row.
		db.updateWhereClause("contacts", new String[] { "name",
				"presence_status" }, new String[] { name,
				presenceStatus }, "account", from);

		Bundle extras = new Bundle();
		extras.putString("RESPONSE_USER_ID", userId);
		// Same eight-field shape as getContacts, carrying the merged status code, the chosen
		// resource and an existence flag of 1.
		extras.putStringArray("RESPONSE_DATA", new String[] {
				data[0], from, name,
				status,
				presenceStatus,
				resource, data[6],
				"1" });
		Intent intent = new Intent();
		intent.setAction("ACTION_PRESENCE");
		intent.setPackage(context.getPackageName());
		intent.putExtras(extras);
		context.sendBroadcast(intent);
	}

	/**
	 * Handles text from chats started by the other side; error messages and messages without a
	 * body are ignored. The body is rewritten like status text, stored with read flag 0 and
	 * broadcast as ACTION_CHAT. It is then shown as a notification whose title and presence come
	 * from the contacts row.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.DONUT)
	public void processMessage(Chat chat, Message message) {
		if (message.getError() == null) {
			String body = message.getBody();
			if (body != null) {
				StringUtils.parseBareAddress(message.getTo());

				String from = StringUtils.parseBareAddress(message.getFrom());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					StringBuilder sb = new StringBuilder(body);
					for (int j = 0; j < sb.length(); j++) {
						char c = sb.charAt(j);
						boolean found = false;
						for (int k = 0; k < prefixChars.length; k++) {
							if (c == prefixChars[k]) {
								sb.insert(j, (char) fakeMyanmarChar);
								j++;
								found = true;
								break;
							}
						}
						if (!found) {
							for (int k = 0; k < suffixChars.length; k++) {
								if (c == suffixChars[k]) {
									if (j + 1 == sb.length()) {
										sb.append((char) fakeMyanmarChar);
									} else {
										sb.insert(j + 1, (char) fakeMyanmarChar);
									}
									j++;
									break;
								}
							}
						}
					}
					body = sb.toString();
				}

				String[][] contact = db.queryWhere("contacts", new String[] {
						"user_id", "account" },
						new String[] { userId, from });
				if (contact == null) {
					// a sender outside the roster is stored like a removed contact
					db.insertRow("contacts", new String[] { "user_id",
							"account", "exist" }, new String[] { userId, from, "0" });
					// Querying again after the insert gives the same row shape as a found contact,
					// so the code below can index contact[0] either way.
					contact = db.queryWhere("contacts", new String[] {
							"user_id", "account" },
							new String[] { userId, from });
				}

				// Same clock choice as sendMessage: NTP time advanced by elapsed nanoTime, or the
				// device clock when the query fails.
				NtpClient ntpClient = new NtpClient();
				long time;
				if (ntpClient.requestTime(ntpServer, ntpTimeout)) {
					time = ntpClient.getNtpTime()
							+ (System.nanoTime() / 1000000)
							- ntpClient.getNanoTime();
				} else {
					time = System.currentTimeMillis();
				}
				Date date = new Date(time);
				String dateString = new SimpleDateFormat("yyyyMMdd")
						.format(date);
				String timeString = String.valueOf(time);

				// store message (incoming)
				String messageId = db.insertRow("messages",
						messageColumns, new String[] { userId, contact[0][0],
								dateString, timeString, body,
								"0" });

				// update chat window

				Bundle extras = new Bundle();
				extras.putString("RESPONSE_USER_ID", userId);
				extras.putStringArray("RESPONSE_DATA", new String[] {
						messageId, userId, contact[0][0], dateString, timeString,
						body, "0" });
				Intent intent = new Intent();
				intent.setAction("ACTION_CHAT");
				intent.setPackage(context.getPackageName());
				intent.putExtras(extras);
				context.sendBroadcast(intent);

				// The sender's current roster presence is turned into the same status codes for
				// the CONTACT extra that ChatActivity receives from the notification.
				Presence presence = connection.getRoster().getPresence(from);
				String status;
				Type type = presence.getType();
				switch (type) {
				case available:
					status = "0";
					break;
				default:
					status = "1";
					break;
				}
				if (status.equals("0")) {
					Mode mode = presence.getMode();
					if (mode != null) {
						switch (mode) {
						case chat:
							status = "0";
							break;
						case away:
							status = "2";
							break;
						case dnd:
							status = "3";
							break;
						}
					}
				}

				Bundle data = new Bundle();
				data.putString("USER_ID", userId);
				data.putStringArray("CONTACT", new String[] {
						contact[0][0], from, contact[0][3], status,
						contact[0][4], "none use",
						contact[0][5] });

				// The title takes the first non-null of columns 5, 3 and 2 of the contacts row.
				String title;
				if (contact[0][5] != null) {
					title = contact[0][5];
				} else if (contact[0][3] != null) {
					title = contact[0][3];
				} else {
					title = contact[0][2];
				}
				String content;
				// A body starting with serverUrl is announced as a picture instead of shown; any
				// other body appears as title:body.
				if (body.startsWith(serverUrl)) {
					content = title + " "
							+ context.getString(R.string.send_a_picture);
				} else {
					content = title + ":" + body;
				}
				// The action string is unique per user and contact, which keeps each
				// conversation's notification intent separate, while id 1 means only the latest
				// chat notification is visible.
				showNotification(resourceName + userId + contact[0][0], content,
						data, 1);
			}
		}
	}

	/**
	 * Receives every packet, but acts only on an error presence while an add-contact request is
	 * pending (state 1). The state then becomes 2 and ACTION_ADD_CONTACT is broadcast with false,
	 * and entriesAdded later removes the roster entry that addContact created.
	 */
	@Override
	public void processPacket(Packet packet) {
		if (Presence.class.isInstance(packet)) {
			Type type = ((Presence) packet).getType();
			if (type == Presence.Type.error) {
				if (subscriptionState == 1) {
					// don't have existed account
					subscriptionState = 2;
					Bundle extras = new Bundle();
					extras.putString("RESPONSE_USER_ID", userId);
					extras.putBoolean("RESPONSE_DATA", false);
					Intent intent = new Intent();
					intent.setAction("ACTION_ADD_CONTACT");
					intent.setPackage(context.getPackageName());
					intent.putExtras(extras);
					context.sendBroadcast(intent);
				}
			}
		}
	}

	/**
	 * Smack's own reconnection is turned off in the constructor, so these reconnection callbacks
	 * only log.
	 */
	@Override
	public void reconnectingIn(int seconds) {
		Log.e("MTR", "reconnectingIn");
	}

	@Override
	public void reconnectionFailed(Exception e) {
		Log.e("MTR", "reconnectionFailed");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.e("MTR", "reconnectionSuccessful");
	}
}
