/*
 * Lists one row per contact that has a stored conversation and lets the user delete single
 * conversations or all of them. Startup follows a fixed order: onCreate reads the user id and
 * opens the database, and onActivityCreated builds the adapter, registers the receiver and asks
 * SmackBackService for contacts. MessageReceiver then runs this fragment's run() on a worker
 * thread, and MessageHandler hands the result to the adapter on the main thread. The
 * package-visible fields are shared state that the adapter, receiver and handler read and write
 * directly.
 */
package arki.freddy.myanmartalkrevolution.contacts;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.ChatActivity;
import arki.freddy.myanmartalkrevolution.HomeActivity;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;
import arki.freddy.myanmartalkrevolution.view.DialogResultListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for loading contacts from database and displaying list of contacts which have conversation.
 */
public class MessagesFragment extends ListFragment implements OnClickListener, DialogResultListener, Runnable
{
	private AppApplication app;
	MessageAdapter adapter;
	private MessageHandler messageHandler;
	/**
	 * contactId holds the conversation chosen by a row's delete button until the confirm dialog
	 * returns.
	 */
	String userId, contactId;
	/**
	 * String[] contact records from the ACTION_CONTACTS broadcast. run() reads them on the worker
	 * thread, and updateContact edits them on the main thread.
	 */
	List contacts;
	DatabaseHelper database;
	TextView notifyText;
	
	/**
	 * Created on demand by MessageReceiver, and torn down by run() when it finishes or by
	 * onDestroy.
	 */
	Handler workerHandler;
	HandlerThread workerThread;

	MessageReceiver receiver;
	/**
	 * Kept in step with the adapter's delete mode and the edit button's background.
	 */
	private boolean editMode = false;

