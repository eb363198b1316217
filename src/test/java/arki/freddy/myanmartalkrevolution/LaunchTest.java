/*
 * With no user stored, the launch screen waits main_delay_milliseconds of looper time, then starts
 * sign-in and starts no service.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {
	@Test
	public void emptyUserTableRoutesToSignIn() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(main.findViewById(android.R.id.content));
		// Nothing is started before the delay runs out.
		assertEquals(null, shadowOf(main).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.main_delay_milliseconds)));
		SignInActivity signIn = follow(main, SignInActivity.class);
		assertNotNull(signIn.findViewById(R.id.button_addGoogle));
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}
}
