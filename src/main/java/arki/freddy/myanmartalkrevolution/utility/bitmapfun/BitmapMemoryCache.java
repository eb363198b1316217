/*
 * Sizes entries by bitmap memory in KB, so the LRU evicts by total KB. On every removal, eviction
 * or replacement it lowers the old drawable's display count, undoing the increment made when
 * BitmapCache stored it.
 */
package arki.freddy.myanmartalkrevolution.utility.bitmapfun;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

class BitmapMemoryCache extends LruCache<String, BitmapDrawable> {

	BitmapMemoryCache(int maxSize) {
		super(maxSize);
	}

	// Entry size in kilobytes, matching the cache's max size unit
	protected int sizeInKb(String key, BitmapDrawable bitmapDrawable) {
		Bitmap bitmap = bitmapDrawable.getBitmap();
		final int sizeInBytes = bitmap.getRowBytes();
		// For example, 100 rows of 4000 bytes give 400000 / 1024 = 390 KB; integer division makes
		// a bitmap under 1024 bytes count as 0.
		return (sizeInBytes * bitmap.getHeight()) / 1024;
	}

	protected void onItemEvicted(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
		if (RecyclingBitmapDrawable.class.isInstance(oldValue)) {
			((RecyclingBitmapDrawable) oldValue).setDisplayUsed(false);
		}
	}

	@Override
	protected void entryRemoved(boolean evicted, String key, BitmapDrawable oldValue, BitmapDrawable newValue) {
		onItemEvicted(evicted, key, oldValue, newValue);
	}

	@Override
	protected int sizeOf(String key, BitmapDrawable value) {
		return sizeInKb(key, value);
	}

}
