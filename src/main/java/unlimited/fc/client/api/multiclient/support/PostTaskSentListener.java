package unlimited.fc.client.api.multiclient.support;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import unlimited.core.util.FileUtils;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.PostTaskSentData;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * The "Sent" post-task of uploads: when the manager's PostTaskSentData says
 * to use it, each local file of an upload job that succeeded is moved into
 * the sent folder beside it (or to the sent folder itself when that is an
 * absolute path), and files that have been there longer than the days to
 * keep (if more than 0) are deleted. A moved file takes the time it was
 * sent as its modification time, from which its days there are counted.
 **************************************************************************/
public class PostTaskSentListener extends MultiClientListenerAdapter {

	private final MultiClientManager manager;

	public PostTaskSentListener(MultiClientManager manager) {
		this.manager = manager;
	}

	@Override
	public void handleJobTransferSuccessEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent event) {
		final PostTaskSentData sentData = manager.getPostTaskSentData();
		// With no data, or with Sent not in use, nothing is moved or deleted.
		if (null == sentData || !sentData.isUseSent) {
			return;
		}
		event.getNewValue().getHandledBy(new JobHandler.Adapter() {
			@Override
			public void handleJob(UploadJob job, FileTransferMechanism mech) {
				for (Path file : job.getFiles()) {
					moveToSent(file, sentData);
				}
			}

			@Override
			public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
				moveToSent(job.getFileType(), sentData);
			}
		}, null);
	}

	private void moveToSent(Path file, PostTaskSentData sentData) {
		// A file already gone, or one at a root with no parent, is skipped.
		if (null == file || !Files.exists(file) || null == file.getParent()) {
			return;
		}
		// An absolute sentFolder replaces the parent, because Path.resolve returns an absolute
		// argument as it is.
		Path sentFolder = file.getParent().resolve(sentData.sentFolder);
		try {
			Files.createDirectories(sentFolder);
			// A file of the same name sent earlier is overwritten.
			Path sent = Files.move(file, sentFolder.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			// A move keeps the old modification time; setting it to now makes the days to keep
			// count from the send.
			Files.setLastModifiedTime(sent, FileTime.fromMillis(System.currentTimeMillis()));
		} catch (IOException e) {
			// A failed move is logged, and the cleanup below still runs.
			ErrorLogger.log(e);
		}
		if (sentData.numOfDaysToKeepFilesInSent > 0) {
			// For example, 7 days keeps files modified within the last 604,800,000 ms. The cleanup
			// runs after every moved file.
			long keepFrom = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(sentData.numOfDaysToKeepFilesInSent);
			FileUtils.recursiveDelete(sentFolder, keepFrom, false, false, new String[] { "*" });
		}
	}
}
