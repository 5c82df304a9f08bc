/*
 * Downloads one remote item whose destination is the full local target path, not a folder. The job
 * visits a JobHandler through getHandledBy and drops its item when the local cache already holds
 * an identical copy. It can be turned into a DownloadArchiveJob that carries archive settings, or
 * asked for the single-item equivalent of an item under a relative destination.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import unlimited.core.util.PathUtils;
import unlimited.fc.cache.entry.CacheEntry;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.com.ArchiveSettings;

/***************************************************************************
 * Downloads one remote item to an exact local path (the destination).
 **************************************************************************/
public class DownloadAsJob extends TransferAsJob<FileListDataItem> {

	public DownloadAsJob(FileListDataItem fileType, String destination, String transferUniqueID, boolean progressive) {
		super(fileType, destination, transferUniqueID, progressive);
	}

	@Override
	public void getHandledBy(JobHandler handler, FileTransferMechanism ftm) {
		handler.handleJob(this, ftm);
	}

	/** Drops the item when the cache holds its local copy with the listed time and size. */
	@Override
	public void removeCachedWork(CachedWork cachedWork) {
		Path local = Paths.get(destination);
		// Clearing fileType removes the job's only item; the null checks let a missing cache or a
		// second call pass without failing.
		if (cachedWork != null && fileType != null && cachedWork.hasEntry(local)) {
			CacheEntry ce = cachedWork.getEntry(local);
			// Both the modification time and the size must match, e.g. a cached 100-byte copy
			// against a listed 120 bytes keeps the item.
			if (ce.matchesLastModified(fileType.getModified()) && ce.getSize() == fileType.getSize()) {
				fileType = null;
			}
		}
	}

	@Override
	public ArchivableJob getPendingZipJob(ArchiveSettings as, ArchiveSettings opts) {
		DownloadArchiveJob da = new DownloadArchiveJob(getFilesSet(), destination, transferUniqueID, isNeedsRecurse());
		da.archiveSettings = as;
		da.archiveOptions = opts;
		return da;
	}

	@Override
	public List<FileListDataItem> getNewListInstance() {
		return new FileListData();
	}

	@Override
	public TransferAsJob<FileListDataItem> getAsJobEquivalent(FileListDataItem source, String relativeDest) {
		// The slash makes the source's name join as a child, so "out" becomes "out/" before the
		// name from PathUtils.getFileName is appended.
		if (!relativeDest.endsWith("/")) relativeDest += "/";

		return TransferJobUtil.downloadAs(source, relativeDest + PathUtils.getFileName(source.getName()), null, isProgressive());
	}

	@Override
	public boolean isUpload() {
		return false;
	}
}
