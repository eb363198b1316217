package arki.freddy.myanmartalkrevolution.utility.c;

import android.content.Context;

import arki.freddy.myanmartalkrevolution.view.AlertDialogFragment;

/**
 * Its UploadTasks share the lock and flags. A task waits on lock while uploading is true, and a
 * cancelled task wakes all waiters.
 */
public class UploadManager {
	boolean uploading;
    boolean cancelled;
    Context context;
	final Object lock;
	
	public UploadManager(Context context) {
        this.uploading = false;
        this.cancelled = false;
		this.lock = new Object();
		this.context = context;
	}

	/**
	 * Null for a null dialog or for one without a target.
	 */
	private static UploadTask getUploadTask(AlertDialogFragment dialog) {
		UploadTask uploadTask = null;
		if (dialog != null)
			uploadTask = dialog.getTarget();
		return uploadTask;
	}
	
	public static void cancelUpload(AlertDialogFragment dialog) {
		UploadTask uploadTask = getUploadTask(dialog);
		if (uploadTask != null)
			uploadTask.cancel(true);
	}

	/**
	 * Cancels the dialog's current task unless it has the same path. dialog must not be null. The
	 * result is false while a task for the same path is still bound, so no second upload starts.
	 */
	public static boolean cancelIfDifferent(String path, AlertDialogFragment dialog) {
		UploadTask uploadTask = dialog.getTarget();
		if (uploadTask != null) {
			String oldPath = uploadTask.path;
			if (oldPath == null || oldPath.equals(path) == false) {
				uploadTask.cancel(true);
			} else {
				return false;
			}
		}

		return true;
	}

	public void upload(AlertDialogFragment dialog, String path, String url, String parameter, String fileName) {
		if (cancelIfDifferent(path, dialog)) {
			UploadTask uploadTask = new UploadTask(this, dialog);
			// Bound before execution so getActiveDialog matches this task and no longer matches
			// the old one.
			dialog.setTarget(uploadTask);
			// Runs on the three-thread pool. Parameters go in the order path, url, parameter, file
			// name.
			uploadTask.executeOnExecutor(BackgroundTask.mediumPoolExecutor, new String[]{path, url, parameter, fileName});
		}
	}
}
