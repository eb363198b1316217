/*
 * One-to-one chat screen for a signed-in user and one contact, both passed in the launching
 * intent's extras. onCreate binds the contact's avatar, presence and name, then starts a worker
 * HandlerThread whose run() loads stored messages, groups them under day headers and hands the
 * list to ChatHandler on the UI thread; after each pass the worker thread quits itself. Outgoing
 * text and uploaded image links go to SmackBackService through one reused intent with action
 * ACTION_CHAT, and clearing history reuses run() with clearRequested set. Presence, photo and
 * connection broadcasts arrive through ChatReceiver.
 */
package arki.freddy.myanmartalkrevolution;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.ImageLoader;
import arki.freddy.myanmartalkrevolution.utility.NtpClient;
import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;
import arki.freddy.myanmartalkrevolution.utility.b.FileUtil;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;
import arki.freddy.myanmartalkrevolution.utility.c.UploadManager;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;
import arki.freddy.myanmartalkrevolution.view.DialogResultListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends FragmentActivity
	implements TextWatcher, View.OnClickListener, DialogResultListener, Runnable
{
	/**
	 * Set by a confirmed clear dialog and read by run() on the worker thread, which then deletes
	 * history instead of loading it and resets the flag.
	 */
	private boolean clearRequested;
	MessageAdapter messageAdapter;
    ListView messageListView;
	private EditText messageInput;
	private String ntpServer;
	private int ntpTimeoutMillis;

	ImageView photoView;
	TextView nameView;
	TextView notifyView;
	/**
	 * Extras shared by every start of SmackBackService: USER_ID, CONTACT_ID and CONTACT_ACCOUNT
	 * are fixed in onCreate, and MESSAGE is overwritten before each send.
	 */
	private Bundle serviceExtras;
	private Intent serviceIntent;

	ImageView modeView;
	DatabaseHelper database;
	AppApplication app;
	AlertDialogFragment alertDialog;
	ChatReceiver presenceReceiver;

	private String mediaFolder;
	String serverUrl;
	String uploadApiPath;
	String uploadPostKey;
	String pendingFilePath;
	
	UploadManager fileUploader;
	ImageLoader imageLoader;
	
	DateFormat dateFormat;
	DateFormat timeFormat;
	/**
	 * Contact row from the intent: index 0 is the contact id, 1 the account and avatar file name,
	 * 2 and 6 name fallbacks, 3 the presence mode.
	 */
	String[] contactInfo;
	String userId;
	/**
	 * Code points read from R.array.force_line_break_chars in onCreate, stored as boxed Integers.
	 */
	private List lineBreakChars;

	public ChatActivity()
	{
		userId = null;
		clearRequested = false;
	}

	/**
	 * Returns a new String with the same characters as text, built through a StringBuilder.
	 */
	final String copyText(String text)
	{
		return new StringBuilder(text).toString();
	}

	/**
	 * Resolves a content Uri to the value of the _data column in the first row; the finally block
	 * closes the cursor even when the query or column lookup throws.
	 */
	final String getPathFromUri(Context context, Uri photoUri)
	{
		Cursor cursor = null;
		
		try
		{
			String[] projection = new String[] {
				"_data"
			};
			cursor = context.getContentResolver()
					.query(photoUri, projection, null, null, null);

			int columnIndex = cursor.getColumnIndexOrThrow(projection[0]);
			
			cursor.moveToFirst();
			
			return cursor.getString(columnIndex);
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	private boolean isFragmentAbsent(String tag)
	{
		return getSupportFragmentManager().findFragmentByTag(tag) == null;
	}
	
	/**
	 * Shows at most one dialog per target, tagged "AlertDialogFragment" plus the target number,
	 * and returns null when that tag is already present or target is not 0, 1 or 5. Targets 0
	 * (progress) and 1 (confirm) report to onDialogResult; target 5 parses message as a drawable
	 * resource id and gets no listener, so the call button passes
	 * String.valueOf(R.drawable.working_faenza) for it to be parsed back here.
	 */
	private AlertDialogFragment showAlertDialog(byte target, String title, String message, String text1, String text2)
	{
		if (isFragmentAbsent("AlertDialogFragment" + target))
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			AlertDialogFragment alertDialogFragment = null;

			switch (target)
			{
			case 0:
				alertDialogFragment = AlertDialogFragment.newProgressDialog(title, message, text2);
				alertDialogFragment.setListener(this);

				break;
			case 1:
				alertDialogFragment = AlertDialogFragment.newConfirmDialog(title, message, text1, text2);
				alertDialogFragment.setListener(this);

				break;
			case 5:
				alertDialogFragment = AlertDialogFragment.newResourceDialog(title, Integer.parseInt(message), text1, text2);

				break;
			}

			if (alertDialogFragment != null)
			{
				alertDialogFragment.show(fragmentManager, "AlertDialogFragment" + target);

				return alertDialogFragment;
			}
		}

		return null;
	}

	/**
	 * Dialog 0 is the upload progress dialog and any other id is the clear confirmation, since the
	 * listener is set only for targets 0 and 1.
	 */
	@Override
	public void onDialogResult(int dialogId, int responseId, String[] responseData)
	{
		JSONObject jObj;
		switch (responseId)
		{
			case DialogInterface.BUTTON_POSITIVE:
				switch (dialogId)
				{
					case 0:
						// The upload reply is JSON; when status matches, serverUrl followed by
						// file_link is sent as the message and the break leaves the inner switch,
						// skipping the failure toast. A null reply, another status or bad JSON all
						// reach the toast.
						if (responseData[0] != null)
						{
							jObj = null;

							try
							{
								jObj = new JSONObject(responseData[0]);

								if (jObj.getString("status").equals("operaction success"))
								{
									serviceExtras.putString("MESSAGE", serverUrl + jObj.getString("file_link"));
									serviceIntent.putExtras(serviceExtras);
									startService(serviceIntent);

									break;
								}
							}
							catch (JSONException exception)
							{
								exception.printStackTrace();
							}

						}

						Toast.makeText(this, getString(R.string.upload_failed), Toast.LENGTH_SHORT).show();

						break;
						
					default:
						// run() quits its own thread when done, so thread and handler are rebuilt
						// here when null before posting the clear.
						clearRequested = true;
						
						if (workerThread == null)
						{
							workerThread = new HandlerThread("CHAT");
							workerThread.start();
						}

						if (workerHandler == null)
						{
							workerHandler = new Handler(workerThread.getLooper());
						}

						workerHandler.post(this);

						break;
				}

				break;
			case DialogInterface.BUTTON_NEGATIVE:
				switch (dialogId)
				{
				case 0:
					// Passes the progress dialog shown in onActivityResult to
					// UploadManager.cancelUpload.
					UploadManager.cancelUpload(alertDialog);

					Toast.makeText(this, getString(R.string.upload_canceled), Toast.LENGTH_SHORT).show();

					break;
				default:
					break;
				}
			
				break;
			default:
				break;
		}
	}

	@Override
	public void afterTextChanged(Editable editable)
	{
		// Replaces the text with a copy and moves the cursor to the end; the watcher is detached
		// around setText because setText fires afterTextChanged again and would otherwise recurse
		// without end.
		String text = copyText(editable.toString());
		
		messageInput.removeTextChangedListener(this);
		
		messageInput.setText(text);
		messageInput.setSelection(text.length());
		messageInput.addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 comes from the image picker in onClick; the progress dialog is kept in
		// alertDialog so a cancel can reach the upload, and ImageUploadTask is posted to the main
		// thread's queue with the picked data.
		if (resultCode == RESULT_OK)
		switch (requestCode)
			{
			case 0:
				alertDialog = showAlertDialog((byte)0, null, getString(R.string.uploading), null, getString(R.string.cancel));
				
				new Handler().post(new ImageUploadTask(this, data));
			}
	}

	@Override
	public void onClick(View button)
	{
		switch (button.getId())
		{
			case R.id.button_back:
				Bundle data = new Bundle();
				data.putString("USER_ID", userId);

				Intent intent = new Intent();
				// CLEAR_TOP with SINGLE_TOP reuses a running HomeActivity, which receives USER_ID
				// in onNewIntent instead of being recreated.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClass(this, HomeActivity.class);
				intent.putExtras(data);

				startActivity(intent);
				finish();

			return;
			case R.id.button_image:
				Intent imageIntent = new Intent(Intent.ACTION_PICK);

				imageIntent.setType("image/*");

				startActivityForResult(imageIntent, 0);

			return;
			case R.id.button_call:
				showAlertDialog((byte)5, null, String.valueOf(R.drawable.working_faenza), getString(R.string.confirm), null);

			return;
			case R.id.button_clear:
				// No confirmation when the list holds at most one entry; run() always delivers at
				// least one day header, so a single entry can be just that header.
				if (messageAdapter.getCount() <= 1)
				{
				return;
				}

				showAlertDialog((byte)1, getString(R.string.alert), getString(R.string.clear_confirm), getString(R.string.confirm), getString(R.string.cancel));
			
				return;
			case R.id.button_send:
			
				// Whitespace-only input is not sent; the trimmed text goes to the service as
				// MESSAGE after the box is cleared.
				String message = messageInput.getText().toString().trim();
			
				if (message.length() <= 0)
				{
					return;
				}
			
				messageInput.setText("");

				serviceExtras.putString("MESSAGE", message);
				serviceIntent.putExtras(serviceExtras);
				startService(serviceIntent);
						
				return;
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.DONUT)
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat);
		
		app = (AppApplication)getApplication();

		ntpServer = getString(R.string.ntp_server);
		
		ntpTimeoutMillis = getResources().getInteger(R.integer.ntp_timeout_milliseconds);
		
		dateFormat = android.text.format.DateFormat.getDateFormat(this);
		
		timeFormat = android.text.format.DateFormat.getTimeFormat(this);
		
		int[] forceBreakChars = getResources().getIntArray(R.array.force_line_break_chars);
		
		lineBreakChars =  new ArrayList();
		
		for (int i = 0; i < forceBreakChars.length; ++i)
		{
			lineBreakChars.add(Integer.valueOf(forceBreakChars[i]));
		}
		
		uiHandler = new ChatHandler(this);
		
		photoView = (ImageView)findViewById(R.id.imageView_photo);
		modeView = (ImageView)findViewById(R.id.imageView_mode);
		nameView = (TextView)findViewById(R.id.textView_name);
		notifyView = (TextView)findViewById(R.id.textView_notify);
		messageInput = (EditText)findViewById(R.id.editText_message);
		
		nameView.setTypeface(app.getTypeface());
		messageInput.setTypeface(app.getTypeface());
		
		Bundle extras = getIntent().getExtras();
		userId = extras.getString("USER_ID");
		contactInfo = extras.getStringArray("CONTACT");
		database = new DatabaseHelper(this);
		
		// The avatar is looked up in the memory cache under its full path, then loaded from disk
		// and cached on a miss; if both fail the photo view keeps its layout image.
		BitmapDrawable memBitmap = BitmapCache.getBitmapFromMemCache(app.getAvatarFolder() + contactInfo[1]);
		
		if (memBitmap == null)
		{
			Bitmap diskBitmap = BitmapLoader.loadBitmap(this, app.getAvatarFolder() + contactInfo[1], false);
			
			if (diskBitmap != null)
			{
				memBitmap = new BitmapDrawable(getResources(), diskBitmap);
				
				BitmapCache.addBitmapToMemCache(app.getAvatarFolder() + contactInfo[1], memBitmap);
			}
		}
		
		if (memBitmap != null)
		{
			photoView.setImageDrawable(memBitmap);
		}
		
		// Modes 0 to 3 map to green, gray, orange and red; any other number leaves the icon
		// unchanged, and a non-numeric value throws.
		switch (Integer.parseInt(contactInfo[3]))
		{
			case 0:
				modeView.setImageResource(R.drawable.status_green);
			
				break;
				
			case 1:
				modeView.setImageResource(R.drawable.status_gray);
			
				break;
				
			case 2:
				modeView.setImageResource(R.drawable.status_orange);
			
				break;
				
			case 3:
				modeView.setImageResource(R.drawable.status_red);
			
				break;
		}
		
		// The name prefers index 6, then 2, then the account at index 1.
		nameView.setText(contactInfo[6] != null ? contactInfo[6] : contactInfo[2] != null ? contactInfo[2] : contactInfo[1]);
		
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_image).setOnClickListener(this);
		findViewById(R.id.button_call).setOnClickListener(this);
		findViewById(R.id.button_clear).setOnClickListener(this);
		findViewById(R.id.button_send).setOnClickListener(this);
		
		String[][] result = database.queryWhere("user", new String[] {"id"}, new String[] {userId});
		
		// Column 3 of the signed-in user's row decides the notify banner: only "1" keeps it
		// visible.
		if (!result[0][3].equals("1"))
		{
			notifyView.setVisibility(View.GONE);
		}
		
		messageAdapter = new MessageAdapter(this, this);
		
		messageListView = (ListView)findViewById(R.id.listView_messages);
		
		messageListView.setAdapter(messageAdapter);
		
		serverUrl = getString(R.string.server_url);
		uploadApiPath = getString(R.string.uploadfile_api);
		uploadPostKey = getString(R.string.uploadfile_post_key);

		fileUploader = new UploadManager(this);
		
		imageLoader = new ImageLoader(this);
		
		mediaFolder = app.getMediaImageFolder();
		
		serviceExtras = new Bundle();
		
		serviceExtras.putString("USER_ID", userId);
		serviceExtras.putString("CONTACT_ID", contactInfo[0]);
		serviceExtras.putString("CONTACT_ACCOUNT", contactInfo[1]);
		
		serviceIntent = new Intent(this, SmackBackService.class);
		
		serviceIntent.setAction("ACTION_CHAT");
		
		presenceReceiver =  new ChatReceiver(this);
		
		IntentFilter presenceIntentFilter = new IntentFilter();
		
		presenceIntentFilter.addAction("ACTION_PRESENCE");
		presenceIntentFilter.addAction("ACTION_PHOTO");
		presenceIntentFilter.addAction("ACTION_CONNECT_NOTIFY");
		
		// Only senders holding BROADCAST_PERMISSION reach this receiver; it is unregistered in
		// onDestroy.
		registerReceiver(presenceReceiver, presenceIntentFilter, AppApplication.BROADCAST_PERMISSION, null);
		
		// The first pass of run() loads the history; the thread quits itself afterwards.
		workerThread = new HandlerThread("CHAT");
		
		workerThread.start();
		
		workerHandler = new Handler(workerThread.getLooper());
		
		workerHandler.post(this);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Drops a pending run() and stops the worker thread if it has not already quit itself.
		if (workerHandler != null)
		{
			workerHandler.removeCallbacks(this);
		
			workerHandler = null;
		}
		
		if (workerThread != null)
		{
			workerThread.quit();
			
			workerThread = null;
		}
		
		if (presenceReceiver != null)
		{
			unregisterReceiver(presenceReceiver);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Opens HomeActivity with this user selected and still passes the key to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Bundle data = new Bundle();
			data.putString("USER_ID", userId);
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClass(this, HomeActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		Bundle data = intent.getExtras();
		
		if (data != null)
		{
			String id = data.getString("USER_ID");
			String[] extras = data.getStringArray("CONTACT");
			
			// An intent for another user or contact restarts this screen with the new extras and
			// finishes this one; one for the same pair changes nothing.
			if (!id.equals(userId) || !extras[0].equals(contactInfo[0]))
			{
				Intent jumpIntent = new Intent();
				jumpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				jumpIntent.setClass(this, ChatActivity.class);
				jumpIntent.putExtras(data);
				
				startActivity(jumpIntent);
				finish();
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	private Handler workerHandler;
	private HandlerThread workerThread;

	private ChatHandler uiHandler;

	@Override
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void run()
	{
		NtpClient ntpClient = new NtpClient();
		long requestTime;
		
		// Use the network time when the server answers, else the device clock
		if (ntpClient.requestTime(ntpServer, ntpTimeoutMillis))
		{
			// Network time plus the time elapsed since the reply, taken as System.nanoTime() in
			// milliseconds minus ntpClient.getNanoTime(), so that value must be in milliseconds
			// too.
			requestTime = ntpClient.getNtpTime() + System.nanoTime() / 1000000L - ntpClient.getNanoTime();
		}
		else
		{
			requestTime = System.currentTimeMillis();
		}
		
		List resultList = new ArrayList();
		
		String[][] result = null;
		String[] record = null;
		String lastDate = null;
		
		// A clear removes the whole mediaFolder and this user and contact's message rows, then
		// broadcasts ACTION_CLEAR_MESSAGE inside this package with both ids.
		if (clearRequested)
		{
			FileUtil.deleteRecursively(mediaFolder);
			
			database.deleteWhereColumns("messages", new String[] { "user_id", "contact_id" }, new String[] { userId, contactInfo[0] });
			
			Bundle extras = new Bundle();
			
			extras.putString("RESPONSE_USER_ID", userId);
			extras.putString("RESPONSE_DATA", contactInfo[0]);
			
			Intent intent = new Intent();
			
			intent.setAction("ACTION_CLEAR_MESSAGE");
			intent.setPackage(getPackageName());
			intent.putExtras(extras);
			sendBroadcast(intent);
			
			clearRequested = false;
		}
		else
		{
			// Column 3 is the row's day key: a two-item header {day, column 4} goes before the
			// first row and before any row whose day differs from the previous one, so days A, A,
			// B become header A, row, row, header B, row.
			result = database.queryWhere("messages", new String[] { "user_id", "contact_id" }, new String[] { userId, contactInfo[0] });
			
			if (result != null)
			{
				for (int i = 0; i < result.length; ++i)
				{
					if (lastDate == null || !lastDate.equals(result[i][3]))
					{
						record = new String[] { result[i][3], result[i][4] };
						
						resultList.add(record);
						
						lastDate = record[0];
					}
					
					resultList.add(result[i]);
				}
			}
		}
		
		// Today's header, timed at requestTime, is added when there are no messages or the last
		// day key differs from requestTime formatted as yyyyMMdd, so stored day keys must use that
		// format to match.
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		
		Date currentDate = new Date(requestTime);
		
		String day = dayFormat.format(currentDate);
		
		if (lastDate == null || !lastDate.equals(day))
		{
			resultList.add(new String[] { day, String.valueOf(requestTime) });
		}
		
		// what 0 hands the whole list to ChatHandler on the UI thread.
		Message uiMessage = Message.obtain();
		
		uiMessage.obj = resultList;
		uiMessage.what = 0;
		
		uiHandler.sendMessage(uiMessage);

		// The worker thread stops after one pass; onDialogResult rebuilds it for a later clear.
		if (workerHandler != null)
		{
			workerHandler.removeCallbacks(this);
			workerHandler = null;
		}
		
		if (workerThread != null)
		{
			workerThread.quit();
			workerThread = null;
		}
	}
}
