/*
 * Decides which files of a transfer job have stopped changing size between successive
 * measurements, and builds a new job holding just those. As a JobHandler, each handleJob call
 * measures the job's files (local length for upload paths, size reported by the mechanism for
 * download items), compares them with the sizes cached in pathSizes or itemSizes, and leaves the
 * result in lastJob for getLastJob. runWithTracker seeds the caches before the first check. The
 * work sets and caches persist across calls, so files still growing are measured again on the next
 * call. Only the two size maps are concurrent; the work sets and currentJob are plain fields.
 */
package unlimited.fc.client.api.multiclient.processor.sizecheck;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unlimited.core.util.FileUtils;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.ListJob;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferAsJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

public class FileSizeJobHandler implements JobHandler {
	/**
	 * When true, finishJob does not call removeRepeatWorkFrom on the original job.
	 */
	boolean keepRepeatWork = false;

	public FileSizeJobHandler(boolean passThroughRepeats) {
		keepRepeatWork = passThroughRepeats;
	}

	public FileSizeJobHandler() {
		this(false);
	}

	/**
	 * Files seen in any list job so far that have not yet been found stable; they build up across
	 * handleJob calls and leave only when a check finds their size unchanged.
	 */
	Set<Path> pathWork = new HashSet<Path>();
	Set<FileListDataItem> itemWork = new HashSet<FileListDataItem>();

	List<String> pendingStrings = new ArrayList<String>();

	/**
	 * Last measured size per file; an entry is removed once the file is found stable, so a later
	 * check of the same file treats it as new.
	 */
	ConcurrentHashMap<Path, Long> pathSizes = new ConcurrentHashMap<Path, Long>();
	ConcurrentHashMap<FileListDataItem, Long> itemSizes = new ConcurrentHashMap<FileListDataItem, Long>();

	/**
	 * The adding updater records current sizes and is the one runWithTracker uses; the removing
	 * updater drops cache entries.
	 */
	final SizeCacheUpdater addingUpdater = createAddingUpdater(), removingUpdater = createRemovingUpdater();

	/**
	 * currentJob is the result built during one handleJob call; finishJob moves it to lastJob and
	 * nulls it, so each call starts from a fresh clone.
	 */
	private TransferJob currentJob, lastJob;

	public boolean hasTrackedFiles() {
		return !pathSizes.isEmpty() || !itemSizes.isEmpty();
	}

	@Override
	public void handleJob(DownloadJob downloadJob, FileTransferMechanism mechanism) {
		// Download items accumulate in itemWork; a new set for each call collects the ones found
		// stable.
		processListJob(newListJobContext(mechanism, downloadJob, itemWork, new HashSet<>(), new ItemSizeDetector()));
	}

	@Override
	public void handleJob(UploadJob uploadJob, FileTransferMechanism mechanism) {
		processListJob(newListJobContext(mechanism, uploadJob, pathWork, new HashSet<>(), new PathSizeDetector()));
	}

	@Override
	public void handleJob(RemoteUploadJob uploadJob, FileTransferMechanism mechanism) {
		// N/A
	}

	@Override
	public void handleJob(DownloadAsJob asJob, FileTransferMechanism mechanism) {
		prepareAsJob(newAsJobContext(mechanism, asJob, new ItemSizeDetector()));
	}

	@Override
	public void handleJob(UploadAsJob asJob, FileTransferMechanism mechanism) {
		prepareAsJob(newAsJobContext(mechanism, asJob, new PathSizeDetector()));
	}

	private <FileType> void prepareAsJob(AsJobContext<FileType> asContext) {
		// A job in progress is reused only if it is an as-job; otherwise the result starts as an
		// empty clone of the incoming job.
		if ((currentJob == null) || !(currentJob instanceof TransferAsJob)) {
			currentJob = TransferJob.getEmptyClone(asContext.asJob);
		}
		FileType fileItem = asContext.asJob.getFileType();
		// The single file is set on the result only when stable; a growing file leaves the clone
		// as getEmptyClone produced it.
		if (!asContext.detector.sizeChanged(asContext.mechanism, fileItem)) {
			((TransferAsJob) currentJob).setFileType(fileItem);
		}
		finishJob(asContext.asJob);
	}

	/**
	 * Order matters: files are merged into the persistent work set first, so files from earlier
	 * calls that are still growing are measured again, then the stable ones are moved out and
	 * added to the result.
	 */
	private <FileType> void processListJob(ListJobContext<FileType> listContext) {
		collectFiles(listContext);
		addWorkToJob(listContext.listJob, splitUnchanged(listContext));
		finishJob(listContext.listJob);
	}

