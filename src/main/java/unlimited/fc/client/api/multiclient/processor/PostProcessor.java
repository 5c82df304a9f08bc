package unlimited.fc.client.api.multiclient.processor;

import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import unlimited.core.util.PathUtils;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

/***************************************************************************
 * A step run on a job after a client has transferred it, on the thread and
 * with the client of that transfer; several clients may finish jobs at
 * once, so the step keeps the set of clients it is working with. T is what
 * the step acts on for each file (the built-in steps: the local Path).
 **************************************************************************/
public abstract class PostProcessor<T> extends Processor {

	/**
	 * A concurrent set, because the threads of several clients add and remove themselves here at
	 * the same time when their jobs finish.
	 */
	private final Set<FileTransferMechanism> workingWith = Sets.newConcurrentHashSet();

	public PostProcessor(FileCatalystFileFilter<?> filter) {
		super(filter);
	}

	public PostProcessor() {
		super();
	}

	@Override
	protected void setIsActive(boolean isActive, FileTransferMechanism mech) {
		// A null mech leaves the set unchanged but is still passed on to Processor.
		if (mech != null) {
			if (isActive)
				workingWith.add(mech);
			else
				workingWith.remove(mech);
		}
		super.setIsActive(isActive, mech);
	}

	/** Whether the step is at work on a job the client transferred. */
	public boolean isWorkingWith(FileTransferMechanism client) {
		// True only between setIsActive(true, client) and setIsActive(false, client) for a
		// non-null client.
		return workingWith.contains(client);
	}

	/***************************************************************************
	 * A file a job transferred: the item of the job it belongs to (the file
	 * itself, or the folder it was sent in), its local path and its path on
	 * the server.
	 **************************************************************************/
	protected static final class TransferredFile {
		public final Object item;
		public final Path local;
		public final String remote;

		TransferredFile(Object item, Path local, String remote) {
			this.item = item;
			this.local = local;
			this.remote = remote;
		}
	}

	/**
	 * The files a finished job transferred. The files in a folder that was
	 * sent recursively are found under the local folder, which mirrors the
	 * remote one after the transfer. A remote upload has none here.
	 */
	protected List<TransferredFile> getTransferredFiles(final TransferJob job) throws IOException {
		final List<TransferredFile> files = new ArrayList<TransferredFile>();
		// A one-slot array, because the anonymous handler cannot assign a local. It keeps the last
		// walk failure so it can be thrown after getHandledBy returns.
		final IOException[] failure = new IOException[1];
		job.getHandledBy(new JobHandler.Adapter() {
			@Override
			public void handleJob(UploadJob upload, FileTransferMechanism mech) {
				for (Path path : upload.getFiles())
					add(path, path, PathUtils.join(upload.getDestination(), path.getFileName().toString()));
			}

			@Override
			public void handleJob(UploadAsJob upload, FileTransferMechanism mech) {
				add(upload.getFileType(), upload.getFileType(), upload.getDestination());
			}

			@Override
			public void handleJob(DownloadJob download, FileTransferMechanism mech) {
				// With no destination, Paths.get("", name) gives a path relative to the process's
				// working directory.
				String folder = download.getDestination() == null ? "" : download.getDestination();
				for (FileListDataItem item : download.getFiles())
					add(item, Paths.get(folder, item.getName()), remotePath(item));
			}

			@Override
			public void handleJob(DownloadAsJob download, FileTransferMechanism mech) {
				add(download.getFileType(), Paths.get(download.getDestination()), remotePath(download.getFileType()));
			}

			private void add(Object item, Path local, String remote) {
				// Anything that is not a directory, including a path that does not exist, is taken
				// as one file. A directory adds nothing unless the job recurses.
				if (!Files.isDirectory(local)) {
					files.add(new TransferredFile(item, local, remote));
				} else if (job.isNeedsRecurse()) {
					try (Stream<Path> walk = Files.walk(local)) {
						walk.filter(Files::isRegularFile).forEach(file -> files.add(new TransferredFile(item, file,
								PathUtils.join(remote, local.relativize(file).toString().replace(File.separatorChar, '/')))));
					} catch (IOException e) {
						failure[0] = e;
					}
				}
			}
		}, null);
		// A walk failure discards every file found so far. The caller gets the exception, not a
		// partial list.
		if (failure[0] != null)
			throw failure[0];
		return files;
	}

	/** The path of a listed item on the server. */
	protected static String remotePath(FileListDataItem item) {
		// The server's real path wins. The bare name is used only when the real path is empty.
		return PathUtils.isNotEmpty(item.getRealPath()) ? item.getRealPath() : item.getName();
	}

	/** Pushes the given items of the job again, as a retry flagged to be sent as deltas. */
	@SuppressWarnings("unchecked")
	protected void pushAgainAsDelta(TransferJob job, Set<Object> items, MultiClientManager manager) throws IOException {
		// An empty clone carries the job's settings but only the given items. The cast fails for a
		// job that is not a FileTypeJob.
		TransferJob again = TransferJob.getEmptyClone(job);
		((TransferJob.FileTypeJob<Object>) again).addWork(items);
		again.retried(true);
		// Pushed with no processing, so the retry is not filtered and pre-processed a second time.
		manager.pushJobNoProcessing(again);
	}
}
