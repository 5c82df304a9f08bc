package unlimited.fc.client.api.multiclient.transferJob;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Set;

import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;

/***************************************************************************
 * Moves the work a filter accepts out of the job it visits into value:
 * a list job keeps the items the filter rejects, an as-job whose item is
 * accepted is left empty (value is null when the item is rejected), and a
 * remote upload, whose items the filter cannot judge, hands over all of
 * its work.
 **************************************************************************/
class FilterHandler<T> implements JobHandler {

	T value;
	private final FileCatalystFileFilter<?> filter;

	FilterHandler(T value, FileCatalystFileFilter<?> filter) {
		this.value = value;
		this.filter = filter;
	}

	/**
	 * Only a Path, a File or a FileListDataItem is judged by the filter; any other value, null
	 * included, is rejected.
	 */
	boolean accepts(Object item) {
		if (item instanceof Path)
			return filter.acceptPath((Path) item);
		if (item instanceof File)
			return filter.accept((File) item);
		if (item instanceof FileListDataItem)
			return filter.accept((FileListDataItem) item);
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleJob(DownloadJob job, FileTransferMechanism mech) {
		// Unchecked: value must be a set of this job's item type, or the stream over it fails
		// inside applyFilterHandler.
		job.applyFilterHandler((FilterHandler<Set<FileListDataItem>>) this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleJob(UploadJob job, FileTransferMechanism mech) {
		job.applyFilterHandler((FilterHandler<Set<Path>>) this);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void handleJob(RemoteUploadJob job, FileTransferMechanism mech) {
		// The job gets new empty lists rather than cleared ones, so the lists handed over in value
		// stay filled and the job's lists are never null.
		RemoteUploadJob.RemoteUploadFileType empty = new RemoteUploadJob.RemoteUploadFileType();
		empty.sourceFiles = new ArrayList<String>();
		empty.destFiles = new ArrayList<String>();
		value = (T) job.fileType;
		job.fileType = empty;
	}

	@Override
	public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
		filterAsJob(job);
	}

	@Override
	public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
		filterAsJob(job);
	}

	private void filterAsJob(TransferAsJob<?> job) {
		// What is judged is value, the item the caller passed, not the job's own item; on
		// acceptance value is kept and the job is emptied.
		if (accepts(value))
			job.clearWork();
		else
			value = null;
	}
}
