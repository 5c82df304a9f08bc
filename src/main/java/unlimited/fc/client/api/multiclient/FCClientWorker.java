package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * The loop of one pool client: take the manager's next job and run it on
 * the client (the manager's state sees the transfer through to its end),
 * until the pool is shut down. When the client cannot log in, or running
 * the job fails, the job goes back to the queue for another client; after
 * LOST_AFTER such failures in a row the client counts as lost and its
 * worker stops.
 **************************************************************************/
public class FCClientWorker implements Runnable {

	/**
	 * This counts consecutive failures only, since a successful synch sets the count back to 0.
	 */
	static final int LOST_AFTER = 3;

	private final MultiClientManager manager;
	private final FileTransferMechanism client;
	private FCClientWorkerPool pool;
	/**
	 * failures is used only on this worker's thread. lost and ended are volatile because the pool
	 * reads them from other threads.
	 */
	private int failures = 0;
	private volatile boolean lost = false;
	private volatile boolean ended = false;

	public FCClientWorker(MultiClientManager manager, FileTransferMechanism client) {
		this.manager = manager;
		this.client = client;
	}

	void setPool(FCClientWorkerPool pool) {
		this.pool = pool;
	}

	@Override
	public void run() {
		try {
			// Being lost ends the loop after the job that caused it has been requeued, and an
			// interrupt ends it as well.
			while (!lost && !Thread.currentThread().isInterrupted()) {
				// The pause is checked both before and after taking a job. A job taken while the
				// pool was paused waits here rather than starting.
				pool.awaitResumed();
				TransferJob job = manager.takeNextJob();
				pool.awaitResumed();
				work(job);
			}
		} catch (InterruptedException e) {
			// the pool is shutting down
		} finally {
			// ended is set however run exits, so that runSanityOnLostClients can resubmit this
			// worker.
			ended = true;
		}
	}

	private void work(TransferJob job) {
		try {
			// A client that is not logged in is synched first. If the synch fails, that counts
			// against the client and the job goes back to the queue.
			if (!client.loggedIn() && !manager.synchClient(client)) {
				clientFailed(job);
				return;
			}
			// With failures reset here, fail, fail, success, fail leaves the count at 1 rather
			// than 3.
			failures = 0;
			manager.runJob(new ClientJob(client, job));
		} catch (MultiClientState.StateMachineException e) {
			// the manager's current state takes no jobs: the job ends here
			job.setFailureReason(e);
			manager.removeActiveJob(job);
			try {
				// This job is not requeued and does not count against the client.
				manager.jobFailure(job, null);
			} catch (MultiClientState.StateMachineException e2) {
				ErrorLogger.log(e);
			}
		} catch (Exception e) {
			// Any other failure counts against the client, and the job is requeued with its
			// failure reason set.
			ErrorLogger.log(e);
			job.setFailureReason(e);
			clientFailed(job);
		}
	}

	/** The job could not run on this client: it goes back to the queue. */
	private void clientFailed(TransferJob job) {
		// Even the failure that marks the client lost still hands the job back.
		if (++failures >= LOST_AFTER) {
			lost = true;
		}
		manager.requeueJob(job);
	}

	boolean isLost() {
		return lost;
	}

	boolean isEnded() {
		return ended;
	}

	/** Makes an ended worker ready to run again. */
	void reset() {
		// Clearing the flags lets the worker run a fresh loop once it is submitted again.
		failures = 0;
		lost = false;
		ended = false;
	}
}
