/*
 * Runs doInBackground on an executor and delivers progress and the result through one static
 * handler: first onProgressUpdate, then onPostExecute or, after cancel, onCancelledWithResult.
 * executeOnExecutor allows a single run. It moves the status from PENDING to RUNNING, calls
 * onPreExecute on the caller's thread, stores the params in the worker and submits the future.
 * publishProgress posts nothing once the task is cancelled.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BackgroundTask {
	private static final ThreadFactory threadFactory = new NamedThreadFactory();
	private static final BlockingQueue workQueue = new LinkedBlockingQueue(10);
	/**
	 * Keeps 5 core threads and queues up to 10 tasks. A full queue adds threads up to 128, and
	 * idle extra threads end after 1 second. Beyond that limit the oldest queued task is dropped
	 * without notice.
	 */
	public static final Executor threadPoolExecutor = new ThreadPoolExecutor(
			5, 128, 1, TimeUnit.SECONDS, workQueue,
			threadFactory,
	        new ThreadPoolExecutor.DiscardOldestPolicy());
	/**
	 * From Honeycomb on, the serial executor feeds the shared pool one task at a time; older
	 * versions get a single-thread executor.
	 */
	public static final Executor serialExecutor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
			new SerialExecutor()
			:
			Executors.newSingleThreadExecutor(threadFactory);
	public static final Executor smallPoolExecutor = Executors.newFixedThreadPool(2, threadFactory);
	public static final Executor mediumPoolExecutor = Executors.newFixedThreadPool(3, threadFactory);
    /**
     * Handler() binds to the looper of the thread that first loads this class, and that is where
     * finish and onProgressUpdate run.
     */
    private static final TaskHandler sHandler = new TaskHandler();
	private static volatile Executor defaultExecutor = serialExecutor;
	private volatile TaskStatus status = TaskStatus.PENDING;
	private final AtomicBoolean cancelled = new AtomicBoolean();
	final AtomicBoolean taskInvoked = new AtomicBoolean();
	private final CallableTask worker;
	private final FutureTask future;

	public BackgroundTask() {
		worker = new TaskWorker(this);
		future = new TaskFuture(this, worker);
	}

	/**
	 * Posts only when the worker never started; TaskWorker.call sets taskInvoked before it posts,
	 * so a result is delivered once.
	 */
	void finishTask(Object result) {
		if (!taskInvoked.get()) {
			postResult(result);
		}
	}

	final Object postResult(Object result) {
		sHandler.obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
		return result;
	}

	final void finish(Object result) {
		if (isCancelled()) {
			onCancelledWithResult(result);
		} else {
			onPostExecute(result);
		}
		status = TaskStatus.FINISHED;
	}

	public final BackgroundTask executeOnExecutor(Executor executor, Object... params) {
		if (status != TaskStatus.PENDING) {
			switch (status) {
				case RUNNING:
					throw new IllegalStateException("Cannot execute task:"
							 + " the task is already running.");
				case FINISHED:
					throw new IllegalStateException("Cannot execute task:"
							 + " the task has already been executed "
							 + "(a task can be executed only once)");
				default:
					break;
			}
		}

		status = TaskStatus.RUNNING;

		onPreExecute();

		worker.params = params;
		executor.execute(future);

		return this;
	}

	protected abstract Object doInBackground(Object... params);

	protected void onPreExecute() {}

	protected void onPostExecute(Object result) {}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set before the future is cancelled, so finish routes the outcome to
		// onCancelledWithResult.
		cancelled.set(true);
		return future.cancel(mayInterruptIfRunning);
	}

	protected void onCancelled() {
	}

	protected void onCancelledWithResult(Object result) {
		onCancelled();
	}

	protected void onProgressUpdate(Object... values) {}

	protected final void publishProgress(Object... values) {
		if (!isCancelled()) {
			sHandler.obtainMessage(2, new TaskMessage(this, values))
					.sendToTarget();
		}
	}

	public final boolean isCancelled() {
		return cancelled.get();
	}
}
