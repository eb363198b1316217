/*
 * Caches the child views of one chat row so that MessageAdapter can refill a recycled row without
 * searching its layout again; the holder is stored in the row's tag.
 */
package arki.freddy.myanmartalkrevolution;

import android.view.View;
import android.widget.TextView;

class MessageViewHolder
{
    TextView dateView;
    View responseLayout;
    TextView responseTimeView;
    TextView responseMsgView;
    View requestLayout;
    TextView requestTimeView;
    TextView requestMsgView;
    View responseMediaView;
    View requestMediaView;
    final ChatActivity activity;

    MessageViewHolder(ChatActivity chatActivity)
    {
        activity = chatActivity;
    }
}
