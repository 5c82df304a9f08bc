package unlimited.fc.client.api.multiclient;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * succeeded are noted with their source's time, and once the transfer is
 * complete each gets it back, deepest first: an uploaded folder on the
 * server, a downloaded one here.
 **************************************************************************/
public class MaintainFolderModTimeListener extends MultiClientListenerAdapter {

	private final MultiClientManager manager;
	private volatile boolean maintainLastModified;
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
		if (!maintainLastModified) {
			return;
		}
		synchronized (this) {
			event.getNewValue().getHandledBy(new JobHandler.Adapter() {
				@Override
				public void handleJob(UploadJob job, FileTransferMechanism mech) {
					for (Path folder : job.directories()) {
						remoteFolders.put(PathUtils.join(job.getDestination(), folder.getFileName().toString()), FileUtils.lastModified(folder));
					}
				}

				@Override
				public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
					for (Path folder : job.directories()) {
						remoteFolders.put(job.getDestination(), FileUtils.lastModified(folder));
					}
				}

				@Override
				public void handleJob(DownloadJob job, FileTransferMechanism mech) {
					for (FileListDataItem folder : job.directories()) {
						localFolders.put(Paths.get(job.getDestination(), folder.getName()).toString(), folder.getModified());
					}
				}

				@Override
				public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
					for (FileListDataItem folder : job.directories()) {
						localFolders.put(job.getDestination(), folder.getModified());
					}
				}
			}, null);
		}
	}

	@Override
	public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
		if (event.getNewValue() instanceof TransferCompleteState) {
			restoreFolderTimes();
		}
	}

	private synchronized void restoreFolderTimes() {
		for (String folder : deepestFirst(remoteFolders)) {
			FileListDataItem item = new FileListDataItem(folder, 0, remoteFolders.get(folder), FileListDataItem.DIR);
			item.setRealPath(folder);
			try {
				manager.modtime(item);
			} catch (IOException e) {
				ErrorLogger.log(e);
			}
		}
		for (String folder : deepestFirst(localFolders)) {
			try {
				Files.setLastModifiedTime(Paths.get(folder), FileTime.fromMillis(localFolders.get(folder)));
			} catch (IOException e) {
				ErrorLogger.log(e);
			}
		}
		remoteFolders.clear();
		localFolders.clear();
	}

	/** A folder's path is longer than its parent's. */
	private static List<String> deepestFirst(Map<String, Long> folders) {
		List<String> paths = new ArrayList<String>(folders.keySet());
		paths.sort(Comparator.comparingInt(String::length).reversed());
		return paths;
	}
}
