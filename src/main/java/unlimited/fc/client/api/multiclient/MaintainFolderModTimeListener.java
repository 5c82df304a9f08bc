package unlimited.fc.client.api.multiclient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import unlimited.core.util.FileUtils;
import unlimited.core.util.PathUtils;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * Keeps the modification times of transferred folders when "maintain last
 * modified" is on. The clients of a pool write into the same folders, each
 * writing changes the folder's time, so the folders of the jobs that
 * succeeded, and the folders in them, are noted with their source's time,
 * and once the transfer is complete each gets it back, deepest first: an
 * uploaded folder on the server, a downloaded one here.
 **************************************************************************/
public class MaintainFolderModTimeListener extends MultiClientListenerAdapter {

	/**
	 * volatile, so a change made through setMaintainLastModified is seen by the thread that
	 * delivers transfer events.
	 */
	private final MultiClientManager manager;
	private volatile boolean maintainLastModified;
	/**
	 * Remote path of each uploaded folder mapped to its local time in milliseconds. Both maps are
	 * only touched while holding this listener's monitor.
	 */
	private final Map<String, Long> remoteFolders = new HashMap<String, Long>();
	private final Map<String, Long> localFolders = new HashMap<String, Long>();

	public MaintainFolderModTimeListener(MultiClientManager manager) {
		this.manager = manager;
		this.maintainLastModified = manager.getData().isMaintainLastModified();
	}

	public void setMaintainLastModified(boolean maintainLastModified) {
		this.maintainLastModified = maintainLastModified;
	}

	@Override
	public void handleJobTransferSuccessEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent event) {
		// Checked before taking the lock. A job that succeeds while the flag is off is never
		// noted, even if the flag is turned on before the transfer completes.
		if (!maintainLastModified) {
			return;
		}
		synchronized (this) {
			event.getNewValue().getHandledBy(new JobHandler.Adapter() {
				@Override
				public void handleJob(UploadJob job, FileTransferMechanism mech) {
					// An UploadJob puts each folder under the destination by its own name. An
					// UploadAsJob makes the destination the folder itself.
					for (Path folder : job.directories()) {
						noteUploaded(folder, PathUtils.join(job.getDestination(), folder.getFileName().toString()));
					}
				}

				@Override
				public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
					for (Path folder : job.directories()) {
						noteUploaded(folder, job.getDestination());
					}
				}

				@Override
				public void handleJob(DownloadJob job, FileTransferMechanism mech) {
					for (FileListDataItem folder : job.directories()) {
						noteDownloaded(folder, Paths.get(job.getDestination(), folder.getName()));
					}
				}

				@Override
				public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
					for (FileListDataItem folder : job.directories()) {
						noteDownloaded(folder, Paths.get(job.getDestination()));
					}
				}
			}, null);
		}
	}

	/** The uploaded folder and every folder in it, under their remote paths, with their times here. */
	private void noteUploaded(Path folder, String remote) {
		// The walk includes the folder itself, whose relative path is empty, so the top folder is
		// noted along with every folder below it.
		try (Stream<Path> all = Files.walk(folder)) {
			// Backslashes become '/' so a relative path built from Windows separators still joins
			// onto the remote path.
			all.filter(Files::isDirectory).forEach(dir -> remoteFolders.put(
					PathUtils.join(remote, folder.relativize(dir).toString().replace('\\', '/')), FileUtils.lastModified(dir)));
		} catch (IOException | UncheckedIOException e) {
			ErrorLogger.log(e);
		}
	}

	/** The downloaded folder and every folder in it, under their local paths, with their times on the server. */
	private void noteDownloaded(FileListDataItem folder, Path local) {
		// The top folder is noted from its list item. The folders inside it come from a recursive
		// listing of the server.
		localFolders.put(local.toString(), folder.getModified());
		try {
			// The real path is listed when it is set; otherwise the bare name is listed, relative
			// to the server's working directory.
			for (FileListDataItem item : manager.listRecursiveFTPCompatible(PathUtils.isNotEmpty(folder.getRealPath()) ? folder.getRealPath() : folder.getName())) {
				if (item.isDirectory()) {
					localFolders.put(local.resolve(item.getName()).toString(), item.getModified());
				}
			}
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
		// Times are only restored when the state machine reaches TransferCompleteState. Notes made
		// for a transfer that never completes stay until one does.
		if (event.getNewValue() instanceof TransferCompleteState) {
			restoreFolderTimes();
		}
	}

	private synchronized void restoreFolderTimes() {
		// Longest path first, so every folder is handled after all the folders inside it.
		for (String folder : deepestFirst(remoteFolders)) {
			// A directory item with size 0 that carries the noted time. The real path is set to
			// the full remote path so modtime acts on that folder.
			FileListDataItem item = new FileListDataItem(folder, 0, remoteFolders.get(folder), FileListDataItem.DIR);
			item.setRealPath(folder);
			try {
				manager.modtime(item);
			} catch (IOException e) {
				ErrorLogger.log(e);
			}
		}
		// Local folders are restored after the remote ones. A failure on one folder is logged and
		// the loop moves on to the next.
		for (String folder : deepestFirst(localFolders)) {
			try {
				Files.setLastModifiedTime(Paths.get(folder), FileTime.fromMillis(localFolders.get(folder)));
			} catch (IOException e) {
				ErrorLogger.log(e);
			}
		}
		// Cleared even when a restore failed, so a failed folder is not retried and the next
		// transfer starts with empty maps.
		remoteFolders.clear();
		localFolders.clear();
	}

	/** A folder's path is longer than its parent's. */
	private static List<String> deepestFirst(Map<String, Long> folders) {
		List<String> paths = new ArrayList<String>(folders.keySet());
		// For example, "/a/b/c" (length 6) comes before "/a/b" (length 4). Paths of equal length
		// are left in no set order, which is fine because neither can contain the other.
		paths.sort(Comparator.comparingInt(String::length).reversed());
		return paths;
	}
}
