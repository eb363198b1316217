/*
 * Checks the home screen's bottom tabs and its unread-message badge for an account signed in by
 * launchSignedIn. Tab buttons are clicked, and commitAll runs the pending fragment transactions
 * before the tagged fragments are inspected. The badge test writes unread rows straight into the
 * database, then sends the app's own broadcasts so the badge reloads its count.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class HomeTest extends AppTestBase {
	/**
	 * Adds a new contacts row for bob@localhost under the selected account, then count messages
	 * under it with read "0". The id returned by insertRow becomes contact_id, and the loop index
	 * fills time so that each row differs.
	 */
	private static void unread(HomeActivity home, int count) {
		DatabaseHelper db = new DatabaseHelper(home);
		String contact = db.insertRow("contacts", new String[] {"user_id", "account"}, new String[] {home.getSelectedUserId(), "bob@localhost"});
		for (int i = 0; i < count; i++) {
			db.insertRow("messages", new String[] {"user_id", "contact_id", "date", "time", "body", "read"},
					new String[] {home.getSelectedUserId(), contact, "20261216", String.valueOf(i), "m" + i, "0"});
		}
	}

	@Test
	public void tabsSwitchAndKeepTheirState() throws Exception {
		HomeActivity home = launchSignedIn("alice", 0);
		home.findViewById(R.id.button_settings).performClick();
		commitAll(home);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS").isVisible());
		home.findViewById(R.id.button_messages).performClick();
		commitAll(home);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("TAG_MESSAGES").isVisible());
		// Settings is hidden, not removed, which is what lets a tab keep its state while another
		// one shows.
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS").isHidden());
		home.findViewById(R.id.button_contacts).performClick();
		commitAll(home);
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("TAG_CONTACTS").isVisible());
		home.findViewById(R.id.button_calls).performClick();
		commitAll(home);
		// The calls button opens a dialog under this tag instead of a tab.
		assertNotNull(home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment5"));
	}

	@Test
	public void badgeCountsUnreadMessages() throws Exception {
		HomeActivity home = launchSignedIn("alice", 0);
		TextView badge = (TextView) home.findViewById(R.id.textView_missMsgNumber);
		assertEquals(View.GONE, badge.getVisibility());
		unread(home, 3);
		Intent chat = new Intent("ACTION_CHAT").putExtra("RESPONSE_USER_ID", home.getSelectedUserId());
		home.sendBroadcast(chat);
		waitFor("badge", () -> badge.getVisibility() == View.VISIBLE);
		assertEquals("3", badge.getText().toString());
		unread(home, 97);
		home.sendBroadcast(new Intent("ACTION_READ_MESSAGE").putExtra("RESPONSE_USER_ID", home.getSelectedUserId()));
		// 3 + 97 = 100 unread messages, and the badge then shows N instead of a number.
		waitFor("N", () -> "N".equals(badge.getText().toString()));
	}
}
