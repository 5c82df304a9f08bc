/*
 * Submits long work to LogManager, cancels it once it has started, and checks that join waits
 * until the work has really finished.
 */
package unlimited.core.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class LogManagerTest {

	@Test
	void joinAfterCancelWaitsForTheWorkToWindDown() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		AtomicBoolean finished = new AtomicBoolean();
		Runnable work = () -> {
			started.countDown();
			try {
				Thread.sleep(30_000);
			} catch (InterruptedException e) {
				// If cancel interrupts the long sleep, finished is set only after a further 300
				// ms, so the assertion fails if join returns as soon as the interrupt arrives.
				try {
					Thread.sleep(300); // winding down
				} catch (InterruptedException ignored) {
				}
			}
			finished.set(true);
		};
		LogManager.getInstance().submit(work);
		started.await();
		LogManager.cancel(work);
		LogManager.join(work, 10_000);
		assertTrue(finished.get());
	}
}
