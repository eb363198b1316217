/*
 * Drives ChatActivity against a live Peer. openChat starts the activity for the first stored user
 * and a given contact array, then waits until its history has loaded. The tests then compare the
 * message adapter's count, the stored message rows, what bob received, the notifications and the
 * broadcasts.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class ChatTest extends AppTestBase {
	private ChatActivity openChat(String[] contact) throws Exception {
		Intent intent = new Intent(app(), ChatActivity.class);
		// Column 0 of the first user row is the id of the account that aliceWithBob stored.
		intent.putExtra("USER_ID", new DatabaseHelper(app()).queryAll("user")[0][0]);
		intent.putExtra("CONTACT", contact);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
		// History loads off the main thread; a count above 0 means at least today's header is in.
		waitFor("history", () -> chat.messageAdapter.getCount() > 0);
		return chat;
	}

	@Test
	public void sendAndReceiveText() throws Exception {
		String[] contact = aliceWithBob();
		ChatActivity chat = openChat(contact);
		assertEquals(1, chat.messageAdapter.getCount()); // today's header

		EditText input = (EditText) chat.findViewById(R.id.editText_message);
		// The blank message goes first, so bob receiving exactly one message and the count
		// reaching 2 show that it was dropped.
		input.setText("   ");
		chat.findViewById(R.id.button_send).performClick();
		input.setText("hello bob");
		chat.findViewById(R.id.button_send).performClick();
		assertEquals("", input.getText().toString());
		waitFor("bob receives", () -> !bob.received.isEmpty());
		assertEquals("hello bob", bob.received.get(0).getBody());
		assertEquals(1, bob.received.size());
		waitFor("shown", () -> chat.messageAdapter.getCount() == 2);
		// Read -1 marks the row alice sent; column 5 is its body.
		String[][] sent = new DatabaseHelper(app()).queryWhere("messages", new String[] {"read"}, new String[] {"-1"});
		assertEquals("hello bob", sent[0][5]);

		bob.say("alice@localhost", "hi alice");
		waitFor("reply shown", () -> chat.messageAdapter.getCount() == 3);
		String[][] received = new DatabaseHelper(app()).queryWhere("messages", new String[] {"body"}, new String[] {"hi alice"});
		// Column 2 holds the contact id; column 6, the read flag, is 1 here with the chat open,
		// against 0 in the next test, where no chat is open.
		assertEquals(contact[0], received[0][2]);
		assertEquals("1", received[0][6]);
		// the read notice stays in the app, and the app's receivers take only its own senders
		Intent read = null;
		for (Intent broadcast : broadcasts()) {
			// The loop keeps the last ACTION_READ_MESSAGE broadcast; none at all would leave read
			// null and fail below.
			read = "ACTION_READ_MESSAGE".equals(broadcast.getAction()) ? broadcast : read;
		}
		assertEquals(app().getPackageName(), read.getPackage());
		for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
			assertEquals(AppApplication.BROADCAST_PERMISSION, receiver.broadcastPermission);
		}
	}

	@Test
	public void backgroundMessageIsStoredUnreadWithNotification() throws Exception {
		// Both preferences are written before the sign-in, and the notification's sound and
		// vibrate fields follow them.
		SharedPrefs.putBooleanPref(app(), "INCOMING_SOUND", true);
		SharedPrefs.putBooleanPref(app(), "INCOMING_VIBRATION", false);
		String[] contact = aliceWithBob();
		// vowel sign E is drawn before its consonant, asat after: the fake char goes before and after them
		bob.say("alice@localhost", "\u1000\u1031\u103A");
		DatabaseHelper db = new DatabaseHelper(app());
		waitFor("stored", () -> db.queryWhere("messages", new String[] {"read"}, new String[] {"0"}) != null);
		assertEquals("\u1000\u200B\u1031\u103A\u200B", db.queryWhere("messages", new String[] {"read"}, new String[] {"0"})[0][5]);
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("notification", () -> shadowOf(manager).size() == 1);
		// Notifications are posted under id 1.
		Notification notification = shadowOf(manager).getNotification(1);
		assertNotNull(notification.sound);
		assertNull(notification.vibrate);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(contact[0], open.getStringArrayExtra("CONTACT")[0]);

		// a sender outside the roster is stored and notified too
		Peer stranger = new Peer("bob", "fb.localhost");
		try {
			stranger.say("alice@localhost", "who is this?");
			waitFor("stranger's message stored", () -> db.queryWhere("messages", new String[] {"body"}, new String[] {"who is this?"}) != null);
			// The stranger's notification replaces bob's under the same id 1, so the wait is for a
			// different object under that id.
			waitFor("stranger's notification", () -> shadowOf(manager).getNotification(1) != notification);
			Intent reply = shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent();
			// Index 1 of the CONTACT array holds the sender's account.
			assertEquals("bob@fb.localhost", reply.getStringArrayExtra("CONTACT")[1]);
		} finally {
			stranger.close();
		}
	}

	@Test
	public void clearHistoryLeavesTodaysHeader() throws Exception {
		String[] contact = aliceWithBob();
		bob.say("alice@localhost", "one");
		DatabaseHelper db = new DatabaseHelper(app());
		waitFor("stored", () -> db.queryAll("messages") != null);
		ChatActivity chat = openChat(contact);
		// Two rows: today's header and "one".
		assertEquals(2, chat.messageAdapter.getCount());
		chat.findViewById(R.id.button_clear).performClick();
		commitAll(chat);
		// Result -1 for request 1 is delivered directly, as the clear dialog would deliver it; the
		// dialog itself is still present below.
		chat.onDialogResult(1, -1, null);
		waitFor("cleared", () -> chat.messageAdapter.getCount() == 1);
		assertEquals(null, db.queryAll("messages"));
		assertNotNull(chat.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment1"));
		// the reloaded history leaves one delivery of each message
		bob.say("alice@localhost", "after");
		waitFor("shown", () -> chat.messageAdapter.getCount() > 1);
		// Waiting for more than 1 and then requiring exactly 2, the header plus "after", catches a
		// message delivered twice.
		assertEquals(2, chat.messageAdapter.getCount());
	}
}
