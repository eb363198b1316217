/*
 * Broadcast receiver tied to one AccountFragment that shows or hides that fragment's connection
 * notice text when an ACTION_CONNECT_NOTIFY broadcast arrives carrying a RESPONSE_DATA code.
 */
package arki.freddy.myanmartalkrevolution.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import arki.freddy.myanmartalkrevolution.R;

class ConnectNotifyReceiver extends BroadcastReceiver {
    final AccountFragment fragment;

    ConnectNotifyReceiver(AccountFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is checked again, so any other action reaching this receiver is ignored.
        if (!intent.getAction().equals("ACTION_CONNECT_NOTIFY")) {
            return;
        }

        // A missing RESPONSE_DATA extra yields -3. That value, like any code other than 0, 1 or 2,
        // leaves the notice text unchanged.
        int response = intent
                .getExtras()
                .getInt("RESPONSE_DATA", -3);

        switch (response) {
            // Code 0 hides the notice; code 1 shows the sign-in text; code 2 shows the signed-out
            // text.
            case 0:
                fragment.statusText.setVisibility(View.GONE);
                break;

            case 1:
                fragment.statusText.setText(R.string.sign_in_now);
                fragment.statusText.setVisibility(View.VISIBLE);
                break;

            case 2:
                fragment.statusText.setText(R.string.account_sign_out);
                fragment.statusText.setVisibility(View.VISIBLE);
                break;
        }
    }

}
