package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class SettingsTest extends AppTestBase {
	private View settings(HomeActivity home) {
		home.findViewById(R.id.button_settings).performClick();
		commitAll(home);
		return home.getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS").getView();
	}

	private static void confirm(Dialog dialog, String account, String password) {
		((EditText) dialog.findViewById(R.id.editText_username)).setText(account);
		((EditText) dialog.findViewById(R.id.editText_password)).setText(password);
		dialog.findViewById(R.id.button_comfirm).performClick();
	}

	@Test
	public void addAccountRefusesThenSignsIn() throws Exception {
		HomeActivity home = launchSignedIn("alice", 0);
		View view = settings(home);
		LinearLayout accounts = (LinearLayout) view.findViewById(R.id.linearLayout_accounts);
		assertEquals(2, accounts.getChildCount());
		view.findViewById(R.id.button_addAccount).performClick();
		commitAll(home);
		Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment3")).getDialog();

		confirm(dialog, "", "secret");
		assertEquals(app().getString(R.string.user_none), ShadowToast.getTextOfLatestToast());
		confirm(dialog, "alice", "secret");
		assertEquals(app().getString(R.string.account_exists), ShadowToast.getTextOfLatestToast());
		confirm(dialog, "bob", "");
		assertEquals(app().getString(R.string.pass_none), ShadowToast.getTextOfLatestToast());
		confirm(dialog, "bob", "secret");
		waitFor("bob added", () -> accounts.getChildCount() == 3);
		assertEquals(2, new DatabaseHelper(home).queryAll("user").length);
		Spinner spinner = (Spinner) home.findViewById(R.id.spinner_account);
		assertEquals(2, spinner.getCount());
		assertEquals(2, connectedSessions());
	}

	@Test
	public void notificationTogglesAreStored() throws Exception {
		SharedPrefs.putBooleanPref(app(), "INCOMING_SOUND", true);
		HomeActivity home = launchSignedIn("alice", 0);
		settings(home).findViewById(R.id.button_advancedSettings).performClick();
		commitAll(home);
		home.findViewById(R.id.button_notificationsSounds).performClick();
		commitAll(home);
		ToggleButton sound = (ToggleButton) home.findViewById(R.id.toggleButton_incommingSounds);
		assertEquals(true, sound.isChecked());
		sound.performClick();
		assertFalse(SharedPrefs.getBooleanPref(app(), "INCOMING_SOUND"));
	}

	@Test
	public void helpEmailOpensAChooser() throws Exception {
		HomeActivity home = launchSignedIn("alice", 0);
		settings(home).findViewById(R.id.linearLayout_help).performClick();
		commitAll(home);
		home.findViewById(R.id.button_emailUs).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getString(R.string.default_email_account), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void setAllStatusesStoresTheMode() throws Exception {
		HomeActivity home = launchSignedIn("alice", 0);
		settings(home).findViewById(R.id.button_setAllStatus).performClick();
		commitAll(home);
		home.findViewById(R.id.linearLayout_away).performClick();
		commitAll(home);
		assertEquals("2", new DatabaseHelper(home).queryAll("user")[0][3]);
	}
}
