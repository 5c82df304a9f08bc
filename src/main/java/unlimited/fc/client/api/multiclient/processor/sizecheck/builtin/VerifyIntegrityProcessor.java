package unlimited.fc.client.api.multiclient.processor.sizecheck.builtin;

import java.nio.file.Path;

import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.com.FCException;

/***************************************************************************
 * Verify modes 4 and 5 of a pool: after a transfer, the client that made
 * it compares each transferred file with its copy on the other side. A
 * file that differs is reported as an error and makes the job fail with
 * FAILED_INTEGRITY_CHECK, which the manager retries.
 **************************************************************************/
public class VerifyIntegrityProcessor extends PostProcessor<Path> {

	/** Built inside the ProcessManager, while the manager is still being built: it calls nothing on it. */
	public VerifyIntegrityProcessor(MultiClientManager manager) {
		super();
	}

	@Override
	public String getDisplayName() {
		return "Verify Integrity";
	}

	@Override
	public void handleTransferJob(TransferJob job, FileTransferMechanism mech) {
		int checked = 0, failed = 0;
		try {
			for (TransferredFile file : getTransferredFiles(job)) {
				if (isCancelled())
					return;
				checked++;
				// A mismatch is reported and the loop goes on, so every file is compared.
				if (!mech.filesMatch(file.local, file.remote, this)) {
					failed++;
					fireError(mech, job, new FCException(file.local + " does not match " + file.remote));
				}
			}
		} catch (Exception e) {
			fireError(mech, job, e);
			return;
		}
		// One mismatched file is enough to fail the whole job.
		if (failed > 0)
			errorCodes.add(ErrorCodes.FAILED_INTEGRITY_CHECK);
		else
			setStatusMsg(getDisplayName() + ": " + checked + " files match.");
	}
}
