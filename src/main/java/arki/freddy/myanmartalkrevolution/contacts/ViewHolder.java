/*
 * Caches one list row's subviews and the contact array last bound to it, so the adapter can find
 * and repaint visible rows by contact id.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {

    String[] contact;

    View onlineIndicator, offlineIndicator;
    View contactRow;

    ImageView photo;
    ImageView modeIcon;
    TextView nameText;
    TextView statusText;
    View tagIcon;

    final ContactsListFragment fragment;

    ViewHolder(ContactsListFragment fragment) {
        this.fragment = fragment;
    }
}
