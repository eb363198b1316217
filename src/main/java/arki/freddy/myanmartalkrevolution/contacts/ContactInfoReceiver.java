/*
 * Listens for presence and photo broadcasts on behalf of one ContactInfoFragment and keeps it
 * current. A presence update for the same account and contact id either rebinds the fragment with
 * the new array or, when field 7 is "0", removes the fragment from the back stack. That removal is
 * deferred through popOnResume if the fragment is not resumed. A photo update for the shown
 * account only rebinds.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

class ContactInfoReceiver extends BroadcastReceiver {

    final ContactInfoFragment fragment;

    ContactInfoReceiver(ContactInfoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("ACTION_PRESENCE")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle.getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                // get contact detail
                String[] contact = bundle
                        .getStringArray("RESPONSE_DATA");
                // Matches on row id, so a rename broadcast by the fragment itself, which keeps the
                // same id, is rebound here.
                if (contact[0].equals(fragment.contact[0])) {
                    if (contact[7].equals("0")) {
                        if (fragment.isResumed())
                            fragment.getFragmentManager().popBackStack();
                        else
                            fragment.popOnResume = true;
                    } else {
                        fragment.contact = contact;
                        fragment.bindContact();
                    }
                }
            }
        } else if (action.equals("ACTION_PHOTO")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle.getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                String photo = bundle.getString("RESPONSE_DATA");
                // The photo broadcast carries the account name, which is also the avatar key that
                // bindContact reads.
                if (photo.equals(fragment.contact[1])) {
                    fragment.bindContact();
                }
            }
        }
    }
}
