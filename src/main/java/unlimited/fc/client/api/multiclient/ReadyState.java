package unlimited.fc.client.api.multiclient;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

import unlimited.core.util.ExceptionMessages;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJobUtil;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The workers are running. Every transfer call becomes a TransferJob
 * pushed on to the manager's queue: the job makes a pool client do what
 * the same call would make a single client do. A worker that takes a job
 * runs it here, in doJob, on its own client, waits for the transfer to
 * end and hands the result to the manager.
 **************************************************************************/
public class ReadyState extends LoggedInState {

	/** how often a worker looks whether its transfer has ended */
	static final long HOOK_POLL_MILLIS = 50;

	/**
	 * Built from the state before it, whose manager (parent) it keeps.
	 */
	protected ReadyState(LoggedInState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleReadyState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "ReadyState";
	}

	/** the workers are already running */
	@Override
	protected void start() throws FCException, IOException {
	}

	@Override
	protected void jobPushed(TransferJob job) {
		// The first job pushed while ready switches the manager to transferring. Building the
		// state makes it current, and TransferringState ignores later pushes, so this happens once
		// per transfer.
		new TransferringState(this);
	}

	@Override
	protected void preProcess(TransferJob job) throws FCException, IOException {
		parent.processManager.preProcess(job);
	}

	@Override
	protected MultiClientTransferHook pushJobNoProcessing(TransferJob job) throws FCException, IOException {
		return parent.handleJobPush(job);
	}

	@Override
	protected TransferHook download(String remotePath) throws IOException, FCException {
		// Without a local path, downloads go into the local working directory.
		return download(remotePath, getLocalWorkingDirectory());
	}

	@Override
	protected TransferHook download(String remotePath, String localPath) throws FCException, IOException {
		return download(Collections.singletonList(remotePath), localPath);
	}

	@Override
	protected TransferHook download(List<String> remotePaths) throws IOException, FCException {
		return download(remotePaths, getLocalWorkingDirectory());
	}

	@Override
	protected TransferHook download(List<String> remoteFiles, String localPath) throws IOException, FCException {
		// No remote base path, and folders are taken with their contents.
		return download(remoteFiles, localPath, null, true);
	}

	@Override
	protected TransferHook download(List<String> remoteFiles, String localPath, String remotePath, boolean recursive)
			throws IOException, FCException {
		// Each name becomes one item of a single job. An empty list gives a job with no files.
		FileListData items = new FileListData();
		for (String remoteFile : remoteFiles) {
			items.add(parent.createFileListItem(remoteFile));
		}
		return download(items, localPath, remotePath, recursive);
	}

	@Override
	protected TransferHook download(FileListData remoteFiles) throws IOException, FCException {
		return download(remoteFiles, getLocalWorkingDirectory(), null, true);
	}

	@Override
	protected TransferHook download(FileListData remoteFiles, String localPath, String remotePath, boolean recursive)
			throws IOException, FCException {
		// Whether transfers are progressive is read when the job is pushed, not when a worker runs
		// it.
		return parent.pushJob(TransferJobUtil.download(remoteFiles, localPath, remotePath, recursive,
				isProgressiveTransfers()));
	}

	@Override
	protected TransferHook downloadAs(FileListDataItem remoteFile, String localFile, String remotePath)
			throws FCException, IOException {
		return parent.pushJob(TransferJobUtil.downloadAs(remoteFile, localFile, remotePath, isProgressiveTransfers()));
	}

	@Override
	protected TransferHook upload(String localPath) throws IOException, FCException {
		return upload(Paths.get(localPath));
	}

	@Override
	protected TransferHook upload(Path localPath) throws IOException, FCException {
		return upload(Collections.singletonList(localPath));
	}

	@Override
	protected TransferHook upload(Path localPath, String remoteFilePath) throws FCException, IOException {
		return upload(Collections.singletonList(localPath), remoteFilePath);
	}

	@Override
	protected TransferHook upload(Path localPath, String remoteFilePath, String remoteDirOffsetPrefix)
			throws FCException, IOException {
		return upload(Collections.singletonList(localPath), remoteFilePath, remoteDirOffsetPrefix);
	}

	@Override
	protected TransferHook upload(List<Path> localFiles) throws IOException, FCException {
		// Without a remote path, uploads go into the manager's remote folder as it is at the time
		// of the call.
		return upload(localFiles, pwd());
	}

	@Override
	protected TransferHook upload(List<Path> localFiles, String remoteFilePath) throws IOException, FCException {
		return upload(localFiles, remoteFilePath, null);
	}

	@Override
	protected TransferHook upload(List<Path> localFiles, String remoteFilePath, String remoteDirOffsetPrefix)
			throws IOException, FCException {
		return uploadList(localFiles, remoteFilePath, remoteDirOffsetPrefix, true);
	}

