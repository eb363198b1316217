/*
 * Reads and writes single int and boolean values in one private preferences file named after the
 * application package, shared by all callers; missing keys read as 0 or false.
 */
package arki.freddy.myanmartalkrevolution.utility;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {

	public static int getIntPref(Context context, String prefName){
	    SharedPreferences shared = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	    return shared.getInt(prefName, 0);
	}
	
	public static void putIntPref(Context context, String prefName, int pref){
	    SharedPreferences shared = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = shared.edit();
	    editor.putInt(prefName, pref) ;
	    // commit writes synchronously, so the value is stored when the method returns; its success
	    // flag is not passed on.
	    editor.commit();
	}
	
	public static void putBooleanPref(Context context, String prefName, boolean pref) {
		SharedPreferences shared = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	    SharedPreferences.Editor  editor = shared.edit();
	    editor.putBoolean(prefName, pref); 
	    editor.commit();   // This line is IMPORTANT !!!
	}
	
	public static boolean getBooleanPref(Context context, String prefName) {
	    SharedPreferences shared = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
	    return shared.getBoolean(prefName, false);
	}
}
