package unlimited.fc.common;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/***************************************************************************
 * A scheduled pool whose threads are named after the class that made it
 * ("MultiClientManager-pool3-thread1"), so a thread dump shows whose work
 * runs where. The threads are daemons: a pool left running never keeps
 * the program alive.
 **************************************************************************/
public class NamedThreadPoolExecutor extends ScheduledThreadPoolExecutor {

	/**
	 * Counted across every pool in the program, starting at 1, so two pools made by one class
	 * still get different names.
	 */
	private static final AtomicInteger poolCount = new AtomicInteger();

	public NamedThreadPoolExecutor(int corePoolSize) {
		super(corePoolSize, new NamedFactory(creatorName() + "-pool" + poolCount.incrementAndGet()));
	}

	/** The simple name of the class that called the constructor. */
	private static String creatorName() {
		// The first frames belong to this class (creatorName and the constructor) and are skipped.
		// "Pool" is used only when no other frame is found.
		return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
						.filter(c -> c != NamedThreadPoolExecutor.class)
						.findFirst())
				.map(Class::getSimpleName).orElse("Pool");
	}

	private static final class NamedFactory implements ThreadFactory {

		private final String prefix;
		private final AtomicInteger threadCount = new AtomicInteger();

		NamedFactory(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public Thread newThread(Runnable r) {
			// Thread numbers count from 1 within each pool.
			Thread thread = new Thread(r, prefix + "-thread" + threadCount.incrementAndGet());
			// Daemon threads end with the program, so work still queued may never run.
			thread.setDaemon(true);
			return thread;
		}
	}
}
