/*
 * Each edit of the search field is handed to the contact adapter as its filter, then the list is
 * told to redraw; the other two text callbacks do nothing.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Filters the contact list by the text typed in the search field.
 */
class ContactsSearchWatcher implements TextWatcher {
	private final ContactListAdapter adapter;

	ContactsSearchWatcher(ContactsListFragment fragment, ContactListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void afterTextChanged(Editable text) {
		// This runs after every edit, including one that clears the field, which passes an empty
		// string as the filter.
		adapter.setFilter(text.toString());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
