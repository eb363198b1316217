/*
 * Checks DatabaseHelper on Robolectric's SQLite: cascading deletes from a user row, values
 * containing quotes, a raw WHERE clause with no columns, deleting with a null column, and the
 * upgrade of a version-2 file. The tests rely on each test starting with empty tables.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

	@Test
	public void deletingAUserCascadesToContactsAndMessages() {
		// The apostrophes show that quotes in values survive the round trip; insertRow answers the
		// new row's id.
		String user = db.insertRow("user", new String[] {"account", "password"}, new String[] {"o'neil", "pa'ss"});
		assertEquals("o'neil", db.queryWhere("user", new String[] {"id"}, new String[] {user})[0][1]);
		String contact = db.insertRow("contacts", new String[] {"user_id", "account"}, new String[] {user, "bob@localhost"});
		db.insertRow("messages", new String[] {"user_id", "contact_id", "date", "time", "body", "read"},
				new String[] {user, contact, "20261216", "1", "it's", "0"});
		assertEquals("it's", db.queryAll("messages")[0][5]);

		db.deleteWhereEquals("user", "id", user);
		// Each table answers null once it holds no rows.
		assertNull(db.queryAll("contacts"));
		assertNull(db.queryAll("messages"));
		assertNull(db.queryAll("user"));
	}

	@Test
	public void anExtraClauseAloneSelectsAndNoColumnDeletesEveryRow() {
		db.insertRow("user", new String[] {"account", "password"}, new String[] {"alice", "secret"});
		db.insertRow("user", new String[] {"account", "password"}, new String[] {"bob", "bob"});
		// Only the raw clause is given; account = password compares the two columns, matching
		// bob/bob but not alice/secret.
		String[][] same = db.queryWhereColumns("user", null, null, null, "account = password");
		assertEquals(1, same.length);
		assertEquals("bob", same[0][1]);

		// A null column deletes every user row, yet the answer is 0.
		assertEquals(0, db.deleteWhereEquals("user", null, null));
		assertNull(db.queryAll("user"));
	}

	@Test
	public void upgradeFromVersionTwoAddsTheServiceColumn() {
		// This is the file the helper opens, named after the package; the old schema is written
		// there before the helper first opens it.
		String path = RuntimeEnvironment.getApplication().getDatabasePath(RuntimeEnvironment.getApplication().getPackageName()).getPath();
		new java.io.File(path).getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
		old.execSQL("CREATE TABLE user ( id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, account TEXT NOT NULL, password TEXT NOT NULL, presence_mode INTEGER NOT NULL DEFAULT 0, presence_status TEXT )");
		old.execSQL("INSERT INTO user (account, password) VALUES ('alice', 'secret')");
		// Version 2 makes the helper's next open run its upgrade.
		old.setVersion(2);
		old.close();

		String[][] users = db.queryAll("user");
		// Six columns: the five created above plus service, which reads 0 for the row that was
		// already there.
		assertEquals(6, users[0].length);
		assertEquals("0", users[0][5]);
	}
}
