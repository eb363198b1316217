/*
 * Backs the conversation list with one String[] per contact that holds that contact's latest shown
 * message. Its slots are contact id, account, name, mode, the contact's slot 6 value, time in
 * milliseconds, message text and read flag. MessagesFragment's worker fills the list through
 * setMessages. MessageReceiver then keeps it current through markRead, updateContact,
 * updateLastMessage and removeConversation, which edit the shared arrays in place and also repaint
 * matching on-screen rows through their ConversationViewHolder tags. getView binds a row from that
 * array, and a delete button click passes the row's contact id to the fragment for a confirm
 * dialog.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class MessageAdapter extends BaseAdapter implements OnClickListener
{
	/**
	 * Rows in display order. Stays null until setMessages or a later add creates a list, and every
	 * method that reads it treats null as empty.
	 */
	private List messages;
	private Resources resources;
	private AppApplication app;
	private LayoutInflater inflater;
	/**
	 * When true, getView shows each row's delete button in place of its date and time block.
	 */
	private boolean deleteMode = false;
	/**
	 * Formats come from the device's locale settings and are used for the date and time columns.
	 */
	private DateFormat dateFormat, timeFormat;
	private Context context;
	
	final MessagesFragment fragment;
	
	public MessageAdapter(MessagesFragment parent, Context context)
	{
		fragment = parent;
		
		this.context = context;
		
		resources = context.getResources();
		app = (AppApplication) context.getApplicationContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		dateFormat = android.text.format.DateFormat.getDateFormat(context);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
	}

	/**
	 * Sets the read flag (slot 7) to "1" on the first row for the contact and turns that row's
	 * on-screen text black. It does not call notifyDataSetChanged, so the array change reaches
	 * other views only when getView rebinds them. Nothing happens when the row is absent or
	 * already read.
	 */
	public void markRead(String contact_id)
	{
		if(messages != null)
		{
			for(int i = 0; i < messages.size(); i++)
			{
				String[] message = (String[]) messages.get(i);
				
				if(message[0].equals(contact_id))
				{	
					if(!message[7].equals("1"))
					{
						message[7] = "1";
						
						messages.set(i, message);
						
						ListView listView = fragment.getListView();
						// Only rows currently on screen are children of the ListView, so this scan
						// updates at most the visible copy, found through the holder that getView
						// stored as the row's tag.
						for(int j = 0; j < listView.getChildCount(); j++)
						{
							View rowView = listView.getChildAt(j);
							ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();

							if(holder.contact[0].equals(contact_id))
							{
								holder.messageText.setTextColor(Color.BLACK);
								break;
							}
						}
					}
					// Stops at the first row with this id whether or not the flag changed.
					break;
				}
			}
		}
	}

	public void setMessages(List messages)
	{
		this.messages = messages;
	}
	
	public void setDeleteMode(boolean mode)
	{
		deleteMode = mode;
	}
	
	/**
	 * Applies a contact change to both the rows and fragment.contacts, with slot 7 of the incoming
	 * array choosing the case. "0" deletes the contact's row and its contacts entry; any other
	 * value copies name, mode and slot 6 into both. Returns true only when the row count may have
	 * changed and the caller should refresh: a row was removed, or a contact flagged "1" that was
	 * not yet in contacts was added.
	 */
	public boolean updateContact(String[] contact)
	{
		boolean active = false;
		
		if(messages != null)
		{
			for(int i = 0; i < messages.size(); i++)
			{
				String[] message = (String[]) messages.get(i);
				
				if(message[0].equals(contact[0]))
				{
					if(contact[7].equals("0"))
					{
						messages.remove(i);
						active = true;
					}
					else
					{
						message[2] = contact[2];
						message[3] = contact[3];
						// Contact slot 6 goes to row slot 4, the same mapping run() uses, and the
						// shown name prefers it over slot 2.
						message[4] = contact[6];
						
						messages.set(i, message);
						
						ListView listView = fragment.getListView();
						for(int j = 0; j < listView.getChildCount(); j++)
						{
							View rowView = listView.getChildAt(j);
							ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();
							
							if(holder.contact[0].equals(message[0]))
							{
								holder.nameText.setText(message[4] == null ? message[2] : message[4]);
								
								// Mode codes 0 to 3 map to green, gray, orange and red icons. Any
								// other number leaves the previous icon, and a non-numeric mode
								// throws NumberFormatException.
								switch(Integer.parseInt(message[3]))
								{
								case 0: holder.modeIcon.setImageResource(R.drawable.status_green); break;
								case 1: holder.modeIcon.setImageResource(R.drawable.status_gray); break;
								case 2: holder.modeIcon.setImageResource(R.drawable.status_orange); break;
								case 3: holder.modeIcon.setImageResource(R.drawable.status_red); break;
								}
								
								// The holder must point at the updated array so that
								// onListItemClick opens the chat with the new values.
								holder.contact = message;
								break;
							}
						}
						
						active = false;
					}
					break;
				}
			}
		}
		
		boolean found = false;
		
		// fragment.contacts is always set before this runs, because the worker that leads to
		// ACTION_PRESENCE being registered is only started after ACTION_CONTACTS stores the list.
		for(int i = 0; i < fragment.contacts.size(); i++)
		{
			 String[] contactStack = (String[]) fragment.contacts.get(i);
			 
			 if(contactStack[0].equals(contact[0]))
			 {
				 if(contact[7].equals("0"))
				 {
					 fragment.contacts.remove(i);
				 }
				 else
				 {
					 contactStack[2] = contact[2];
					 contactStack[3] = contact[3];
					 contactStack[6] = contact[6];
					 
					 fragment.contacts.set(i, contactStack);
					 
					 found = true;
				 }
				 break;
			 }
		}
		
		// A contact flagged "1" that contacts does not hold is treated as new. Its stored messages
		// are scanned from the last row back, the first one whose slot 6 is not "-1" becomes its
		// row at the end of the list, and the contact is appended to contacts.
		if(!found && contact[7].equals("1"))
		{
			String[][] rows = fragment.database.queryWhere("messages", new String[] { "user_id", "contact_id" }, new String[] { fragment.userId, contact[0] });
			
			if(rows != null && rows.length > 0)
			{
				for(int i = rows.length - 1; i > -1; i--)
				{
					if(!rows[i][6].equals("-1"))
					{
						if(messages == null)
							messages = new ArrayList();
		
						messages.add(new String[] { contact[0], contact[1], contact[2], contact[3], contact[6], rows[i][4], rows[i][5], rows[i][6] });
						
						break;
					}
				}
			}
			
			fragment.contacts.add(contact);
			
			active = true;
		}
		
		return active;
	}
	
	/**
	 * Removes the first row for the contact from the list only. The database and fragment.contacts
	 * are left as they are, and callers follow this with notifyDataSetChanged.
	 */
	public void removeConversation(String contactId)
	{
		if(messages != null)
		{
			for(int i = 0; i < messages.size(); i++)
			{
				String[] conversation = (String[]) messages.get(i);
				
				if(conversation[0].equals(contactId))
				{
					messages.remove(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Takes a chat record whose slot 2 is the contact id and whose slots 4, 5 and 6 are time, text
	 * and read flag. An existing row is updated in place, keeps its position, is repainted if
	 * visible, and yields false because the row count is unchanged. Otherwise, if the contact is
	 * in fragment.contacts, a new row is inserted at the top and true tells the caller to refresh.
	 * An unknown contact is ignored.
	 */
	public boolean updateLastMessage(String[] conversation)
	{
		boolean messageUpdated = false;
		boolean found = false;
		
		if(messages != null)
		{
			for(int i = 0; i < messages.size(); i++)
			{
				String[] savedConversation = (String[]) messages.get(i);
				
				if(savedConversation[0].equals(conversation[2]))
				{
					savedConversation[5] = conversation[4];
					savedConversation[6] = conversation[5];
					savedConversation[7] = conversation[6];

					messages.set(i, savedConversation);
					
					ListView listView = fragment.getListView();
					for(int j = 0; j < listView.getChildCount(); j++ )
					{
						View rowView = listView.getChildAt(j);
						ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();

						if(holder.contact[0].equals(savedConversation[0]))
						{
							// Slot 5 is a millisecond timestamp stored as text, and Long.parseLong
							// throws on anything else.
							Date date = new Date(Long.parseLong(savedConversation[5]));
							
							holder.dateText.setText(dateFormat.format(date));
							holder.timeText.setText(timeFormat.format(date));
							holder.messageText.setText(savedConversation[6]);
							
							// Flag "0" paints the text red and every other value paints it black,
							// matching getView.
							if(savedConversation[7].equals("0"))
								holder.messageText.setTextColor(Color.RED);
							else
								holder.messageText.setTextColor(Color.BLACK);
							
							holder.contact = savedConversation;
							break;
						}
					}
					
					found = true;
					break;
				}
			}
		}
		
		if(!found)
		{
			for(int i = 0; i < fragment.contacts.size(); i++)
			{
				String[] contact = (String[]) fragment.contacts.get(i);
				
				if(contact[0].equals(conversation[2]))
				{
					if(messages == null)
						messages = new ArrayList();

					messages.add(0, new String[] { contact[0], contact[1], contact[2], contact[3], contact[6], conversation[4], conversation[5], conversation[6] });
					
					messageUpdated = true;
					break;
				}
			}
		}

		return messageUpdated;
	}
	
	@Override
	public int getCount()
	{
		// A null list counts as empty, so the ListView never calls getView before rows exist.
		return (messages == null) ? 0 : messages.size();
	}

	@Override
	public Object getItem(int position)
	{
		return (messages == null) ? null : (String[]) messages.get(position);
	}

	@Override
	public long getItemId(int id)
	{
		// The position serves as the id, so ids shift whenever rows are inserted or removed.
		return id;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.DONUT)
	public View getView(int position, View rowView, ViewGroup parent)
	{
		ConversationViewHolder holder;
		
		// Only a new row is inflated and wired. A recycled row reuses the holder that is stored as
		// its tag at the end of this method.
		if(rowView == null)
		{
			rowView = inflater.inflate(R.layout.listview_messages, null);
			
			holder = new ConversationViewHolder(fragment);	
			holder.avatar = (ImageView) rowView.findViewById(R.id.imageView_photo);
			holder.modeIcon = (ImageView) rowView.findViewById(R.id.imageView_mode);
			holder.nameText = (TextView) rowView.findViewById(R.id.textView_name);
			holder.accountText = (TextView) rowView.findViewById(R.id.textView_account);
			holder.messageText = (TextView) rowView.findViewById(R.id.textView_message);
			holder.dateText = (TextView) rowView.findViewById(R.id.textView_date);
			holder.timeText = (TextView) rowView.findViewById(R.id.textView_time);
			holder.dateTimeLayout = rowView.findViewById(R.id.linearLayout_dateTime);
			holder.deleteButton = rowView.findViewById(R.id.button_delete);
			// One adapter-wide listener serves every delete button. The button's tag, rebound
			// below on each call, tells onClick which contact was chosen.
			holder.deleteButton.setOnClickListener(this);
			holder.nameText.setTypeface(app.getTypeface());
			holder.messageText.setTypeface(app.getTypeface());
		}
	    else
	    	holder = (ConversationViewHolder) rowView.getTag();
	    
	    String[] message = (String[]) messages.get(position);

	    // The avatar key is the avatar folder plus the account (slot 1). A cache miss loads the
	    // file and caches it, and a failed load falls back to the person_thumbnail image.
	    BitmapDrawable bitmap = BitmapCache.getBitmapFromMemCache(app.getAvatarFolder() + message[1]);
	    if(bitmap == null)
	    {
	    	Bitmap b = BitmapLoader.loadBitmap(context, app.getAvatarFolder() + message[1], false);
	    	
	    	if (b != null)
	    	{
	    		bitmap = new BitmapDrawable(resources, b);
	    		
	    		BitmapCache.addBitmapToMemCache(app.getAvatarFolder() + message[1], bitmap);
	    	}
	    }
	    
	    if(bitmap == null)
	    	holder.avatar.setImageResource(R.drawable.person_thumbnail);
	    else
	    	holder.avatar.setImageDrawable(bitmap);
	    
	    holder.accountText.setText(message[1]);
	    holder.nameText.setText(message[4] == null ? message[2] : message[4]);
		
		switch(Integer.parseInt(message[3]))
		{
		case 0: holder.modeIcon.setImageResource(R.drawable.status_green); break;
		case 1: holder.modeIcon.setImageResource(R.drawable.status_gray); break;
		case 2: holder.modeIcon.setImageResource(R.drawable.status_orange); break;
		case 3: holder.modeIcon.setImageResource(R.drawable.status_red); break;
		}
		
		Date date = new Date(Long.parseLong(message[5]));
		
		holder.dateText.setText(dateFormat.format(date));
		holder.timeText.setText(timeFormat.format(date));
		
		// Text that starts with the server_url string is shown as the send_a_picture label instead
		// of the raw text.
		String m = message[6].startsWith(context.getString(R.string.server_url)) ? context.getString(R.string.send_a_picture) : message[6];
		
		holder.messageText.setText(m);
		
		if(message[7].equals("0"))
			holder.messageText.setTextColor(Color.RED);
		else
			holder.messageText.setTextColor(Color.BLACK);
		
	    // Visibility is set both ways on every bind, because a recycled row may still carry the
	    // other mode's state.
	    if(deleteMode)
	    {
	    	holder.dateTimeLayout.setVisibility(View.GONE);
	    	holder.deleteButton.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	holder.dateTimeLayout.setVisibility(View.VISIBLE);
	    	holder.deleteButton.setVisibility(View.GONE);
	    }
	    
	    holder.deleteButton.setTag(message[0]);
	    holder.contact = message;
	    
	    // The tag must be set on every bind, since markRead, updateContact, updateLastMessage and
	    // the fragment's click handlers all read it back from visible rows.
	    rowView.setTag(holder);
		
		return rowView;
	}

	@Override
	public void onClick(View source)
	{
		// The contact id is kept on the fragment because the confirm result arrives later in
		// onDialogResult. That method deletes this contact whenever the dialog's text is not the
		// clear-all one.
		fragment.contactId = (String) source.getTag();
		fragment.showAlertDialog((byte) 1, app.getString(R.string.alert), app.getString(R.string.clear_confirm), app.getString(R.string.confirm), app.getString(R.string.cancel));
	}
}
