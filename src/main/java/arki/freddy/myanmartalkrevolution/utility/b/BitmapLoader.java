/*
 * Both public methods go through decode, which opens the stream through FileAccess, runs
 * BitmapFactory with the given options and closes the stream whatever happens. decodeBitmap calls
 * decode twice: first with inJustDecodeBounds to read only the image size, then with the computed
 * sample size to get the pixels.
 */
package arki.freddy.myanmartalkrevolution.utility.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes bitmaps from the paths FileAccess.openInputStream accepts. Both methods return null when
 * there is no file or it does not decode.
 */
public class BitmapLoader {
	public static Bitmap loadBitmap(Context context, String filePath, boolean isExternalFile) {
		return decode(context, filePath, isExternalFile, null);
	}

	/**
	 * Scales down by a power of two until the image fits width x height, e.g. 2000 x 1000 into
	 * 480 x 800 decodes at a quarter of its size.
	 */
	public static Bitmap decodeBitmap(Context context, String filePath, boolean isExternalFile, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(context, filePath, isExternalFile, options);
		// A stream that could not be opened or decoded leaves no positive size, so this check
		// turns a missing file into null before any pixels are read.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}

		int sampleSize = 1;
		// Each doubling halves both sides, so a 1000 x 1000 image into 300 x 300 goes 1, 2, 4 and
		// decodes at 250 x 250.
		while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return decode(context, filePath, isExternalFile, options);
	}

	private static Bitmap decode(Context context, String filePath, boolean isExternalFile, BitmapFactory.Options options) {
		InputStream inputStream = FileAccess.openInputStream(context, filePath, isExternalFile);
		if (inputStream == null) {
			return null;
		}

		try {
			return BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			// The close runs even when decodeStream throws; a close failure is only printed, so
			// the decoded bitmap is still returned.
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
