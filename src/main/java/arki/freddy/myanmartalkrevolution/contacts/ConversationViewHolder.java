/*
 * Groups a conversation row's views and contact array with the MessagesFragment given at creation;
 * only the fragment is final, every other field is assigned from outside.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ConversationViewHolder
{
	ImageView avatar;
	ImageView modeIcon;
	TextView nameText, accountText, messageText, dateText, timeText;
	View dateTimeLayout;
	View deleteButton;
	String[] contact;
	
	final MessagesFragment fragment;
	
	ConversationViewHolder(MessagesFragment parent)
	{
		fragment = parent;
	}
}
