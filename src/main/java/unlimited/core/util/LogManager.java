package unlimited.core.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/***************************************************************************
 * Runs the client's background work (transfer threads, stats loops, size
 * updaters, directory walkers) and keeps track of it, so that a piece of
 * work can later be stopped, interrupted or waited for by its Runnable
 * alone. Despite its name it manages tasks and threads, not logs.
 *
 * Work runs on an unbounded pool of daemon threads (a stats loop may run
 * for a whole transfer); startDedicated() gives it a thread of its own.
 **************************************************************************/
public final class LogManager implements Executor {

	private static final LogManager INSTANCE = new LogManager();

	/** The work started and not yet finished, by its Runnable. */
	private static final Map<Runnable, Task> tasks = Collections.synchronizedMap(new IdentityHashMap<Runnable, Task>());

	private static final AtomicInteger threadCount = new AtomicInteger();

	/**
	 * Unbounded: each submission gets an idle thread or a new one and never waits in a queue.
	 */
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> newThread(r, "LogManager-pool-"));

	private LogManager() {
	}

	public static LogManager getInstance() {
		return INSTANCE;
	}

	/** Runs the work on a pooled thread. */
	public void submit(Runnable work) {
		pool.execute(track(work));
	}

	@Override
	public void execute(Runnable work) {
		submit(work);
	}

	/** Runs the work on a pooled thread; false when no thread could be had. */
	public boolean trySubmit(Runnable work) {
		return start(work);
	}

	/** Starts the work at once on a pooled thread; false when no thread could be had. */
	public boolean start(Runnable work) {
		Task task = track(work);
		try {
			pool.execute(task);
			return true;
		} catch (RejectedExecutionException | OutOfMemoryError e) {
			tasks.remove(work, task);
			return false;
		}
	}

	/** Starts the work on a new thread that is not shared with other work; false when none could be had. */
	public boolean startDedicated(Runnable work) {
		Task task = track(work);
		try {
			newThread(task, "LogManager-dedicated-").start();
			return true;
		} catch (OutOfMemoryError e) {
			tasks.remove(work, task);
			return false;
		}
	}

	/** Stops the work: it does not start if still queued, and its thread is interrupted if running. */
	public static void cancel(Runnable work) {
		if (work == null)
			return;
		Task task = tasks.get(work);
		if (task != null)
			task.stop();
	}

	public static void stop(Runnable work) {
		cancel(work);
	}

	public static void stopAll(Runnable[] works) {
		if (works == null)
			return;
		for (Runnable work : works)
			cancel(work);
	}

	/** Interrupts the threads running the given work, leaving them to finish. */
	public static void interruptAll(Runnable[] works) {
		if (works == null)
			return;
		for (Runnable work : works) {
			Task task = (work == null) ? null : tasks.get(work);
			if (task != null)
				task.interrupt();
		}
	}

	/** Waits up to timeoutMillis for the work to finish; returns at once if it is not running. */
	public static void join(Runnable work, long timeoutMillis) {
		Task task = (work == null) ? null : tasks.get(work);
		if (task == null)
			return;
		try {
			// Returns after the timeout even if the work is still running.
			task.done.await(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller still sees it.
			Thread.currentThread().interrupt();
		}
	}

	private static Task track(Runnable work) {
		Task task = new Task(work);
		tasks.put(work, task);
		return task;
	}

	private static Thread newThread(Runnable r, String prefix) {
		// threadCount is shared, so names are unique across pooled and dedicated threads.
		Thread thread = new Thread(r, prefix + threadCount.incrementAndGet());
		// Daemon threads do not keep the JVM alive at exit.
		thread.setDaemon(true);
		return thread;
	}

	/** One piece of work and the thread running it. */
	private static final class Task implements Runnable {

		final Runnable work;
		final CountDownLatch done = new CountDownLatch(1);
		private Thread thread;
		private boolean stopped;

		Task(Runnable work) {
			this.work = work;
		}

		@Override
		public void run() {
			// Uses the same lock as stop(). Either stop() sees the thread and interrupts it, or
			// run() sees stopped, skips the work and still reports it done.
			synchronized (this) {
				if (stopped) {
					tasks.remove(work, this);
					done.countDown();
					return;
				}
				thread = Thread.currentThread();
			}
			try {
				work.run();
			} finally {
				// Cleared under the lock so that a later interrupt() cannot hit the pooled thread
				// once it runs other work.
				synchronized (this) {
					thread = null;
				}
				// remove(work, this) leaves a newer Task for the same Runnable alone. The latch
				// drops after removal, so once join() returns the work is no longer tracked.
				tasks.remove(work, this);
				done.countDown();
			}
		}

		synchronized void interrupt() {
			if (thread != null)
				thread.interrupt();
		}

		synchronized void stop() {
			stopped = true;
			interrupt();
		}
	}
}
