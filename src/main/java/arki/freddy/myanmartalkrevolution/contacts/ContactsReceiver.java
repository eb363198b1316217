/*
 * Drives the contact list from app broadcasts and ignores any whose RESPONSE_USER_ID is not the
 * fragment's account. A full contacts broadcast rebuilds the adapter's list into online and
 * offline sections and registers fragment.receiver for all five actions. Presence and photo
 * broadcasts go to ContactListAdapter.updateContact and updatePhoto, and connect notices show or
 * hide the fragment's notice view.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;

import java.util.ArrayList;
import java.util.List;

class ContactsReceiver extends BroadcastReceiver {

    final ContactsListFragment fragment;

    ContactsReceiver(ContactsListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("ACTION_CONTACTS")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle
                    .getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                // populate list
                List contacts = new ArrayList();
                contacts.add(new String[]{"online"});

                List onlineContacts = bundle
                        .getParcelableArrayList("RESPONSE_DATA");

                if (onlineContacts != null && !onlineContacts.isEmpty()) {
                    String[] contact;
                    for (int i = 0; i < onlineContacts.size(); i++) {
                        contact = (String[]) onlineContacts.get(i);
                        if (!contact[3].equals("1")) // not offline
                            contacts.add(contact);
                    }
                    contacts.add(new String[]{"offline"});
                    for (int i = 0; i < onlineContacts.size(); i++) {
                        contact = (String[]) onlineContacts.get(i);
                        if (contact[3].equals("1")) // offline
                            contacts.add(contact);
                    }
                } else
                    contacts.add(new String[]{"offline"});

                // Replacing the list and notifying the adapter redraws every row with the current
                // filter.
                ContactListAdapter contactsAdapter = (ContactListAdapter) fragment
                        .getListAdapter();
                contactsAdapter.setContacts(contacts);
                contactsAdapter.notifyDataSetChanged();

                // listen for updates and photos
                IntentFilter filter = new IntentFilter();
                filter.addAction("ACTION_CONTACTS");
                filter.addAction("ACTION_PHOTO");
                filter.addAction("ACTION_PRESENCE");
                filter.addAction("ACTION_CUSTOMIZE_NAME");
                filter.addAction("ACTION_CONNECT_NOTIFY");

                fragment.getActivity().registerReceiver(fragment.receiver, filter, AppApplication.BROADCAST_PERMISSION, null);
            }
        } else if (action.equals("ACTION_PRESENCE")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle
                    .getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                // get contact detail
                String[] contact = bundle
                        .getStringArray("RESPONSE_DATA");

                // set into list view
                ContactListAdapter contactsAdapter = (ContactListAdapter) fragment
                        .getListAdapter();
                // Only structural changes need a full refresh, because in-place changes were
                // already painted on the visible row.
                if (contactsAdapter.updateContact(contact))
                    contactsAdapter.notifyDataSetChanged();
            }
        } else if (action.equals("ACTION_CUSTOMIZE_NAME")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle
                    .getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                String[] contact = bundle
                        .getStringArray("RESPONSE_DATA");
            }
        } else if (action.equals("ACTION_CONNECT_NOTIFY")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle
                    .getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                // -3 is the fallback when the key is missing; it matches no case, so the notice
                // view is left as it was. 0 hides the notice, 1 shows the sign-in prompt and 2
                // shows the signed-out message.
                int notify = bundle.getInt(
                        "RESPONSE_DATA", -3);
                switch (notify) {
                    case 0:
                        fragment.notifyView.setVisibility(View.GONE);
                        break;
                    case 1:
                        fragment.notifyView.setText(R.string.sign_in_now);
                        fragment.notifyView.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        fragment.notifyView
                                .setText(R.string.account_sign_out);
                        fragment.notifyView.setVisibility(View.VISIBLE);
                        break;
                }
            }
        } else if (action.equals("ACTION_PHOTO")) {
            Bundle bundle = intent.getExtras();
            String userId = bundle
                    .getString("RESPONSE_USER_ID");
            if (userId.equals(fragment.userId)) {
                // get photo name
                String photo = bundle
                        .getString("RESPONSE_DATA");

                ContactListAdapter contactsAdapter = (ContactListAdapter) fragment
                        .getListAdapter();
                // The photo name is the contact's account and is matched against field 1 of the
                // visible rows.
                contactsAdapter.updatePhoto(photo);
            }
        }
    }
}
