/*
 * Pairs a task with its payload: a one-element array for a result, or the progress array itself.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

class TaskMessage {
	final BackgroundTask task;
	final Object[] params;

	TaskMessage(BackgroundTask task, Object... params) {
		this.task = task;
		this.params = params;
	}
}
