/*
 * Main screen after sign-in: a bottom bar switches the content frame between a contacts tab (the
 * AccountFragment added in onCreate under TAG_CONTACTS), a messages tab and a settings tab, while
 * the calls button and one other button only show a resource dialog. Tabs are hidden rather than
 * removed, and messages and settings are created the first time they are chosen. userId names the
 * selected account; it arrives in launch or onNewIntent extras and can be changed through
 * setUserId. HomeReceiver listens for ACTION_CHAT and ACTION_READ_MESSAGE broadcasts.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.contacts.AccountFragment;
import arki.freddy.myanmartalkrevolution.contacts.ContactsListFragment;
import arki.freddy.myanmartalkrevolution.contacts.MessagesFragment;
import arki.freddy.myanmartalkrevolution.settings.SettingsFragment;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;

import java.util.List;

public class HomeActivity extends FragmentActivity
	implements View.OnClickListener
{
	private FragmentManager fragmentManager;
	private DatabaseHelper database;
	private TextView missedCallView;
	private TextView missedMessageView;
	private HomeReceiver messageReceiver;
	String userId;

	public HomeActivity()
	{
		userId = null;
	}
	
	/**
	 * Shows one dialog per tag; only target 5 builds one, a resource dialog with the given
	 * drawable and button text and no title.
	 */
	private void showCallAlert(byte target, int drawable, String text)
	{
		AlertDialogFragment dialog = null;
	
		if (isFragmentAbsent("AlertDialogFragment" + target))
		{
			switch (target)
			{
				case 5:
					dialog = AlertDialogFragment.newResourceDialog(null, drawable, text, null);
		
					break;
			}
	
			if (dialog != null)
			{
				dialog.show(fragmentManager, "AlertDialogFragment" + target);
			}
		}
	}
	
	/**
	 * Hides the three reusable tab fragments, leaves ContactsListFragment entries in place,
	 * removes any other fragment and skips null slots, which FragmentManager.getFragments can
	 * contain.
	 */
	private void hideFragments(FragmentTransaction transaction, List<Fragment> fragments)
	{
		for (int i = 0; i < fragments.size(); ++i)
		{
			Fragment fragment = fragments.get(i);
	
			if (fragment == null)
			{
				continue;
			}
			else if (fragment instanceof MessagesFragment || fragment instanceof AccountFragment || fragment instanceof SettingsFragment)
			{
				transaction.hide(fragment);
			}
			else if (!(fragment instanceof ContactsListFragment))
			{
				transaction.remove(fragment);
			}
		}
	}
	
	private boolean isFragmentAbsent(String tag)
	{
		return getSupportFragmentManager().findFragmentByTag(tag) == null;
	}

	public String getSelectedUserId()
	{
		return userId;
	}
	
	public void setUserId(String id)
	{
		userId = id;
	}
	
	/**
	 * Counts this user's message rows with read "0"; 42 unread shows "42", above 99 such as 100
	 * shows "N", and a null or empty result hides the badge.
	 */
	public void refreshMissedMessageCount()
	{
		String[][] result = database.queryWhere("messages", new String[] { "user_id", "read" }, new String[] { userId, "0" });
		
		if (result == null || result.length == 0)
		{
			missedMessageView.setVisibility(View.GONE);
		}
		else
		{
			missedMessageView.setVisibility(View.VISIBLE);
			missedMessageView.setText(String.valueOf(result.length > 99 ? "N" : result.length));
		}
	}

	@Override
	public void onClick(View button)
	{
		// The loop stops at the first visible non-null fragment that is not a
		// ContactsListFragment; if none matches, activeFragment ends as the last list entry.
		List<Fragment> fragments = fragmentManager.getFragments();
		Fragment activeFragment = null;
		
		for (int i = 0; i < fragments.size(); ++i)
		{
			activeFragment = fragments.get(i);
		
			if (activeFragment != null && !(activeFragment instanceof ContactsListFragment) && activeFragment.isVisible())
			{
				break;
			}
		}

		// All back stack entries are popped inclusively before a tab is switched.
		if (fragmentManager.getBackStackEntryCount() > 0)
		{
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		
		switch (button.getId())
		{
			case R.id.button_calls:
				showCallAlert((byte)5, R.drawable.working_faenza, getString(R.string.confirm));
			
				break;
			
			case R.id.button_messages:
			
				// Nothing happens when messages is already the visible tab; otherwise the others
				// are hidden and the messages tab is added on first use, or shown and scrolled to
				// the top.
				if (!(activeFragment instanceof MessagesFragment))
				{
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					
					hideFragments(transaction, fragments);
					
					Fragment messagesFragment = fragmentManager.findFragmentByTag("TAG_MESSAGES");
					
					if (messagesFragment == null)
					{
						messagesFragment = MessagesFragment.newInstance(userId);
						
						transaction.add(R.id.frameLayout_content, messagesFragment, "TAG_MESSAGES");
					}
					else
					{
						transaction.show(messagesFragment);
						
						((MessagesFragment)messagesFragment).scrollToTop();
					}
					
					transaction.commit();
				}
			
				break;
				
			case R.id.button_contacts:
				
				// The contacts tab is the AccountFragment added in onCreate, so it is shown, never
				// created, and its list selections are reset.
				if (!(activeFragment instanceof AccountFragment))
				{
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					
					hideFragments(transaction, fragments);
					
					Fragment contactsFragment = fragmentManager.findFragmentByTag("TAG_CONTACTS");
					
					transaction.show(contactsFragment);
					
					((AccountFragment)contactsFragment).resetListSelections();
					
					transaction.commit();
				}
				
				break;
				
			case R.id.button_facebook:
				showCallAlert((byte)5, R.drawable.working_faenza, getString(R.string.confirm));
			
				break;
			
			case R.id.button_settings:
				
				if (!(activeFragment instanceof SettingsFragment))
				{
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					
					hideFragments(transaction, fragments);

					Fragment settingsFragment = fragmentManager.findFragmentByTag("TAG_SETTINGS");
					
					if (settingsFragment == null)
					{
						settingsFragment = SettingsFragment.newInstance();
						
						transaction.add(R.id.frameLayout_content, settingsFragment, "TAG_SETTINGS");
					}
					else
					{
						transaction.show(settingsFragment);
						
						((SettingsFragment)settingsFragment).scrollToTop();
					}

					transaction.commit();
				}
				
				break;
		}
		
		// Any click hides the soft keyboard from the focused view.
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		View currentFocusView = getCurrentFocus();
		
		if (currentFocusView != null)
		{
			inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.home);
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			userId = extras.getString("USER_ID");
		}
		
		fragmentManager = getSupportFragmentManager();
		database = new DatabaseHelper(this);
		missedCallView = ((TextView)findViewById(R.id.textView_missCallNumber));
		
		missedCallView.setVisibility(View.GONE);
		
		missedMessageView = ((TextView)findViewById(R.id.textView_missMsgNumber));
		
		missedMessageView.setVisibility(View.GONE);
		
		findViewById(R.id.button_calls).setOnClickListener(this);
		findViewById(R.id.button_messages).setOnClickListener(this);
		findViewById(R.id.button_contacts).setOnClickListener(this);
		findViewById(R.id.button_facebook).setOnClickListener(this);
		findViewById(R.id.button_settings).setOnClickListener(this);
		
		// Added on every onCreate under TAG_CONTACTS, the tag that the contacts button and
		// onNewIntent look up.
		AccountFragment contactFragment = AccountFragment.newInstance(userId);
		
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		transaction.add(R.id.frameLayout_content, contactFragment, "TAG_CONTACTS");
		transaction.commit();
		
		if (messageReceiver == null)
		{
			messageReceiver = new HomeReceiver(this);
		}
		
		IntentFilter filter = new IntentFilter();
		
		filter.addAction("ACTION_CHAT");
		filter.addAction("ACTION_READ_MESSAGE");

		// Registered with BROADCAST_PERMISSION so only permitted senders reach HomeReceiver;
		// unregistered in onDestroy.
		registerReceiver(messageReceiver, filter, AppApplication.BROADCAST_PERMISSION, null);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	
		if (messageReceiver != null)
		{
			unregisterReceiver(messageReceiver);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			String id = extras.getString("USER_ID");
			
			// A different USER_ID, as ChatActivity sends when leaving, selects that account in the
			// contacts tab; the same id changes nothing.
			if (!id.equals(userId))
			{
				Fragment fragment = fragmentManager.findFragmentByTag("TAG_CONTACTS");
				
				if (fragment != null)
				{
					((AccountFragment)fragment).selectAccountById(id);
				}
			}
		}
	}
}
