/*
 * Loads one image for a view off the UI thread and shows it when done. doInBackground calls
 * loadBitmap, which waits out a pause on the loader's shared lock, decodes the local copy or
 * downloads it, and caches the result; onPostExecute then passes it to showBitmap. A result is
 * applied only while the view's background AsyncDrawable still points at this task, so a view
 * rebound to another image drops stale work.
 */
package arki.freddy.myanmartalkrevolution.utility;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.utility.b.BitmapLoader;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.BitmapCache;
import arki.freddy.myanmartalkrevolution.utility.bitmapfun.RecyclingBitmapDrawable;
import arki.freddy.myanmartalkrevolution.utility.c.BackgroundTask;
import arki.freddy.myanmartalkrevolution.utility.c.FileDownloader;

import java.lang.ref.WeakReference;

class BitmapWorkerTask extends BackgroundTask {
        private final WeakReference<View> viewRef;
        final ImageLoader imageLoader;
        /**
         * Set on the worker thread when loading starts and read by ImageLoader.needsNewLoad; it is
         * null until then.
         */
        String url;
        private boolean isResponse;
 
        public BitmapWorkerTask(ImageLoader imageLoader, View backgroundView, boolean isResponse) {
        	this.imageLoader = imageLoader;
            viewRef = new WeakReference<View>(backgroundView);
            this.isResponse = isResponse;
        }
         
        /**
         * Yields the view only while its background holds an AsyncDrawable for this very task;
         * once the view gets another task or its background is cleared, this returns null.
         */
        private View getAttachedView() {
        	View backgroundView = viewRef.get();
        	BitmapWorkerTask bitmapWorkerTask = ImageLoader.getBitmapWorkerTask(backgroundView);
            if (this == bitmapWorkerTask) {
            	return backgroundView;
            }
         
            return null;
        }
        
        protected BitmapDrawable loadBitmap(String... strings) {
        	Bitmap bitmap = null;
        	String imageFilePath = strings[0];
        	url = imageFilePath;
        	// Waits while the loader is paused; a cancel or a notifyAll wakes the loop to check
        	// again, and an interrupt only loops again.
        	synchronized(imageLoader.pauseLock) {
                while(imageLoader.paused && !isCancelled())
                {
                    try {
						imageLoader.pauseLock.wait();
					} catch (InterruptedException e) {
						// keep waiting while paused
					}
                }
            }

        	if(!isCancelled() && getAttachedView() != null && !imageLoader.cancelled) {
        		// For example "img/a.jpg" gives "a.jpg"; with no slash lastIndexOf is -1, so the
        		// whole string is kept.
        		String imageFileName = imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1);
    			String imageFullPath = imageLoader.app.getMediaImageFolder() + imageFileName;
    			bitmap = BitmapLoader.decodeBitmap(imageLoader.context, imageFullPath, false, imageLoader.app.getScreenWidth(), imageLoader.app.getScreenHeight());
    			if(bitmap == null) {
    				if(!isCancelled() && getAttachedView() != null && !imageLoader.cancelled) {
    					// A failed local decode leads to up to three download attempts; the first
    					// success is decoded once and ends the loop, and three failures leave
    					// bitmap null.
    					for(int i = 0; i < 3; i++) {
    						if(FileDownloader.downloadFile(imageFilePath, imageFullPath)) {
    							if(!isCancelled() && getAttachedView() != null && !imageLoader.cancelled) {
    								bitmap = BitmapLoader.decodeBitmap(imageLoader.context, imageFullPath, false, imageLoader.app.getScreenWidth(), imageLoader.app.getScreenHeight());	    									
    							}
    							break;
    						}
    					}  	    					
    				}
    			}
    		}
    		
    		RecyclingBitmapDrawable drawable = null;
            if (bitmap != null) {
            	// Stored under the same key setImage looks up, so later requests for this path are
            	// served from memory.
            	drawable = new RecyclingBitmapDrawable(imageLoader.context.getResources(), bitmap);
            	drawable.setCacheUsed(true);
            	BitmapCache.addBitmapToMemCache(imageFilePath, drawable);
            }
            
            return drawable;
        }
        
        // Decode image in background.
        @Override
        protected BitmapDrawable doInBackground(final Object... params) {
            return loadBitmap((String[])params);
        }
     
        // Once complete, see if ImageView is still around and set bitmap.
        protected void showBitmap(BitmapDrawable d) {
        	// A cancelled task shows nothing.
        	if(isCancelled() || imageLoader.cancelled)
        		d = null;
        	// Called from onPostExecute.
        	final View backgroundView = getAttachedView();
            if (d != null && backgroundView != null) {
            	View spinner = backgroundView.findViewById(isResponse ? R.id.progressBar_responseLoading : R.id.progressBar_requestLoading);
				if(spinner != null) {
					spinner.setVisibility(View.GONE);
				}
				
				View imageView = backgroundView.findViewById(isResponse ? R.id.imageView_responseImage : R.id.imageView_requestImage);
				if(imageView != null) {
					ImageView image = (ImageView)imageView;
					image.setVisibility(View.VISIBLE);
					image.setImageDrawable(d);
				}
				
            	// Clearing the AsyncDrawable unlinks the view from this task, so the next lookup
            	// finds no task.
            	backgroundView.setBackgroundDrawable(null);
            }
        }
         
        @Override
        protected void onPostExecute(Object d) {
        	showBitmap((BitmapDrawable)d);
        }
        
        // Passes the result on and wakes loaders waiting on the pause lock.
        protected void notifyFinished(BitmapDrawable d) {
            super.onCancelledWithResult(d);
            synchronized(imageLoader.pauseLock) {
                imageLoader.pauseLock.notifyAll();
            }
        }
 
        // Shows nothing on cancellation, only notifies waiting loaders.
        @Override
        protected void onCancelledWithResult(Object d) {
        	notifyFinished((BitmapDrawable)d);
        }
    }
