package unlimited.fc.client.api.multiclient.processor.sizecheck.builtin;

import java.nio.file.Files;
import java.nio.file.Path;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * Delete after transfer, for a pool: once a job is through (and verified,
 * this step runs last), the source of each transferred file is deleted -
 * the local file after an upload, the remote one after a download or a
 * server-to-server upload. Folders are left to the manager
 * (initDeleteAfterTransfer).
 **************************************************************************/
public class DeleteAfterProcessor extends PostProcessor<Path> {

	/** Built inside the ProcessManager, while the manager is still being built: it calls nothing on it. */
	public DeleteAfterProcessor(MultiClientManager manager) {
		super();
	}

	@Override
	public String getDisplayName() {
		return "Delete After Transfer";
	}

	@Override
	public void handleTransferJob(TransferJob job, FileTransferMechanism mech) {
		int deleted = 0;
		try {
			// The sources of a server-to-server upload are on the server and are deleted through
			// the mechanism. This loop does not check for cancel.
			if (job instanceof RemoteUploadJob) {
				for (String source : ((RemoteUploadJob) job).getSourceFiles()) {
					mech.delete(source);
					deleted++;
				}
			} else {
				for (TransferredFile file : getTransferredFiles(job)) {
					// A cancel stops before the next delete and sets no status message.
					if (isCancelled())
						return;
					// An upload deletes its local source; a local file already gone is not an
					// error.
					if (job.isUpload())
						Files.deleteIfExists(file.local);
					else
						mech.delete(file.remote);
					deleted++;
				}
			}
		} catch (Exception e) {
			fireError(mech, job, e);
			return;
		}
		setStatusMsg(getDisplayName() + ": " + deleted + " files deleted.");
	}
}
