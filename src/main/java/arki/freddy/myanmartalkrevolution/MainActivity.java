/*
 * Splash screen that decides where the app starts: any row in the user table counts as signed in
 * and starts SmackBackService at once. After R.integer.main_delay_milliseconds, run() opens
 * HomeActivity when signed in, else SignInActivity, and finishes this screen.
 */
package arki.freddy.myanmartalkrevolution;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import arki.freddy.myanmartalkrevolution.service.SmackBackService;
import arki.freddy.myanmartalkrevolution.utility.database.DatabaseHelper;

public class MainActivity extends Activity
	implements Runnable
{
	private boolean signedIn;

	public MainActivity()
	{
		signedIn = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		
		DatabaseHelper database = new DatabaseHelper(this);
		
		String[][] databaseData = database.queryAll("user");
		
		if (databaseData != null && databaseData.length > 0)
		{
			signedIn = true;

			startService(new Intent(getApplicationContext(), SmackBackService.class));
		}
		
		new Handler().postDelayed(this, getResources().getInteger(R.integer.main_delay_milliseconds));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back is consumed so the splash cannot be left before run() moves on.
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void run()
	{
		// signedIn is set only in onCreate, before this delayed run() is posted.
		Class targetActivity = (signedIn) ? HomeActivity.class : SignInActivity.class;

		Intent intent = new Intent();
		
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, targetActivity);
		
		startActivity(intent);
		finish();
	}
}
