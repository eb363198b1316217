/*
 * Robolectric tests that drive SignInActivity the way a user would: pick a service on the chooser,
 * fill the form fragment tagged "TAG_SIGNIN", and check the outcome through toasts, dialog
 * fragments, rows of the "user" table, saved preferences and whether the process was killed. The
 * screen and signIn fields always hold the activity built by the latest chooseService call, and
 * pressBack and assertRefusedWith act on that one. A sign-in that reaches the server finishes
 * later than the click, so those tests poll with waitFor instead of asserting at once.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Process;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class SignInTest extends AppTestBase {
	private ActivityController<SignInActivity> screen;
	private SignInActivity signIn;

	/**
	 * Builds a new activity on every call. commitAll runs after the click so the transaction that
	 * adds the form is done before findFragmentByTag; otherwise the lookup gives null and getView
	 * throws.
	 */
	private View chooseService(int button) {
		screen = Robolectric.buildActivity(SignInActivity.class).setup();
		signIn = screen.get();
		signIn.findViewById(button).performClick();
		commitAll(signIn);
		return signIn.getSupportFragmentManager().findFragmentByTag("TAG_SIGNIN").getView();
	}

	private void type(View form, String user, String password) {
		((EditText) form.findViewById(R.id.editText_username)).setText(user);
		((EditText) form.findViewById(R.id.editText_password)).setText(password);
		form.findViewById(R.id.button_signin).performClick();
	}

	@Test
	public void fullAddressSignsInAndOpensHome() throws Exception {
		View form = chooseService(R.id.button_addGoogle);
		EditText user = (EditText) form.findViewById(R.id.editText_username);
		user.requestFocus();
		commitAll(signIn);
		// The first service pre-fills "@localhost" with the caret at 0, so a typed name lands in
		// front of the domain; "alice" + "@localhost" gives "alice@localhost".
		assertEquals("@localhost", user.getText().toString());
		assertEquals(0, user.getSelectionStart());
		user.setText("alice" + user.getText());
		((EditText) form.findViewById(R.id.editText_password)).setText("secret");
		form.findViewById(R.id.button_signin).performClick();
		commitAll(signIn);
		// A dialog fragment appears as soon as the button is clicked, before any result; the error
		// dialog that assertRefusedWith waits for is the second one, tagged
		// "AlertDialogFragment1".
		assertNotNull(signIn.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment0"));

		// The wait ends on either a started activity or finishing, so the next assert is what
		// separates the two.
		waitFor("home", () -> shadowOf(signIn).getNextStartedActivity() != null || signIn.isFinishing());
		assertTrue(signIn.isFinishing());
		String[][] users = new DatabaseHelper(app()).queryAll("user");
		assertEquals(1, users.length);
		assertEquals("alice@localhost", users[0][1]);
		// Column 5 records which service was chosen: "0" for the first button here, "1" for the
		// second in the next test.
		assertEquals("0", users[0][5]);
		// A successful sign-in also writes the default settings: incoming sound on and the first
		// value of texting_font_size.
		assertTrue(SharedPrefs.getBooleanPref(app(), "INCOMING_SOUND"));
		assertEquals(app().getResources().getIntArray(R.array.texting_font_size)[0], SharedPrefs.getIntPref(app(), "TEXTING_FONT_SIZE"));
	}

	@Test
	public void bareNameSignsInToTheSecondService() throws Exception {
		View form = chooseService(R.id.button_addFacebook);
		assertEquals(app().getString(R.string.facebook_username), ((TextView) form.findViewById(R.id.textView_userName)).getText().toString());
		type(form, "bob", "secret");
		// queryAll gives null while the table is empty (assertRefusedWith relies on this), so a
		// non-null result means a bare name with no domain was still accepted and stored.
		waitFor("signed in", () -> new DatabaseHelper(app()).queryAll("user") != null);
		assertEquals("1", new DatabaseHelper(app()).queryAll("user")[0][5]);
	}

	@Test
	public void turnedScreenKeepsOneChooser() {
		// recreate stands in for a screen turn; counting ChooseSignInFragment instances catches a
		// chooser that is added again on each re-creation.
		screen = Robolectric.buildActivity(SignInActivity.class).setup().recreate();
		int choosers = 0;
		for (Fragment fragment : screen.get().getSupportFragmentManager().getFragments()) {
			choosers += fragment instanceof ChooseSignInFragment ? 1 : 0;
		}
		assertEquals(1, choosers);
	}

	private void pressBack() {
		// Both the down and the up event are sent because the activity handles back only once the
		// key comes up.
		signIn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		signIn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		commitAll(signIn);
	}

	@Test
	public void backFromTheFormKeepsTheAppAfterSignInAndBackFromTheChooserEndsIt() throws Exception {
		// The first back goes from the form to the chooser; the sign-in that follows must not kill
		// the process when the activity is destroyed.
		chooseService(R.id.button_addFacebook);
		pressBack();
		signIn.findViewById(R.id.button_addGoogle).performClick();
		commitAll(signIn);
		type(signIn.getSupportFragmentManager().findFragmentByTag("TAG_SIGNIN").getView(), "carol@localhost", "secret");
		waitFor("signed in", signIn::isFinishing);
		screen.destroy();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		chooseService(R.id.button_addGoogle);
		// Two backs from a fresh form, the first to the chooser and the second out of it, make
		// destroy end the process.
		pressBack();
		pressBack();
		screen.destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void emptyFieldsAndNoNetworkAreRefused() {
		View form = chooseService(R.id.button_addGoogle);
		type(form, "", "secret");
		// An empty user name is reported before the password is checked.
		assertEquals(app().getString(R.string.user_none), ShadowToast.getTextOfLatestToast());
		type(form, "alice", "");
		assertEquals(app().getString(R.string.pass_none), ShadowToast.getTextOfLatestToast());
		// With no active network, the third attempt has both fields filled and is refused only for
		// the connection; the check below shows that no service was started.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		type(form, "alice", "secret");
		assertEquals(app().getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(app()).getNextStartedService());
	}

	private void assertRefusedWith(int message) throws Exception {
		waitFor("error dialog", () -> signIn.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment1") != null);
		DialogFragment dialog = (DialogFragment) signIn.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment1");
		assertEquals(app().getString(message), dialog.getArguments().getString("MESSAGE"));
		// Refused sign-ins leave the user table empty, which queryAll reports as null.
		assertEquals(null, new DatabaseHelper(app()).queryAll("user"));
	}

	@Test
	public void wrongPasswordShowsIdError() throws Exception {
		type(chooseService(R.id.button_addGoogle), "alice", "wrong");
		assertRefusedWith(R.string.id_ps_error);
	}

	@Test
	public void unreachableServerShowsConnectError() throws Exception {
		// The finally block restarts the server even when an assert fails, so that later tests
		// still find it.
		ServiceTest.stopProsody();
		try {
			type(chooseService(R.id.button_addGoogle), "alice", "secret");
			assertRefusedWith(R.string.connect_error);
		} finally {
			ServiceTest.startProsody();
		}
	}
}
