package unlimited.fc.client.api.multiclient;

import java.nio.file.Path;
import java.nio.file.Paths;

import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;
import unlimited.fc.client.transfer.cache.CachedWork;

/***************************************************************************
 * Takes the files of a job that failed for good out of the pool's cache
 * (under the same paths FileCacheJobHandler adds them), so that the next
 * transfer sends them again. Without a cache it does nothing.
 **************************************************************************/
public class TransferCacheFileRemover extends JobHandler.Adapter {

	/**
	 * May be null, and then nothing is removed.
	 */
	private final CachedWork cache;

	public TransferCacheFileRemover(CachedWork cache) {
		this.cache = cache;
	}

	@Override
	public void handleJob(UploadJob job, FileTransferMechanism mech) {
		// Each local path is removed as it was given to the job.
		for (Path file : job.getFiles()) {
			remove(file);
		}
	}

	@Override
	public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
		// For an upload-as job, the file type is the local file's path.
		remove(job.getFileType());
	}

	@Override
	public void handleJob(DownloadJob job, FileTransferMechanism mech) {
		for (FileListDataItem item : job.getFiles()) {
			// Downloads are keyed by destination and item name. With destination "/data/in" and
			// item "a.txt", the key is "/data/in/a.txt".
			remove(Paths.get(job.getDestination(), item.getName()));
		}
	}

	@Override
	public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
		// Here the destination is the file itself. A job without a file item removes nothing.
		if (null != job.getFileType()) {
			remove(Paths.get(job.getDestination()));
		}
	}

	private void remove(Path file) {
		// A null path is skipped as well as a missing cache.
		if (null != cache && null != file) {
			cache.remove(file);
		}
	}
}
