/*
 * Contact list page for one account. onCreate reads the user id and the application, and
 * onCreateView inflates the layout and gives the search field the app typeface. onActivityCreated
 * then loads the account row, attaches a ContactListAdapter with a search watcher, registers a
 * ContactsReceiver for ACTION_CONTACTS and asks SmackBackService for that account's contacts.
 * Tapping a contact hides the fragment tagged TAG_CONTACTS and adds a ContactInfoFragment on the
 * back stack, and onDestroy unregisters the receiver.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class ContactsListFragment extends ListFragment implements View.OnFocusChangeListener {
	ContactsReceiver receiver;
	AppApplication app;
	TextView notifyView;
	/**
	 * Set from the arguments in onCreate; the row lookup, the contacts request and
	 * ContactInfoFragment all use it.
	 */
	String userId;
	/**
	 * Service code from the sixth column of the account row, passed to ContactInfoFragment; it
	 * stays 0 until onActivityCreated runs.
	 */
	private int serviceType = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		DatabaseHelper helper = new DatabaseHelper(getActivity());
		// Finds this page's account row by id; its fourth column decides whether the notify view
		// is shown, and its sixth gives the service type.
		String[][] accounts = helper.queryWhere("user", new String[] {"id"}, new String[] {userId});

		// display notify if not sign in
		if(!accounts[0][3].equals("1"))
			notifyView.setVisibility(View.GONE);

		// A non-numeric code throws NumberFormatException here.
		serviceType = Integer.parseInt(accounts[0][5]);

		ContactListAdapter adapter = new ContactListAdapter(this, getActivity());
		setListAdapter(adapter);

		EditText searchView = (EditText) getView().findViewById(R.id.editText_search);
		searchView.setOnFocusChangeListener(this);
		// The watcher is given the same adapter the list uses.
		searchView.addTextChangedListener(new ContactsSearchWatcher(this, adapter));

		if(receiver == null)
			receiver = new ContactsReceiver(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CONTACTS");
		// Registered before the request below is sent, so an ACTION_CONTACTS broadcast that
		// follows it can already be received.
		getActivity().registerReceiver(receiver, filter, AppApplication.BROADCAST_PERMISSION, null);

		Bundle bundle = new Bundle();
		bundle.putString("USER_ID", userId);
		Intent intent = new Intent(getActivity(), SmackBackService.class);
		intent.setAction("ACTION_CONTACTS");
		intent.putExtras(bundle);
		// Asks the service for this account's contacts by user id.
		getActivity().startService(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stored here because onCreateView, which runs after onCreate, uses it for the search
		// field's typeface.
		app = (AppApplication) getActivity().getApplication();
		userId = getArguments().getString("USER_ID");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
							 final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contacts_list, container, false);

		((EditText) view.findViewById(R.id.editText_search)).setTypeface(app.getTypeface());
		// Kept for onActivityCreated, which hides it unless the account row's fourth column is
		// "1".
		notifyView = (TextView) view.findViewById(R.id.textView_notify);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(receiver != null)
			getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onFocusChange(final View view, final boolean hasFocus) {
		if(!hasFocus) {
			// The soft keyboard is hidden only when the search field loses focus.
			InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onListItemClick(final ListView listView, final View view, final int position,
								final long id) {
		//hide contacts list
		ViewHolder holder = (ViewHolder) view.getTag();
		// The row view's tag holds a ViewHolder, whose contact array is passed to the info
		// fragment.
		String[] contact = holder.contact;

		ContactInfoFragment fragment = ContactInfoFragment.newInstance(userId, contact, serviceType);

		FragmentManager manager = getFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		// Hides the TAG_CONTACTS fragment rather than removing it, and addToBackStack lets Back
		// undo both steps so the list shows again.
		transaction.hide(manager.findFragmentByTag("TAG_CONTACTS"));
		transaction.add(R.id.frameLayout_content, fragment, "TAG_INFO");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * The id travels in the arguments bundle, which the fragment keeps across recreation, and
	 * onCreate reads it back.
	 */
	public static ContactsListFragment newInstance(String userId) {
		Bundle bundle = new Bundle();
		bundle.putString("USER_ID", userId);

		ContactsListFragment fragment = new ContactsListFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

}
