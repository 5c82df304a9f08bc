package unlimited.fc.client.api.multiclient.transferJob;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Set;
import java.util.Vector;

import unlimited.fc.client.api.multiclient.MultiClientManagerSystemProperties;
import unlimited.fc.com.ArchiveSettings;

/***************************************************************************
 * The work of a pool of clients: the jobs waiting for a client (pending)
 * and the jobs the clients are running (active). accept() never blocks: it
 * refuses a job when the pending jobs fill the capacity, which is one
 * stream batch (20000 jobs a processor) plus the slots reserved for the
 * streams that are running. Observers are told of every accepted job, with
 * the job as argument.
 *
 * takeNext() blocks until the queue is started and a job is pending, and
 * hands out the next piece of the first job: with auto-zip on, the next
 * items of a job of several items, as many as fit in the zip size limit
 * (at least one), go as one archive job; otherwise an item of at least the
 * file size threshold goes alone (the threshold is 0 unless set, so every
 * item goes alone). The rest of the job stays first in line; a job that
 * is not split goes as it is. The piece becomes active until it is removed
 * or returned with enqueue().
 **************************************************************************/
@SuppressWarnings("deprecation")
public class JobQueue extends Observable {

	/**
	 * Example: with 4 processors the base capacity is 4 * 20000 = 80000 pending jobs, plus
	 * whatever is reserved.
	 */
	private static final int SLOTS_PER_PROCESSOR = 20000;

	private final LinkedList<TransferJob> pending = new LinkedList<TransferJob>();
	private final Vector<TransferJob> active = new Vector<TransferJob>();
	private final Object notifyLock = new Object();
	/**
	 * Computed once, when the queue is built; a later change in the processor count is not seen.
	 */
	private final int baseCapacity = SLOTS_PER_PROCESSOR * MultiClientManagerSystemProperties.getNumOfProcessors();
	private int reservedSlots = 0;
	private boolean started = false;

	/**
	 * Volatile because these are written without the queue's lock but read under it by takeNext.
	 */
	private volatile boolean autoZipEnabled = false;
	private volatile long zipFileSizeLimit = Long.MAX_VALUE;
	private volatile long fileSizeThreshold = 0;
	private ArchiveSettings compression = new ArchiveSettings();
	private ArchiveSettings dataCompression = new ArchiveSettings();

	/**
	 * @param compression the archive settings of the pool's automatic archives
	 * @param dataCompression the compression settings the clients are given
	 */
	public synchronized void configure(ArchiveSettings compression, ArchiveSettings dataCompression) {
		this.compression = compression;
		this.dataCompression = dataCompression;
	}

	/**
	 * Queues the job unless the queue is full; observers are told of an
	 * accepted job before a worker can take a piece of it (they see it whole).
	 */
	public boolean accept(TransferJob job) {
		// Three separate lock sections: observers run without the queue's lock held, and the job
		// reaches pending only after they return, so no worker can split it first.
		synchronized (this) {
			if (capacity() <= 0)
				return false;
			giveArchiveSettings(job);
		}
		// Observable keeps one changed flag; holding notifyLock keeps a concurrent accept from
		// clearing it between setChanged and notifyObservers.
		synchronized (notifyLock) {
			setChanged();
			notifyObservers(job);
		}
		synchronized (this) {
			pending.addLast(job);
			notifyAll();
		}
		return true;
	}

	/** Puts a job taken earlier back in line, whatever the capacity; observers are not told. */
	public synchronized void enqueue(TransferJob job) {
		// Removed from active first, so a returned piece is never both active and pending.
		active.remove(job);
		pending.addLast(job);
		notifyAll();
	}

	public TransferJob takeNext() throws InterruptedException {
		synchronized (this) {
			// A loop, not an if: after a wake-up the queue may be stopped again or another taker
			// may have emptied it.
			while (!started || pending.isEmpty())
				wait();
			TransferJob head = pending.getFirst();
			TransferJob next = nextPiece(head);
			// The head leaves the line when handed out whole or when splitting drained it;
			// otherwise its rest stays first.
			if (next == head || !head.stillHasWork())
				pending.removeFirst();
			active.add(next);
			return next;
		}
	}

