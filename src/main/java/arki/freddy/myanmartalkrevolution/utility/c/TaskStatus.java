/*
 * The lifecycle of a BackgroundTask: a task may leave PENDING only once, and FINISHED is set after
 * the result callback.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

public enum TaskStatus {
	PENDING, RUNNING, FINISHED
}
