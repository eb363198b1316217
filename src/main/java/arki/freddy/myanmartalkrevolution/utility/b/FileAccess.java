/*
 * Turns a path string into a stream. openInputStream reads an HTTP URL when the caller flags the
 * path as external. Otherwise it reads a real file when the path starts with the external storage,
 * app files or app cache root, and an app asset for any other path. openOutputStream only writes
 * under those three roots, and the three root getters supply the prefixes for both methods. Every
 * failure, from an empty path to a missing file or an IO error, comes back as null after the stack
 * trace is printed.
 */
package arki.freddy.myanmartalkrevolution.utility.b;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.FROYO)
public class FileAccess {
	public static InputStream openInputStream(Context context, String filePath, boolean isExternalFile) {
		if (filePath == null || filePath.length() == 0) {
			return null;
		}

		if (isExternalFile) {
			try {
				// Connects with a 15 second connect timeout and a 30 second read timeout; the
				// returned stream is left for the caller to close.
				HttpURLConnection c = (HttpURLConnection) new URL(filePath).openConnection();
				c.setDoInput(true);
				c.setConnectTimeout(15000);
				c.setReadTimeout(30000);
				c.connect();
				return c.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Paths under external storage, files or cache are real files; anything else is an asset
			String rootPath = getExternalRootPath();
			// && binds before ||, so an unmounted external storage only disables the first prefix
			// test. A path under getFilesDir still opens as a file, while "img/a.png" falls
			// through to the assets.
			if (rootPath != null && filePath.startsWith(rootPath) ||
					filePath.startsWith(getFilesRootPath(context)) ||
					filePath.startsWith(getCacheRootPath(context))) {
				File file = new File(filePath);
				// A missing file under these roots returns null; it is not retried as an asset.
				if (file.exists()) {
					try {
						return new FileInputStream(file);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else {
				try {
					return context.getResources().getAssets().open(filePath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	public static OutputStream openOutputStream(Context context, String filePath) {
		if (filePath == null || filePath.length() == 0) {
			return null;
		}

		String rootPath = getExternalRootPath();
		if (rootPath != null && filePath.startsWith(rootPath) ||
				filePath.startsWith(getFilesRootPath(context)) ||
				filePath.startsWith(getCacheRootPath(context))) {
			File file = new File(filePath);
			// Missing parent folders are created first so a new file can be opened inside a new
			// directory.
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			try {
				return new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Log.e("AccessStream", e.toString());
			}
		}

		return null;
	}

	public static String getExternalRootPath() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File documentDir = Environment.getExternalStorageDirectory();
			return documentDir.getPath();
		}

		return null;
	}

	public static String getCacheRootPath(Context context) {
		File dir = context.getCacheDir();
		return dir.getPath();
	}

	public static String getFilesRootPath(Context context) {
		File dir = context.getFilesDir();
		return dir.getPath();
	}

}
