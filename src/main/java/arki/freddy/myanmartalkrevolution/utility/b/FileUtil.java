/*
 * Helpers for writing a byte array to a file and for deleting files. writeBytes only succeeds for
 * paths that FileAccess.openOutputStream accepts, which are paths under the external storage,
 * files or cache roots.
 */
package arki.freddy.myanmartalkrevolution.utility.b;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtil {
	public static String writeBytes(Context context, String filePath, byte[] buffer) {
		OutputStream outputStream = FileAccess.openOutputStream(context, filePath);
		if (outputStream == null) {
			return null;
		}

		int bufferSize = 1024;
		int i = 0;
		try {
			// Write the buffer in 1 KB chunks, then the remainder
			for (; i + bufferSize <= buffer.length; i += bufferSize) {
				outputStream.write(buffer, i, bufferSize);
			}
			if (i < buffer.length) {
				outputStream.write(buffer, i, buffer.length - i);
			}
			outputStream.flush();
			outputStream.close();
			return filePath;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static void deleteRecursively(File f) {
		if (!f.exists()) {
			return;
		}
		// Children are removed first because a directory can only be deleted once it is empty.
		if (!f.isFile()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteRecursively(files[i]);
			}
			f.delete();
		} else {
			f.delete();
		}
	}

	public static void deleteRecursively(String filePath) {
		deleteRecursively(new File(filePath));
	}

	public static boolean deleteFile(Context context, String filePath) {
		if (filePath == null || filePath.length() == 0) {
			return false;
		}

		File file = new File(filePath);
		return file.delete();
	}

	public static boolean exists(String filePath) {
		File file = new File(filePath);
		return file.exists();
	}
}
