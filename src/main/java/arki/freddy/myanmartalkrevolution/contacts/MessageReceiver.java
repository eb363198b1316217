/*
 * Dispatches the broadcasts the fragment listens for, and acts only when RESPONSE_USER_ID matches
 * the fragment's user. ACTION_CONTACTS stores the contact list and posts the fragment itself to a
 * worker thread to build the rows. The other actions pass RESPONSE_DATA to the adapter's update
 * methods and show the empty text when the list runs out.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

import arki.freddy.myanmartalkrevolution.R;

import java.util.List;

class MessageReceiver extends BroadcastReceiver
{
	final MessagesFragment fragment;
	
	MessageReceiver(MessagesFragment parent)
	{
		fragment = parent;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		
		if(action.equals("ACTION_CONTACTS"))
		{
			String id = extras.getString("RESPONSE_USER_ID");

			if(id.equals(fragment.userId))
			{
				List contacts = extras.getParcelableArrayList("RESPONSE_DATA");
				
				if(contacts != null && !contacts.isEmpty())
				{
					fragment.contacts = contacts;
					
					// run() quits and nulls the thread and its handler when it finishes, so each
					// ACTION_CONTACTS after a completed load creates a fresh pair.
					if(fragment.workerThread == null)
					{
						fragment.workerThread = new HandlerThread("MESSAGES");
						fragment.workerThread.start();
					}
					
					if(fragment.workerHandler == null)
					{
						fragment.workerHandler = new Handler(fragment.workerThread.getLooper());
					}
					
					fragment.workerHandler.post(fragment);
				}
				else
				{
					// With no contacts the worker never runs, so MessageHandler never registers
					// the live update actions.
					View view = fragment.getView();
					view.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
					view.findViewById(R.id.textView_message).setVisibility(View.VISIBLE);
				}
			}
		}
		else if(action.equals("ACTION_PRESENCE"))
		{
			String id = extras.getString("RESPONSE_USER_ID");

			if(id.equals(fragment.userId))
			{
				boolean updateList = fragment.adapter.updateContact(extras.getStringArray("RESPONSE_DATA"));
				
				// A pure field update is already painted on screen by updateContact, so only a
				// possible change in row count triggers notifyDataSetChanged.
				if(updateList)
				{
					fragment.adapter.notifyDataSetChanged();

					if(fragment.adapter.getCount() == 0)
					{
						View view = fragment.getView();
						view.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
						view.findViewById(R.id.textView_message).setVisibility(View.VISIBLE);
					}
				}
			}
		}
		else if(action.equals("ACTION_CHAT"))
		{
			String id = extras.getString("RESPONSE_USER_ID");
			
			if(id.equals(fragment.userId))
			{
				// Slot 6 is the same flag that run() and updateContact test, and records with "-1"
				// never become a row's last message.
				String[] conversation = extras.getStringArray("RESPONSE_DATA");
				
				//check either - or +
				if(!conversation[6].equals("-1"))
				{
					boolean update = fragment.adapter.updateLastMessage(conversation);
					
					if(update)
						fragment.adapter.notifyDataSetChanged();
				}
			}
		}
		else if(action.equals("ACTION_PHOTO"))
		{
			String id = extras.getString("RESPONSE_USER_ID");
			
			if(id.equals(fragment.userId))
			{
				String message = extras.getString("RESPONSE_DATA");
			}
		}
		else if(action.equals("ACTION_READ_MESSAGE"))
		{
			String id = extras.getString("RESPONSE_USER_ID");

			if(id.equals(fragment.userId))
			{
				String contactId = extras.getString("RESPONSE_DATA");				
				fragment.adapter.markRead(contactId);				
			}
		}
		else if(action.equals("ACTION_CLEAR_MESSAGE"))
		{
			String id = extras.getString("RESPONSE_USER_ID");
			
			if(id.equals(fragment.userId))
			{
				String contactId = extras.getString("RESPONSE_DATA");
				
				fragment.adapter.removeConversation(contactId);
				fragment.adapter.notifyDataSetChanged();
				
				if(fragment.adapter.getCount() == 0)
				{
					View view = fragment.getView();
					view.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
					view.findViewById(R.id.textView_message).setVisibility(View.VISIBLE);
				}
			}
		}
		else if(action.equals("ACTION_CONNECT_NOTIFY")) 
		{
			String id = extras.getString("RESPONSE_USER_ID");

			if(id.equals(fragment.userId))
			{	
				// Code 0 hides the banner, and codes 1 and 2 show the sign-in and sign-out texts.
				// The -3 default for a missing value, like any other code, leaves the banner
				// unchanged.
				switch(extras.getInt("RESPONSE_DATA", -3))
				{
				case 0: fragment.notifyText.setVisibility(View.GONE); break;
				case 1: fragment.notifyText.setText(R.string.sign_in_now); fragment.notifyText.setVisibility(View.VISIBLE); break;
				case 2: fragment.notifyText.setText(R.string.account_sign_out); fragment.notifyText.setVisibility(View.VISIBLE); break;
				}
			}
		}
	}
}
