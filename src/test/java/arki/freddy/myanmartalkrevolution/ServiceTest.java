package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class ServiceTest extends AppTestBase {
	private static void run(String... command) throws Exception {
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@Test
	public void droppedConnectionSignsInAgain() throws Exception {
		launchSignedIn("alice", 0);
		Path servers = Path.of("target/servers");
		run("kill", "-9", Files.readString(servers.resolve("prosody.pid")).trim());
		waitFor("dropped", () -> connectedSessions() == 0);
		run("prosody", "--config", servers.resolve("prosody.cfg.lua").toString(), "-D");
		waitFor("signed in again", () -> connectedSessions() == 1);
	}

	@Test
	public void signingOutDisconnectsAndSigningInReconnects() throws Exception {
		HomeActivity home = launchSignedIn("alice", 0);
		home.findViewById(R.id.button_sign).performClick();
		assertEquals(false, home.findViewById(R.id.button_sign).isEnabled());
		waitFor("signed out", () -> connectedSessions() == 0 && home.findViewById(R.id.button_sign).isEnabled());
		assertEquals("1", new DatabaseHelper(home).queryAll("user")[0][3]);
		home.findViewById(R.id.button_sign).performClick();
		waitFor("signed in", () -> connectedSessions() == 1 && home.findViewById(R.id.button_sign).isEnabled());
		assertEquals("0", new DatabaseHelper(home).queryAll("user")[0][3]);
	}
}
