/*
 * Shows one contacts-list page for each row of the user table, with a spinner to switch between
 * them. The sign button flips the selected row's presence_mode and asks SmackBackService to apply
 * it. The add button opens an input dialog, and a confirmed result is sent to the service as
 * ACTION_ADD_CONTACT. The lists accounts and services, the pager's page ids and the spinner items
 * share one index per account, which is why addAccount and removeAccount change them together.
 * selectedIndex holds the current spinner position and is read by the sign and add handlers, while
 * a ContactStatusReceiver, registered in onActivityCreated and unregistered in onDestroy, updates
 * the sign button from service broadcasts.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.HomeActivity;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;
import arki.freddy.myanmartalkrevolution.view.DialogResultListener;

import java.util.ArrayList;
import java.util.List;

public class AccountFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogResultListener {
	/**
	 * Account names in user-table order, kept index-aligned with services, the pager pages and the
	 * spinner items.
	 */
	List<String> accounts;
	/**
	 * Service codes kept as strings and parsed as ints by onItemSelected and
	 * AccountSpinnerAdapter; code 1 hides the add button and selects the facebook icon.
	 */
	List<String> services;
	Button signButton;
	private ContactStatusReceiver statusReceiver;
	/**
	 * Spinner position of the current account; it stays 0 until onItemSelected runs, so before
	 * then the sign and add handlers act on the first account.
	 */
	private int selectedIndex = 0;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// May be null; then pageIndex stays 0 and the first account is selected.
		final String userId = getArguments().getString("USER_ID");

		final AccountPagerAdapter pagerAdapter = new AccountPagerAdapter(this, getFragmentManager());

		accounts = new ArrayList<String>();
		services = new ArrayList<String>();
		DatabaseHelper helper = new DatabaseHelper(getActivity());
		// Rows are read by fixed column: 0 as the id, 1 as the account name, 5 as the service
		// code.
		String[][] users = helper.queryAll("user");
		int pageIndex = 0;
		// Fills all three sequences in one pass so index i names the same row in accounts,
		// services and the pager; e.g. with rows A, B, C and USER_ID equal to B's id, pageIndex
		// ends as 1.
		for(int i = 0; i < users.length; i++) {
			accounts.add(users[i][1]);
			services.add(users[i][5]);

			pagerAdapter.addPage(users[i][0]);

			if(userId != null) {
				if(userId.equals(users[i][0])) {
					pageIndex = i;
				}
			}
		}

		// set initial user id
		if(HomeActivity.class.isInstance(getActivity()))
			((HomeActivity) getActivity()).setUserId(users[0][0]);

		// The adapter holds this fragment so it can read services at the same position to choose
		// each icon.
		final AccountSpinnerAdapter spinnerAdapter = new AccountSpinnerAdapter(this, getActivity(), android.R.layout.simple_spinner_item, accounts);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		View view = getView();

		view.findViewById(R.id.imageButton_add).setOnClickListener(this);
		signButton = (Button) view.findViewById(R.id.button_sign);
		signButton.setOnClickListener(this);

		ViewPager pager = (ViewPager) view.findViewById(R.id.viewPager_contactsList);
		// Keeps as many pages on each side of the current one as the accounts_maximum resource
		// allows, so their list fragments, and the soft references the pager adapter holds to
		// them, tend to stay alive across swipes.
		pager.setOffscreenPageLimit(getResources().getInteger(R.integer.accounts_maximum));
		pager.setAdapter(pagerAdapter);

		Spinner spinner = (Spinner) view.findViewById(R.id.spinner_account);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(this);
		// Selects the account matching USER_ID without animation.
		spinner.setSelection(pageIndex, false);

		// The null check keeps a single receiver object for this fragment, which onDestroy
		// unregisters.
		if(statusReceiver == null) {
			statusReceiver = new ContactStatusReceiver(this);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_ADD_CONTACT");
		filter.addAction("ACTION_CONNECT_NOTIFY");
		// Only broadcasters holding AppApplication.BROADCAST_PERMISSION can deliver these two
		// actions to the receiver.
		getActivity().registerReceiver(statusReceiver, filter, AppApplication.BROADCAST_PERMISSION, null);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.imageButton_add:
				// Dialog code 4 selects the input dialog in showAlertDialog and is matched again
				// in onDialogResult.
				showAlertDialog((byte) 4, getString(R.string.add_contact), null, getString(R.string.confirm), getString(R.string.cancel));
				return;
			case R.id.button_sign:
				// The button stays disabled until ContactStatusReceiver gets a connect response
				// with code 0 or 2 for the selected user.
				signButton.setEnabled(false);
				DatabaseHelper helper = new DatabaseHelper(getActivity());
				// The row id is not kept in the lists, so the selected row is found by its account
				// and service pair.
				String[][] user = helper.queryWhere("user", new String[] {"account", "service"}, new String[] {accounts.get(selectedIndex), services.get(selectedIndex)});
				// Toggles the fourth column: "1" is stored as "0" with the label sign_out, and
				// anything else is stored as "1" with the label sign_in; the row id is then sent
				// to the service.
				if(user[0][3].equals("1")) {
					helper.updateRowWhere("user", "presence_mode", "0", "id", user[0][0]);
					signButton.setText(R.string.sign_out);
				} else {
					helper.updateRowWhere("user", "presence_mode", "1", "id", user[0][0]);
					signButton.setText(R.string.sign_in);
				}

				Bundle bundle = new Bundle();
				bundle.putString("USER_ID", user[0][0]);
				Intent intent = new Intent(getActivity(), SmackBackService.class);
				intent.setAction("ACTION_SET_PRESENCE");
				intent.putExtras(bundle);
				getActivity().startService(intent);
				return;
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contacts, container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(statusReceiver != null)
			getActivity().unregisterReceiver(statusReceiver);
	}

	@Override
	public void onDialogResult(int dialogCode, int buttonCode, String[] passback) {
		// Only the positive button of dialog code 4 acts; other buttons, and the notification
		// dialog with code 1, do nothing here.
		switch(buttonCode) {
			case DialogInterface.BUTTON_POSITIVE:
				switch (dialogCode) {
					// add contact input dialog
					case 4:
						DatabaseHelper helper = new DatabaseHelper(getActivity());
						// Uses the account selected at the moment of the result, which differs
						// from the one shown when the dialog opened if the spinner changed in
						// between.
						String[][] user = helper.queryWhere("user", new String[] {"account", "service"}, new String[] {accounts.get(selectedIndex), services.get(selectedIndex)});

						Bundle bundle = new Bundle();
						bundle.putString("USER_ID", user[0][0]);
						bundle.putString("ACCOUNT", passback[0]);
						Intent intent = new Intent(getActivity(), SmackBackService.class);
						intent.setAction("ACTION_ADD_CONTACT");
						intent.putExtras(bundle);
						getActivity().startService(intent);
						break;
				}
				break;
		}
	}

	@Override
	public void onItemSelected(final AdapterView parent, final View view, final int position,
							   final long id) {
		DatabaseHelper helper = new DatabaseHelper(getActivity());
		// Fetches the newly chosen row to get its id and its fourth column.
		String[][] user = helper.queryWhere("user", new String[] {"account", "service"}, new String[] {accounts.get(position), services.get(position)});

		// set user id
		if(HomeActivity.class.isInstance(getActivity())) {
			((HomeActivity) getActivity()).setUserId(user[0][0]);
			((HomeActivity) getActivity()).refreshMissedMessageCount();
		}

		ViewPager pager = (ViewPager) getView().findViewById(R.id.viewPager_contactsList);
		pager.setCurrentItem(position, false);
		// selectedIndex still holds the previous position here, so the page being left is the one
		// whose list scrolls back to the top; getPage returns null if that fragment was destroyed
		// or its soft reference cleared.
		ContactsListFragment fragment = ((AccountPagerAdapter) pager.getAdapter()).getPage(selectedIndex);
		if(fragment != null)
			fragment.getListView().setSelection(0);

		FragmentManager manager = getFragmentManager();
		// Removes any fragment tagged TAG_MESSAGES so it does not stay on screen after the account
		// changes.
		Fragment messages = manager.findFragmentByTag("TAG_MESSAGES");
		if(messages != null) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(messages);
			transaction.commit();
		}

		// Uses the same mapping as the sign handler: a fourth column of "1" shows sign_in, and
		// anything else shows sign_out.
		signButton.setText(user[0][3].equals("1") ? R.string.sign_in : R.string.sign_out);

		// Service code 1 hides the add button with INVISIBLE, which keeps its space, and any other
		// code shows it; a non-numeric code throws NumberFormatException.
		switch(Integer.parseInt(services.get(position))) {
			case 1:
				getView().findViewById(R.id.imageButton_add).setVisibility(View.INVISIBLE);
				break;
			default:
				getView().findViewById(R.id.imageButton_add).setVisibility(View.VISIBLE);
				break;
		}

		// Updated last so the steps above can still read the previous position.
		selectedIndex = position;
	}

	@Override
	public void onNothingSelected(final AdapterView parent) {}

	/**
	 * Appends to the pager and to both lists, then selects the new last spinner entry; e.g. with 2
	 * accounts, the new one lands at index 2, and getCount() - 1 is 2.
	 */
	public void addAccount(String userId, String account, String service) {
		AccountPagerAdapter adapter = (AccountPagerAdapter) ((ViewPager) this.getView().findViewById(R.id.viewPager_contactsList)).getAdapter();
		adapter.addPage(userId);
		adapter.notifyDataSetChanged();

		accounts.add(account);
		services.add(service);
		Spinner spinner = (Spinner) this.getView().findViewById(R.id.spinner_account);
		((ArrayAdapter) spinner.getAdapter()).notifyDataSetChanged();
		spinner.setSelection(spinner.getCount() - 1, false);
	}

	public void selectAccountById(String userId) {
		DatabaseHelper helper = new DatabaseHelper(getActivity());
		// Columns 1 and 5 of the row are compared with the lists; if no entry matches, the spinner
		// selection is left unchanged.
		String[][] user = helper.queryWhere("user", new String[] {"id"}, new String[] {userId});

		for(int i = 0; i < accounts.size(); i++) {
			if(accounts.get(i).equals(user[0][1]) && services.get(i).equals(user[0][5])) {
				Spinner spinner = (Spinner) this.getView().findViewById(R.id.spinner_account);
				spinner.setSelection(i, false);
				break;
			}
		}
	}

	/**
	 * The page is removed by its user id, and the account and its service at the index where both
	 * match, so the two lists stay in step.
	 */
	public void removeAccount(String userId, String account, String service) {
		ViewPager pager = (ViewPager) this.getView().findViewById(R.id.viewPager_contactsList);
		AccountPagerAdapter adapter = (AccountPagerAdapter) pager.getAdapter();
		adapter.removePage(userId);
		adapter.notifyDataSetChanged();
		// Setting the same adapter again makes the pager rebuild its pages for the shorter id
		// list.
		pager.setAdapter(adapter);

		// Removes only the first pair where both the account and the service match, so an account
		// name also used with another service stays listed for that service.
		for(int i = 0; i < accounts.size(); i++) {
			if(accounts.get(i).equals(account) && services.get(i).equals(service)) {
				accounts.remove(i);
				services.remove(i);
				break;
			}
		}
		Spinner spinner = (Spinner) this.getView().findViewById(R.id.spinner_account);
		((ArrayAdapter) spinner.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Scrolls every page's list that still has a live fragment back to its first item, skipping
	 * pages whose fragment is gone.
	 */
	public void resetListSelections() {
		ViewPager pager = (ViewPager) getView().findViewById(R.id.viewPager_contactsList);
		AccountPagerAdapter adapter = (AccountPagerAdapter) pager.getAdapter();
		for(int i = 0; i < adapter.getCount(); i ++) {
			ContactsListFragment fragment = adapter.getPage(i);
			if(fragment != null)
				fragment.getListView().setSelection(0);
		}
	}

	/**
	 * The id travels in the arguments bundle, which onActivityCreated reads back.
	 */
	public static AccountFragment newInstance(String userId) {
		Bundle bundle = new Bundle();
		bundle.putString("USER_ID", userId);

		AccountFragment fragment = new AccountFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	final void showAlertDialog(byte dialogCode, String title, String message, String positiveLabel, String negativeLabel) {
		// One tag per dialog code, so isDialogNotShown ignores a second request while that dialog
		// is still attached.
		String tag = "AlertDialogFragment" + dialogCode;
		if (isDialogNotShown(tag)) {
			FragmentManager manager = getFragmentManager();
			AlertDialogFragment dialog = null;
			// Only codes 4 and 1 build a dialog; any other code shows nothing.
			switch (dialogCode) {
				// add contact input dialog
				case 4:
					dialog = AlertDialogFragment.newInputDialog(title, positiveLabel, negativeLabel);
					break;
				// notification dialog
				case 1:
					dialog = AlertDialogFragment.newConfirmDialog(title, message, positiveLabel, negativeLabel);
					break;
			}

			if (dialog != null) {
				// The listener is this fragment, whose onDialogResult branches on the same dialog
				// code.
				dialog.setListener(this);
				dialog.show(manager, tag);
			}
		}
	}

	private boolean isDialogNotShown(String tag) {
		FragmentManager manager = getFragmentManager();
		Fragment existingDialog = manager.findFragmentByTag(tag);
		return existingDialog == null;
	}
}
