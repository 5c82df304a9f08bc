package unlimited.fc.client.api.multiclient;

import java.nio.file.Path;
import java.nio.file.Paths;

import unlimited.core.util.FileUtils;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;
import unlimited.fc.client.transfer.cache.CachedWork;

/***************************************************************************
 * Adds the files of a job that transferred well to the pool's cache, so
 * that the same unchanged files are left out of later jobs: an uploaded
 * file with its own time and size, a downloaded one under its local path
 * with the time and size the listing gave.
 **************************************************************************/
public class FileCacheJobHandler extends JobHandler.Adapter {

	private final CachedWork cache;

	public FileCacheJobHandler(CachedWork cache) {
		this.cache = cache;
	}

	@Override
	public void handleJob(UploadJob job, FileTransferMechanism mech) {
		// Folders among the files are skipped by addUploaded.
		for (Path file : job.getFiles()) {
			addUploaded(file);
		}
	}

	@Override
	public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
		// The single file of an upload-as job, cached like an uploaded file.
		addUploaded(job.getFileType());
	}

	@Override
	public void handleJob(DownloadJob job, FileTransferMechanism mech) {
		for (FileListDataItem item : job.getFiles()) {
			// The local path is the destination plus the item name. For example, destination
			// /data/in with item a.txt gives /data/in/a.txt.
			addDownloaded(item, Paths.get(job.getDestination(), item.getName()));
		}
	}

	@Override
	public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
		// Here the destination is itself the local file path, not a folder to join a name to.
		addDownloaded(job.getFileType(), Paths.get(job.getDestination()));
	}

	private void addUploaded(Path file) {
		// Null and folders are skipped. The time and size are read from the local file now.
		if (null != file && !FileUtils.isDirectory(file)) {
			cache.add(file, FileUtils.lastModified(file), FileUtils.length(file));
		}
	}

	private void addDownloaded(FileListDataItem item, Path local) {
		if (null != item && !item.isDirectory()) {
			// The listing's time and size are stored rather than the local file's, so the entry
			// matches what a later listing reports.
			cache.add(local, item.getModified(), item.getSize());
		}
	}
}
