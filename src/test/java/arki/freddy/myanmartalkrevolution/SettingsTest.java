/*
 * Drives the settings screens of the home activity: adding, removing and signing out accounts,
 * mode and status, notification and font preferences, and the help and about pages. Fragments are
 * reached by tag after commitAll, and dialogs by their AlertDialogFragment tag. Account rows are
 * found by the String[] tag each row carries, whose index 1 is the account. Where a change must
 * reach the server, bob's last presence from alice is polled, and the user table is read for what
 * was stored: column 3 holds a code for the mode, column 4 the status.
 */
package arki.freddy.myanmartalkrevolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.Presence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import arki.freddy.myanmartalkrevolution.contacts.ContactsListFragment;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class SettingsTest extends AppTestBase {
	/**
	 * Opens the settings tab and returns its view, which stays usable after detail pages open over
	 * it.
	 */
	private View settings(HomeActivity home) {
		home.findViewById(R.id.button_settings).performClick();
		commitAll(home);
		return home.getSupportFragmentManager().findFragmentByTag("TAG_SETTINGS").getView();
	}

	/**
	 * Fills the add-account dialog and presses its confirm button; after a local refusal the same
	 * dialog is still open for the next try.
	 */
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
		// With one account the list holds two children.
		assertEquals(2, accounts.getChildCount());
		view.findViewById(R.id.button_addAccount).performClick();
		commitAll(home);
		Dialog dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment3")).getDialog();

		// The first three refusals come from local checks and their toasts show at once; the wrong
		// password needs the server, so its toast is polled.
		confirm(dialog, "", "secret");
		assertEquals(app().getString(R.string.user_none), ShadowToast.getTextOfLatestToast());
		confirm(dialog, "alice", "secret");
		assertEquals(app().getString(R.string.account_exists), ShadowToast.getTextOfLatestToast());
		confirm(dialog, "bob", "");
		assertEquals(app().getString(R.string.pass_none), ShadowToast.getTextOfLatestToast());
		confirm(dialog, "bob", "wrong");
		waitFor("refused", () -> app().getString(R.string.id_ps_error).equals(ShadowToast.getTextOfLatestToast()));
		commitAll(home);
		// After the server refuses, the dialog is shown again under the same tag with the typed
		// account kept, and nothing is stored.
		Dialog again = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment3")).getDialog();
		assertEquals("bob", ((EditText) again.findViewById(R.id.editText_username)).getText().toString());
		assertEquals(1, new DatabaseHelper(home).queryAll("user").length);
		confirm(again, "bob", "secret");
		waitFor("bob added", () -> accounts.getChildCount() >= 3);
		// The short settle shows that no extra row arrives late, so exactly three children remain.
		settle(500);
		assertEquals(3, accounts.getChildCount());
		assertEquals(2, new DatabaseHelper(home).queryAll("user").length);
		Spinner spinner = (Spinner) home.findViewById(R.id.spinner_account);
		assertEquals(2, spinner.getCount());
		// alice and bob each have a live session.
		assertEquals(2, connectedSessions());
	}

	/** The settings row of the account, or the Facebook slot when no row has it. */
	private static View row(View settings, String account) {
		LinearLayout accounts = (LinearLayout) settings.findViewById(R.id.linearLayout_accounts);
		View row = settings.findViewById(R.id.frameLayout_facebook);
		// Every row is checked and the last match wins; with no match the frameLayout_facebook
		// slot is returned, so a click opens that slot instead.
		for (int i = 0; i < accounts.getChildCount(); i++) {
			Object tag = accounts.getChildAt(i).getTag();
			if (tag instanceof String[] && account.equals(((String[]) tag)[1])) {
				row = accounts.getChildAt(i);
			}
		}
		return row;
	}

	/**
	 * Opens an account's detail page, shown under TAG_ACCOUNT.
	 */
	private View accountDetail(View settings, String account) {
		row(settings, account).performClick();
		commitAll(home);
		return home.getSupportFragmentManager().findFragmentByTag("TAG_ACCOUNT").getView();
	}

	private Presence lastPresenceOfAlice() {
		return bob.lastPresenceFrom("alice@localhost");
	}

	@Test
	public void accountModeAndStatusReachTheOtherClient() throws Exception {
		aliceWithBob();
		View detail = accountDetail(settings(home), "alice");
		// Busy moves the check mark from online to busy, sends dnd to bob and stores code "3".
		detail.findViewById(R.id.linearLayout_busy).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.imageView_busy).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.imageView_online).getVisibility());
		waitFor("bob sees busy", () -> lastPresenceOfAlice() != null && lastPresenceOfAlice().getMode() == Presence.Mode.dnd);
		assertEquals("3", new DatabaseHelper(home).queryAll("user")[0][3]);

		detail.findViewById(R.id.button_status).performClick();
		AlertDialog dialog = dialog("AlertDialogFragment2");
		((EditText) dialog.findViewById(android.R.id.edit)).setText("at work");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("bob sees the status", () -> "at work".equals(lastPresenceOfAlice().getStatus()));
		// Changing the status keeps the dnd mode.
		assertEquals(Presence.Mode.dnd, lastPresenceOfAlice().getMode());
		assertEquals("at work", new DatabaseHelper(home).queryAll("user")[0][4]);
		assertEquals("at work", ((Button) detail.findViewById(R.id.button_status)).getText().toString());

		// the same status again is no change: nothing goes to the service
		detail.findViewById(R.id.button_status).performClick();
		dialog("AlertDialogFragment2").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(shadowOf(app()).peekNextStartedService());
	}

	@Test
	public void removingAccountsEndsAtSignIn() throws Exception {
		// bob is stored before launch, so the app starts sessions for both accounts.
		addUser("bob", 1);
		home = launchSignedIn("alice", 0);
		waitFor("both signed in", () -> connectedSessions() == 2);
		View settings = settings(home);
		accountDetail(settings, "bob").findViewById(R.id.button_remove).performClick();
		dialog("AlertDialogFragment1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		commitAll(home);
		// Removing bob ends his session and leaves alice's running.
		waitFor("bob signed out", () -> sessions().size() == 1 && connectedSessions() == 1);
		assertEquals(1, new DatabaseHelper(home).queryAll("user").length);
		assertEquals(1, ((Spinner) home.findViewById(R.id.spinner_account)).getCount());
		// The freed slot falls back to the add_facebook_account text.
		assertEquals(app().getString(R.string.add_facebook_account),
				((TextView) settings.findViewById(R.id.frameLayout_facebook).findViewById(R.id.textView_account)).getText().toString());

		accountDetail(settings, "alice").findViewById(R.id.button_remove).performClick();
		dialog("AlertDialogFragment1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("alice signed out", () -> sessions().isEmpty());
		assertNull(new DatabaseHelper(home).queryAll("user"));
		// Removing the last account stops SmackBackService, opens sign-in and finishes home.
		assertEquals(SmackBackService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		follow(home, SignInActivity.class);
		assertTrue(home.isFinishing());
	}

	@Test
	public void removingAnAccountKeepsTheOthersInStep() throws Exception {
		String carolId = addUser("carol", 0);
		String bobId = addUser("bob", 1);
		home = launchSignedIn("alice", 0);
		waitFor("all signed in", () -> connectedSessions() == 3);
		View settings = settings(home);
		// alice shares her service with carol, listed before her
		accountDetail(settings, "alice").findViewById(R.id.button_remove).performClick();
		dialog("AlertDialogFragment1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		commitAll(home);
		Spinner spinner = (Spinner) home.findViewById(R.id.spinner_account);
		// With alice gone the spinner lists carol then bob, so index 1 is bob.
		spinner.setSelection(1);
		// The selection is applied on layout, so the spinner is laid out on each poll.
		waitFor("bob selected", () -> {
			layOut(spinner);
			return bobId.equals(home.getSelectedUserId());
		});

		accountDetail(settings, "carol").findViewById(R.id.button_remove).performClick();
		dialog("AlertDialogFragment1").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		commitAll(home);
		home.findViewById(R.id.button_contacts).performClick();
		commitAll(home);
		// The pager creates its pages when laid out, and commitAll then adds them to the fragment
		// manager.
		layOut(home.findViewById(R.id.viewPager_contactsList));
		commitAll(home);
		// the pages left are rebuilt for the accounts left
		List<String> pages = new ArrayList<>();
		for (Fragment page : home.getSupportFragmentManager().getFragments()) {
			if (page instanceof ContactsListFragment) {
				// Each contact page holds its account's id in the USER_ID argument.
				pages.add(page.getArguments().getString("USER_ID"));
			}
		}
		assertTrue(pages.contains(bobId));
		assertFalse(pages.contains(carolId));
	}

	@Test
	public void signOutNoticesFollowEveryListedAccount() throws Exception {
		addUser("bob", 0);
		addUser("carol", 0);
		home = launchSignedIn("alice", 0);
		waitFor("all signed in", () -> connectedSessions() == 3);
		View settings = settings(home);
		TextView notice = (TextView) settings.findViewById(R.id.textView_notify);
		String signedOut = app().getString(R.string.account_sign_out);
		// carol stands after bob, who is still signed in
		accountDetail(settings, "carol").findViewById(R.id.linearLayout_offline).performClick();
		waitFor("carol marked signed out", () -> signedOut.equals(
				((TextView) row(settings, "carol").findViewById(R.id.textView_status)).getText().toString()));
		// Back to the settings list from carol's detail page.
		home.getSupportFragmentManager().popBackStackImmediate();
		// bob stands before alice, who is still signed in
		accountDetail(settings, "bob").findViewById(R.id.linearLayout_offline).performClick();
		waitFor("bob signed out", () -> connectedSessions() == 1);
		settle(300);
		// No sign-out notice is left showing once bob has signed out.
		assertEquals(View.GONE, notice.getVisibility());
	}

	@Test
	public void notificationTogglesAreStored() throws Exception {
		// Preset so the toggle's first state is shown to come from the stored preference.
		SharedPrefs.putBooleanPref(app(), "INCOMING_SOUND", true);
		HomeActivity home = launchSignedIn("alice", 0);
		settings(home).findViewById(R.id.button_advancedSettings).performClick();
		commitAll(home);
		home.findViewById(R.id.button_notificationsSounds).performClick();
		commitAll(home);
		ToggleButton sound = (ToggleButton) home.findViewById(R.id.toggleButton_incommingSounds);
		assertEquals(true, sound.isChecked());
		sound.performClick();
		// One click flips the toggle and stores the new value.
		assertFalse(SharedPrefs.getBooleanPref(app(), "INCOMING_SOUND"));
	}

	@Test
	public void chosenFontSizeIsStoredAndUsedByChatBubbles() throws Exception {
		int[] sizes = app().getResources().getIntArray(R.array.texting_font_size);
		// Starts at the first size so that choosing the third is a real change.
		SharedPrefs.putIntPref(app(), "TEXTING_FONT_SIZE", sizes[0]);
		String[] bobContact = aliceWithBob();
		settings(home).findViewById(R.id.button_advancedSettings).performClick();
		commitAll(home);
		home.findViewById(R.id.button_textingSettings).performClick();
		commitAll(home);
		ListView list = ((ListFragment) home.getSupportFragmentManager().findFragmentByTag("TAG_ADVANCED_TEXTING")).getListView();
		layOut(list);
		// The check mark sits on the row of the stored size.
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.imageView_sure).getVisibility());
		// Clicking row 2 stores sizes[2] and moves the mark there.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals(sizes[2], SharedPrefs.getIntPref(app(), "TEXTING_FONT_SIZE"));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.imageView_sure).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.imageView_sure).getVisibility());

		bob.say("alice@localhost", "big");
		Intent open = new Intent(app(), ChatActivity.class).putExtra("USER_ID", home.getSelectedUserId()).putExtra("CONTACT", bobContact);
		ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
		ListView bubbles = (ListView) chat.findViewById(R.id.listView_messages);
		waitFor("message shown", () -> {
			layOut(bubbles);
			// Two rows, and the received message is the one at index 1.
			return bubbles.getChildCount() == 2;
		});
		TextView bubble = (TextView) bubbles.getChildAt(1).findViewById(R.id.textView_responseMsg);
		assertEquals("big", bubble.getText().toString());
		// The stored size is read as points: COMPLEX_UNIT_PT is 1/72 inch, so 10 pt at an xdpi of
		// 144 is 20 px.
		assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PT, sizes[2], app().getResources().getDisplayMetrics()), bubble.getTextSize(), 0.01);
	}

	/** Taps a button of the fragment under tag, then asserts the fragment under next is the one shown. */
	private Fragment tap(String tag, int button, String next) {
		home.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(button).performClick();
		commitAll(home);
		Fragment shown = home.getSupportFragmentManager().findFragmentByTag(next);
		// The tag is the failure message, so a failure names the page expected.
		assertTrue(next, shown.isVisible());
		return shown;
	}

	@Test
	public void helpAndAboutPagesOpenAndGoBack() throws Exception {
		home = launchSignedIn("alice", 0);
		settings(home);
		tap("TAG_SETTINGS", R.id.linearLayout_help, "TAG_HELP");
		tap("TAG_HELP", R.id.button_faq1, "TAG_HELP_USE");
		tap("TAG_HELP_USE", R.id.button_back, "TAG_HELP");
		tap("TAG_HELP", R.id.button_faq2, "TAG_HELP_TYPE");
		tap("TAG_HELP_TYPE", R.id.button_back, "TAG_HELP");
		tap("TAG_HELP", R.id.button_faq3, "TAG_HELP_ADS");
		home.getSupportFragmentManager().findFragmentByTag("TAG_HELP_ADS").getView().findViewById(R.id.button_emailUs).performClick();
		// Email us starts a chooser that wraps the email intent.
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// Recipient and subject come from string resources.
		assertEquals(app().getString(R.string.default_email_account), email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals(app().getString(R.string.default_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		tap("TAG_HELP_ADS", R.id.button_back, "TAG_HELP");
		// Each back button returns to the page that opened it.
		tap("TAG_HELP", R.id.button_back, "TAG_SETTINGS");
		tap("TAG_SETTINGS", R.id.button_aboutUs, "TAG_ABOUT_US");
		tap("TAG_ABOUT_US", R.id.button_back, "TAG_SETTINGS");
	}

	@Test
	public void setAllStatusesReachesTheOtherClient() throws Exception {
		aliceWithBob();
		// Set-all-statuses opens a mode picker; away stores code "2" and reaches bob.
		settings(home).findViewById(R.id.button_setAllStatus).performClick();
		commitAll(home);
		home.findViewById(R.id.linearLayout_away).performClick();
		commitAll(home);
		assertEquals("2", new DatabaseHelper(home).queryAll("user")[0][3]);
		waitFor("bob sees away", () -> lastPresenceOfAlice() != null && lastPresenceOfAlice().getMode() == Presence.Mode.away);
	}
}
