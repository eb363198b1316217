/*
 * Covers sending a picture from the chat screen: a stub content provider answers the gallery pick
 * with a real PNG file, which the app uploads, sends to bob as a link under server_url and shows
 * in the chat list. A second test calls onDialogResult directly with a refused, a malformed and a
 * canceled upload answer and checks the toast each one gives, and that no service starts.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class PictureTest extends AppTestBase {
	/** The gallery's answer to the picker: a content Uri whose _data column is the file. */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; it must be set before the pick
		 * result is delivered.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
			cursor.addRow(new Object[] {path});
			return cursor;
		}
		@Override public String getType(Uri uri) { return "image/png"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void pickedPictureIsUploadedSentAndShown() throws Exception {
		String[] contact = aliceWithBob();
		DatabaseHelper db = new DatabaseHelper(app());

		File picture = new File(app().getFilesDir(), "picked.png");
		// A 40×30 red bitmap written as PNG at full quality is the picked file.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Gallery.path = picture.getPath();
		// Registers Gallery under the authority "gallery" that the result Uri below uses.
		Robolectric.setupContentProvider(Gallery.class, "gallery");

		// USER_ID is column 0 of the first user row, alice's id.
		Intent open = new Intent(app(), ChatActivity.class).putExtra("USER_ID", db.queryAll("user")[0][0])
				.putExtra("CONTACT", contact);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		chat.findViewById(R.id.button_image).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));

		String serverUrl = app().getString(R.string.server_url);
		waitFor("bob gets the link", () -> !bob.received.isEmpty());
		assertTrue(bob.received.get(0).getBody().startsWith(serverUrl + "files/"));

		ListView list = (ListView) chat.findViewById(R.id.listView_messages);
		// Any row with a visible image that holds a drawable passes, since the row position is not
		// fixed.
		waitFor("picture shown", () -> {
			layOut(list);
			for (int i = 0; i < list.getChildCount(); i++) {
				ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.imageView_requestImage);
				if (image.getVisibility() == View.VISIBLE && image.getDrawable() != null) {
					return true;
				}
			}
			return false;
		});
		String link = bob.received.get(0).getBody();
		// The file name is the link's last path segment, and a non-empty file of that name must
		// exist in the media image folder.
		assertTrue(new File(((AppApplication) app()).getMediaImageFolder() + link.substring(link.lastIndexOf('/') + 1)).length() > 0);
	}

	@Test
	public void refusedUploadShowsUploadFailed() throws Exception {
		// Only a user row is stored; no server round trip is needed here.
		new DatabaseHelper(app()).insertRow("user", new String[] {"account", "password"}, new String[] {"alice", "secret"});
		Intent open = new Intent(app(), ChatActivity.class).putExtra("USER_ID", "1")
				.putExtra("CONTACT", new String[] {"1", "bob@localhost", null, "1", null, "", null, "1"});
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		// A JSON answer with status "no file" and an answer that is not JSON both give
		// upload_failed; code -2 with no data gives upload_canceled.
		chat.onDialogResult(0, -1, new String[] {"{\"status\":\"no file\"}"});
		assertEquals(app().getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
		chat.onDialogResult(0, -1, new String[] {"not json"});
		assertEquals(app().getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
		chat.onDialogResult(0, -2, null);
		assertEquals(app().getString(R.string.upload_canceled), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}
}
