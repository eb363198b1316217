/*
 * Works the contacts screen of HomeActivity end to end against live Peers. Rows are found either
 * on screen, by laying the ListView out and matching shown names through rowNamed, or in the
 * adapter through position, which needs no layout. Each outcome is confirmed again in the
 * contacts, user or messages tables through DatabaseHelper.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;

import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class ContactsTest extends AppTestBase {
	@Test
	public void rosterShowsOnlineContactAndOpensChatFromInfo() throws Exception {
		bob = new Peer("bob", "localhost").online("at work");
		bob.befriend("alice@localhost");
		home = launchSignedIn("alice", 0);
		ListView list = contactList(home);
		waitFor("bob online", () -> {
			// rowNamed sees only laid-out children, so each poll lays the list out before looking.
			layOut(list);
			return rowNamed(list, "bob@localhost") != null;
		});
		String[][] stored = new DatabaseHelper(home).queryWhere("contacts", new String[] {"account"}, new String[] {"bob@localhost"});
		// In this online case, column 6 of bob's stored row reads 1.
		assertEquals("1", stored[0][6]);

		EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.editText_search);
		// The filter is applied on each text change, so the list is laid out again before its rows
		// are read.
		search.setText("nobody");
		layOut(list);
		assertEquals(null, rowNamed(list, "bob@localhost"));
		search.setText("bob");
		layOut(list);
		View row = rowNamed(list, "bob@localhost");
		assertNotNull(row);

		// The click opens the info fragment tagged TAG_INFO, which only exists once commitAll has
		// run the transaction.
		list.performItemClick(row, list.getPositionForView(row), 0);
		commitAll(home);
		View info = home.getSupportFragmentManager().findFragmentByTag("TAG_INFO").getView();
		assertEquals("bob@localhost", ((TextView) info.findViewById(R.id.textView_account)).getText().toString());
		info.findViewById(R.id.button_edit).performClick();
		// The edit button's rename prompt is the dialog tagged AlertDialogFragment2, and
		// android.R.id.edit is its text field.
		AlertDialog rename = dialog("AlertDialogFragment2");
		((EditText) rename.findViewById(android.R.id.edit)).setText("Bobby");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The new name reaches the info view asynchronously; column 5 of the stored row and the
		// list row show it too.
		waitFor("renamed", () -> "Bobby".equals(((TextView) info.findViewById(R.id.textView_customName)).getText().toString()));
		assertEquals("Bobby", new DatabaseHelper(home).queryWhere("contacts", new String[] {"account"}, new String[] {"bob@localhost"})[0][5]);
		layOut(list);
		assertNotNull(rowNamed(list, "Bobby"));
		info.findViewById(R.id.button_sendMessage).performClick();
		// The started intent is only read, not built into an activity as follow would do.
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost", chat.getStringArrayExtra("CONTACT")[1]);
	}

	private AlertDialog addContact(String account) {
		home.findViewById(R.id.imageButton_add).performClick();
		AlertDialog dialog = dialog("AlertDialogFragment4");
		EditText input = (EditText) dialog.findViewById(android.R.id.edit);
		// The add dialog opens filled with default_account, which the test replaces.
		assertEquals(app().getString(R.string.default_account), input.getText().toString());
		input.setText(account);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	@Test
	public void addedContactIsShownAndABadAddressFails() throws Exception {
		Peer carol = new Peer("carol", "localhost").online("there");
		try {
			home = launchSignedIn("alice", 0);
			ListView list = contactList(home);
			// the list follows presences once it has its contacts
			waitFor("list loaded", () -> list.getAdapter().getCount() > 0);
			addContact("carol@localhost");
			waitFor("carol shown", () -> {
				layOut(list);
				return rowNamed(list, "carol@localhost") != null;
			});
			assertNotNull(new DatabaseHelper(home).queryWhere("contacts", new String[] {"account"}, new String[] {"carol@localhost"}));

			// The space makes the address invalid; the failure is the dialog tagged
			// AlertDialogFragment1, carrying add_contact_failed under MESSAGE.
			addContact("bad address@localhost");
			waitFor("failure shown", () -> home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment1") != null);
			DialogFragment failed = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment1");
			assertEquals(app().getString(R.string.add_contact_failed), failed.getArguments().getString("MESSAGE"));
		} finally {
			carol.close();
		}
	}

	@Test
	public void addedContactGoesToTheSelectedServicesAccount() throws Exception {
		Peer carol = new Peer("carol", "fb.localhost").online("there");
		try {
			// alice's Facebook-type account of the same name stands first
			String otherAliceId = addUser("alice", 1);
			home = launchSignedIn("alice", 0);
			// Both stored accounts sign in, one session each.
			waitFor("both signed in", () -> connectedSessions() == 2);
			Spinner spinner = (Spinner) home.findViewById(R.id.spinner_account);
			// Entry 1 of the spinner is alice's service-0 account; the switch is over once the
			// selected id is no longer otherAliceId.
			spinner.setSelection(1);
			waitFor("switched", () -> {
				// A Spinner reports a new selection to its listener during layout, so each poll
				// lays it out.
				layOut(spinner);
				return !otherAliceId.equals(home.getSelectedUserId());
			});
			String aliceId = home.getSelectedUserId();
			addContact("carol@fb.localhost");
			DatabaseHelper db = new DatabaseHelper(app());
			// The new row must carry alice's id, not otherAliceId, which is selected until the
			// switch.
			waitFor("carol stored for alice", () -> db.queryWhere("contacts", new String[] {"user_id", "account"}, new String[] {aliceId, "carol@fb.localhost"}) != null);
		} finally {
			carol.close();
		}
	}

	@Test
	public void switchingAccountFollowsTheSelectedAccount() throws Exception {
		DatabaseHelper db = new DatabaseHelper(app());
		// bob's account, with an unread message stored in it, is the one selected at launch, so
		// the badge reads 1 and the add button is hidden.
		String bobId = addUser("bob", 1);
		String contact = db.insertRow("contacts", new String[] {"user_id", "account"}, new String[] {bobId, "carol@fb.localhost"});
		db.insertRow("messages", new String[] {"user_id", "contact_id", "date", "time", "body", "read"},
				new String[] {bobId, contact, "20261216", "1", "unread", "0"});
		home = launchSignedIn("alice", 0);
		TextView badge = (TextView) home.findViewById(R.id.textView_missMsgNumber);
		assertEquals(bobId, home.getSelectedUserId());
		assertEquals("1", badge.getText().toString());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.imageButton_add).getVisibility());
		Spinner spinner = (Spinner) home.findViewById(R.id.spinner_account);
		assertEquals(2, spinner.getCount());

		spinner.setSelection(1);
		waitFor("switched", () -> {
			layOut(spinner);
			return !bobId.equals(home.getSelectedUserId());
		});
		// Column 1 of the user row is its account.
		assertEquals("alice", db.queryWhere("user", new String[] {"id"}, new String[] {home.getSelectedUserId()})[0][1]);
		assertEquals(View.GONE, badge.getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.imageButton_add).getVisibility());
	}

	/** Position of a contact (by account) or of a section header ("online", "offline") in the list. */
	private static int position(ListView list, String key) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String[] item = (String[]) list.getAdapter().getItem(i);
			// Section headers are one-element arrays with their label at index 0, and contacts
			// hold their account at index 1; with bob online the list starts with the online
			// header and then bob.
			if (key.equals(item[item.length == 1 ? 0 : 1])) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void presenceMovesContactBetweenSections() throws Exception {
		aliceWithBob();
		ListView list = contactList(home);
		// Position 1 means bob sits right under the online header at 0.
		waitFor("bob online", () -> position(list, "bob@localhost") == 1);
		// Sending unavailable over bob's own connection takes him offline without closing that
		// connection.
		bob.connection.sendPacket(new Presence(Presence.Type.unavailable));
		// Offline contacts are listed after the offline header.
		waitFor("bob offline", () -> position(list, "bob@localhost") > position(list, "offline"));
		bob.online("back");
		waitFor("bob online again", () -> position(list, "bob@localhost") == 1);
	}

	@Test
	public void signedOutListComesFromTheDatabase() throws Exception {
		home = launchSignedIn("alice", 0);
		home.findViewById(R.id.button_sign).performClick();
		// Signed out means no connected session and the sign button enabled again.
		waitFor("signed out", () -> connectedSessions() == 0 && home.findViewById(R.id.button_sign).isEnabled());
		// dave is written to the database after the sign-out, so only a reload from the database
		// can list him.
		new DatabaseHelper(home).insertRow("contacts", new String[] {"user_id", "account", "custom_name"},
				new String[] {home.getSelectedUserId(), "dave@localhost", "Dave"});
		ListView list = contactList(home);
		TextView notice = (TextView) ((View) list.getParent()).findViewById(R.id.textView_notify);
		assertEquals(View.VISIBLE, notice.getVisibility());
		assertEquals(app().getString(R.string.account_sign_out), notice.getText().toString());
		// the messages tab asks the service for this account's contacts, which every list receives
		home.findViewById(R.id.button_messages).performClick();
		waitFor("dave listed", () -> position(list, "dave@localhost") > position(list, "offline"));
		// Index 6 of a contact item is its custom name.
		assertEquals("Dave", ((String[]) list.getAdapter().getItem(position(list, "dave@localhost")))[6]);
	}

	@Test
	public void contactPhotoIsSavedAndShown() throws Exception {
		bob = new Peer("bob", "localhost").online("smiling");
		bob.befriend("alice@localhost");
		// An 8 x 8 PNG is stored in bob's vCard before alice signs in.
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
		card.setAvatar(png.toByteArray());
		card.save(bob.connection);

		home = launchSignedIn("alice", 0);
		// The photo file is named after the account in the avatar folder; its length must equal
		// the PNG's byte count.
		java.io.File photo = new java.io.File(((AppApplication) app()).getAvatarFolder() + "bob@localhost");
		waitFor("photo saved", photo::exists);
		assertEquals(png.size(), photo.length());
		ListView list = contactList(home);
		waitFor("photo shown", () -> {
			layOut(list);
			View row = rowNamed(list, "bob@localhost");
			// the 8 x 8 avatar in place of the larger person_thumbnail
			return row != null && ((android.widget.ImageView) row.findViewById(R.id.imageView_photo)).getDrawable().getIntrinsicWidth() < 48;
		});
	}
}
