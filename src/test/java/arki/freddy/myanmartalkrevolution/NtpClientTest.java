package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import arki.freddy.myanmartalkrevolution.utility.NtpClient;

public class NtpClientTest {
	@Test
	public void localServerGivesTheClockTime() {
		NtpClient client = new NtpClient();
		assertTrue(client.requestTime("127.0.0.1", 3000));
		// Server time 1000 taken at monotonic 500, now 520, gives 1020.
		long offset = client.getNtpTime() + System.nanoTime() / 1000000L - client.getNanoTime();
		long error = Math.abs(offset - System.currentTimeMillis());
		assertTrue("off by " + error + " ms", error < 50);
	}

	@Test
	public void noServerGivesNoTime() {
		assertFalse(new NtpClient().requestTime("127.0.0.2", 300));
	}
}
