/*
 * Holds values computed once when the process starts: the app typeface loaded from assets, two
 * storage folder paths built under the files root from FileAccess, and the default display's size
 * in pixels. Activities cast getApplication() to this class and read these through the getters, so
 * the values exist only after onCreate has run.
 */
package arki.freddy.myanmartalkrevolution;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;

import arki.freddy.myanmartalkrevolution.utility.b.FileAccess;

public class AppApplication extends Application
{
	/**
	 * The signature permission the app's own broadcast receivers require of a sender, declared in
	 * the manifest.
	 */
	public static final String BROADCAST_PERMISSION = "arki.freddy.myanmartalkrevolution.permission.BROADCAST";

	private String avatarFolder;
	private String mediaImageFolder;
	private int screenHeight;
	private int screenWidth;
	private int versionCode;
	private Typeface typeface;

	public String getAvatarFolder()
	{
		return avatarFolder;
	}

	public String getMediaImageFolder()
	{
		return mediaImageFolder;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public Typeface getTypeface()
	{
		return typeface;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void onCreate()
	{
		try
		{
			// On lookup failure the stack trace is printed and versionCode keeps its default of 0.
			versionCode = getPackageManager().
				getPackageInfo(getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException exception)
		{
			exception.printStackTrace();
		}

		typeface = Typeface.createFromAsset(getResources().getAssets(), getString(R.string.font_file));

		// Each folder path is the files root, a separator, then the folder name from its string
		// resource.
		String rootPath = FileAccess.getFilesRootPath(this) + File.separator;
		avatarFolder = rootPath + getString(R.string.avatar_folder);
		mediaImageFolder = rootPath + getString(R.string.media_image_folder);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// Display.getSize exists only from API 13, hence the TargetApi; older devices use the
		// deprecated width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			Point point = new Point();
			display.getSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
		}
		else
		{
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
	}
}
