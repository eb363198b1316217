/*
 * Runs the app's XMPP sessions in a background Service, keeping one XmppManager per stored user
 * account. Every start request is queued by onStart onto a HandlerThread through SmackBackHandler,
 * so handleIntent processes intents strictly in order, off the main thread. An intent without an
 * action rebuilds the sessions from the "user" table and queues a sign-in for each. ACTION_SIGNIN
 * connects a session and retries while it is in the foreground; the other actions find a session
 * by user id and delegate to it. syncUserStatus matches a session to the status stored in the
 * database, and results return through broadcasts limited to this package.
 */
package arki.freddy.myanmartalkrevolution.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * @category Xmpp Service
 * 
 */

public class SmackBackService extends Service {
	/**
	 * Volatile because onCreate sets these on the main thread, while onDestroy and onStart read
	 * them later.
	 */
	private volatile Looper looper;
	private volatile SmackBackHandler handler;

	/**
	 * Static, so the values are read from resources only once per process.
	 */
	private static String host;
	private static int port;
	private static String serviceName;
	/**
	 * Replaced by a new empty list on every onCreate; after that it is only changed from
	 * handleIntent on the handler thread.
	 */
	private static List<XmppManager> sessions;

	/**
	 * Reads the session's user row by id and acts on column 3: status 1 disconnects the session
	 * and broadcasts RESPONSE_DATA 2. Any other status makes the session foreground; it then
	 * queues a sign-in when disconnected, or applies the status and column 4 as presence and
	 * broadcasts 3. The user row must exist, because row 0 is indexed without a check.
	 */
	private void syncUserStatus(DatabaseHelper db, XmppManager session) {
		String[][] user = db.queryWhere("user", new String[] {"id"},new String[] { session.getUserId() });
		
		int status = Integer.parseInt(user[0][3]);
		
		if (status == 1) {
			session.setForeground(false);
			session.disconnect();

			Bundle extras = new Bundle();
			extras.putString("RESPONSE_USER_ID", user[0][0]);
			extras.putInt("RESPONSE_DATA", 2);
			
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("ACTION_CONNECT_NOTIFY");
			broadcastIntent.setPackage(getPackageName());
			broadcastIntent.putExtras(extras);
			this.sendBroadcast(broadcastIntent);
		} else {
			session.setForeground(true);
			
			if (!session.isConnected()) {
				Bundle extras = new Bundle();
				extras.putInt("SERVICE", Integer.parseInt(user[0][5]));
				extras.putString("USER", user[0][1]);
				extras.putString("PASS", user[0][2]);
		
				// The sign-in is queued as a new intent and runs after the current one finishes,
				// so this call does not block.
				final Intent connectIntent = new Intent(getApplicationContext(), SmackBackService.class);
				connectIntent.setAction("ACTION_SIGNIN");
				connectIntent.putExtras(extras);
				this.startService(connectIntent);
			} else {
				session.setPresence(status, user[0][4]);

				Bundle extras = new Bundle();
				extras.putString("RESPONSE_USER_ID", user[0][0]);
				extras.putInt("RESPONSE_DATA", 3);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("ACTION_CONNECT_NOTIFY");
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtras(extras);
				this.sendBroadcast(broadcastIntent);
			}
		}
	}
	
