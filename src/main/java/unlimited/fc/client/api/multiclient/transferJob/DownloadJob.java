/*
 * Downloads several remote items into a local folder. Its size is the sum of the sizes in the
 * listing, and cached items are pruned by looking up the cache entry at destination joined with
 * each item's name. getSelf peels off one item per call as a new DownloadJob while more than one
 * remains. getPendingZipJob copies the set into a DownloadArchiveJob, which is never split.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import unlimited.core.util.PathUtils;
import unlimited.core.util.SetUtils;
import unlimited.fc.cache.entry.CacheEntry;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.com.ArchiveSettings;

/***************************************************************************
 * Downloads a set of remote items (as listed by the server) into the local
 * folder given as destination.
 **************************************************************************/
public class DownloadJob extends ListJob<FileListDataItem> {

	public DownloadJob(TransferJob.FileTypeJob<FileListDataItem> ftj) {
		super(ftj);
	}

	public DownloadJob(FileListData files, String destination, String transferUniqueID, boolean needsRecurse, boolean progressive) {
		this(SetUtils.asSet(files), destination, transferUniqueID, needsRecurse, progressive);
	}

	public DownloadJob(Set<FileListDataItem> files, String destination, String transferUniqueID, boolean needsRecurse, boolean progressive) {
		super(files, destination, transferUniqueID, needsRecurse, progressive);
	}

	@Override
	public void getHandledBy(JobHandler handler, FileTransferMechanism ftm) {
		handler.handleJob(this, ftm);
	}

	@Override
	public ArchivableJob getPendingZipJob(ArchiveSettings as, ArchiveSettings opts) {
		DownloadArchiveJob da = new DownloadArchiveJob(getFileSetCopy(), destination, transferUniqueID, needsRecurse);
		da.archiveSettings = as;
		da.archiveOptions = opts;
		return da;
	}

	@Override
	protected TransferJob getSelf() {
		// While fileCount is above 1, a new job with the same destination, id, recurse and
		// progressive settings is built from the one-item set takeOneAsSet gives; otherwise the
		// job returns itself.
		if (fileCount > 1) {
			Set<FileListDataItem> next = takeOneAsSet();
			return new DownloadJob(next, destination, transferUniqueID, needsRecurse, isProgressive());
		} else {
			return this;
		}
	}

	/** The sizes the listing gave; remote folders are not walked. */
	@Override
	protected long computeSize(Set<FileListDataItem> files) {
		long totalSize = 0;
		// The sum is taken under the set's own lock, so other code that locks it cannot change it
		// mid-walk; an empty set gives 0.
		synchronized (files) {
			for (FileListDataItem item : files)
				totalSize += item.getSize();
		}
		return totalSize;
	}

	/** Drops the items whose local copy the cache holds with the listed time and size. */
	@Override
	void discardCachedWork(CachedWork cw) {
		// The loop walks a Vector copy because removeOne changes the live set during the loop.
		for (FileListDataItem item : new Vector<>(getFiles())) {
			// The local path is destination joined with the listed name, e.g. "dl" and "x/y.bin"
			// give dl/x/y.bin.
			Path local = Paths.get(destination, item.getName());
			if (cw.hasEntry(local)) {
				CacheEntry ce = cw.getEntry(local);
				// The item is dropped only when both the time and the size agree with the cache
				// entry.
				if (ce.matchesLastModified(item.getModified()) && ce.getSize() == item.getSize()) {
					removeOne(item);
				}
			}
		}
	}

	@Override
	public Set<FileListDataItem> getNewSetInstance() {
		return SetUtils.newSet();
	}

	@Override
	protected boolean isSameKind(TransferJob other) {
		// Any DownloadJob counts, including a DownloadArchiveJob, since it is a subclass.
		return other instanceof DownloadJob;
	}

	@Override
	public List<FileListDataItem> getNewListInstance() {
		return new FileListData();
	}

	@Override
	public TransferAsJob<FileListDataItem> getAsJobEquivalent(FileListDataItem source, String relativeDest) {
		if (!relativeDest.endsWith("/")) relativeDest += "/";

		return TransferJobUtil.downloadAs(source, relativeDest + PathUtils.getFileName(source.getName()), null, isProgressive());
	}

	@Override
	public boolean isUpload() {
		return false;
	}
}
