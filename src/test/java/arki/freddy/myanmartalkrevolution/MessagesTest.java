package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import arki.freddy.myanmartalkrevolution.contacts.MessagesFragment;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class MessagesTest extends AppTestBase {
	@Test
	public void conversationShowsLastUnreadMessageAndOpensChat() throws Exception {
		aliceWithBob();
		DatabaseHelper db = new DatabaseHelper(app());
		bob.say("alice@localhost", "first");
		bob.say("alice@localhost", "second");
		waitFor("stored", () -> db.queryAll("messages") != null && db.queryAll("messages").length == 2);

		home.findViewById(R.id.button_messages).performClick();
		commitAll(home);
		MessagesFragment messages = (MessagesFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_MESSAGES");
		ListView list = messages.getListView();
		waitFor("conversation", () -> {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 800);
			return list.getChildCount() == 1;
		});
		TextView text = (TextView) list.getChildAt(0).findViewById(R.id.textView_message);
		assertEquals("second", text.getText().toString());
		assertEquals(Color.RED, text.getCurrentTextColor());

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent chat = shadowOf(home).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("bob@localhost", chat.getStringArrayExtra("CONTACT")[1]);
	}
}