	/**
	 * Runs only on the handler thread, so sessions and database access are never touched by two
	 * intents at once.
	 */
	protected void handleIntent(final Intent intent, final int startId) {
		final DatabaseHelper db = new DatabaseHelper(this);
		if (intent.getAction() == null) {
			final String[][] user = db.queryAll("user");
			if (user != null) {
				for (int i = 0; i < user.length; i++) {
					final int service = Integer.parseInt(user[i][5]);
					
					XmppManager session = new XmppManager(this, service,user[i][1], user[i][2]);
					// Uses the same rule as syncUserStatus: a status of "1" means the session is
					// not in the foreground.
					session.setForeground(!user[i][3].equals("1"));
					sessions.add(session);

					Bundle extras = new Bundle();
					extras.putInt("SERVICE",service);
					extras.putString("USER", user[i][1]);
					extras.putString("PASS", user[i][2]);

					final Intent connectIntent = new Intent(getApplicationContext(),SmackBackService.class);
					connectIntent.setAction("ACTION_SIGNIN");
					connectIntent.putExtras(extras);
					// The session is already in the list, so the queued ACTION_SIGNIN treats it as
					// existing and later broadcasts ACTION_CONNECT_NOTIFY instead of
					// ACTION_SIGNIN.
					this.startService(connectIntent);
				}
			}
		} else {
			final Bundle extras = intent.getExtras();
			final String action = intent.getAction();
			if (action.equals("ACTION_SIGNIN")) {
				final int service = extras.getInt("SERVICE");
				final String user = extras.getString("USER");
				final String pass = extras.getString("PASS");
				
				boolean sessionExists = false;
				XmppManager session = null;
				for (int i = 0; i < sessions.size(); i++) {
					XmppManager smack = sessions.get(i);
					// Sessions are matched by account and service type; an already connected match
					// ends the intent with no broadcast.
					if (smack.getAccount().equals(user)
							&& (smack.getServiceType() == service)) {
						if (smack.isConnected()) {
							return;
						} else {
							session = smack;
							sessionExists = true;
							break;
						}
					}
				}
				if (session == null) {
					session = new XmppManager(this, service, user, pass);
					// A new session starts in the background, so it gets no "connecting" notice
					// and no retry if the first connect fails.
					session.setForeground(false);
				}
				
				String[][] userDetail = db.queryWhere("user", new String[] {"account", "service"}, new String[] {
						user, String.valueOf(service) });
				// userId stays null when the account has no row yet.
				String userId = userDetail != null ? userDetail[0][0] : null;
				
				if (session.isForeground()) {
					Bundle extrasBroadcast = new Bundle();
					extrasBroadcast.putString("RESPONSE_USER_ID", userId);
					// RESPONSE_DATA 1 is sent before the blocking connect so the UI can show
					// progress.
					extrasBroadcast.putInt("RESPONSE_DATA", 1);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("ACTION_CONNECT_NOTIFY");
					broadcastIntent.setPackage(getPackageName());
					broadcastIntent.putExtras(extrasBroadcast);
					this.sendBroadcast(broadcastIntent);
				}

				// Blocks the handler thread until connect returns; 0 is the only value treated as
				// success.
				int status = session.connect();

				if (status == 0) {
					// A new session is kept only after a successful connect, so a failed first
					// sign-in leaves nothing in the list.
					if(!sessionExists) {
						session.setForeground(true);
						sessions.add(session);
					}
					
					userDetail = db.queryWhere("user", new String[] {"account","service"}, new String[] {
							user, String.valueOf(service) });
					// The row must exist at this point, and userId is taken from this second read.
					userId = userDetail[0][0];
					
					syncUserStatus(db,session); //synchronize user status after connect
				} else if (session.isForeground()) {
					// A failed foreground session re-queues the same extras, so it retries after
					// any intents already waiting, until it connects or leaves the foreground.
					final Intent connectIntent = new Intent(getApplicationContext(),SmackBackService.class);
					connectIntent.setAction("ACTION_SIGNIN");
					connectIntent.putExtras(extras);
					this.startService(connectIntent);
				}

				Bundle extrasBroadcast = new Bundle();
				extrasBroadcast.putString("RESPONSE_USER_ID", userId);
				extrasBroadcast.putInt("RESPONSE_DATA", status);
				Intent broadcastIntent = new Intent();
				// For example, a new account that connects with 0 gets ACTION_SIGNIN with
				// RESPONSE_DATA 0, while a reconnected existing session gets
				// ACTION_CONNECT_NOTIFY.
				broadcastIntent.setAction(sessionExists ? "ACTION_CONNECT_NOTIFY" : "ACTION_SIGNIN");
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtras(extrasBroadcast);
				this.sendBroadcast(broadcastIntent);
			} else if (action.equals("ACTION_CONTACTS")) {
				final String userId = extras.getString("USER_ID");

				List contacts = null;
				boolean offline = true;
				if (sessions != null) {
					for (int i = 0; i < sessions.size(); i++) {
						XmppManager session = sessions.get(i);
						if (session.getUserId().equals(userId)) {
							if (session.isConnected()) {
								// Live contacts come only from a connected session; an unknown
								// user id or a disconnected session falls back to the database.
								contacts = session.getContacts();
								offline = false;
							}
							break;
						}
					}
				}

				// load contacts from database if user is not connected to server
				if (offline) {
					String[][] contactsArray = db.queryWhere("contacts",
							new String[] { "user_id", "exist" }, new String[] {
									userId, "1" });
					if (contactsArray != null) {
						contacts = new ArrayList();
						for (int i = 0; i < contactsArray.length; i++) {
							// Each stored row with exist = 1 is shaped into the same eight-field
							// array, with fixed "1" and "" values in the slots the table does not
							// supply.
							contacts.add(new String[] { contactsArray[i][0],
									contactsArray[i][2], contactsArray[i][3],
									"1", contactsArray[i][4], "",
									contactsArray[i][5], "1" });
						}
					}
				}

				Bundle extrasBroadcast = new Bundle();
				extrasBroadcast.putString("RESPONSE_USER_ID", userId);
				// contacts is null when there is no live session and no stored rows, and it is
				// broadcast that way.
				extrasBroadcast.putParcelableArrayList("RESPONSE_DATA",
						(ArrayList) contacts);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("ACTION_CONTACTS");
				broadcastIntent.setPackage(getPackageName());
				broadcastIntent.putExtras(extrasBroadcast);
				this.sendBroadcast(broadcastIntent);
			} else if (action.equals("ACTION_CHAT")) {
				final String userId = extras.getString("USER_ID");
				final String contactId = extras.getString("CONTACT_ID");
				final String contactAccount = extras.getString("CONTACT_ACCOUNT");
				final String message = extras.getString("MESSAGE");
				if (sessions != null) {
					for (int i = 0; i < sessions.size(); i++) {
						final XmppManager session = sessions.get(i);
						if (session.getUserId().equals(userId)) {
							// Only the first session with this user id sends the message; an
							// unknown id drops it silently.
							session.sendMessage(contactId, contactAccount, message);
							break;
						}
					}
				}
			} else if (action.equals("ACTION_SET_PRESENCE")) {
				final String userId = extras.getString("USER_ID");
				if (sessions != null) {
					for (int i = 0; i < sessions.size(); i++) {
						final XmppManager session = sessions.get(i);
						if (session.getUserId().equals(userId)) {
							syncUserStatus(db, session);
							break;
						}
					}
				}
			} else if (action.equals("ACTION_SET_ALL_PRESENCE")) {
				if (sessions != null) {
					for (int i = 0; i < sessions.size(); i++) {
						final XmppManager session = sessions.get(i);
						syncUserStatus(db, session);
					}
				}
			} else if (action.equals("ACTION_REMOVE")) {
				final String userId = extras.getString("USER_ID");
				if (sessions != null) {
					for (int i = 0; i < sessions.size(); i++) {
						final XmppManager session = sessions.get(i);
						if (session.getUserId().equals(userId)) {
							session.disconnect();
							// Removing by index is followed straight away by break, so the loop
							// never reads a shifted index.
							sessions.remove(i);
							break;
						}
					}
				}
			} else if (action.equals("ACTION_ADD_CONTACT")) {
				final String userId = extras.getString("USER_ID");
				if (sessions != null) {
					for (int i = 0; i < sessions.size(); i++) {
						final XmppManager session = sessions.get(i);
						if (session.getUserId().equals(userId)) {
							session.addContact(extras.getString("ACCOUNT"));
							break;
						}
					}
				}
			}
		}
	}
    
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		if (host == null) {
			host = getString(R.string.xmpp_host);
			port = Integer.parseInt(getString(R.string.xmpp_port));
			serviceName = getString(R.string.xmpp_service);
		}

		sessions = new ArrayList<XmppManager>();

		final HandlerThread thread = new HandlerThread("MTR SERVICE");
		thread.start();
		looper = thread.getLooper();
		handler = new SmackBackHandler(this, looper);
	}

	@Override
	public void onDestroy() {
		// Stops the handler thread, which discards any intents still queued.
		looper.quit();
		
		super.onDestroy();
	}
    
	@Override
	public void onStart(final Intent intent, final int startId) {
        // Hands the intent and start id to the background handler, so the caller returns at once.
        final Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);
    }
    
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		onStart(intent, startId);
		// Asks the system to restart the service and redeliver the intent if the process is
		// killed.
		return START_REDELIVER_INTENT;
	}
}
