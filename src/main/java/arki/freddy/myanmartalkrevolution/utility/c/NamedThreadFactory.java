/*
 * Names threads "AsyncTask #1", "#2" and so on. BackgroundTask shares one instance across all its
 * pools, so the numbers stay unique among them.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

class NamedThreadFactory implements ThreadFactory {
	private final AtomicInteger threadNumber = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "AsyncTask #" + threadNumber.getAndIncrement());
	}
}
