/*
 * Counts how many displays and caches hold a bitmap drawable and recycles the bitmap once both
 * counts reach zero, but only after it has been marked cached at least once. Counts change under
 * the object lock, and the recycle check runs after every increment or decrement.
 */
package arki.freddy.myanmartalkrevolution.utility.bitmapfun;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class RecyclingBitmapDrawable extends BitmapDrawable {
	private int displayCount;
	private int cacheCount;
	/**
	 * Set only by setCacheUsed(true), so a drawable counted through setDisplayUsed alone is never
	 * recycled.
	 */
	private boolean isCached;

	public RecyclingBitmapDrawable(Resources r, Bitmap b) {
		super(r, b);
		displayCount = 0;
		cacheCount = 0;
	}

	// Recycle the bitmap once no reference counts remain
	private synchronized void recycleIfUnused() {
		if (displayCount <= 0 && cacheCount <= 0 && isCached && hasBitmap()) {
			getBitmap().recycle();
		}
	}
	
	private synchronized boolean hasBitmap() {
		Bitmap bitmap = getBitmap();
		return bitmap != null && !bitmap.isRecycled();
	}

	public void setCacheUsed(boolean used) {
		synchronized (this) {
			if (used) {
				++cacheCount;
				isCached = true;
			} else {
				--cacheCount;
			}
		}
		recycleIfUnused();
	}

	public void setDisplayUsed(boolean used) {
		synchronized (this) {
			if (used) {
				++displayCount;
			} else {
				--displayCount;
			}
		}
		recycleIfUnused();
	}
}