	private void finishJob(TransferJob originalJob) {
		if (!keepRepeatWork) {
			currentJob.removeRepeatWorkFrom(originalJob);
		}
		lastJob = currentJob;
		currentJob = null;
	}

	@SuppressWarnings("unchecked")
	private <FileType> void collectFiles(ListJobContext<FileType> listContext) {
		for (FileType file : listContext.listJob.getFileSetCopy()) {
			if (!listContext.workSet.contains(file)) {
				listContext.workSet.add(file);
			}
		}
	}

	// Moves files whose size no longer changes from the work set into the unchanged set
	@SuppressWarnings("unchecked")
	private <FileType> Set<FileType> splitUnchanged(ListJobContext<FileType> listContext) {
		// Iterates a copy because the loop removes from workSet, and removing while iterating the
		// set itself would throw ConcurrentModificationException.
		for (FileType file : new ArrayList<FileType>(listContext.workSet)) {
			if (!listContext.detector.sizeChanged(listContext.mechanism, file)) {
				listContext.workSet.remove(file);
				listContext.unchangedSet.add(file);
			}
		}
		return listContext.unchangedSet;
	}

	@SuppressWarnings("unchecked")
	private <FileType> void addWorkToJob(ListJob<FileType> listJob, Set<FileType> itemSet) {
		if ((currentJob == null) || !(currentJob instanceof ListJob)) {
			currentJob = TransferJob.getEmptyClone(listJob);
		}
		// An empty set means nothing is stable yet, so the clone gets no work.
		if (!itemSet.isEmpty()) {
			((ListJob) currentJob).addWork(itemSet);
		}
	}

	private <FileType> AsJobContext<FileType> newAsJobContext(FileTransferMechanism mechanism, TransferAsJob<FileType> asJob,
			SizeChangeDetector<FileType> detector) {
		return new AsJobContext<FileType>(mechanism, asJob, detector);
	}

	private <FileType> ListJobContext<FileType> newListJobContext(FileTransferMechanism mechanism, ListJob<FileType> listJob, Set<FileType> addWorkToList,
			Set<FileType> addUnchangedToList, SizeChangeDetector<FileType> detector) {
		return new ListJobContext<FileType>(mechanism, listJob, addWorkToList, addUnchangedToList, detector);
	}

	protected void recordPathSize(Path itemPath) {
		// Uses the same FileUtils.length call that PathSizeDetector measures with, so the baseline
		// and later checks compare like with like.
		pathSizes.put(itemPath, FileUtils.length(itemPath, false));
	}

	protected void recordItemSize(FileListDataItem dataItem) {
		// The baseline for a download item is the listing's stored size, while later checks ask
		// the mechanism, so a file is stable on its first check only if the two agree.
		itemSizes.put(dataItem, dataItem.getSize());
	}

	protected void forgetPath(Path itemPath) {
		pathSizes.remove(itemPath);
	}

	protected void forgetItem(FileListDataItem dataItem) {
		itemSizes.remove(dataItem);
	}

	public TransferJob getLastJob() {
		return lastJob;
	}

	public void runWithTracker(TransferJob j) {
		// A null mechanism is enough here because the updaters only read each job's file set and
		// never use the mechanism.
		j.getHandledBy(addingUpdater, null);
	}

	private SizeCacheUpdater createAddingUpdater() {
		return new SizeCacheUpdater() {

			@Override
			public void updatePath(Path itemPath) {
				recordPathSize(itemPath);
			}

			@Override
			public void updateItem(FileListDataItem dataItem) {
				recordItemSize(dataItem);
			}

		};
	}

	private SizeCacheUpdater createRemovingUpdater() {
		return new SizeCacheUpdater() {

			@Override
			public void updatePath(Path itemPath) {
				forgetPath(itemPath);
			}

			@Override
			public void updateItem(FileListDataItem dataItem) {
				forgetItem(dataItem);
			}

		};
	}

	/**
	 * Visits a job and applies updatePath to each upload path or updateItem to each download item,
	 * for list jobs and single-file jobs alike.
	 */
	public abstract class SizeCacheUpdater extends Adapter {

		abstract public void updatePath(Path p);

		abstract public void updateItem(FileListDataItem f);

