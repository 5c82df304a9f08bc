package unlimited.fc.client.api.multiclient.processor.builtin.post;

import com.google.common.collect.Sets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * Focused delta (MultiClientManager.addFocusedDelta): after a job, the
 * transferred files its filter accepts are compared with their copies on
 * the other side, at most maxFiles files of at most maxSize bytes each,
 * for at most maxTime ms; the items with a file that differs are pushed
 * once more, flagged to be sent as deltas. A job that was already sent as
 * deltas is not checked again.
 **************************************************************************/
public class FocusedDeltaPostProcessor extends PostProcessor<Path> {

	/**
	 * Checks run only until a limit is hit: maxFiles compared files, maxSize bytes per file, or
	 * maxTime ms in total.
	 */
	private final MultiClientManager manager;
	private final int maxFiles;
	private final long maxSize;
	private final long maxTime;

	public FocusedDeltaPostProcessor(FileCatalystFileFilter<?> filter, MultiClientManager manager, int maxFiles, long maxSize, long maxTime) {
		super(filter);
		this.manager = manager;
		this.maxFiles = maxFiles;
		this.maxSize = maxSize;
		this.maxTime = maxTime;
	}

	@Override
	public String getDisplayName() {
		return "Focused Delta";
	}

	@Override
	public void handleTransferJob(TransferJob job, FileTransferMechanism mech) {
		// Skipping jobs already sent as deltas keeps a resend from being checked and pushed again
		// without end.
		if (job.isFlaggedForDelta())
			return;
		// The deadline is tested only between files. With maxTime 5000, no new comparison starts
		// after 5 s, but one that is running can go past it.
		long deadline = System.currentTimeMillis() + maxTime;
		int checked = 0;
		Set<Object> differing = Sets.newHashSet();
		try {
			for (TransferredFile file : getTransferredFiles(job)) {
				if (checked >= maxFiles || System.currentTimeMillis() > deadline || isCancelled())
					break;
				// Oversized files are skipped without counting toward maxFiles.
				if (Files.size(file.local) > maxSize)
					continue;
				checked++;
				if (!mech.filesMatch(file.local, file.remote, this))
					differing.add(file.item);
			}
			if (!differing.isEmpty())
				pushAgainAsDelta(job, differing, manager);
		} catch (Exception e) {
			// If any file fails, nothing found so far is pushed and no summary is written.
			fireError(mech, job, e);
			return;
		}
		setStatusMsg(getDisplayName() + ": " + checked + " files checked, " + differing.size() + " sent again as deltas.");
	}
}
