package unlimited.fc.client.api.multiclient.transferJob;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.LinkedList;

import unlimited.core.util.FileUtils;
import unlimited.core.util.PathUtils;
import unlimited.core.util.tuple.Pair;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferMechanismData;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * Expands the folders of a job: walks each folder item (all the folders
 * below it too when the job recurses) - the local tree for an upload, the
 * remote one through the mechanism for a download - and collects the
 * folders, each parent before its children, so that they can be removed
 * deepest first once the transfer has emptied them (delete after
 * transfer). A folder that cannot be read is logged and its subfolders
 * are left out. A server-to-server upload has no folders on this side.
 **************************************************************************/
public class ExpandJobHandler<T> extends JobHandler.Adapter {

	private final FileTransferMechanism mech;
	/**
	 * The list keeps walk order and the set drops duplicates: collect appends a folder only the
	 * first time it is seen.
	 */
	private final LinkedList<T> orderedDirectories = new LinkedList<T>();
	private final HashSet<T> directories = new HashSet<T>();

	private ExpandJobHandler(FileTransferMechanism mech) {
		this.mech = mech;
	}

	/**
	 * @param mech lists the remote folders of a download
	 * @param data the settings of the manager the job runs in; the walk needs none of them
	 */
	public static <T> ExpandJobHandler<T> instanceOf(TransferJob.FileTypeJob<T> job, FileTransferMechanism mech, TransferMechanismData data) {
		// The walk runs here, before the handler is returned.
		ExpandJobHandler<T> handler = new ExpandJobHandler<T>(mech);
		job.getHandledBy(handler, mech);
		return handler;
	}

	/** The folders found: in walk order (parents first), and as a set. */
	public Pair<LinkedList<T>, HashSet<T>> getCollectedDirectories() {
		return Pair.create(orderedDirectories, directories);
	}

	@SuppressWarnings("unchecked")
	private void collect(Object directory) {
		if (directories.add((T) directory))
			orderedDirectories.add((T) directory);
	}

	@Override
	public void handleJob(UploadJob job, FileTransferMechanism mech) {
		for (Path path : job.getFiles())
			expandLocal(path, job.isNeedsRecurse());
	}

	@Override
	public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
		expandLocal(job.getFileType(), job.isNeedsRecurse());
	}

	@Override
	public void handleJob(DownloadJob job, FileTransferMechanism mech) {
		for (FileListDataItem item : job.getFiles())
			expandRemote(item, job.isNeedsRecurse());
	}

	@Override
	public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
		expandRemote(job.getFileType(), job.isNeedsRecurse());
	}

	private void expandLocal(Path path, boolean recurse) {
		if (path == null || !FileUtils.isDirectory(path))
			return;
		// Without recursion, only the folder itself is collected.
		if (!recurse) {
			collect(path);
			return;
		}
		try {
			// preVisitDirectory runs before a folder's contents, so each parent, the root
			// included, is listed before its children.
			Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
					collect(dir);
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					// An unreadable entry is logged and skipped, and the walk goes on with its
					// siblings.
					ErrorLogger.log(e);
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// Folders collected before the failure are kept.
			ErrorLogger.log(e);
		}
	}

	private void expandRemote(FileListDataItem item, boolean recurse) {
		// Files are not expanded, only folders.
		if (item == null || !item.isDirectory())
			return;
		// Collected before its listing, so the parent precedes its children.
		collect(item);
		if (!recurse)
			return;
		// The real path is preferred, and the name is used when it is empty.
		String folder = PathUtils.isNotEmpty(item.getRealPath()) ? item.getRealPath() : item.getName();
		try {
			for (FileListDataItem child : mech.list(folder)) {
				String name = PathUtils.getFileName(child.getName());
				// Files are skipped, and "." and ".." are skipped too, because recursing into them
				// would walk the same folder again.
				if (!child.isDirectory() || name.equals(".") || name.equals(".."))
					continue;
				if (!PathUtils.isNotEmpty(child.getRealPath()))
					child.setRealPath(PathUtils.join(folder, name));
				expandRemote(child, true);
			}
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}
}
