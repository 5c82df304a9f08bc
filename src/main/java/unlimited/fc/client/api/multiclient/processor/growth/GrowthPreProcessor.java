/*
 * Holds each incoming transfer job back until its files stop growing. handleTransferJob wraps the
 * job in a GrowthTask, whose constructor records baseline sizes through a FileSizeJobHandler, and
 * schedules it on a one-thread executor every delayMillis. Each run re-measures the files, pushes
 * the ones whose size held steady to the manager as a new job, and reports the rest as still
 * growing. A task leaves activeTasks, which drives isActive, once its job has no work left or the
 * processor is cancelled due to error.
 */
package unlimited.fc.client.api.multiclient.processor.growth;

import com.google.common.collect.Sets;

import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.PathUtils;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.PreProcessor;
import unlimited.fc.client.api.multiclient.processor.sizecheck.FileSizeJobHandler;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

public class GrowthPreProcessor extends PreProcessor {
	final MultiClientManager manager;
	final long delayMillis;
	/**
	 * Tasks still polling, guarded by the set's own monitor; the same lock keeps a push to the
	 * manager apart from the base shutdown.
	 */
	private final Set<GrowthTask> activeTasks = Sets.newHashSet();
	/**
	 * A single worker thread, so checks for all jobs run one at a time; resetExecutor replaces it
	 * rather than reusing it.
	 */
	private ScheduledThreadPoolExecutor executor = null;

	public GrowthPreProcessor(FileCatalystFileFilter f, MultiClientManager mgr, long delay) {
		super(f, false);
		manager = mgr;
		delayMillis = delay;
		resetExecutor();
	}

	// waits for the old executor holding no lock: its running task still takes this (setStatusMsg) and activeTasks
	private void resetExecutor() {
		ScheduledThreadPoolExecutor old;
		synchronized (this) {
			old = executor;
			executor = new ScheduledThreadPoolExecutor(1);
		}
		if (old != null) {
			// shutdownNow interrupts a running check and drops every scheduled repeat, so all
			// pending tasks are abandoned and the set is cleared to match.
			old.shutdownNow();
			try {
				old.awaitTermination(20, TimeUnit.SECONDS);
			} catch (InterruptedException ignore) {
				Thread.currentThread().interrupt();
			}
			synchronized (activeTasks) {
				activeTasks.clear();
			}
		}
	}

	@Override
	public void shutdown(boolean retainForFinalFlush) {
		synchronized (activeTasks) {
			super.shutdown(retainForFinalFlush);
		}
		// Only a shutdown retained for a final flush drops the pending tasks and installs a fresh
		// executor for later jobs.
		if (retainForFinalFlush)
			resetExecutor();
	}

	@Override
	public boolean isActive() {
		synchronized (activeTasks) {
			return !activeTasks.isEmpty();
		}
	}

	/**
	 * Activity comes from activeTasks in isActive, so the flag the base class would set is not
	 * kept here.
	 */
	@Override
	protected void setIsActive(boolean b, FileTransferMechanism usingMechanism) {
		// no-op
	}

	@Override
	public String getDisplayName() {
		return "Transfer Files After Growth";
	}

	String growingMessage(TransferJob j) {
		StringBuilder msg = new StringBuilder(getDefaultStatusMsg(manager, j)).append(" Files are still growing, will not be transferred.");
		return msg.toString();
	}

	@Override
	public synchronized void handleTransferJob(final TransferJob j, FileTransferMechanism usingMechanism) {
		synchronized (activeTasks) {
			// Constructing the task records each file's size now, and the first comparison comes
			// one delay later: with delayMillis 5000, the first check runs after 5 s and each
			// later check 5 s after the previous one ends.
			final GrowthTask task = new GrowthTask(j);
			task.setFuture(executor.scheduleWithFixedDelay(task, delayMillis, delayMillis, TimeUnit.MILLISECONDS));
			activeTasks.add(task);
		}
	}

	private class GrowthTask implements Runnable {
		final TransferJob job;
		final FileSizeJobHandler handler;
		ScheduledFuture<?> future = null;

		public GrowthTask(TransferJob j) {
			job = j;
			handler = new FileSizeJobHandler();
			handler.runWithTracker(job);
		}

		@Override
		public void run() {
			// Exception and Error are both caught because a throw escaping a fixed-delay task
			// would suppress all its later runs.
			try {
				if (job.stillHasWork() && !isCancelledDueToError())
					checkGrowth();
			} catch (Exception | Error e) {
				ExceptionMessages.record(e);
				e.printStackTrace();
				setStatusMsg("Error executing asynch work due to " + ExceptionMessages.getMessage(e));
			} finally {
				// Re-checked after the work, since handling the job can leave it with no work;
				// cancelling the future is what stops the repeats.
				if (!job.stillHasWork() || isCancelledDueToError()) {
					synchronized (activeTasks) {
						activeTasks.remove(this);
					}
					future.cancel(true);
				}
			}
		}

		protected void checkGrowth() {
			try {
				setStatusMsg(PathUtils.concat(new Object[] { "Checking ", job.size(), " files for file growth ..." }));
				job.getHandledBy(handler, manager);
				// After the handler visits the job, lastJob holds only the files whose size
				// matched their previous measurement.
				TransferJob growingJob = handler.getLastJob();
				if (growingJob.stillHasWork()) {
					setStatusMsg(PathUtils.concat(new Object[] { growingJob.size(), " files being transferred ..." }));
					synchronized (activeTasks) {
						// Re-checked under the same lock the shutdown holds, so the check and the
						// push cannot be split by it.
						if (!isCancelledDueToError()) {
							manager.pushJobNoProcessing(growingJob);
						}
					}
				} else {
					setStatusMsg(growingMessage(job));
				}
			} catch (Exception commErr) {
				fireError(manager, job, commErr);
			}
		}

		public void setFuture(ScheduledFuture<?> future) {
			this.future = future;
		}
	}

}
