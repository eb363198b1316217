/*
 * Two static helpers: one opens a chooser to send mail with whichever extras are given, the other
 * reports whether an active network exists and is available.
 */
package arki.freddy.myanmartalkrevolution.utility;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceUtils {

	/**
	 * Null arguments are left out of the intent; any activity handling ACTION_SEND for the
	 * octet-stream type can appear in the chooser.
	 */
	public static void sendEmail(Context context, final String[] to, final String[] cc, final String subject, final String message) {
		Intent email = new Intent(Intent.ACTION_SEND);
		if (to != null)
			email.putExtra(Intent.EXTRA_EMAIL, to);
		if (cc != null)
			email.putExtra(Intent.EXTRA_CC, cc);
		if (subject != null)
			email.putExtra(Intent.EXTRA_SUBJECT, subject);
		if (message != null)
			email.putExtra(Intent.EXTRA_TEXT, message);

		email.setType("application/octet-stream");
		context.startActivity(Intent.createChooser(email, "Select E-mail..."));
	}
	
	public static boolean isNetworkAvailable(Context context) {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null, otherwise check if it is available
	    if (networkInfo != null && networkInfo.isAvailable()) {
	        return true;
	    }
	    return false;
	} 
}
