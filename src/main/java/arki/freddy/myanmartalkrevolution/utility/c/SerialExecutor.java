/*
 * Queues runnables and passes them to BackgroundTask.threadPoolExecutor one at a time, each
 * wrapped so that its end schedules the next. An empty poll leaves active null, so the next
 * execute starts at once.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import android.annotation.TargetApi;
import android.os.Build;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class SerialExecutor implements Executor {
    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;
    
    protected synchronized void scheduleNext() {
    	if ((active = tasks.poll()) != null)
    		BackgroundTask.threadPoolExecutor.execute(active);
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new SerialRunnable(this, r));
        if (active == null) {
            scheduleNext();
        }
    }
}
