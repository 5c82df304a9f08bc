package unlimited.fc.client.api.multiclient;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unlimited.fc.client.api.TransferHook;
import unlimited.fc.common.NamedThreadPoolExecutor;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * The latest hook of each client of a pool, for monitors (GUIs, loggers)
 * that must never wait on the pool: a background task copies a snapshot of
 * every client's hook every REFRESH_MILLIS, and getHook reads the copy.
 **************************************************************************/
public class ThreadSafeMultiHook implements AutoCloseable {

	/**
	 * So a hook read through getHook may be up to this old.
	 */
	static final long REFRESH_MILLIS = 250L;

	private final MultiClientManager manager;
	private final ConcurrentHashMap<Integer, TransferHook> hooks = new ConcurrentHashMap<Integer, TransferHook>();
	private ScheduledThreadPoolExecutor refresher;
	private ScheduledFuture<?> refreshTask;

	public ThreadSafeMultiHook(MultiClientManager manager) {
		this.manager = manager;
	}

	/**
	 * A second start while running does nothing.
	 */
	public synchronized void start() {
		if (null == refresher) {
			refresher = new NamedThreadPoolExecutor(1);
			// With a fixed delay, the next refresh starts 250 ms after the last one ends, so slow
			// refreshes never pile up.
			refreshTask = refresher.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
					try {
						refresh();
					} catch (RuntimeException e) {
						// a failed refresh must not end the refreshing
						ErrorLogger.log(e);
					}
				}
			}, 0, REFRESH_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	void refresh() {
		// Works on a copy of the ids, so clients added or removed during the refresh do not
		// disturb the loop. An id that has left the client map keeps its last hook here.
		for (Integer id : new ArrayList<Integer>(manager.getClientMap().keySet())) {
			TransferHook hook = manager.getTransferHook().getHook(id);
			if (null == hook) {
				hooks.remove(id);
			} else {
				hooks.put(id, hook);
			}
		}
	}

	/** The hook of the client's current or last transfer, as of the last refresh; null if it has none. */
	public TransferHook getHook(Integer clientID) {
		return hooks.get(clientID);
	}

	@Override
	public synchronized void close() {
		if (null != refresher) {
			// A refresh already running is let finish.
			refreshTask.cancel(false);
			refresher.shutdown();
			// Cleared so that start can start refreshing again.
			refresher = null;
		}
	}
}
