package unlimited.fc.client.api.multiclient.support;

import java.util.LinkedHashSet;
import java.util.Set;

import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.transfer.cache.CachedWork;

/***************************************************************************
 * The jobs a MultiClientManager has in hand. A job pushed to it loses the
 * work a job already in hand covers and the files the cache says were
 * already transferred unchanged, so nothing is sent twice.
 **************************************************************************/
public class JobTracker {

	private final Set<TransferJob> jobs = new LinkedHashSet<TransferJob>();
	private CachedWork fileCache;

	/** Strips the job of work already in hand or cached; keeps it while work is left. */
	public synchronized void track(TransferJob job) {
		// a job split up by the queue is left with no work of its own
		jobs.removeIf(tracked -> !tracked.stillHasWork());
		// Each job in hand, in the order it was pushed, strips from the new job the work it
		// covers.
		for (TransferJob tracked : jobs) {
			// A job pushed again must not strip itself of its own work.
			if (tracked != job) {
				tracked.removeRepeatWorkFrom(job);
			}
		}
		job.removeCachedWork(fileCache);
		// A job with nothing left is not kept.
		if (job.stillHasWork()) {
			jobs.add(job);
		}
	}

	/** The job is finished. */
	public synchronized void untrack(TransferJob job) {
		jobs.remove(job);
	}

	public synchronized void reset() {
		jobs.clear();
	}

	public synchronized void setFileCache(CachedWork fileCache) {
		this.fileCache = fileCache;
	}
}
