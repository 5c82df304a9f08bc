package unlimited.fc.client.api.multiclient.processor.builtin.post;

import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Set;

import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * Retransfer delta (MultiClientManager.addRetransferDelta): after a job,
 * the transferred files its filter accepts that no longer match their
 * copies on the other side (e.g. files still being written) are pushed
 * again as deltas, as long as the job has been sent fewer than
 * transferRetryDelta times again.
 **************************************************************************/
public class RetransferDeltaPostProcessor extends PostProcessor<Path> {

	private final MultiClientManager manager;
	private final int transferRetryDelta;

	public RetransferDeltaPostProcessor(FileCatalystFileFilter<?> filter, MultiClientManager manager, int transferRetryDelta) {
		super(filter);
		this.manager = manager;
		this.transferRetryDelta = transferRetryDelta;
	}

	@Override
	public String getDisplayName() {
		return "Retransfer Delta";
	}

	@Override
	public void handleTransferJob(TransferJob job, FileTransferMechanism mech) {
		// With transferRetryDelta 3, a job already sent again 3 times is not checked; a value of 0
		// disables the check.
		if (job.getNumOfRetries() >= transferRetryDelta)
			return;
		Set<Object> differing = Sets.newHashSet();
		try {
			for (TransferredFile file : getTransferredFiles(job)) {
				// On cancel, the items found so far are not pushed and no summary is written.
				if (isCancelled())
					return;
				// Unlike the focused delta, every file is compared, with no limit on count, size
				// or time.
				if (!mech.filesMatch(file.local, file.remote, this))
					differing.add(file.item);
			}
			if (!differing.isEmpty())
				pushAgainAsDelta(job, differing, manager);
		} catch (Exception e) {
			// A failure drops everything found so far; fireError sets the status instead.
			fireError(mech, job, e);
			return;
		}
		setStatusMsg(getDisplayName() + ": " + differing.size() + " changed files sent again as deltas.");
	}
}
