package arki.freddy.myanmartalkrevolution.contacts;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder2
{
	ImageView avatar;
	ImageView modeIcon;
	TextView nameText, accountText, messageText, dateText, timeText;
	View dateTimeLayout;
	View deleteButton;
	String[] contact;
	
	final MessagesFragment fragment;
	
	ViewHolder2(MessagesFragment parent)
	{
		fragment = parent;
	}
}
