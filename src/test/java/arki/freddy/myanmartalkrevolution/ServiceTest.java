/*
 * Tests the background XMPP sessions against a local prosody that the suite controls through the
 * pid and config files under target/servers. Helpers kill the server with SIGKILL or start it as a
 * daemon, each polling port 5222 until it closes or opens. The tests cover signing in again after
 * the server dies, the sign button's sign-out and sign-in as seen by bob, roster removals made by
 * another client of alice, and a contact removed elsewhere being restored. Session counts come
 * from sessions() and connectedSessions() in AppTestBase.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;

import arki.freddy.myanmartalkrevolution.service.XmppManager;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class ServiceTest extends AppTestBase {
	/**
	 * Blocks until the process ends; its output goes to the test's own console.
	 */
	private static void run(String... command) throws Exception {
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	private static final Path SERVERS = Path.of("target/servers");

	/** Kills the local prosody at once, as a crashed or unreachable server. */
	static void stopProsody() throws Exception {
		// The pid file holds the server's process id; trim drops surrounding whitespace before it
		// is passed to kill.
		run("kill", "-9", Files.readString(SERVERS.resolve("prosody.pid")).trim());
		while (listening()) {
			Thread.sleep(50);
		}
	}

	static void startProsody() throws Exception {
		// -D detaches the server, so run returns before the port is open, hence the poll.
		run("prosody", "--config", SERVERS.resolve("prosody.cfg.lua").toString(), "-D");
		while (!listening()) {
			Thread.sleep(50);
		}
	}

	/**
	 * A successful TCP connect means the server accepts; any IOException counts as down.
	 */
	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 5222)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void droppedConnectionSignsInAgain() throws Exception {
		launchSignedIn("alice", 0);
		long dropped = System.currentTimeMillis();
		stopProsody();
		waitFor("dropped", () -> connectedSessions() == 0);
		startProsody();
		waitFor("signed in again", () -> connectedSessions() == 1);
		Field field = XmppManager.class.getDeclaredField("connection");
		field.setAccessible(true);
		// The first session's private connection object, read by reflection, is compared again
		// after the wait.
		Object connection = field.get(sessions().get(0));
		// no second login of the same account replaces it later (a library reconnect comes within 15 s)
		settle(18000 - (System.currentTimeMillis() - dropped));
		assertSame(connection, field.get(sessions().get(0)));
		assertEquals(1, connectedSessions());
	}

	@Test
	public void signingOutDisconnectsAndSigningInReconnects() throws Exception {
		aliceWithBob();
		home.findViewById(R.id.button_sign).performClick();
		// The button stays disabled while the sign-out runs.
		assertEquals(false, home.findViewById(R.id.button_sign).isEnabled());
		waitFor("signed out", () -> connectedSessions() == 0 && home.findViewById(R.id.button_sign).isEnabled());
		// Column 3 of the user row reads "1" signed out and "0" signed in.
		assertEquals("1", new DatabaseHelper(home).queryAll("user")[0][3]);
		waitFor("bob sees alice gone", () -> bob.lastPresenceFrom("alice@localhost").getType() == Presence.Type.unavailable);
		home.findViewById(R.id.button_sign).performClick();
		waitFor("signed in", () -> connectedSessions() == 1 && home.findViewById(R.id.button_sign).isEnabled());
		assertEquals("0", new DatabaseHelper(home).queryAll("user")[0][3]);
		waitFor("bob sees alice back", () -> bob.lastPresenceFrom("alice@localhost").isAvailable());
	}

	@Test
	public void removalMarksOnlyThatAccountsContact() throws Exception {
		bob = new Peer("bob", "localhost").online("here");
		bob.befriend("alice@localhost");
		bob.befriend("carol@localhost");
		DatabaseHelper db = new DatabaseHelper(app());
		// addUser returns the new user's id.
		String carolId = addUser("carol", 0);
		// carol's row stands first, where a look-up by account alone would find it
		db.insertRow("contacts", new String[] {"user_id", "account"}, new String[] {carolId, "bob@localhost"});
		launchSignedIn("alice", 0);
		String aliceId = db.queryWhere("user", new String[] {"account"}, new String[] {"alice"})[0][0];
		String[] aliceBob = {aliceId, "bob@localhost"};
		String[] columns = {"user_id", "account"};
		// Two sessions, alice's and carol's, both hold bob.
		waitFor("alice's bob stored", () -> connectedSessions() == 2 && db.queryWhere("contacts", columns, aliceBob) != null);
		Peer otherAlice = new Peer("alice", "localhost");
		try {
			Roster roster = otherAlice.connection.getRoster();
			roster.removeEntry(roster.getEntry("bob@localhost"));
			// Column 6 of a contacts row turns "0" when the roster entry is removed.
			waitFor("alice's bob marked gone", () -> "0".equals(db.queryWhere("contacts", columns, aliceBob)[0][6]));
			assertEquals("1", db.queryWhere("contacts", columns, new String[] {carolId, "bob@localhost"})[0][6]);
		} finally {
			otherAlice.close();
		}
	}

	@Test
	public void rosterChangesMadeElsewhereAreKept() throws Exception {
		String[] contact = aliceWithBob();
		Intent open = new Intent(app(), ChatActivity.class).putExtra("USER_ID", home.getSelectedUserId()).putExtra("CONTACT", contact);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		DatabaseHelper db = new DatabaseHelper(app());
		Callable<String> exist = () -> db.queryWhere("contacts", new String[] {"account"}, new String[] {"bob@localhost"})[0][6];
		// A second login of alice, so the roster changes from outside the app.
		Peer otherAlice = new Peer("alice", "localhost");
		try {
			Roster roster = otherAlice.connection.getRoster();
			roster.removeEntry(roster.getEntry("bob@localhost"));
			waitFor("bob marked gone", () -> "0".equals(exist.call()));
			// The open chat with the removed contact closes and leads back to home.
			waitFor("chat closed", chat::isFinishing);
			follow(chat, HomeActivity.class);

			// bob accepts all subscriptions, so this restores the two-way link.
			otherAlice.befriend("bob@localhost");
			String[][] restored = new String[1][];
			waitFor("bob restored and announced", () -> {
				for (Intent sent : broadcasts()) {
					String[] data = sent.getStringArrayExtra("RESPONSE_DATA");
					// unlike a presence, the restore notice names no resource
					restored[0] = "ACTION_PRESENCE".equals(sent.getAction()) && "".equals(data[5]) ? data : restored[0];
				}
				return "1".equals(exist.call()) && restored[0] != null;
			});
			assertEquals(contact[0], restored[0][0]);
			// The notice carries the contact's id at index 0 and "1" at index 7, like the column 6
			// flag.
			assertEquals("1", restored[0][7]);
		} finally {
			otherAlice.close();
		}
	}
}
