/*
 * Receives the loaded message list for an open chat on the main thread and switches the chat
 * screen from its loading state to the list. Once the list is shown, it marks the contact's unread
 * rows as read and re-registers the chat's broadcast receiver for presence, photo, chat and
 * connection actions. It then broadcasts ACTION_READ_MESSAGE so that listeners such as
 * HomeReceiver can recount unread messages.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.List;

class ChatHandler extends Handler
{
    /**
     * Held weakly so that a pending message does not keep a closed chat screen in memory.
     */
    private final WeakReference<ChatActivity> activityRef;


    public ChatHandler(ChatActivity chatActivity)
    {
        this.activityRef = new WeakReference<ChatActivity>(chatActivity);
    }

    @Override
    public void handleMessage(Message msg)
    {
        ChatActivity chatActivity = this.activityRef.get();
        // the chat was left and collected before its messages were loaded
        if (chatActivity == null)
        {
            return;
        }

        switch (msg.what)
        {
        // A what value of 0 carries the message list in obj; every other what value is ignored.
        case 0:
            chatActivity.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
            chatActivity.findViewById(R.id.listView_messages).setVisibility(View.VISIBLE);

            chatActivity.messageAdapter.setMessages((List) msg.obj);
            chatActivity.messageAdapter.notifyDataSetChanged();
            // Selecting getCount() - 1 scrolls the list to its newest entry.
            chatActivity.messageListView.setSelection(chatActivity.messageAdapter.getCount() - 1);
            // Only rows of this user and this contact whose read column is still "0" are changed
            // to "1".
            chatActivity.database.updateRowWhereColumns("messages",
                    "read", "1", new String[]
                    {
                            "user_id",
                            "contact_id",
                            "read"
                    }, new String[]
                    {
                            chatActivity.userId,
                            chatActivity.contactInfo[0], "0"
                    });

            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_PRESENCE");
            filter.addAction("ACTION_PHOTO");
            filter.addAction("ACTION_CHAT");
            filter.addAction("ACTION_CONNECT_NOTIFY");
            // Unregistering first leaves the receiver registered once, with this four-action
            // filter. The permission argument limits it to senders that hold
            // AppApplication.BROADCAST_PERMISSION.
            chatActivity.unregisterReceiver(chatActivity.presenceReceiver);
            chatActivity.registerReceiver(chatActivity.presenceReceiver, filter, AppApplication.BROADCAST_PERMISSION, null);

            Bundle bundle = new Bundle();
            bundle.putString("RESPONSE_USER_ID", chatActivity.userId);
            bundle.putString("RESPONSE_DATA",
                    chatActivity.contactInfo[0]);
            Intent i = new Intent();
            i.setAction("ACTION_READ_MESSAGE");
            i.setPackage(chatActivity.getPackageName());
            i.putExtras(bundle);
            chatActivity.sendBroadcast(i);
            break;
        default:
            break;
        }
    }
}
