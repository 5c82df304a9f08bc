/*
 * Builds the download that DownloadJob and DownloadAsJob return from getPendingZipJob, where the
 * archive settings and options are set on it after construction, so its items stay together.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.util.Set;

import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;

/***************************************************************************
 * A download whose items come as one archive; it is never split.
 **************************************************************************/
public class DownloadArchiveJob extends DownloadJob implements ArchivableJob {

	public DownloadArchiveJob(FileListData files, String destination, String transferUniqueID, boolean needsRecurse) {
		// Both constructors pass progressive as false, whatever the source job used.
		super(files, destination, transferUniqueID, needsRecurse, false);
	}

	public DownloadArchiveJob(Set<FileListDataItem> set, String destination, String transferUniqueID, boolean needsRecurse) {
		super(set, destination, transferUniqueID, needsRecurse, false);
	}

	@Override
	public boolean needsSplit() {
		return false;
	}

	/**
	 * Returns the whole job every time, unlike DownloadJob.getSelf, which peels off one item while
	 * more remain.
	 */
	@Override
	protected TransferJob getSelf() {
		return this;
	}
}