	/**
	 * Creates a new instance of MessagesFragment with the given user id as argument.
	 */
	public static MessagesFragment newInstance(String id)
	{
		Bundle args = new Bundle();
		args.putString("USER_ID", id);
		
		MessagesFragment fragment = new MessagesFragment();
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Method for opening dialog with the specified type. 
	 * 
	 * @param type
	 * 			Dialog type, 0 for a progress dialog and 1 for a confirm dialog. 
	 * @param title
	 * 			Title of dialog. 
	 * @param message
	 * 			Message of dialog.
	 * @param positiveButton
	 * 			Text of positive button.
	 * @param negativeButton
	 * 			Text of negative button.
	 */
	final void showAlertDialog(byte type, String title, String message, String positiveButton, String negativeButton)
	{
		// The tag includes the type, so at most one dialog of each type is open at a time. A type
		// other than 0 or 1 shows nothing.
		if(isDialogNotShown("AlertDialogFragment" + type))
		{
			FragmentManager fm = getFragmentManager();
			AlertDialogFragment alertDialog = null;
			
			switch(type)
			{
			case 0:
				alertDialog = AlertDialogFragment.newProgressDialog(title, message, null);
				break;
				
			case 1:
				alertDialog = AlertDialogFragment.newConfirmDialog(title, message, positiveButton, negativeButton);
				break;
			}
			
			if(alertDialog != null)
			{
				alertDialog.setListener(this);
				alertDialog.show(fm, "AlertDialogFragment" + type);
			}
		}
	}
	
	/**
	 * Check whether if dialog with specified tag is already shown.
	 * @param tag Tag of dialog.
	 * @return true if dialog with same tag is not shown, false if dialog with same tag is already shown.
	 */
	private boolean isDialogNotShown(String tag)
	{
		FragmentManager fm = getFragmentManager();
		
		return (fm.findFragmentByTag(tag) == null);
	}
	
	/**
	 * Set first(top) item of list view visible. 
	 */
	public void scrollToTop()
	{
		getListView().setSelection(0);
	}
	
	/**
	 * Receive an action from alert dialog.
	 * @param requestCode
	 * 			Alert Dialog identifier.
	 * @param which
	 * 			Dialog action type
	 * @param details
	 * 			User added items			
	 */
	@Override
	public void onDialogResult(int requestCode, int which, String[] details)
	{
		// Only the positive button acts. The two confirm dialogs are told apart by comparing
		// details[0] with the clear_all_confirm string: a match wipes all of this user's messages,
		// and anything else deletes the conversation with contactId.
		switch(which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			if(details[0].equals(getString(R.string.clear_all_confirm)))
			{
				database.deleteWhereEquals("messages", "user_id", userId);
				
				adapter.setMessages(null);
				adapter.notifyDataSetChanged();
				
				View view = getView();
				view.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
				view.findViewById(R.id.textView_message).setVisibility(View.VISIBLE);
				
				// Deleted messages may have been unread, so the home screen recomputes its missed
				// message count.
				if(HomeActivity.class.isInstance(getActivity()))
					((HomeActivity) getActivity()).refreshMissedMessageCount();
			}
			else
			{
				database.deleteWhereColumns("messages", new String[] { "user_id", "contact_id" }, new String[] { userId, contactId });
				adapter.removeConversation(contactId);
				adapter.notifyDataSetChanged();
				
				if(adapter.getCount() == 0)
				{
					View view = getView();
					
					view.findViewById(R.id.progressBar_loading).setVisibility(View.GONE);
					view.findViewById(R.id.textView_message).setVisibility(View.VISIBLE);
					
					View editButton = view.findViewById(R.id.button_edit);
					editButton.setBackgroundResource(R.drawable.selector_btn);
					
					// Edit mode is dropped when the last row goes, because it can only be entered
					// while rows exist.
					editMode = false;
					adapter.setDeleteMode(editMode);
				}
				
				if(HomeActivity.class.isInstance(getActivity()))
					((HomeActivity) getActivity()).refreshMissedMessageCount();
			}
			break;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The handler is created here on the main thread so that run() can post its result back to
		// this thread.
		messageHandler = new MessageHandler(this);
		
		adapter = new MessageAdapter(this, getActivity());	
		setListAdapter(adapter);
		
		View rootView = getView();
		rootView.findViewById(R.id.button_clearAll).setOnClickListener(this);
		rootView.findViewById(R.id.button_edit).setOnClickListener(this);
		
		notifyText = (TextView) rootView.findViewById(R.id.textView_notify);
		
		DatabaseHelper db = new DatabaseHelper(getActivity());
		String[][] userRow = db.queryWhere("user", new String[] { "id" }, new String[] { userId });
		
		// Slot 3 of the user row decides whether the connection banner starts visible; any value
		// other than "1" hides it.
		if(!userRow[0][3].equals("1"))
		{
			notifyText.setVisibility(View.GONE);
		}
		
		if(receiver == null)
		{
			receiver = new MessageReceiver(this);
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_CONTACTS");
		filter.addAction("ACTION_CONNECT_NOTIFY");
		// Only contacts and connection notices are received at first. MessageHandler adds the
		// update actions once the list is built.
		getActivity().registerReceiver(receiver, filter, AppApplication.BROADCAST_PERMISSION, null);
		
		Bundle extras = new Bundle();
		extras.putString("USER_ID", userId);
		
		Intent intent = new Intent(getActivity(), SmackBackService.class);
		intent.setAction("ACTION_CONTACTS");
		intent.putExtras(extras);
		
		// The service's ACTION_CONTACTS reply is what starts the load.
		getActivity().startService(intent);
	}

	/**
	 * Handle clicked view's action
	 */
	@Override
	public void onClick(View source)
	{
		switch(source.getId())
		{
		case R.id.button_edit:
			View editButton = source;
			
			// Visible rows are switched directly as well as through the adapter flag, since
			// setDeleteMode alone only affects rows bound later.
			if(editMode)
			{
				editButton.setBackgroundResource(R.drawable.selector_btn);
				editMode = false;
				adapter.setDeleteMode(editMode);
				
				ListView listView = getListView();
				for(int i = 0; i < listView.getChildCount(); i++)
				{
					View rowView = listView.getChildAt(i);
					ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();
					
					holder.dateTimeLayout.setVisibility(View.VISIBLE);
					holder.deleteButton.setVisibility(View.GONE);
				}
			}
			else
			{
				// Edit mode is never entered on an empty list.
				if(adapter.getCount() > 0)
				{
					editButton.setBackgroundResource(R.drawable.selector_btn_inverse);
					editMode = true;
					adapter.setDeleteMode(editMode);
					
					ListView listView = getListView();
					for(int i = 0; i < listView.getChildCount(); i++)
					{
						View rowView = listView.getChildAt(i);
						ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();
						
						holder.dateTimeLayout.setVisibility(View.GONE);
						holder.deleteButton.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case R.id.button_clearAll:
			if(adapter.getCount() > 0)
			 	showAlertDialog((byte) 1, getString(R.string.alert), getString(R.string.clear_all_confirm), getString(R.string.confirm), getString(R.string.cancel));
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		app = ((AppApplication) getActivity().getApplicationContext());
		userId = getArguments().getString("USER_ID");
		database = new DatabaseHelper(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.messages, container, false);
	}

	@TargetApi(Build.VERSION_CODES.ECLAIR)
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(receiver != null)
		{
			// One unregister call drops every filter this receiver was registered with, including
			// the ones MessageHandler added.
			getActivity().unregisterReceiver(receiver);
		}
		
		if(workerHandler != null)
		{
			workerHandler.removeCallbacks(this);
			workerHandler = null;
		}
		
		if(workerThread != null)
		{
			workerThread.quit();
			workerThread = null;
		}		
	}

	@Override
	public void onListItemClick(ListView listView, View rowView, int position, long id)
	{
		ConversationViewHolder holder = (ConversationViewHolder) rowView.getTag();
		
		Bundle args = new Bundle();
		args.putString("USER_ID", userId);
		// Builds the CONTACT array in a contact record's layout: the row's slot 4 goes to index 6,
		// and indexes 4 and 5 carry the text "none use".
		args.putStringArray("CONTACT", new String[] { holder.contact[0], holder.contact[1], holder.contact[2], holder.contact[3], "none use", "none use", holder.contact[4] });
		
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(getActivity(), ChatActivity.class);
		intent.putExtras(args);
		
		startActivity(intent);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void run()
	{
		List messages = new ArrayList();
		int i, j;
		
		for(i = 0; i < contacts.size(); i++)
		{
			String[] contact = (String[]) contacts.get(i);
			String[][] rows = database.queryWhere("messages", new String[] { "user_id", "contact_id" }, new String[] { userId, contact[0] });
			
			if(rows != null && rows.length > 0)
			{
				for(j = rows.length - 1; j > -1; j--)
				{
					if(!rows[j][6].equals("-1"))
					{
						messages.add(new String[] { contact[0], contact[1], contact[2], contact[3], contact[6], rows[j][4], rows[j][5], rows[j][6] });
						break;
					}
				}
			}
		}
			
		Message message = Message.obtain();
		message.what = 0;
		// An empty result is sent as null, which MessageHandler takes as the signal to show the
		// empty text.
		message.obj = messages.isEmpty() ? null : messages;
		
		messageHandler.sendMessage(message);
		
		
		// The worker shuts itself down after one load, and nulling these fields lets the next
		// ACTION_CONTACTS start a new thread.
		if(workerHandler != null)
		{
			workerHandler.removeCallbacks(this);
			workerHandler = null;
		}
		
		if(workerThread != null)
		{
			workerThread.quit();
			workerThread = null;
		}
	}
}
