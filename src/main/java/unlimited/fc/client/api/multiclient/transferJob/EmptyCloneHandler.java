package unlimited.fc.client.api.multiclient.transferJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import unlimited.fc.client.api.FileTransferMechanism;

/***************************************************************************
 * Makes a job of the same kind as the one it visits (an archive job stays
 * an archive job, with its settings), with the same destination, transfer
 * id, flags, client and retries, but with no work.
 **************************************************************************/
class EmptyCloneHandler<T extends TransferJob> implements JobHandler {

	/**
	 * Holds the clone of the last job visited.
	 */
	private TransferJob result = null;

	@SuppressWarnings("unchecked")
	public T getResult() {
		return (T) result;
	}

	/** The work a clone of a list job starts with. */
	protected <F> Set<F> workOf(ListJob<F> job) {
		return job.getNewSetInstance();
	}

	/** The item a clone of an as-job starts with. */
	protected <F> F workOf(TransferAsJob<F> job) {
		return null;
	}

	/** A list of a clone of a remote upload; it must be modifiable. */
	protected List<String> listOf(List<String> files) {
		return new ArrayList<String>();
	}

	@Override
	public void handleJob(DownloadJob job, FileTransferMechanism mech) {
		DownloadJob clone;
		// The archive check comes first because DownloadArchiveJob is also a DownloadJob;
		// otherwise the clone would lose its archive settings.
		if (job instanceof DownloadArchiveJob) {
			clone = new DownloadArchiveJob(workOf(job), job.destination, job.transferUniqueID, job.needsRecurse);
			clone.archiveSettings = job.archiveSettings;
			clone.archiveOptions = job.archiveOptions;
		} else {
			clone = new DownloadJob(workOf(job), job.destination, job.transferUniqueID, job.needsRecurse, job.isProgressive());
		}
		keep(job, clone);
	}

	@Override
	public void handleJob(UploadJob job, FileTransferMechanism mech) {
		UploadJob clone;
		if (job instanceof UploadArchiveJob) {
			clone = new UploadArchiveJob(workOf(job), job.destination, job.transferUniqueID, job.needsRecurse);
			clone.archiveSettings = job.archiveSettings;
			clone.archiveOptions = job.archiveOptions;
		} else {
			clone = new UploadJob(workOf(job), job.destination, job.transferUniqueID, job.needsRecurse, job.isProgressive());
		}
		keep(job, clone);
	}

	@Override
	public void handleJob(RemoteUploadJob job, FileTransferMechanism mech) {
		// The lists are empty here, and CloneHandler copies them instead.
		keep(job, new RemoteUploadJob(job.getDestServer(), listOf(job.getSourceFiles()), listOf(job.getDestFiles())));
	}

	@Override
	public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
		// With workOf giving null, the clone holds no item.
		keep(job, new UploadAsJob(workOf(job), job.destination, job.transferUniqueID, job.isProgressive()));
	}

	@Override
	public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
		keep(job, new DownloadAsJob(workOf(job), job.destination, job.transferUniqueID, job.isProgressive()));
	}

	private void keep(TransferJob source, TransferJob clone) {
		clone.setClientID(source.getClientID());
		// The retry count is rebuilt by calling retried once per retry of the source. The delta
		// flag is copied afterwards, so it ends equal to the source's whatever retried does to it.
		for (int i = 0; i < source.getNumOfRetries(); i++)
			clone.retried(source.isFlaggedForDelta());
		clone.flaggedForDelta = source.flaggedForDelta;
		result = clone;
	}
}
