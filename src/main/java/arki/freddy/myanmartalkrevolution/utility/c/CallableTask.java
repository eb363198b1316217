/*
 * A Callable that carries the arguments executeOnExecutor stores before it submits the task.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import java.util.concurrent.Callable;

abstract class CallableTask implements Callable {
	Object[] params;
}
