/*
 * Uploads one file as a multipart POST for an AlertDialogFragment, showing progress in its
 * ProgressDialog and reporting the response text back to it. While the UploadManager is flagged as
 * uploading, the task waits on the manager's lock. It uploads only if it is still uncancelled and
 * its dialog is resumed and bound to it. Progress flows from MultipartUploader through onProgress
 * and publishProgress to updateProgress.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import android.app.ProgressDialog;

import arki.freddy.myanmartalkrevolution.R;
import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;

import java.io.File;
import java.lang.ref.WeakReference;

public class UploadTask extends BackgroundTask implements ProgressListener {
    final UploadManager manager;
	String path;
    private final WeakReference<AlertDialogFragment> dialogRef;

    public UploadTask(UploadManager manager, AlertDialogFragment dialog) {
        this.manager = manager;
    	this.dialogRef = new WeakReference<AlertDialogFragment>(dialog);
    }

    // The dialog only while it is resumed and still bound to this task
    private AlertDialogFragment getActiveDialog() {
    	AlertDialogFragment dialog = dialogRef.get();
        if (dialog != null) {
        	if (dialog.isResumed() == false || dialog.getTarget() != this) {
        		dialog = null;
        	}
        }
        return dialog;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The cast needs the varargs array itself to be a String[], as UploadManager.upload passes
        // it.
        return uploadInBackground((String[])params);
    }
    
    protected String uploadInBackground(String... params) {
        String result = null;
        
        path = params[0];
        String url = params[1];
        String parameter = params[2];
        String fileName = params[3];

		synchronized (manager.lock) {
			while (true)
			{
				if (manager.uploading == false)
				{
					break;
				}
		
				// cancel(true) sets the cancelled flag before interrupting, so an interrupted wait
				// loops back here and stops. The notifyAll in onCancelled wakes any other waiters
				// to recheck.
				if (isCancelled()) {
					break;
				}
		
				try {
					manager.lock.wait();
				} catch (InterruptedException e) {}
			}
		}

        if (isCancelled() == false && getActiveDialog() != null && manager.cancelled == false) {
            MultipartUploader uploader = new MultipartUploader(this);
            uploader.addFile(parameter, new File(fileName));
            byte[] data = uploader.post(url);
            if (data != null)
            	result = new String(data);
        }

        return result;
    }

	@Override
	public void onProgress(float percentage) {
		// The 0 to 100 percentage is truncated, so 37.8 shows as 37. The Integer[] travels
		// unchanged through TaskMessage, so the cast in onProgressUpdate holds.
		publishProgress(new Integer[]{(int) percentage});
	}

	@Override
	protected void onPostExecute(Object result) {
		onUploadResult((String)result);
	}

    protected void onUploadResult(String result) {
    	AlertDialogFragment dialog = getActiveDialog();
        if (dialog != null) {
			dialog.reportResult(result);

            // Unbinding before dismissing makes getActiveDialog return null for this task
            // afterwards. If the dialog is paused or bound to another task, the result is dropped.
            dialog.setTarget(null);
            dialog.dismiss();
        }
    }

    protected void updateProgress(Integer... progress) {
        if (!isCancelled() && !manager.cancelled) {
            AlertDialogFragment dialog = getActiveDialog();
            if (dialog != null)
                ((ProgressDialog)dialog.getDialog()).setMessage(manager.context.getString(R.string.uploading) + progress[0] + "%");
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        synchronized (manager.lock) {
            manager.lock.notifyAll();
        }
    }

	@Override
	protected void onProgressUpdate(Object... values) {
		updateProgress((Integer[]) values);
	}
}
