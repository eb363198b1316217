/*
 * Runs on the main thread and receives the worker's result. Message 0 carries the built row list,
 * or null when no contact had a showable message; in the null case it swaps the loading spinner
 * for the empty text. It then registers the fragment's receiver for the live update actions, so
 * presence, chat, read and clear broadcasts are only handled after the list has been loaded.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;

import java.util.List;

class MessageHandler extends Handler
{
	private MessagesFragment fragment;

	public MessageHandler(MessagesFragment parent)
	{
		fragment = parent;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void handleMessage(Message message)
	{
		switch(message.what)
		{
		case 0:
			// the view is gone when the screen was left while the worker was loading
			if(message.obj == null && fragment.getView() != null)
			{
				View view = fragment.getView();
				view.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
				view.findViewById(R.id.textView_message).setVisibility(View.VISIBLE);
			}
			else
			{
				fragment.adapter.setMessages((List) message.obj);
				fragment.adapter.notifyDataSetChanged();
			}
			
			// Skipped when the fragment is no longer attached to an activity.
			if(fragment.getActivity() != null)
			{
				IntentFilter filter = new IntentFilter();
				filter.addAction("ACTION_PRESENCE");
				filter.addAction("ACTION_PHOTO");
				filter.addAction("ACTION_CHAT");
				filter.addAction("ACTION_READ_MESSAGE");
				filter.addAction("ACTION_CLEAR_MESSAGE");
				filter.addAction("ACTION_CONNECT_NOTIFY");
				
				fragment.getActivity().registerReceiver(fragment.receiver, filter, AppApplication.BROADCAST_PERMISSION, null);
			}
			break;
		}
	}
}