	@Override
	protected TransferHook uploadList(List localFiles, String remoteFilePath, String remoteDirOffsetPrefix,
			boolean recursive) throws IOException, FCException {
		// Every element of the list must be a Path.
		return parent.pushJob(TransferJobUtil.upload((List<Path>) localFiles, remoteFilePath,
				remoteDirOffsetPrefix, recursive, isProgressiveTransfers()));
	}

	@Override
	protected TransferHook uploadAs(Path localPath, String remoteFilePath) throws FCException, IOException {
		return uploadAs(localPath, remoteFilePath, null);
	}

	@Override
	protected TransferHook uploadAs(Path localPath, String remoteFilePath, String remoteDirOffsetPrefix)
			throws FCException, IOException {
		return parent.pushJob(TransferJobUtil.uploadAs(localPath, remoteFilePath, remoteDirOffsetPrefix,
				isProgressiveTransfers()));
	}

	@Override
	protected TransferHook remoteUpload(FCClient client, String remoteFile, String localFile)
			throws FCException, IOException, Exception {
		return remoteUpload(client, Collections.singletonList(remoteFile), Collections.singletonList(localFile));
	}

	@Override
	protected TransferHook remoteUpload(FCClient uploadClient, List<String> remoteFileNames,
			List<String> localFileNames) throws FCException, IOException, Exception {
		return parent.pushJob(TransferJobUtil.remoteUpload(uploadClient, remoteFileNames, localFileNames));
	}

	/**
	 * pushes the paths of the stream in batches, as upload(List) would
	 */
	@Override
	protected void uploadStream(Streamer<Path> localFiles)
			throws StreamProducer.StreamClosedException, FCException, IOException {
		// The folder is read once. A cd while the stream runs does not move later batches.
		String remoteDirectory = pwd();
		// Registered before the first push, so the manager does not end the transfer between
		// batches.
		parent.addStream(localFiles);
		try {
			// Paths are grouped into lists, and each list becomes one upload job.
			Streamer<List<Path>> batches = localFiles.collapse(new MultiManagerStreamCollapser.UploadStreamCollapser());
			while (batches.hasNext()) {
				parent.pushJob(TransferJobUtil.upload(batches.next(), remoteDirectory, null, true,
						isProgressiveTransfers()));
			}
		} finally {
			// Runs also when the stream closes or a push throws. A stream left registered would
			// keep the transfer from ever ending.
			endStream(localFiles);
		}
	}

	/**
	 * pushes the items of the stream in batches, as download(FileListData)
	 * would
	 */
	@Override
	protected void downloadStream(Streamer<FileListDataItem> remoteFiles)
			throws StreamProducer.StreamClosedException, FCException, IOException {
		String localDirectory = getLocalWorkingDirectory();
		parent.addStream(remoteFiles);
		try {
			Streamer<FileListData> batches = remoteFiles.collapse(new MultiManagerStreamCollapser.DownloadStreanCollapser());
			while (batches.hasNext()) {
				parent.pushJob(TransferJobUtil.download(batches.next(), localDirectory, null, true,
						isProgressiveTransfers()));
			}
		} finally {
			endStream(remoteFiles);
		}
	}

	@Override
	protected <FileType> void transferJobStream(Streamer<TransferJob.FileTypeJob<FileType>> jobStream)
			throws StreamProducer.StreamClosedException, FCException, IOException {
		parent.addStream(jobStream);
		try {
			while (jobStream.hasNext()) {
				parent.pushJob(jobStream.next());
			}
		} finally {
			endStream(jobStream);
		}
	}

	/**
	 * While a stream is open the manager does not end the transfer; when the
	 * last job was done before the stream closed, it is ended here.
	 */
	private void endStream(Streamer<?> stream) {
		parent.removeStream(stream);
		// Only when no client is busy, nothing is queued and no job is held. Otherwise the last
		// job to finish ends the transfer.
		if (parent.activeClientCount() == 0 && !parent.workRemaining() && parent.getActiveJobs().isEmpty()) {
			// Asks the current state, not this one: by now the manager has moved on, and this
			// state's transferComplete does nothing.
			parent.getCurrentState().transferComplete(null);
		}
	}

