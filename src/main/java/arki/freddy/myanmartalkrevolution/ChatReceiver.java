/*
 * Reacts to broadcasts for the open chat screen and updates its views in place. Every action first
 * checks that RESPONSE_USER_ID matches the chat's signed-in user, so broadcasts for other accounts
 * are dropped. Presence updates change the contact's status icon and name, or close the chat when
 * the contact is gone. Incoming chat messages are appended and marked read, connection notices
 * toggle a banner, and photo notices reload the contact's avatar through the memory cache.
 */
package arki.freddy.myanmartalkrevolution;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;

class ChatReceiver extends BroadcastReceiver
{
    /**
     * The chat screen whose fields (userId, contactInfo, the adapter and the views) this receiver
     * reads and writes; it is held strongly for the receiver's lifetime.
     */
    final ChatActivity chatActivity;

    ChatReceiver(ChatActivity chatActivity)
    {
        super();
        this.chatActivity = chatActivity;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.DONUT)
    public void onReceive(Context ctx, Intent intent)
    {
        String action = intent.getAction();

        if (action.equals("ACTION_PRESENCE"))
        {
            Bundle extra = intent.getExtras();

            if (extra.getString("RESPONSE_USER_ID").equals(this.chatActivity.userId))
            {
                String[] response = extra.getStringArray("RESPONSE_DATA");

                // Presence data is positional: index 0 is the contact id, which is compared with
                // contactInfo[0]. Index 3 is the status code, index 7 equal to "0" closes the
                // chat, and indexes 6, 2 and 1 are the name candidates.
                if (response[0].equals(this.chatActivity.contactInfo[0]))
                {
                    // the contact is gone, return to the home screen
                    if (response[7].equals("0"))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("USER_ID", this.chatActivity.userId);
                        Intent browse = new Intent();
                        // CLEAR_TOP with SINGLE_TOP brings back an existing home screen and drops
                        // the screens above it instead of stacking a new one; finish() then closes
                        // this chat.
                        browse.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        browse.setClass(this.chatActivity, HomeActivity.class);
                        browse.putExtras(bundle);
                        this.chatActivity.startActivity(browse);
                        this.chatActivity.finish();
                    }
                    else
                    {
                        // The whole array replaces contactInfo, so later checks here and in the
                        // other actions compare against the updated values.
                        this.chatActivity.contactInfo = response;

                        // Status codes 0 to 3 map to the green, gray, orange and red icons. Any
                        // other number leaves the icon unchanged, and a non-numeric value throws
                        // NumberFormatException.
                        switch (Integer.parseInt(response[3]))
                        {
                        case 0:
                            this.chatActivity.modeView
                                    .setImageResource(R.drawable.status_green);
                            break;
                        case 1:
                            this.chatActivity.modeView
                                    .setImageResource(R.drawable.status_gray);
                            break;
                        case 2:
                            this.chatActivity.modeView
                                    .setImageResource(R.drawable.status_orange);
                            break;
                        case 3:
                            this.chatActivity.modeView
                                    .setImageResource(R.drawable.status_red);
                            break;
                        }

                        // The name is the first non-null of indexes 6, 2 and 1. For example, with
                        // index 6 null and index 2 set to "alice", "alice" is shown.
                        this.chatActivity.nameView
                                .setText(response[6] != null ? response[6]
                                        : (response[2] != null ? response[2]
                                                : response[1]));
                    }
                }
            }
        }
        else if (action.equals("ACTION_CHAT"))
        {
            Bundle extra = intent.getExtras();

            if (extra.getString("RESPONSE_USER_ID").equals(this.chatActivity.userId))
            {
                String[] message = extra.getStringArray("RESPONSE_DATA");

                // Only messages whose index 2 is this contact's id are added here; all others are
                // ignored.
                if (message[2]
                        .equals(this.chatActivity.contactInfo[0]))
                {
                    this.chatActivity.messageAdapter.addMessage(message);
                    this.chatActivity.messageAdapter.notifyDataSetChanged();
                    this.chatActivity.messageListView.setSelection(this.chatActivity.messageAdapter
                            .getCount() - 1);

                    // Index 6 equal to "0" marks an unread message. Because the chat is open, its
                    // row, found by the id at index 0, is set read at once, and
                    // ACTION_READ_MESSAGE tells listeners that the count changed.
                    if (message[6].equals("0"))
                    {
                        this.chatActivity.database.updateRowWhere("messages",
                                "read", "1", "id",
                                message[0]);
                        Bundle bundle = new Bundle();
                        bundle.putString("RESPONSE_USER_ID", this.chatActivity.userId);
                        bundle.putString("RESPONSE_DATA",
                                this.chatActivity.contactInfo[0]);
                        Intent i = new Intent();
                        i.setAction("ACTION_READ_MESSAGE");
                        i.setPackage(ctx.getPackageName());
                        i.putExtras(bundle);
                        ctx.sendBroadcast(i);
                    }
                }
            }
        }
        else if (action.equals("ACTION_CONNECT_NOTIFY"))
        {
            Bundle extra = intent.getExtras();

            if (extra.getString("RESPONSE_USER_ID").equals(this.chatActivity.userId))
            {
                // A missing RESPONSE_DATA reads as -3, which, like any value other than 0, 1 or 2,
                // leaves the banner as it is. A value of 0 hides the banner, and 1 or 2 shows it
                // with the matching text.
                switch (extra.getInt("RESPONSE_DATA", -3))
                {
                case 0:
                    this.chatActivity.notifyView.setVisibility(View.GONE);
                    break;
                case 1:
                    this.chatActivity.notifyView.setText(R.string.sign_in_now);
                    this.chatActivity.notifyView.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    this.chatActivity.notifyView.setText(R.string.account_sign_out);
                    this.chatActivity.notifyView.setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
        else if (action.equals("ACTION_PHOTO"))
        {
            Bundle extra = intent.getExtras();

            // Index 1 of contactInfo is both the key matched against the photo notice and the
            // avatar file name under the app's avatar folder.
            if (extra.getString("RESPONSE_USER_ID").equals(this.chatActivity.userId)
                    && extra.getString("RESPONSE_DATA").equals(
                            this.chatActivity.contactInfo[1]))
            {
                // The memory cache is tried first. On a miss, the file is decoded and, if that
                // succeeds, added to the cache under the same path key.
                BitmapDrawable bitmap = BitmapCache
                        .getBitmapFromMemCache(this.chatActivity.app.getAvatarFolder()
                                + this.chatActivity.contactInfo[1]);

                if (bitmap == null)
                {
                    Bitmap bmp = BitmapLoader.loadBitmap(this.chatActivity, this.chatActivity.app.getAvatarFolder()
                            + this.chatActivity.contactInfo[1], false);

                    if (bmp != null)
                    {
                        bitmap = new BitmapDrawable(this.chatActivity.getResources(), bmp);
                        BitmapCache.addBitmapToMemCache(this.chatActivity.app.getAvatarFolder()
                                + this.chatActivity.contactInfo[1], bitmap);
                    }
                }

                // A bitmap that could not be found or loaded falls back to the placeholder
                // thumbnail.
                if (bitmap == null)
                {
                    this.chatActivity.photoView.setImageResource(R.drawable.person_thumbnail_s);
                }
                else
                {
                    this.chatActivity.photoView.setImageDrawable(bitmap);
                }
            }
        }
    }
}