	private TransferJob nextPiece(TransferJob head) {
		if (!head.needsSplit())
			return head;
		long nextSize = head.getNextJobSizeInBytes();
		// An archive is built only if the next item alone fits the limit; a larger item falls
		// through to the threshold check.
		if (autoZipEnabled && head instanceof ListJob && nextSize <= zipFileSizeLimit)
			return nextArchive((ListJob<?>) head);
		// As TransferJob defines it, getSelf is the job itself, which takeNext then removes from
		// the line whole.
		if (nextSize >= fileSizeThreshold)
			return head.getSelf();
		return head;
	}

	private <T> TransferJob nextArchive(ListJob<T> job) {
		Set<T> items = job.getNewSetInstance();
		long archiveSize = 0;
		while (job.stillHasWork()) {
			long size = job.getNextJobSizeInBytes();
			// The first item is always taken, even above the limit. Example: limit 100, sizes 60,
			// 30, 20: the archive holds 60 + 30 = 90, since adding 20 would make 110.
			if (!items.isEmpty() && archiveSize + size > zipFileSizeLimit)
				break;
			archiveSize += size;
			items.add(job.pollFirst());
		}
		// The batch holds only the polled items; the source job keeps the rest.
		ListJob<T> batch = TransferJob.getEmptyClone(job);
		batch.addWork(items);
		return (TransferJob) batch.getPendingZipJob(compression, dataCompression);
	}

	/** An archive job made by hand gets the pool's archive settings, so that a client can be set up for it. */
	private void giveArchiveSettings(TransferJob job) {
		// Settings the caller already gave are kept; only null ones are filled from the pool.
		if (job instanceof ArchivableJob && job instanceof ListJob) {
			ListJob<?> archive = (ListJob<?>) job;
			if (archive.archiveSettings == null)
				archive.archiveSettings = compression;
			if (archive.archiveOptions == null)
				archive.archiveOptions = dataCompression;
		}
	}

	public synchronized void start() {
		started = true;
		notifyAll();
	}

	/** Keeps the pending jobs, but hands out none until started again. */
	public synchronized void stop() {
		// No notifyAll: waiting takers go on waiting until start().
		started = false;
	}

	/** Drops the pending jobs; the active ones are left to finish. */
	public synchronized void clear() {
		// Observers are not told, and reserved slots are left as they are.
		pending.clear();
	}

	public synchronized boolean isEmpty() {
		return pending.isEmpty();
	}

	public synchronized int pendingCount() {
		return pending.size();
	}

	public synchronized Vector<TransferJob> pendingJobs() {
		return new Vector<TransferJob>(pending);
	}

	public synchronized Vector<TransferJob> activeJobs() {
		return new Vector<TransferJob>(active);
	}

	public synchronized int activeCount() {
		return active.size();
	}

	public synchronized void removeActive(TransferJob job) {
		active.remove(job);
	}

	/** The number of jobs accept() would still take. */
	public synchronized int capacity() {
		// Can be negative, since enqueue() adds jobs whatever the capacity.
		return baseCapacity + reservedSlots - pending.size();
	}

	/** Makes room for the jobs a stream is about to push. */
	public synchronized void reserveSlots(int slots) {
		reservedSlots += slots;
	}

	/** Gives back the room reserved for a stream that has ended. */
	public synchronized void releaseSlots(int slots) {
		// Clamped at 0, so releasing more than was reserved never cuts into the base capacity.
		reservedSlots = Math.max(0, reservedSlots - slots);
	}

	public boolean isAutoZipEnabled() {
		return autoZipEnabled;
	}

	public void setAutoZipEnabled(boolean autoZipEnabled) {
		this.autoZipEnabled = autoZipEnabled;
	}

	public long getZipFileSizeLimit() {
		return zipFileSizeLimit;
	}

	public void setZipFileSizeLimit(long zipFileSizeLimit) {
		this.zipFileSizeLimit = zipFileSizeLimit;
	}

	public long fileSizeThreshold() {
		return fileSizeThreshold;
	}

	public void setFileSizeThreshold(long fileSizeThreshold) {
		this.fileSizeThreshold = fileSizeThreshold;
	}
}