		@Override
		public void handleJob(UploadJob uploadJob, FileTransferMechanism mechanism) {
			for (Path itemPath : uploadJob.getFileSetCopy()) {
				updatePath(itemPath);
			}

		}

		@Override
		public void handleJob(UploadAsJob asJob, FileTransferMechanism mechanism) {
			updatePath(asJob.getFileType());
		}

		@Override
		public void handleJob(DownloadJob downloadJob, FileTransferMechanism mechanism) {
			for (FileListDataItem dataItem : downloadJob.getFileSetCopy()) {
				updateItem(dataItem);
			}
		}

		@Override
		public void handleJob(DownloadAsJob asJob, FileTransferMechanism mechanism) {
			updateItem(asJob.getFileType());
		}

	}

	abstract protected class SizeChangeDetector<FileType> {

		protected boolean sizeChanged(FileTransferMechanism mechanism, FileType item) {
			boolean sizeChanged = false;
			// Directories are never measured and always count as unchanged.
			if (!FileUtils.isDirectory(item)) {
				Map<FileType, Long> sizeMap = getSizes();
				// currentSize starts at the cached size, or 0 when none is cached, so a failed
				// measure keeps the old value.
				Long previousSize = sizeMap.get(item), currentSize = previousSize != null ? previousSize.longValue() : 0;
				try {
					currentSize = measure(mechanism, item);
				} catch (Exception ignoreChange) {
				}
				// Example: baseline 100, a check measures 150, so it changed and the cache holds
				// 150; the next check measures 150, so the entry is removed and the file is
				// reported stable. With no cached size and a failing measure, 0 differs from null,
				// so the file counts as changed and 0 is cached.
				sizeChanged = !currentSize.equals(previousSize);
				if (sizeChanged) {
					sizeMap.put(item, currentSize);
				} else {
					// Once the entry is forgotten, the next measurement of this file compares
					// against null and counts as a change.
					sizeMap.remove(item);
				}
			}
			return sizeChanged;
		}

		abstract Map<FileType, Long> getSizes();

		abstract Long measure(FileTransferMechanism mechanism, FileType item) throws Exception;

	}

	protected class PathSizeDetector extends SizeChangeDetector<Path> {

		protected PathSizeDetector() {
			super();
		}

		@Override
		Map<Path, Long> getSizes() {
			return pathSizes;
		}

		@Override
		Long measure(FileTransferMechanism mechanism, Path item) throws Exception {
			return FileUtils.length(item, false);
		}
	}

	protected class ItemSizeDetector extends SizeChangeDetector<FileListDataItem> {

		protected ItemSizeDetector() {
			super();
		}

		@Override
		Map<FileListDataItem, Long> getSizes() {
			return itemSizes;
		}

		@Override
		Long measure(FileTransferMechanism mechanism, FileListDataItem listItem) throws Exception {
			// Asks the mechanism for the size at the item's real path instead of using the
			// listing's stored size.
			return mechanism.size(listItem.getRealPath(), true);
		}
	}

	/**
	 * Bundles what one handleJob call needs: the mechanism for reaching the files and the detector
	 * for their size changes.
	 */
	protected class MechanismContext<FileType> {
		SizeChangeDetector<FileType> detector;
		FileTransferMechanism mechanism;

		public MechanismContext(FileTransferMechanism mechanism, SizeChangeDetector<FileType> detector) {
			super();
			this.detector = detector;
			this.mechanism = mechanism;
		}
	}

	protected class AsJobContext<FileType> extends MechanismContext<FileType> {
		TransferAsJob<FileType> asJob;

		public AsJobContext(FileTransferMechanism mechanism, TransferAsJob<FileType> asJob, SizeChangeDetector<FileType> detector) {
			super(mechanism, detector);
			this.asJob = asJob;
		}

	}

	protected class ListJobContext<FileType> extends MechanismContext<FileType> {
		ListJob<FileType> listJob;
		/**
		 * workSet is the handler's persistent set, while unchangedSet is new for each call and
		 * becomes the work added to the result.
		 */
		Set<FileType> workSet, unchangedSet;

		public ListJobContext(FileTransferMechanism mechanism, ListJob<FileType> listJob, Set<FileType> itemWork, Set<FileType> unchangedItems,
				SizeChangeDetector<FileType> detector) {
			super(mechanism, detector);
			this.listJob = listJob;
			this.workSet = itemWork;
			this.unchangedSet = unchangedItems;
		}

	}

}
