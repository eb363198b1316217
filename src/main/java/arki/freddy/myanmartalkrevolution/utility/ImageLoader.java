/*
 * Shows an image in a response or request row view, from the memory cache when present, otherwise
 * through a BitmapWorkerTask on the medium pool. setImage installs an AsyncDrawable holding the
 * task as the view's background, and needsNewLoad reads it back to keep a task for the same url or
 * cancel one for another. paused, cancelled and pauseLock are shared with every task this loader
 * starts.
 */
package arki.freddy.myanmartalkrevolution.utility;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import arki.freddy.myanmartalkrevolution.AppApplication;
import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;
import arki.freddy.myanmartalkrevolution.utility.c.BackgroundTask;

public class ImageLoader {
	
	AppApplication app;
	Context context;
	/**
	 * Tasks block on pauseLock while this is true and wake only when pauseLock is notified.
	 */
	boolean paused = false;
	/**
	 * When true, tasks skip both loading and showing.
	 */
	boolean cancelled = false;
	final Object pauseLock = new Object();
	
	public ImageLoader(Context context) {
		this.context = context;
		app = (AppApplication) this.context.getApplicationContext();
	}
	
	/**
	 * Returns false only when the view's task already has this url; a task with another url, or a
	 * null url because it has not started, is cancelled and true is returned.
	 */
	public static boolean needsNewLoad(String url, View view) {
		BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(view);
		if(bitmapWorkerTask != null) {
			String curUrl = bitmapWorkerTask.url;
			if(curUrl == null || !curUrl.equals(url)) {
				bitmapWorkerTask.cancel(true);
			}
			else {
				return false;
			}
		}
		return true;
	}
	
	static BitmapWorkerTask getBitmapWorkerTask(View view) {
		if(view != null) {
			Drawable drawable = view.getBackground();
			if(drawable instanceof AsyncDrawable) {
				AsyncDrawable asyncDrawable = (AsyncDrawable)drawable;
				return asyncDrawable.getTask();
			}
		}
		return null;
	}
	
	public void setImage(boolean isResponse, String imageFileName, View responseView) {
		if(imageFileName != null) {
			BitmapDrawable drawable = BitmapCache.getBitmapFromMemCache(imageFileName);
			if(drawable != null) {
				View spinner = responseView.findViewById(isResponse ? R.id.progressBar_responseLoading : R.id.progressBar_requestLoading);
				if(spinner != null) {
					spinner.setVisibility(View.GONE);
				}
				
				View imageView = responseView.findViewById(isResponse ? R.id.imageView_responseImage : R.id.imageView_requestImage);
				if(imageView != null) {
					ImageView image = (ImageView)imageView;
					image.setVisibility(View.VISIBLE);
					image.setImageDrawable(drawable);
				}
			}
			else {
				// Spinner shows and image hides until the task's showBitmap swaps them back.
				if(needsNewLoad(imageFileName, responseView)) {
					View spinner = responseView.findViewById(isResponse ? R.id.progressBar_responseLoading : R.id.progressBar_requestLoading);
					if(spinner != null) {
						spinner.setVisibility(View.VISIBLE);
					}
					
					View imageView = responseView.findViewById(isResponse ? R.id.imageView_responseImage : R.id.imageView_requestImage);
					if(imageView != null) {
						imageView.setVisibility(View.GONE);
					}
					
					BitmapWorkerTask task = new BitmapWorkerTask(this, responseView, isResponse);
					AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), null, task);
					// Must precede execute so the task's getAttachedView finds itself on the view.
					responseView.setBackgroundDrawable(asyncDrawable);
					task.executeOnExecutor(BackgroundTask.mediumPoolExecutor, new String[]{imageFileName});				
				}
			}
		}
	}
}
