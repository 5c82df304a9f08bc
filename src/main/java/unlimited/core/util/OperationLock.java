package unlimited.core.util;

/***************************************************************************
 * A gate closed while operations are in progress: lock() and unlock()
 * bracket an operation (several may run at once), and awaitUnlocked()
 * waits until none is running.
 **************************************************************************/
public class OperationLock {

	private int operations = 0;

	public synchronized void lock() {
		operations++;
	}

	public synchronized void unlock() {
		// Extra unlock() calls leave the count at zero rather than negative, and waiters wake only
		// when the last operation ends.
		if (operations > 0 && --operations == 0) {
			notifyAll();
		}
	}

	public synchronized void awaitUnlocked() {
		while (operations > 0) {
			try {
				wait();
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, with the flag kept set for the caller.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
