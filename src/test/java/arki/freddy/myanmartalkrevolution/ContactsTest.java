package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import arki.freddy.myanmartalkrevolution.contacts.ContactsListFragment;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class ContactsTest extends AppTestBase {
	private ListView contactList(HomeActivity home) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof ContactsListFragment) {
				return ((ContactsListFragment) fragment).getListView();
			}
		}
		throw new AssertionError("no contact page");
	}

	private View rowNamed(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.textView_name);
			if (row.findViewById(R.id.linearLayout_contact).getVisibility() == View.VISIBLE && name.equals(text.getText().toString())) {
				return row;
			}
		}
		return null;
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	@Test
	public void rosterShowsOnlineContactAndOpensChatFromInfo() throws Exception {
		bob = new Peer("bob", "localhost").online("at work");
		bob.befriend("alice@localhost");
		home = launchSignedIn("alice", 0);
		ListView list = contactList(home);
		waitFor("bob online", () -> {
			layout(list);
			return rowNamed(list, "bob@localhost") != null;
		});
		String[][] stored = new DatabaseHelper(home).queryWhere("contacts", new String[] {"account"}, new String[] {"bob@localhost"});
		assertEquals("1", stored[0][6]);

		EditText search = (EditText) ((View) list.getParent()).findViewById(R.id.editText_search);
		search.setText("nobody");
		layout(list);
		assertEquals(null, rowNamed(list, "bob@localhost"));
		search.setText("bob");
		layout(list);
		View row = rowNamed(list, "bob@localhost");
		assertNotNull(row);

		list.performItemClick(row, list.getPositionForView(row), 0);
		commitAll(home);
		View info = home.getSupportFragmentManager().findFragmentByTag("TAG_INFO").getView();
		assertEquals("bob@localhost", ((TextView) info.findViewById(R.id.textView_account)).getText().toString());
		info.findViewById(R.id.button_sendMessage).performClick();
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost", chat.getStringArrayExtra("CONTACT")[1]);
	}

	@Test
	public void contactPhotoIsSavedAndShown() throws Exception {
		bob = new Peer("bob", "localhost").online("smiling");
		bob.befriend("alice@localhost");
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
		org.jivesoftware.smackx.packet.VCard card = new org.jivesoftware.smackx.packet.VCard();
		card.setAvatar(png.toByteArray());
		card.save(bob.connection);

		home = launchSignedIn("alice", 0);
		java.io.File photo = new java.io.File(((AppApplication) app()).getAvatarFolder() + "bob@localhost");
		waitFor("photo saved", photo::exists);
		assertEquals(png.size(), photo.length());
	}
}
