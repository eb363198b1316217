/*
 * Keeps one process-wide LRU of drawables keyed by URL, with lookups and inserts serialized on the
 * cache object.
 */
package arki.freddy.myanmartalkrevolution.utility.bitmapfun;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

public class BitmapCache {
	private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
	/**
	 * Capacity is an eighth of the max heap in KB: a 64 MB heap gives 65536 KB, so the cache holds
	 * 8192 KB.
	 */
	private static final int cacheSizeKb = maxMemoryKb / 8;
	private static final LruCache<String, BitmapDrawable> memoryCache = new BitmapMemoryCache(cacheSizeKb);

	public static BitmapDrawable getBitmapFromMemCache(String url) {
		BitmapDrawable bitmapDrawable = null;
		synchronized (memoryCache) {
			bitmapDrawable = memoryCache.get(url);
		}
		return bitmapDrawable;
	}

	public static void addBitmapToMemCache(String url, BitmapDrawable bitmapDrawable) {
		synchronized (memoryCache) {
			// An existing entry is kept, so a duplicate key neither replaces the stored drawable
			// nor raises its display count again.
			if (getBitmapFromMemCache(url) == null) {
				if (RecyclingBitmapDrawable.class.isInstance(bitmapDrawable)) {
					((RecyclingBitmapDrawable) bitmapDrawable).setDisplayUsed(true);
				}
				memoryCache.put(url, bitmapDrawable);
			}
		}
	}

}
