/*
 * Exercises the messages tab against the local XMPP server: bob from AppTestBase and an extra
 * Peer, carol, send real chat messages that the app stores and lists as conversations. Helpers
 * open the tab, poll the ListView until it lays out the expected number of rows, and confirm the
 * delete dialog. The tests cover deleting and clearing conversations, a contact rename reaching a
 * tab that had already loaded, removing the tab while its load is blocked, and unread colouring
 * that turns black once the chat is opened.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.locks.Lock;

import org.junit.Test;

import arki.freddy.myanmartalkrevolution.contacts.MessagesFragment;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class MessagesTest extends AppTestBase {
	private MessagesFragment messagesTab() {
		home.findViewById(R.id.button_messages).performClick();
		commitAll(home);
		return (MessagesFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_MESSAGES");
	}

	/**
	 * A ListView only has children for rows it has laid out, so layOut runs on each poll before
	 * the count is read; 0 rows means the list is empty.
	 */
	private void waitForRows(ListView list, int rows) throws Exception {
		waitFor(rows + " conversations", () -> {
			layOut(list);
			return list.getChildCount() == rows;
		});
	}

	private void confirm() {
		// AlertDialogFragment1 is the confirmation asked both for a single delete and for clear
		// all.
		dialog("AlertDialogFragment1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		commitAll(home);
	}

	@Test
	public void deletesOneConversationThenClearsAll() throws Exception {
		Peer carol = new Peer("carol", "localhost").online("there");
		try {
			carol.befriend("alice@localhost");
			aliceWithBob();
			DatabaseHelper db = new DatabaseHelper(app());
			// carol's befriend puts her in alice's contacts; the wait makes sure that row exists
			// before her message arrives.
			waitFor("carol stored", () -> db.queryWhere("contacts", new String[] {"account"}, new String[] {"carol@localhost"}) != null);
			bob.say("alice@localhost", "from bob");
			waitFor("stored", () -> db.queryAll("messages") != null);
			MessagesFragment messages = messagesTab();
			ListView list = messages.getListView();
			waitForRows(list, 1);
			View loading = messages.getView().findViewById(R.id.progressBar_loading);
			assertFalse(loading.isShown());
			carol.say("alice@localhost", "from carol");
			waitForRows(list, 2);
			// a new conversation goes to the top
			assertEquals("from carol", ((TextView) list.getChildAt(0).findViewById(R.id.textView_message)).getText().toString());
			TextView badge = (TextView) home.findViewById(R.id.textView_missMsgNumber);
			// One unread message each from bob and carol.
			assertEquals("2", badge.getText().toString());

			home.findViewById(R.id.button_edit).performClick();
			waitForRows(list, 2);
			// Row order depends on which conversation is newest, so bob's row is picked by its
			// text.
			View bobRow = ((TextView) list.getChildAt(0).findViewById(R.id.textView_message)).getText().toString().equals("from bob")
					? list.getChildAt(0) : list.getChildAt(1);
			bobRow.findViewById(R.id.button_delete).performClick();
			confirm();
			waitForRows(list, 1);
			assertEquals("from carol", ((TextView) list.getChildAt(0).findViewById(R.id.textView_message)).getText().toString());
			// Only carol's message row remains, and index 5 of that row holds its body.
			assertEquals("from carol", db.queryAll("messages")[0][5]);
			assertEquals("1", badge.getText().toString());

			home.findViewById(R.id.button_clearAll).performClick();
			confirm();
			waitForRows(list, 0);
			assertNull(db.queryAll("messages"));
			// With no rows, textView_message in the fragment's own view is the empty-list notice.
			View empty = messages.getView().findViewById(R.id.textView_message);
			assertTrue(empty.isShown());
			assertEquals(View.GONE, badge.getVisibility());
			bob.say("alice@localhost", "after clear");
			// The list comes back for a message that arrives after clear all.
			waitForRows(list, 1);
			assertFalse(empty.isShown());
		} finally {
			carol.close();
		}
	}

	@Test
	public void renameAfterTheTabLoadedNamesTheNewConversationAndKeepsTheStatus() throws Exception {
		aliceWithBob();
		MessagesFragment messages = messagesTab();
		waitFor("no conversations", () -> messages.getView().findViewById(R.id.textView_message).isShown());
		home.findViewById(R.id.button_contacts).performClick();
		commitAll(home);
		ListView contacts = contactList(home);
		layOut(contacts);
		View row = rowNamed(contacts, "bob@localhost");
		contacts.performItemClick(row, contacts.getPositionForView(row), 0);
		commitAll(home);
		home.getSupportFragmentManager().findFragmentByTag("TAG_INFO").getView().findViewById(R.id.button_edit).performClick();
		AlertDialog rename = dialog("AlertDialogFragment2");
		((EditText) rename.findViewById(android.R.id.edit)).setText("Bobby");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		commitAll(home);
		// the row the list draws keeps bob's status
		assertEquals("here", ((String[]) contacts.getAdapter().getItem(contacts.getPositionForView(row)))[4]);

		ListView list = messagesTab().getListView();
		bob.say("alice@localhost", "tea at five?");
		waitForRows(list, 1);
		// The tab loaded before the rename, yet the new conversation carries the new name.
		assertEquals("Bobby", ((TextView) list.getChildAt(0).findViewById(R.id.textView_name)).getText().toString());
	}

	/**
	 * Counts ACTION_CONTACTS intents among everything broadcasts() has recorded; a rise over a
	 * baseline shows a further contacts answer was sent.
	 */
	private int contactsBroadcasts() {
		int sent = 0;
		for (Intent broadcast : broadcasts()) {
			sent += "ACTION_CONTACTS".equals(broadcast.getAction()) ? 1 : 0;
		}
		return sent;
	}

	@Test
	public void leavingTheTabWhileItLoadsEndsTheLoadQuietly() throws Exception {
		aliceWithBob();
		// the contact page's own contact list is handled before the tab opens
		settle(500);
		int before = contactsBroadcasts();
		MessagesFragment messages = messagesTab();
		// Polls for up to 20 s, running deliverServices every 50 ms, until the tab's own load has
		// produced one more contacts broadcast.
		long end = System.currentTimeMillis() + 20000;
		while (contactsBroadcasts() == before && System.currentTimeMillis() < end) {
			deliverServices();
			Thread.sleep(50);
		}
		assertTrue(contactsBroadcasts() > before);
		// the load waits for the database while the tab is removed, as switching the account does
		Field field = DatabaseHelper.class.getDeclaredField("databaseLock");
		field.setAccessible(true);
		// databaseLock is static, hence get(null); holding it keeps the tab's load from finishing
		// until the fragment is gone.
		Lock database = (Lock) field.get(null);
		database.lock();
		try {
			shadowOf(Looper.getMainLooper()).idle();
			home.getSupportFragmentManager().beginTransaction().remove(messages).commit();
			home.getSupportFragmentManager().executePendingTransactions();
		} finally {
			database.unlock();
		}
		// The test passes as long as nothing throws once the loads have ended and the looper runs.
		joinHistoryLoads();
		// the late answer finds no view
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void conversationShowsLastUnreadMessageAndOpensChat() throws Exception {
		aliceWithBob();
		DatabaseHelper db = new DatabaseHelper(app());
		bob.say("alice@localhost", "first");
		bob.say("alice@localhost", "second");
		waitFor("stored", () -> db.queryAll("messages") != null && db.queryAll("messages").length == 2);

		ListView list = messagesTab().getListView();
		waitForRows(list, 1);
		TextView text = (TextView) list.getChildAt(0).findViewById(R.id.textView_message);
		assertEquals("second", text.getText().toString());
		// Two messages from bob make one conversation row, which shows the latest and is red while
		// unread.
		assertEquals(Color.RED, text.getCurrentTextColor());
		bob.say("alice@localhost", "third");
		waitFor("last message follows", () -> {
			layOut(list);
			return "third".equals(((TextView) list.getChildAt(0).findViewById(R.id.textView_message)).getText().toString());
		});

		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatActivity chat = follow(home, ChatActivity.class);
		// contactInfo[1] holds the contact's account.
		assertEquals("bob@localhost", chat.contactInfo[1]);
		// the chat marks the messages read, and the conversation turns black
		waitFor("read", () -> {
			layOut(list);
			return ((TextView) list.getChildAt(0).findViewById(R.id.textView_message)).getCurrentTextColor() == Color.BLACK;
		});
	}
}
