/*
 * Every test reaches the app through the helpers here. waitFor is the central loop: it delivers
 * queued service intents, idles the main looper and polls a condition. launchSignedIn and
 * aliceWithBob build on it to reach a signed-in HomeActivity. The service controller, the Peer bob
 * and the HomeActivity are kept in fields so that disconnectSessions can end them after each test.
 * sessions and connectedSessions read the service's static session list through reflection.
 */
package arki.freddy.myanmartalkrevolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import arki.freddy.myanmartalkrevolution.contacts.ContactsListFragment;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.service.XmppManager;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

/**
 * Runs the app as a device would under Robolectric: started service intents are delivered to one
 * real SmackBackService, started activities are created, and the main looper is run while the
 * service's own thread talks to the local servers (stubs/servers.sh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Filled lazily by app(), so code should call app() rather than read this field directly.
	 */
	protected Application app;
	private ServiceController<SmackBackService> service;
	/**
	 * Counts onStartCommand calls, so each delivered intent gets a new start id: 1, 2, 3 and so
	 * on.
	 */
	private int startId;
	protected Peer bob;
	protected HomeActivity home;

	protected Application app() {
		if (app == null) {
			app = RuntimeEnvironment.getApplication();
		}
		return app;
	}

	/** Delivers every service intent started so far; the device's part of startService. */
	protected void deliverServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			// getNextStartedService takes each intent off the queue, so intents for other services
			// are consumed and dropped.
			if (!SmackBackService.class.getName().equals(intent.getComponent().getClassName())) {
				continue;
			}
			// create runs only for the first intent; later intents reach the same instance through
			// onStartCommand, as with a service that stays alive.
			if (service == null) {
				service = Robolectric.buildService(SmackBackService.class, intent).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
		}
	}

	/** The broadcasts sent so far, copied under the list's lock while the connection's threads may add more. */
	protected List<Intent> broadcasts() {
		return new ArrayList<>(shadowOf(app()).getBroadcastIntents());
	}

	/** Runs the main looper and the service until the condition holds, or fails after 20 s. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is checked only after the condition, so a condition that already holds
		// returns on the first round, even past the deadline.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			deliverServices();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The sleep gives the service's connection threads time to work between rounds, while
			// this thread idles the looper.
			Thread.sleep(50);
		}
	}

	/** Idles for the given time while delivering service intents. */
	protected void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Because this goes through waitFor, intents and looper work keep being handled while
		// waiting; a millis above 20000 ends in the timeout error instead.
		waitFor("settle", () -> System.currentTimeMillis() > end);
	}

	/** The next activity started by the given one, created and resumed. */
	protected <T extends Activity> T follow(Activity from, Class<T> type) {
		// The oldest start not yet taken is the one checked, so an earlier unrelated start makes
		// this fail; no start at all fails with "got null".
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
		}
		// setup takes the activity through create, start, resume and visible before it is
		// returned.
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Stores an account as a finished sign-in would; answers its user id. */
	protected String addUser(String account, int service) {
		// The service number is stored as text next to a fixed password.
		return new DatabaseHelper(app()).insertRow("user", new String[] {"account", "password", "presence_status", "service"},
				new String[] {account, "secret", "Available", String.valueOf(service)});
	}

	/** Stores an account, then starts the app from the launcher. */
	protected HomeActivity launchSignedIn(String account, int service) throws Exception {
		addUser(account, service);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// the service signs in during the splash delay, as on a device
		waitFor("signed in", () -> connectedSessions() > 0);
		// Idling for the splash delay lets MainActivity's delayed start of HomeActivity happen,
		// which follow then picks up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(main.getResources().getInteger(R.integer.main_delay_milliseconds)));
		return follow(main, HomeActivity.class);
	}

	/** Alice signed in with bob, online as a Peer, in her roster; answers bob's contact array. */
	protected String[] aliceWithBob() throws Exception {
		// befriend runs before the launch, so bob is already in alice's roster when she signs in.
		bob = new Peer("bob", "localhost").online("here");
		bob.befriend("alice@localhost");
		home = launchSignedIn("alice", 0);
		DatabaseHelper db = new DatabaseHelper(app());
		// queryWhere answers null while no row matches, so this polls until the roster row is
		// stored.
		waitFor("bob stored", () -> db.queryWhere("contacts", new String[] {"account"}, new String[] {"bob@localhost"}) != null);
		String[] row = db.queryWhere("contacts", new String[] {"account"}, new String[] {"bob@localhost"})[0];
		// Columns 0, 2, 3, 4 and 5 of the stored row are copied, with fixed values in between;
		// ChatTest sends this array as the CONTACT extra.
		return new String[] {row[0], row[2], row[3], "0", row[4], "", row[5], "1"};
	}

	protected int connectedSessions() throws Exception {
		int connected = 0;
		for (Object session : sessions()) {
			// A session still signing in counts as zero.
			connected += ((XmppManager) session).isConnected() ? 1 : 0;
		}
		return connected;
	}

	protected static List<?> sessions() throws Exception {
		Field field = SmackBackService.class.getDeclaredField("sessions");
		field.setAccessible(true);
		// The field is static, hence get(null); a null list counts as empty, and callers walk a
		// copy rather than the list the service changes.
		List<?> sessions = (List<?>) field.get(null);
		return sessions == null ? new ArrayList<Object>() : new ArrayList<Object>(sessions);
	}

	/**
	 * Starts each test as a fresh process would: no avatar fetch held over from an earlier test,
	 * where a fetch cut off by the sign-out holds its account until the reply timeout.
	 */
	@Before
	public void clearAvatarFetches() throws Exception {
		// The list is static on XmppManager, so it outlives each test's objects and has to be
		// reached by reflection.
		Field fetches = XmppManager.class.getDeclaredField("loadingAvatars");
		fetches.setAccessible(true);
		((List<?>) fetches.get(null)).clear();
	}

	@After
	public void disconnectSessions() throws Exception {
		// a history load still running would post its rows into the next test's main looper
		joinHistoryLoads();
		// bob stays null in tests that never set him, and service stays null when no intent was
		// delivered, in which case there are no sessions to end.
		if (bob != null) {
			bob.close();
		}
		if (service == null) {
			return;
		}
		for (Object session : sessions()) {
			((XmppManager) session).disconnect();
		}
		service.destroy();
	}

	/** Waits for the conversation and chat history loads still running. */
	protected static void joinHistoryLoads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Loads are found only by thread name; each join waits at most 5 s, so a stuck load
			// delays teardown but does not stop it.
			if (thread.getName().equals("MESSAGES") || thread.getName().equals("CHAT")) {
				thread.join(5000);
			}
		}
	}

	/** The contact page of the selected account. */
	protected static ListView contactList(HomeActivity home) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			// The first ContactsListFragment the manager holds is the one used.
			if (fragment instanceof ContactsListFragment) {
				return ((ContactsListFragment) fragment).getListView();
			}
		}
		throw new AssertionError("no contact page");
	}

	/** The shown contact row with the given name, or null. */
	protected static View rowNamed(ListView list, String name) {
		// Only children that have been laid out are searched, which is why callers run layOut
		// first; rows whose contact layout is not visible are skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView text = (TextView) row.findViewById(R.id.textView_name);
			if (row.findViewById(R.id.linearLayout_contact).getVisibility() == View.VISIBLE && name.equals(text.getText().toString())) {
				return row;
			}
		}
		return null;
	}

	/** Lays a view out on a 480 x 800 screen, as the window does before drawing it. */
	protected static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** The alert dialog the home screen shows under the given tag. */
	protected AlertDialog dialog(String tag) {
		// A dialog fragment committed but not yet run cannot be found by its tag, so pending
		// transactions are run first.
		commitAll(home);
		return (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	protected static void commitAll(FragmentActivity activity) {
		activity.getSupportFragmentManager().executePendingTransactions();
		// Idling afterwards runs the work that those transactions posted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
