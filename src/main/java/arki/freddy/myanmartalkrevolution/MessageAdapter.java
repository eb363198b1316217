/*
 * Feeds the chat list with one row per entry, where an entry is either a two-element date header
 * {day key, timestamp} or a full message array. addMessage inserts a header whenever a new
 * message's day key differs from that of the last entry. getView draws headers as a date line and
 * messages as request or response rows holding either text or server media. setMessages replaces
 * the whole list after loading, and the list then grows through addMessage.
 */
package arki.freddy.myanmartalkrevolution;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.utility.SharedPrefs;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MessageAdapter extends BaseAdapter
{
    final ChatActivity activity;
    /**
     * Text size in points for message bodies; the constructor replaces the 8 with the stored
     * TEXTING_FONT_SIZE preference.
     */
    private int fontSize = 8;
    private LayoutInflater inflater;
    /**
     * A raw list of String[] entries. After setMessages it is the caller's own list object, which
     * addMessage then changes in place, so that list must support add.
     */
    private List messages;

    public MessageAdapter(ChatActivity chatActivity, Context context)
    {
        super();
        activity = chatActivity;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        fontSize = SharedPrefs.getIntPref(context, "TEXTING_FONT_SIZE");
        messages = new ArrayList();
    }

    public void setMessages(List msgs)
    {
        messages = msgs;
    }

    public void addMessage(String[] msg)
    {
        // a date header entry is inserted whenever the day changes
        if (messages.isEmpty())
        {
            messages.add(new String[] {msg[3], msg[4]});
        }
        else
        {
            String[] strs = (String[]) messages.get(messages.size() - 1);

            // The last entry's day key is at index 0 for a header and at index 3 for a message.
            // Example: with the list empty, a message whose index 3 is "d1" adds {"d1", its index
            // 4} and then itself; a second "d1" message finds the same key at index 3 of the last
            // entry and adds no header.
            if (!(strs.length == 2 ? strs[0] : strs[3]).equals(msg[3]))
            {
                messages.add(new String[] {msg[3], msg[4]});
            }
        }

        messages.add(msg);
    }

    @Override
    public int getCount()
    {
        return messages.size();
    }

    @Override
    public Object getItem(int index)
    {
        // An empty list returns null instead of indexing into it.
        return messages.isEmpty() ? null : (String[]) messages.get(index);
    }

    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent)
    {
        MessageViewHolder holder = null;

        if (view == null)
        {
            // A new row is inflated only when no recycled view is passed in. Its child views are
            // looked up once, styled with the font size and the app typeface, and kept in the
            // view's tag.
            view = inflater.inflate(R.layout.chat_listitem, null);
            holder = new MessageViewHolder(this.activity);
            holder.dateView = (TextView) view.findViewById(R.id.textView_date);
            holder.responseLayout = view.findViewById(R.id.tableLayout_response);
            holder.responseTimeView = (TextView) view.findViewById(R.id.textView_responseTime);
            holder.responseMsgView = (TextView) view.findViewById(R.id.textView_responseMsg);
            holder.requestLayout = view.findViewById(R.id.tableLayout_request);
            holder.requestTimeView = (TextView) view.findViewById(R.id.textView_requestTime);
            holder.requestMsgView = (TextView) view.findViewById(R.id.textView_requestMsg);
            holder.responseMediaView = view.findViewById(R.id.frameLayout_responseMedia);
            holder.requestMediaView = view.findViewById(R.id.frameLayout_requestMedia);
            holder.responseMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
            holder.responseMsgView.setTypeface(activity.app.getTypeface());
            holder.requestMsgView.setTextSize(TypedValue.COMPLEX_UNIT_PT, fontSize);
            holder.requestMsgView.setTypeface(activity.app.getTypeface());
            view.setTag(holder);
        }
        else
        {
            holder = (MessageViewHolder) view.getTag();
        }

        // Because rows are recycled, each branch below sets the visibility of every section it
        // uses, so nothing from a previous entry stays visible.
        String[] message = (String[]) messages.get(index);

        // two-element entries are date headers
        if (message.length == 2)
        {
            holder.dateView.setVisibility(View.VISIBLE);
            holder.responseLayout.setVisibility(View.GONE);
            holder.requestLayout.setVisibility(View.GONE);
            // Index 1 of a header is a time in epoch milliseconds, formatted with the chat's date
            // format.
            holder.dateView.setText(activity.dateFormat.format(new Date(Long
                    .parseLong(message[1]))));
            return view;
        }
        else
        {
            holder.dateView.setVisibility(View.GONE);
        }

        // Index 6 equal to -1 draws the entry in the request layout, and any other number uses the
        // response layout. In both layouts, index 4 is the time in milliseconds and index 5 is the
        // body.
        switch (Integer.parseInt(message[6]))
        {
        case -1:
            holder.responseLayout.setVisibility(View.GONE);
            holder.requestLayout.setVisibility(View.VISIBLE);
            holder.requestTimeView.setText(activity.timeFormat
                    .format(new Date(Long.parseLong(message[4]))));

            // A body that starts with the chat's server URL goes to the image loader with the
            // media view; any other body is shown as text through copyText.
            if (message[5].startsWith(activity.serverUrl))
            {
                holder.requestMsgView.setVisibility(View.GONE);
                holder.requestMediaView.setVisibility(View.VISIBLE);
                activity.imageLoader.setImage(false,
                        message[5], holder.requestMediaView);
            }
            else
            {
                holder.requestMediaView.setVisibility(View.GONE);
                holder.requestMsgView.setVisibility(View.VISIBLE);
                holder.requestMsgView.setText(activity
                        .copyText(message[5]));
            }

            break;
        default:
            holder.requestLayout.setVisibility(View.GONE);
            holder.responseLayout.setVisibility(View.VISIBLE);
            holder.responseTimeView.setText(activity.timeFormat
                    .format(new Date(Long.parseLong(message[4]))));

            if (message[5].startsWith(activity.serverUrl))
            {
                holder.responseMsgView.setVisibility(View.GONE);
                holder.responseMediaView.setVisibility(View.VISIBLE);
                activity.imageLoader.setImage(true,
                        message[5], holder.responseMediaView);
            }
            else
            {
                holder.responseMediaView.setVisibility(View.GONE);
                holder.responseMsgView.setVisibility(View.VISIBLE);
                holder.responseMsgView.setText(activity
                        .copyText(message[5]));
            }

            break;
        }

        return view;
    }
    
    /**
     * Returning false makes every row non-clickable and non-selectable.
     */
    @Override
    public boolean isEnabled(int position)
    {
        return false;
    }
}