	@Override
	protected void get(String localFile, String remoteFile, int filemode, long localSize, long remoteSize,
			int cd, int compressMode, int localAttach, int identifier)
			throws FCException, IOException, NoSuchAlgorithmException {
		// The mechanism is closed again when the call returns or throws.
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.get(localFile, remoteFile, filemode, localSize, remoteSize, cd, compressMode, localAttach, identifier);
		} catch (IOException | NoSuchAlgorithmException ex) {
			throw ex;
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/**
	 * Runs the job on the worker's (logged in) client and, once its transfer
	 * has ended, hands it to the manager, which records it and retries or
	 * fails it. When no transfer could be started the job is handed over as
	 * failed, with the reason.
	 */
	@Override
	protected void doJob(ClientJob clientJob) throws FCException, IOException {
		// The client is set up for this job before it starts, since an earlier job may have left
		// other settings on it.
		TransferJob job = clientJob.getJob();
		// relative paths are the manager's: a client an earlier job left in its folder (cd) goes back first
		clientJob.getClient().cd(pwd());
		// While transferring, this is the client's share as last distributed.
		clientJob.getClient().setTargetRate(getTargetRateSlice());
		// a job flagged for delta (a retry or a delta post-processor's) is sent as deltas, the others as the pool is set
		clientJob.getClient().setUseIncremental(job.isFlaggedForDelta() || parent.getData().isUseIncremental());
		// an archive job turns the client's auto-zip on for itself (useAutoArchiveSettings): the others go as the pool is set
		clientJob.getClient().setAutoZip(parent.getData().isAutoZip());
		// The size limit is taken from the pool for every job.
		clientJob.getClient().setZipFileSizeLimit(parent.getData().getZipFileSizeLimit());
		TransferJobUtil.JobExecutor executor = TransferJobUtil.executeJob(clientJob);
		TransferHook hook = executor.getHook();
		// No transfer was started. A made-up hook with error code 1 carries the reason, so the
		// manager retries or fails the job as it would any failed transfer.
		if (hook == null) {
			Exception failure = executor.getFailureReason();
			String reason = failure == null ? "No TransferHook returned from transfer attempt" : ExceptionMessages.format(failure);
			job.setFailureReason(failure == null ? FCException.create(reason) : failure);
			TransferHook failedHook = new TransferHook();
			failedHook.addErrorMessage(new ErrorCodes(1, reason));
			parent.handleJobCompletion(failedHook, clientJob);
			return;
		}
		// From here the manager knows the hook. A cancel that came before this is caught just
		// below.
		parent.onTransferStarted(hook, clientJob);
		MultiClientState now = parent.getCurrentState();
		if (now instanceof CancelTypeState || now instanceof CancelledState) {
			// cancelled after the worker took the job, before its hook was known
			hook.setCancelled();
		}
		try {
			// Checks every HOOK_POLL_MILLIS (50 ms). The worker stays here until the hook reports
			// complete, cancelled or error.
			while (!hook.isTransferComplete() && !hook.isTransferCancelled() && !hook.isTransferError()) {
				Thread.sleep(HOOK_POLL_MILLIS);
			}
		} catch (InterruptedException ex) {
			// the workers are being stopped: so is this transfer
			hook.setCancelled();
			// Keeps the interrupt flag set for the worker's loop. The job is not handed to the
			// manager.
			Thread.currentThread().interrupt();
			return;
		}
		parent.handleJobCompletion(hook, clientJob);
	}

	/** nothing is transferring in this state */
	@Override
	protected void transferComplete(FileTransferMechanism mechanism) {
	}

	@Override
	protected void cleanupClientIfNeeded(FileTransferMechanism mechanism) throws FCException, IOException {
		// Only the manager knows whether the pooled client must be reset.
		parent.resetPooledClientIfNeeded(mechanism);
	}

	@Override
	protected void handleFailedTransfer(TransferHook hook, FileTransferMechanism mechanism, TransferJob job) {
		// The manager records the failed job, and retries or fails it.
		parent.completeTransfer(hook, mechanism, job);
	}

	/**
	 * a job failed for good; when no client can transfer any more, so has
	 * the transfer
	 */
	@Override
	protected void transferFailed(TransferJob job) {
		// A failed job does not fail the transfer while other clients can still transfer.
		if (!parent.clientsCanStillTransfer()) {
			new BadState.FailedTransferState(this, job.getFailureReason());
		}
	}

	@Override
	protected void informTransferStart() {
		// The server is told through a borrowed mechanism. A failure is only logged, so it never
		// stops the transfer.
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.informTransferStart();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	@Override
	protected void informTransferFinished() {
		// As for the start: a failure is only logged.
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.informTransferFinished();
		} catch (Exception ex) {
			ErrorLogger.log(ex);
		}
	}

	/***************************************************************************
	 * "Creating worker threads": starts a worker for every pool client and
	 * the updates of the clients' rates, then the manager is Ready and Idle.
	 **************************************************************************/
	public static class Transition extends LoggedInState {

		protected Transition(LoggedInState previous) {
			super(previous);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleCreatingWorkerThreadsState(this);
		}

		@Override
		public String getHumanReadableName() {
			return "ReadyState.Transition";
		}

		@Override
		protected void start() throws FCException, IOException {
			// The workers must be running before the rate updater starts and before the manager is
			// ready.
			if (!parent.startClients()) {
				invalidState();
			}
			parent.startRateUpdater();
			// The idle state is built on a ready one, so an idle manager answers calls as
			// ReadyState does unless IdleState overrides them.
			new IdleState(new ReadyState(this));
		}
	}
}
