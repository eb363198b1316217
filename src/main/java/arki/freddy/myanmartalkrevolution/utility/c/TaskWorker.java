/*
 * Runs the owner's doInBackground at background thread priority, then posts and returns its
 * result. It marks taskInvoked first so finishTask will not post a second result.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import android.os.Process;

class TaskWorker extends CallableTask {
	final BackgroundTask owner;

	TaskWorker(BackgroundTask owner) {
		this.owner = owner;
	}

	@Override
	public Object call() {
		owner.taskInvoked.set(true);
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		return owner.postResult(owner.doInBackground(params));
	}
}
