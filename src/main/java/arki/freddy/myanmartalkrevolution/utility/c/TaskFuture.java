/*
 * Wraps the worker in a FutureTask whose done hook reports the outcome to its BackgroundTask. An
 * interrupted wait reports null, and an exception thrown by the worker is rethrown with that
 * exception as its cause.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs the worker and, once done, hands its result to the task, or null when it was cancelled.
 * finishTask posts only if the worker never started, since TaskWorker posts its own result.
 */
class TaskFuture extends FutureTask {
	final BackgroundTask owner;

	TaskFuture(BackgroundTask owner, CallableTask worker) {
		super(worker);
		this.owner = owner;
	}

	@Override
	protected void done() {
		try {
			// done runs only once the task has finished, so get returns at once here.
			owner.finishTask(get());
		} catch (InterruptedException e) {
			owner.finishTask(null);
		} catch (ExecutionException e) {
			throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
		} catch (CancellationException e) {
			owner.finishTask(null);
		}
	}
}
