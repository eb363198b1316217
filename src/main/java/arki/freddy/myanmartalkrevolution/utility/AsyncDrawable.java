/*
 * Placeholder background drawable that links a view to the task loading its image through a weak
 * reference, so the view never keeps the task alive; getTask returns null once the task is
 * collected.
 */
package arki.freddy.myanmartalkrevolution.utility;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;

import java.lang.ref.WeakReference;

class AsyncDrawable extends BitmapDrawable {
	    private final WeakReference<BitmapWorkerTask> taskRef;
	    	 
	    @TargetApi(Build.VERSION_CODES.DONUT)
		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
	        super(res, bitmap);
	        taskRef = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	    }
	    	 
	    public BitmapWorkerTask getTask() {
	        return taskRef.get();
	    }
}
