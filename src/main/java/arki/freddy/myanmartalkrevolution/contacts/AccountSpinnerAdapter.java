/*
 * Spinner adapter over the account names that draws a service icon at the left of the closed view
 * and of each drop-down row. The icon comes from the owning AccountFragment's services list at the
 * same position, so that list must stay index-aligned with the account names.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.R;

import java.util.List;

class AccountSpinnerAdapter extends ArrayAdapter {
	final AccountFragment fragment;

	public AccountSpinnerAdapter(AccountFragment fragment, Context context, int resource, List<String> accounts) {
		super(context, resource, accounts);
		this.fragment = fragment;
	}

	/**
	 * Service code 1 maps to facebook_icon and every other parsed code to google_icon; a
	 * non-numeric code throws NumberFormatException.
	 */
	private int iconFor(int position) {
		int icon;
		switch(Integer.parseInt(fragment.services.get(position))) {
			case 1:
				icon = R.drawable.facebook_icon;
				break;
			default:
				icon = R.drawable.google_icon;
				break;
		}
		return icon;
	}

	@Override
	public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
		// The layouts AccountFragment passes produce a single TextView per row, which the cast on
		// the next line relies on.
		View view = super.getDropDownView(position, convertView, parent);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(iconFor(position), 0, 0, 0);
		return view;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		((TextView) view).setCompoundDrawablesWithIntrinsicBounds(iconFor(position), 0, 0, 0);
		return view;
	}
}
