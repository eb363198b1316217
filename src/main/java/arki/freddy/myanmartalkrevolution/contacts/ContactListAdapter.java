/*
 * Backs the contact list with a flat list of String arrays. One-element arrays are the section
 * headers "online" and "offline"; longer arrays are contacts with the same field positions as the
 * info screen. ContactsReceiver fills the list through setContacts and routes presence and photo
 * broadcasts to updateContact and updatePhoto. Those two also repaint visible rows directly,
 * reading the ViewHolder tag of each ListView child. Rows are recycled with the holder kept as the
 * view's tag, and the filter hides non-matching contacts without removing them from the list.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;
import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;

import java.util.List;

class ContactListAdapter extends BaseAdapter {

    /**
     * Raw list of String[], ordered as the online header at index 0, online contacts, the offline
     * header, then offline contacts. It is null until setContacts is called, and getCount treats
     * that as empty.
     */
    private List contacts;

    private Context context;
    private Resources resources;

    private LayoutInflater inflater;

    private String filter;
    /**
     * Text of R.string.resource_name, searched for in contact field 5 to decide whether the tag
     * icon shows.
     */
    private final String resourceName;

    final ContactsListFragment fragment;

    public ContactListAdapter(ContactsListFragment fragment, Context context) {
        super();
        this.fragment = fragment;
        this.context = context;
        resources = context.getResources();
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        resourceName = context.getString(R.string.resource_name);
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an empty or unset list instead of indexing into it.
        return contacts == null || contacts.isEmpty() ? null : contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row caches its subviews in a ViewHolder and applies the app typeface once. A
        // recycled row gets its holder back from the tag set at the end of this method.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_contact, null);

            holder = new ViewHolder(fragment);
            holder.onlineIndicator = convertView
                    .findViewById(R.id.textView_online);
            holder.offlineIndicator = convertView
                    .findViewById(R.id.textView_offline);

            holder.contactRow = convertView
                    .findViewById(R.id.linearLayout_contact);

            // assign views
            holder.photo = (ImageView) convertView
                    .findViewById(R.id.imageView_photo);
            holder.modeIcon = (ImageView) convertView
                    .findViewById(R.id.imageView_mode);
            holder.nameText = (TextView) convertView
                    .findViewById(R.id.textView_name);
            holder.statusText = (TextView) convertView
                    .findViewById(R.id.textView_status);
            holder.tagIcon = convertView.findViewById(R.id.imageView_tag);

            // apply fonts
            holder.nameText.setTypeface(fragment.app.getTypeface());
            holder.statusText.setTypeface(fragment.app.getTypeface());

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String[] contact = (String[]) contacts.get(position);

        if (contact.length == 1) { // online or offline
            if (contact[0].equals("online")) {
                holder.onlineIndicator.setVisibility(View.VISIBLE);
                holder.offlineIndicator.setVisibility(View.GONE);
            } else {
                holder.onlineIndicator.setVisibility(View.GONE);
                holder.offlineIndicator.setVisibility(View.VISIBLE);
            }
            holder.contactRow.setVisibility(View.GONE);
        } else {
            holder.onlineIndicator.setVisibility(View.GONE);
            holder.offlineIndicator.setVisibility(View.GONE);

            // The display name is the custom name, else the name, else the account.
            String name = contact[6] != null ? contact[6] : contact[2] != null
                    ? contact[2] : contact[1];

            // A contact whose display name does not contain the filter is set to GONE but still
            // holds its position. The match is case-sensitive: filter "an" keeps "Dan" but hides
            // "Ann".
            if (filter == null || filter.length() == 0 || name.contains(filter)) {
                holder.contactRow.setVisibility(View.VISIBLE);

                // photo
                BitmapDrawable drawable = BitmapCache
                        .getBitmapFromMemCache(fragment.app.getAvatarFolder()
                                + contact[1]);

                if (drawable == null) {
                    Bitmap bitmap = BitmapLoader.loadBitmap(context,
                            fragment.app.getAvatarFolder() + contact[1],
                            false);
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(resources, bitmap);
                        BitmapCache.addBitmapToMemCache(
                                fragment.app.getAvatarFolder() + contact[1],
                                drawable);
                    }
                }

                if (drawable == null)
                    holder.photo
                            .setImageResource(R.drawable.person_thumbnail);
                else
                    holder.photo.setImageDrawable(drawable);

                // mode
                int mode = Integer.parseInt(contact[3]);
                switch (mode) {
                    case 0:
                        holder.modeIcon
                                .setImageResource(R.drawable.status_green);
                        break;
                    case 1:
                        holder.modeIcon
                                .setImageResource(R.drawable.status_gray);
                        break;
                    case 2:
                        holder.modeIcon
                                .setImageResource(R.drawable.status_orange);
                        break;
                    case 3:
                        holder.modeIcon
                                .setImageResource(R.drawable.status_red);
                        break;
                }

                // name
                holder.nameText.setText(name);

                // status
                holder.statusText.setText(contact[4]);

                // The tag icon shows only for contacts not in mode 1 (offline) whose field 5
                // contains the resource name.
                if (mode != 1 && contact[5].contains(resourceName))
                    holder.tagIcon.setVisibility(View.VISIBLE);
                else
                    holder.tagIcon.setVisibility(View.GONE);
            } else
                holder.contactRow.setVisibility(View.GONE);
        }

        // Also stored on header rows, which is why updatePhoto checks the array length before
        // reading field 1.
        holder.contact = contact;
        convertView.setTag(holder);

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return ((String[]) contacts.get(position)).length > 1;
    }

    /**
     * Only getView reads the filter, so it applies from the next redraw.
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * Keeps a reference to the given list, and updateContact edits that list in place.
     */
    public void setContacts(List contacts) {
        this.contacts = contacts;
    }

    /**
     * Applies one presence update and returns true when rows were added, removed or moved, meaning
     * the caller must call notifyDataSetChanged. A matching id with field 7 "0" removes the row. A
     * contact now in mode 1 moves to the end, inside the offline section, and one leaving mode 1
     * moves to index 1, the top of the online section. Any other change replaces the entry in
     * place, repaints its visible row and returns false. Example: [online, A(0), offline, B(1)]
     * with B now in mode 0 becomes [online, B, A, offline].
     */
    public boolean updateContact(String[] contact) {
        boolean added = false;
        boolean found = false;

        if (contacts != null) {
            String[] oldContact;
            for (int i = 0; i < contacts.size(); i++) {
                oldContact = (String[]) contacts.get(i);

                if (oldContact[0].equals(contact[0])) {
                    if (contact[7].equals("0")) {
                        // remove contact
                        contacts.remove(i);
                        return true;
                    } else if (contact[3].equals("1")) { // offline
                        contacts.remove(i);
                        contacts.add(contact);
                        added = true;
                    } else if (oldContact[3].equals("1")) { // changed from offline to online
                        contacts.remove(i);
                        contacts.add(1, contact);
                        added = true;
                    } else {
                        // For a change within the online section, the list entry is swapped and
                        // only its on-screen row, if any, is repainted, so no full refresh is
                        // needed. Rows off screen pick up the new array when getView next binds
                        // them.
                        contacts.set(i, contact);

                        ListView listView = fragment.getListView();
                        ViewHolder holder;
                        for (int j = 0; j < listView.getChildCount(); j++) {
                            holder = (ViewHolder) listView.getChildAt(j)
                                    .getTag();

                            // Visible rows are matched on contact id through the array each holder
                            // was last bound to.
                            if (holder.contact[0].equals(oldContact[0])) {
                                int mode = Integer.parseInt(contact[3]);
                                switch (mode) {
                                    case 0:
                                        holder.modeIcon
                                                .setImageResource(R.drawable.status_green);
                                        break;
                                    case 1:
                                        holder.modeIcon
                                                .setImageResource(R.drawable.status_gray);
                                        break;
                                    case 2:
                                        holder.modeIcon
                                                .setImageResource(R.drawable.status_orange);
                                        break;
                                    case 3:
                                        holder.modeIcon
                                                .setImageResource(R.drawable.status_red);
                                        break;
                                }

                                holder.nameText
                                        .setText(contact[6] != null
                                                ? contact[6]
                                                : contact[2] != null
                                                        ? contact[2]
                                                        : contact[1]);

                                holder.statusText.setText(contact[4]);

                                if (mode != 1
                                        && contact[5].contains(resourceName))
                                    holder.tagIcon.setVisibility(View.VISIBLE);
                                else
                                    holder.tagIcon.setVisibility(View.GONE);

                                holder.contact = contact;
                                break;
                            }
                        }
                    }

                    found = true;
                    break;
                }
            }
        }

        // An unknown contact is appended to the offline section if it is in mode 1, otherwise
        // inserted at index 1, the top of the online section.
        if (!found) {
            if (contact[3].equals("1")) { // offline
                contacts.add(contact);
                added = true;
            } else {
                contacts.add(1, contact);
                added = true;
            }
        }

        return added;
    }

    @TargetApi(Build.VERSION_CODES.DONUT)
    public void updatePhoto(String photo) {
        ListView listView = fragment.getListView();
        ViewHolder holder;
        BitmapDrawable drawable;
        Bitmap bitmap;
        for (int i = 0; i < listView.getChildCount(); i++) {
            holder = (ViewHolder) listView.getChildAt(i).getTag();

            // The length check skips header rows, whose array has only one element.
            if (holder.contact.length > 1 && holder.contact[1].equals(photo)) {
                drawable = BitmapCache
                        .getBitmapFromMemCache(fragment.app.getAvatarFolder()
                                + photo);

                if (drawable == null) {
                    bitmap = BitmapLoader.loadBitmap(context,
                            fragment.app.getAvatarFolder() + photo,
                            false);
                    if (bitmap != null) {
                        drawable = new BitmapDrawable(resources, bitmap);
                        BitmapCache.addBitmapToMemCache(
                                fragment.app.getAvatarFolder() + photo,
                                drawable);
                    }
                }

                if (drawable == null)
                    holder.photo
                            .setImageResource(R.drawable.person_thumbnail);
                else
                    holder.photo.setImageDrawable(drawable);
                break;
            }
        }
    }
}
