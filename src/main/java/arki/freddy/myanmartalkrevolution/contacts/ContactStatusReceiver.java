/*
 * Carries SmackBackService results to AccountFragment. Any add-contact broadcast opens the failure
 * notification dialog. A connect broadcast changes the sign button only when its RESPONSE_USER_ID
 * equals the user id that HomeActivity reports as selected.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import arki.freddy.myanmartalkrevolution.HomeActivity;
import arki.freddy.myanmartalkrevolution.R;

class ContactStatusReceiver extends BroadcastReceiver {
	final AccountFragment fragment;

	ContactStatusReceiver(final AccountFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		if(action.equals("ACTION_ADD_CONTACT")) {
			// Every ACTION_ADD_CONTACT broadcast is shown as a failure, and the null negative
			// label leaves the dialog with a single button.
			fragment.showAlertDialog((byte) 1, context.getString(R.string.failed), context.getString(R.string.add_contact_failed), context.getString(R.string.confirm), null);
		} else if(action.equals("ACTION_CONNECT_NOTIFY")) {
			Bundle bundle = intent.getExtras();
			// The cast requires the host activity to be HomeActivity, and responses for any other
			// account are ignored.
			if(bundle.getString("RESPONSE_USER_ID").equals(((HomeActivity) fragment.getActivity()).getSelectedUserId())) {
				// Code 0 re-enables the button, 1 disables it and labels it sign_out, 2 labels it
				// sign_in and enables it; the default of -3 and any other code change nothing.
				switch(bundle.getInt("RESPONSE_DATA", -3)) {
					case 0:
						fragment.signButton.setEnabled(true);
						break;
					case 1:
						fragment.signButton.setEnabled(false);
						fragment.signButton.setText(R.string.sign_out);
						break;
					case 2:
						fragment.signButton.setText(R.string.sign_in);
						fragment.signButton.setEnabled(true);
						break;
				}
			}
		}
	}
}
