package unlimited.fc.client.api.multiclient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.common.NamedThreadPoolExecutor;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * The threads of a MultiClientManager's pool: one per client, each running
 * that client's FCClientWorker. Workers can be held (pause/resume) while
 * the manager empties its queue; a worker whose client keeps failing is
 * lost until runSanityOnLostClients starts it again.
 **************************************************************************/
public class FCClientWorkerPool {

	private final ExecutorService executor;
	/**
	 * Copy-on-write lets clientsCanStillTransfer and runSanityOnLostClients iterate without
	 * locking while initialize adds workers.
	 */
	private final List<FCClientWorker> workers = new CopyOnWriteArrayList<FCClientWorker>();
	private boolean paused = false;

	public FCClientWorkerPool(int size) {
		executor = new NamedThreadPoolExecutor(size);
	}

	/** Starts the worker on a thread of its own. */
	public void initialize(FCClientWorker worker) {
		worker.setPool(this);
		workers.add(worker);
		executor.submit(worker);
	}

	/** Stops the workers: one waiting for a job, or for a transfer, is interrupted. */
	public void shutdownNow() {
		// Running tasks are interrupted. Once the executor is shut down, runSanityOnLostClients
		// restarts nothing.
		executor.shutdownNow();
	}

	/** Holds the workers before they take their next job. */
	public synchronized void pause() {
		// A job already running is not stopped; only workers reaching awaitResumed are held.
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
		// notifyAll wakes every worker held in awaitResumed, not just one.
		notifyAll();
	}

	/** Returns once the pool is not paused. */
	synchronized void awaitResumed() throws InterruptedException {
		// A loop rather than a single wait, so that a spurious wakeup, or a pause set again before
		// this thread runs, keeps the worker held.
		while (paused) {
			wait();
		}
	}

	/**
	 * Disconnects a client that is connected but no longer logged in, so
	 * that its next job connects and synchs it afresh.
	 */
	public void resetPooledClientIfNeeded(FileTransferMechanism client) {
		if (client.connected() && !client.loggedIn()) {
			try {
				client.disconnect();
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
	}

	/** True while a worker is still running and not lost. */
	public boolean clientsCanStillTransfer() {
		for (FCClientWorker worker : workers) {
			// A worker blocked waiting for a job still counts as able to transfer. An empty pool
			// gives false.
			if (!worker.isLost() && !worker.isEnded()) {
				return true;
			}
		}
		return false;
	}

	/** Starts again every worker that has ended, a lost one included. */
	public synchronized void runSanityOnLostClients() {
		for (FCClientWorker worker : workers) {
			// Lost workers are included, because being lost ends their loop. Synchronization keeps
			// two calls from submitting the same worker, since the first reset clears ended.
			if (worker.isEnded() && !executor.isShutdown()) {
				worker.reset();
				executor.submit(worker);
			}
		}
	}
}
