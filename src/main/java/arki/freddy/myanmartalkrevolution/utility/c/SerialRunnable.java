/*
 * Runs one queued task and, in finally, asks its SerialExecutor for the next one, so a throwing
 * task does not stall the queue.
 */
package arki.freddy.myanmartalkrevolution.utility.c;

class SerialRunnable implements Runnable {
	final SerialExecutor serial;
	private final Runnable runnable;

	SerialRunnable(SerialExecutor serial, Runnable runnable) {
		this.serial = serial;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		try {
			runnable.run();
		} finally {
			serial.scheduleNext();
		}
	}
}
