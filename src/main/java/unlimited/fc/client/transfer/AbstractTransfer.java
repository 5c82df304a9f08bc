package unlimited.fc.client.transfer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.DeltaUtils;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.FileUtils;
import unlimited.core.util.IdGenerator;
import unlimited.core.util.PathUtils;
import unlimited.core.util.logging.ClientLogger;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.FileTransferData;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.client.transfer.cache.CachedWork;

/***************************************************************************
 * What an upload (FileTransfer) and a download (DownloadTask) share: the
 * files and their states, the options, the progress figures, the errors,
 * integrity checks, and the hook through which a caller follows the
 * transfer. A transfer runs once, on the thread that calls run().
 *
 * It observes its session, which reports the bytes each data transfer
 * moves (a Long per report), and is observed by its hook.
 *
 * @param <T> what the files are (local Paths for an upload)
 **************************************************************************/
@SuppressWarnings("deprecation")
public abstract class AbstractTransfer<T> extends Observable implements Observer, CancelHandler, Runnable {

	/** a partial integrity check compares a piece of this many bytes ... */
	static final long PARTIAL_CHECK_LENGTH = 1024 * 1024;

	/** ... every this many bytes */
	static final long PARTIAL_CHECK_INTERVAL = 64 * 1024 * 1024;

	/** the least bytes worth a data stream of their own */
	static final long MIN_PART_SIZE = 1024 * 1024;

	// ---- what is transferred

	FCClientSession connection;
	/**
	 * Index i here, in fileStates and in the hook's records all refer to the same file, so the two
	 * lists must change together.
	 */
	List<T> allFiles;
	/** the files asked for, when allFiles holds the archive made of them */
	List<T> originalFiles;
	/** per file of allFiles: 0 pending, 1 done, 2 cancelled, 3 error, 4 transferring, 5 verifying, 13-15 delta steps */
	List<Integer> fileStates = new ArrayList<Integer>();
	List<String> filesTransferredRemote = new ArrayList<String>();
	List<String> filesTransferredLocal = new ArrayList<String>();
	/** the remote names of the files, one per file, when given */
	List<String> remoteNames;
	/** the local folder the files' remote names are taken relative to */
	String remoteRoot = "";
	/** the entries of the archive sent: the files it was made of */
	final Collection<Path> zipEntries = new AbstractCollection<Path>() {
		@SuppressWarnings("unchecked")
		@Override
		public Iterator<Path> iterator() {
			// A live view: each iteration reads originalFiles as it is then, and null gives an
			// empty collection. The cast holds only where the files are Paths, and an element that
			// is not a Path fails only when it is used.
			return (originalFiles == null) ? new ArrayList<Path>().iterator() : ((List<Path>) originalFiles).iterator();
		}

		@Override
		public int size() {
			return (originalFiles == null) ? 0 : originalFiles.size();
		}
	};

	ClientLogger transferLog;
	FileVerifier verifyHandler;
	FileCatalystClientCallbackHandler callbackHandler;
	/** files sent by this transfer: absolute path to the modification time it had */
	Map<String, Long> sentFileTimes = new ConcurrentHashMap<String, Long>();
	private CachedWork transferHandler;
	/** unique id of each file, by its normalized local path */
	final Map<String, Integer> fileIds = new ConcurrentHashMap<String, Integer>();

	// ---- status

	volatile int statusCode = 0;
	volatile String statusMessage = "";
	/** the remote name of the file being transferred */
	volatile String currentFilename = "";
	/** 50 upload, 51 download */
	int direction;
	volatile boolean cancelled;
	volatile boolean cancelFlag;
	volatile boolean transferFinished;
	volatile boolean cancelledDueToError;
	volatile boolean transferCompleteFlag;
	private volatile boolean error;
	private volatile boolean fatal;
	/**
	 * Kept in the order first added; an equal code added again appears once.
	 */
	private final Set<ErrorCodes> errors = new LinkedHashSet<ErrorCodes>();
	private volatile int progressValue;

	// ---- options

	/** data connections per file */
	int connections = 1;
	/** enhanced data connections: data streams a file may be split into */
	int enhancedConnections;
	/** rate limit in kbit/s, 0 for none */
	int bandwidth;
	/** 0 check each file after it is sent, 2 check in the background, 3 check pieces of each file */
	int md5Kind;
	int currentIndex;
	int maxRetries;
	/** ms to wait before trying a file again */
	long waitRetry;
	/** temporary names: 0 ".fctmp.<id>.<name>", 1 "<name>.<id>.tmp" */
	int tempMode;
	/** seconds a growing file must stay the same size before it is sent */
	long waitForStaticSeconds;
	/** the names (wildcards) of the files waited for */
	String waitFilter = "";
	long partialCheckInterval;
	long partialCheckLength;
	boolean checkIntegrity;
	/** keep the modification times */
	boolean maintainLastModified;
	/** copy the permissions (chmod/chown) */
	boolean setPermissions;
	boolean allowResume;
	boolean diskBacked;
	boolean recurseDirectories;
	/** make the empty folders on the other side too (TransferEmptyDirectories) */
	boolean transferEmptyDirectories;
	/** keep the local files (false: delete them once sent) */
	boolean keepLocalFiles = true;
	/** move the files sent into a local destination folder */
	boolean directoryMode;
	/** pack the files into a zip archive and send that */
	boolean autoZip;
	/** fit the number of data connections to each file's size */
	boolean fitConnections;
	boolean auditEnabled;
	/** incremental mode */
	boolean useIncremental;
	private boolean transferWithTempName;
	/** compress the data on the wire */
	private boolean useCompression;
	private boolean progressiveTransfers;
	private boolean scanDirectories;
	/**
	 * Long.MAX_VALUE (and anything not above 0) means the archive is never cut; see
	 * isSplitArchive().
	 */
	private long threshold = Long.MAX_VALUE;
	private int incrementalMode;
	private int transferMode = FCClientSession.MODE_TCP;

	// ---- progress

	long startTime;
	/** when the data of the first file started */
	long begin;
	long fileBegin;
	volatile long sizeAllFiles;
	volatile long currentSize;
	/** bytes of the files done through deltas (counted whole) */
	long deltaBytes;
	long transferTime;
	long overallElapsed;
	volatile double fileRate;
	volatile double overallRate;
	private volatile long completedBytes;
	private volatile long currentBytes;
	private volatile long alreadyAllFiles;
	volatile long alreadyCurrentFile;
	private volatile int totalFiles;
	private volatile int filesSoFar;
	private Hook hook;

	/**
	 * Every option keeps its field default until initDefaults(), the subclass constructor or
	 * configure() sets it.
	 */
	protected AbstractTransfer(FCClientSession session) {
		this.connection = session;
	}

	/** Runs the transfer to its end. */
	public abstract void doTransfer();

	/** Counts the files and their bytes. */
	abstract void calculateTotalSize() throws IOException;

	protected abstract boolean directoryHasFiles(T dir);

	/** The local file being transferred now; null before the first. */
	public abstract Object getCurrentFile();

	/** Runs the transfer; one that breaks off unexpectedly still ends, as an error, so that its watchers learn it. */
	@Override
	public void run() {
		try {
			doTransfer();
		} catch (RuntimeException | Error e) {
			// The error and the complete flag are set before watchers are told, so the hook sees a
			// finished, failed transfer. The throwable is then rethrown so the running thread
			// still ends with it.
			setError(true);
			addErrorMessage(new ErrorCodes(1, ExceptionMessages.format(e)));
			transferCompleteFlag = true;
			fireChanged();
			throw e;
		}
	}

	/** The options nobody set: a transfer of whole files, kept, with no checks. */
	void initDefaults() {
		transferLog = ClientLogger.getDefaultLogger();
		// Only the exact text "true" turns this on; any other value, or none, leaves it off.
		diskBacked = "true".equals(System.getProperty("unlimited.fc.direct.disk_backed"));
		md5Kind = 0;
		maxRetries = 0;
		tempMode = 0;
		waitForStaticSeconds = 0;
	}

	/** Takes the client's options: checks, temporary names, archive, progressive files, incremental mode, retries. */
	public void configure(FileTransferData data) {
		if (data.getLogger() != null) {
			transferLog = data.getLogger();
		}
		callbackHandler = data.getCallbackHandler();
		md5Kind = data.getVerifyMode();
		maxRetries = data.getMaxRetries();
		waitRetry = data.getWaitRetry();
		setTransferWithTempName(data.isTransferWithTempName());
		tempMode = data.getTempMode();
		autoZip = data.isAutoZip();
		threshold = data.getZipFileSizeLimit();
		progressiveTransfers = data.isProgressiveTransfers();
		// A negative timeout becomes 0: no waiting for files to stop growing.
		waitForStaticSeconds = Math.max(0, data.getProgressiveTimeout());
		waitFilter = (data.getProgressiveTimeoutFilter() == null) ? "" : data.getProgressiveTimeoutFilter();
		keepLocalFiles = !data.isDeleteAfterTransfer();
		transferMode = data.getMode();
		useCompression = data.isUseCompression();
		// This may zero incrementalMode, but the next line sets it anyway. There, any mode other
		// than 3 becomes 1 while incremental is on.
		setIncremental(data.isUseIncremental());
		transferEmptyDirectories = data.isTransferEmptyDirectories();
		// incremental mode 3 keeps the old copy beside the rebuilt one
		incrementalMode = !data.isUseIncremental() ? 0 : (data.getIncrementalMode() == 3 ? 3 : 1);
	}

	/** The remote names of the files, one per file; a relative one goes to the file's folder below the root folder. */
	public void setRemoteNames(List<String> names) {
		remoteNames = names;
	}

	/** Sets the sizes a partial integrity check compares: a piece of every interval, none when checks are off. */
	void updateVerifySize() {
		// Must run after checkIntegrity is set, because it reads it only once. With checks on, 1
		// MiB of every 64 MiB is compared.
		partialCheckLength = checkIntegrity ? PARTIAL_CHECK_LENGTH : 0;
		partialCheckInterval = checkIntegrity ? PARTIAL_CHECK_INTERVAL : 0;
	}

	/** The hook through which the caller follows this transfer. */
	public synchronized TransferHook getHook() {
		// Made only once, under the lock, so every caller gets the same hook. It reads the figures
		// before it starts observing, so it holds them before the first change.
		if (hook == null) {
			hook = new Hook();
			hook.read();
			addObserver(hook);
		}
		return hook;
	}

	void fireChanged() {
		// Without setChanged() the call to notifyObservers() tells nobody.
		setChanged();
		notifyObservers();
	}

	/** The session reports bytes moved (a Long). */
	@Override
	public synchronized void update(Observable o, Object arg) {
		// Other arguments are ignored. The method is synchronized because += on a volatile field
		// is not atomic when reports come from several threads.
		if (arg instanceof Long) {
			currentBytes += (Long) arg;
		}
	}

	/** Stops the transfer: the data transfer running ends, and no more files start. */
	public void cancel() {
		// Both flags are set, and isTransferCancelled() reads either one; the session's cancel
		// ends the data transfer now running.
		cancelled = true;
		cancelFlag = true;
		connection.cancel();
		statusCode = 2;
		statusMessage = "Transfer cancelled...";
		fireChanged();
	}

	// ---- transfer cache

	void setTransferHandler(CachedWork cache) {
		this.transferHandler = cache;
	}

	boolean hasTransferHandler() {
		return transferHandler != null;
	}

	CachedWork getTransferHandler() {
		return transferHandler;
	}

	// ---- status and errors

	public void setError(boolean error) {
		this.error = error;
	}

	public boolean isTransferError() {
		return error;
	}

	public void addErrorMessage(ErrorCodes code) {
		synchronized (errors) {
			errors.add(code);
		}
	}

	/** The errors, one per line. */
	public String getErrorMessage() {
		StringBuilder text = new StringBuilder();
		synchronized (errors) {
			for (ErrorCodes code : errors) {
				// A line break goes between entries, never before the first one.
				text.append(text.length() == 0 ? "" : "\n").append(code);
			}
		}
		return text.toString();
	}

	Set<ErrorCodes> getErrors() {
		synchronized (errors) {
			// Callers get a copy, so they can iterate without holding the lock.
			return new LinkedHashSet<ErrorCodes>(errors);
		}
	}

	/** Marks the transfer failed for good: trying it again cannot help. */
	void setFatal() {
		fatal = true;
	}

	@Override
	public boolean isCancelled() {
		return isTransferCancelled();
	}

	@Override
	public boolean isCancelledDueToError() {
		return cancelledDueToError;
	}

	public boolean isTransferCancelled() {
		return cancelled || cancelFlag;
	}

	public boolean isTransferComplete() {
		return transferCompleteFlag;
	}

	// ---- options

	void setTransferWithTempName(boolean withTempName) {
		this.transferWithTempName = withTempName;
	}

	/** Files are written under a temporary name and renamed when complete. */
	boolean isTransferWithTempName() {
		return transferWithTempName;
	}

	void setUseCompression(boolean compress) {
		this.useCompression = compress;
	}

	boolean isUseCompression() {
		return useCompression;
	}

	/** Incremental mode: files are sent as deltas against the copy already there. */
	void setIncremental(boolean incremental) {
		useIncremental = incremental;
		if (!incremental) {
			incrementalMode = 0;
		}
	}

	/** Progressive mode: files may still grow while they are sent. */
	boolean isProgressiveTransfers() {
		return progressiveTransfers;
	}

	/** The archive is cut into pieces of getThreshold() bytes. */
	boolean isSplitArchive() {
		// For example, a threshold of 100 MiB cuts the archive into 100 MiB pieces, while 0 or
		// Long.MAX_VALUE keeps it whole.
		return threshold > 0 && threshold < Long.MAX_VALUE;
	}

	long getThreshold() {
		return threshold;
	}

	/** Hot folder mode: the folders sent are emptied and removed. */
	boolean isScanDirectories() {
		return scanDirectories;
	}

	/** 1 or 3 in incremental (delta) mode (3 keeps the old copy), else 0. */
	int getIncrementalMode() {
		return incrementalMode;
	}

	/** How data move: FCClientSession.MODE_UDP or MODE_TCP. */
	public int getTransferMode() {
		return transferMode;
	}

	// ---- connection

	/** Logs in again when the control connection was lost. */
	void reconnectIfDisconnected() throws IOException {
		if (!connection.isConnected()) {
			if (transferLog != null) {
				transferLog.write("Connection to the server lost, reconnecting...");
			}
			connection.reconnect();
		}
	}

	/** Waits while the server is busy with the files sent (unpacking an archive). */
	void waitWhileBusy() throws Exception {
		// Checks every 200 ms, and a cancel ends the wait. An interrupt ends it with
		// InterruptedException.
		while (connection.isServerBusy() && !isTransferCancelled()) {
			Thread.sleep(200);
		}
	}

	/** At the end: any file left in a running state did not get done. */
	void verifyFileList() {
		for (int i = 0; i < fileStates.size(); i++) {
			int state = fileStates.get(i);
			// States 0 to 3 are final and stay. A file still transferring, verifying or in a delta
			// step becomes 2 if the transfer was cancelled, else 3.
			if (state != 0 && state != 1 && state != 2 && state != 3) {
				fileStates.set(i, isTransferCancelled() ? 2 : 3);
			}
		}
	}

	// ---- figures

	/** kbit/s of bytes in millis. */
	double computeRate(long bytes, long millis) {
		// Bits per ms equal kbit/s: 1,000,000 bytes in 2,000 ms give 8,000,000 / 2,000 = 4,000
		// kbit/s. A zero or negative time gives 0 instead of a division by zero.
		return (millis <= 0) ? 0 : bytes * 8.0 / millis;
	}

	public long getBytesSoFarAllFiles() {
		return completedBytes + currentBytes;
	}

	public long getSizeCurrentFile() {
		return currentSize;
	}

	void updateSize(long size) {
		currentSize = size;
	}

	long getCurrentFileStart() {
		return fileBegin;
	}

	void incrementTotalFiles() {
		totalFiles++;
	}

	int currentIndexValue() {
		return currentIndex;
	}

	void setProgressValue(int value) {
		progressValue = value;
	}

	/** The data streams a file of this size is sent in: the enhanced connections asked for, one per MiB at most; one over UDP. */
	int computeParts(long size, int enhancedCons, int mode) {
		if (mode == FCClientSession.MODE_UDP) {
			return 1;
		}
		// Example: 10 MiB with 4 asked gives min(4, 10) = 4 streams. 512 KiB gives size / MiB = 0,
		// raised to 1. Asking for 0 also gives 1.
		return (int) Math.max(1, Math.min(enhancedCons, size / MIN_PART_SIZE));
	}

	/** The data connections worth opening for a file of this size: at most one per MiB. */
	int computeConnections(long size, int cons) {
		// Example: 3 MiB with 8 connections gives 3, and anything under 1 MiB gives 1.
		return (int) Math.max(1, Math.min(cons, size / MIN_PART_SIZE));
	}

	/** Starts the figures of the next file. */
	void startFile(long size) {
		fileBegin = System.currentTimeMillis();
		// begin is set by the first file only, so the overall rate counts from it.
		if (begin == 0) {
			begin = fileBegin;
		}
		currentSize = size;
		currentBytes = 0;
		alreadyCurrentFile = 0;
	}

	/** A file was done: its bytes count among all files'. */
	void logTransferDone(Path file) {
		// The file's bytes move from currentBytes to completedBytes. Zeroing currentBytes keeps
		// getBytesSoFarAllFiles() from counting them twice.
		completedBytes += currentBytes;
		currentBytes = 0;
		alreadyAllFiles += alreadyCurrentFile;
		alreadyCurrentFile = 0;
		filesSoFar++;
		if (transferLog != null) {
			transferLog.log(Level.INFO, "Transferred " + file);
		}
	}

	/** A file needed no sending (sent before): it counts as done, its bytes as already there. */
	void logTransferSkipped(Path file, long size) {
		// A skipped file adds to the bytes already there, not to the bytes moved, so rates are not
		// inflated by it.
		alreadyAllFiles += size;
		filesSoFar++;
		if (transferLog != null) {
			transferLog.log(Level.INFO, "Skipped " + file + ": sent before");
		}
	}

	/** A file reached the server under this name. */
	void onFileUploaded(Path local, String remote) {
		filesTransferredLocal.add(local.toString());
		filesTransferredRemote.add(remote);
		// Keyed by absolute path, so the same file named two ways gets one entry.
		sentFileTimes.put(local.toAbsolutePath().toString(), FileUtils.lastModified(local));
		// Only background checking (md5Kind 2) queues the file here, and only once a verifier
		// exists.
		if (verifyHandler != null && md5Kind == 2) {
			verifyHandler.add(local, remote);
		}
	}

	/** An id for the file, kept for the hook's figures. */
	void assignFileId(Path file) {
		// A file seen again keeps the id it got first.
		fileIds.computeIfAbsent(PathUtils.normalizePath(file.toAbsolutePath().toString()),
				k -> IdGenerator.newId());
	}

	// ---- integrity

	/** Compares the MD5 of the local file with the server's of the remote one. */
	VerifyResult verifyFile(Path local, String remote, boolean logResult) throws IOException, NoSuchAlgorithmException {
		// A length of Long.MAX_VALUE reads the whole file.
		String localSum = md5(local, 0, Long.MAX_VALUE, null);
		String remoteSum = connection.getMD5(remote);
		VerifyResult result = new VerifyResult(localSum, remoteSum);
		if (logResult && transferLog != null) {
			transferLog.log(Level.INFO, "MD5 of " + local + ": " + result);
		}
		return result;
	}

	/** Compares a piece of length bytes of every interval bytes of both files (and their sizes). */
	VerifyResult verifyPartialFile(Path local, String remote, long interval, long length, boolean logResult,
			CancelHandler handler) throws IOException, NoSuchAlgorithmException {
		long size = Files.size(local);
		// Each side starts with its file size, so files of different sizes differ even where every
		// piece matches.
		StringBuilder localSums = new StringBuilder(String.valueOf(size));
		StringBuilder remoteSums = new StringBuilder(connection.getFileLength(remote));
		// The step is the larger of interval and length, so pieces never overlap. With the
		// defaults, a 200 MiB file gives pieces at 0, 64, 128 and 192 MiB, each 1 MiB long.
		for (long offset = 0; offset < size && !handler.isCancelled(); offset += Math.max(interval, length)) {
			// The last piece is cut at the end of the file.
			long piece = Math.min(length, size - offset);
			localSums.append(' ').append(md5(local, offset, piece, null));
			remoteSums.append(' ').append(connection.getMD5(remote, offset, piece));
		}
		VerifyResult result = new VerifyResult(localSums.toString(), remoteSums.toString());
		if (logResult && transferLog != null) {
			transferLog.log(Level.INFO, "MD5 of pieces of " + local + ": " + result);
		}
		return result;
	}

	/**
	 * The MD5 in hex of length bytes of the file from offset (to its end at
	 * most); null when the handler (if one is given) says the work was
	 * cancelled meanwhile.
	 */
	public static String md5(Path file, long offset, long length, CancelHandler handler)
			throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = Files.newInputStream(file)) {
			// Throws EOFException when the file is shorter than offset.
			in.skipNBytes(offset);
			byte[] buffer = new byte[64 * 1024];
			long left = length;
			int n;
			// Each read asks for no more than is left, so no byte past offset + length is hashed.
			// End of file stops the loop early, and the sum then covers only the bytes there.
			while (left > 0 && (handler == null || !handler.isCancelled())
					&& (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
				digest.update(buffer, 0, n);
				left -= n;
			}
		}
		// null only when the handler reports a cancel; without a handler the sum is always
		// returned.
		return (handler != null && handler.isCancelled()) ? null : DeltaUtils.hexString(digest.digest());
	}

	void logMd5Info(String remote, Path local, VerifyResult result) {
		if (transferLog != null) {
			transferLog.write("MD5 " + local + " -> " + remote + ": " + result);
		}
	}

	void writeAuditReport(String remote, Path local, VerifyResult result) {
		if (transferLog != null) {
			// Direction 50 is logged as "sent", anything else as "received".
			transferLog.write("AUDIT " + (direction == 50 ? "sent " : "received ") + local + " as " + remote
					+ ", " + FileUtils.length(local) + " bytes"
					+ ((result == null) ? ", not verified" : result.isIdentical() ? ", verified" : ", verify FAILED"));
		}
	}

	boolean isVerifyingInProgress() {
		return verifyHandler != null && !verifyHandler.isDone();
	}

	// ---- clean-up

	void clearTempList(LinkedList<Path> temps) {
		for (Path file : temps) {
			try {
				Files.deleteIfExists(file);
			} catch (IOException e) {
				if (transferLog != null) {
					transferLog.write("Could not delete " + file + ": " + ExceptionMessages.format(e));
				}
			}
		}
		// The list is emptied even when some files could not be deleted; those are only logged.
		temps.clear();
	}

	void clearRemoteTempList(LinkedList<String> temps) {
		for (String file : temps) {
			try {
				// While disconnected no remote deletion is tried, yet the list is still emptied
				// below.
				if (connection.isConnected()) {
					connection.deleteFile(file);
				}
			} catch (IOException e) {
				if (transferLog != null) {
					transferLog.write("Could not delete remote " + file + ": " + ExceptionMessages.format(e));
				}
			}
		}
		temps.clear();
	}

	/***************************************************************************
	 * Checks the files sent in the background, one after the other, while
	 * the transfer goes on with the next ones (md5Kind 2). A file whose
	 * copy differs is an integrity error of the transfer.
	 **************************************************************************/
	static class FileVerifier implements Runnable {

		private final AbstractTransfer<?> transfer;
		/**
		 * Unbounded, so add() never blocks the transfer thread.
		 */
		private final LinkedBlockingQueue<String[]> queue = new LinkedBlockingQueue<String[]>();
		private volatile boolean finished;
		private volatile boolean done;
		private volatile int added;
		private volatile int checked;
		private volatile String fileName = "";
		private volatile String statusMessage = "";

		FileVerifier(AbstractTransfer<?> transfer) {
			this.transfer = transfer;
		}

		void add(Path local, String remote) {
			added++;
			queue.add(new String[] { local.toString(), remote });
		}

		/** No more files come: the verifier ends when the ones queued are checked. */
		void finish() {
			finished = true;
		}

		boolean isDone() {
			return done;
		}

		@Override
		public void run() {
			try {
				// Ends when finish() was called and the queue is empty, or at once on cancel;
				// files still queued then are never checked.
				while (!(finished && queue.isEmpty()) && !transfer.isCancelled()) {
					// A timed poll lets the loop notice finish() or a cancel within 200 ms.
					String[] next = queue.poll(200, TimeUnit.MILLISECONDS);
					if (next == null) {
						continue;
					}
					Path local = FileUtils.toPath(next[0]);
					fileName = next[1];
					statusMessage = "Verifying " + local.getFileName() + "...";
					try {
						VerifyResult result = transfer.verifyFile(local, next[1], true);
						transfer.logMd5Info(next[1], local, result);
						if (!result.isIdentical()) {
							transfer.setError(true);
							transfer.addErrorMessage(ErrorCodes.FAILED_INTEGRITY_CHECK);
						}
					} catch (IOException | NoSuchAlgorithmException e) {
						transfer.setError(true);
						transfer.addErrorMessage(new ErrorCodes(1, "Could not verify " + local + ": " + ExceptionMessages.format(e)));
					}
					// Counted whether the check passed, failed or could not be done.
					checked++;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				statusMessage = "Verified " + checked + " files";
				// Set in finally, so isVerifyingInProgress() turns false even after an interrupt
				// and the waits on it end.
				done = true;
			}
		}

		String getStatusMessage() {
			return statusMessage;
		}

		/** Percent of the files queued that are checked. */
		int getProgress() {
			// Example: 3 of 4 checked gives 75; with nothing queued the progress is 100.
			return (added == 0) ? 100 : checked * 100 / added;
		}

		String getFileName() {
			return fileName;
		}
	}

	/***************************************************************************
	 * The transfer's own hook: it takes the transfer's figures each time the
	 * transfer reports a change, and cancelling it cancels the transfer.
	 **************************************************************************/
	private class Hook extends TransferHook {

		private boolean timesFrozen;

		@Override
		public void update(Observable o, Object arg) {
			read();
			updateObservers();
		}

		@Override
		public void setCancelled() {
			// The transfer is cancelled before the hook records it.
			cancel();
			super.setCancelled();
		}

		synchronized void read() {
			AbstractTransfer<T> t = AbstractTransfer.this;
			long now = System.currentTimeMillis();
			statusCode = t.statusCode;
			statusMessage = t.statusMessage;
			transferStartTime = t.startTime;
			// The times stop at the first read that finds the transfer complete and stay fixed
			// from then on.
			if (t.startTime != 0 && !timesFrozen) {
				// the times stop with the transfer
				transferTime = now - t.startTime;
				currentFileTransferTime = (t.fileBegin == 0) ? 0 : now - t.fileBegin;
				timesFrozen = t.transferCompleteFlag;
			}
			sizeAllFiles = t.sizeAllFiles;
			bytesSoFarAllFiles = t.getBytesSoFarAllFiles();
			sizeTransferredAlreadyAllFiles = t.alreadyAllFiles + t.alreadyCurrentFile;
			sizeCurrentFile = t.currentSize;
			bytesSoFarCurrentFile = t.currentBytes;
			sizeTransferredAlreadyCurrentFile = t.alreadyCurrentFile;
			totalFiles = t.totalFiles;
			filesSoFar = t.filesSoFar;
			currentFilename = t.currentFilename;
			Object local = t.getCurrentFile();
			localFilename = (local == null) ? "" : local.toString();
			remoteFilename = t.currentFilename;
			currentRate = (int) t.fileRate;
			overallRate = (int) t.overallRate;
			packetLossPercent = t.connection.getPacketLossPercent();
			roundTripTime = t.connection.getRoundTripTime();
			UDPTransferMetricsContainer metrics = t.connection.getTransferMetrics();
			// A null from the session keeps the metrics read before.
			transferMetrics = (metrics == null) ? transferMetrics : metrics;
			transferComplete = t.transferCompleteFlag;
			// A cancel of the session alone counts only once the transfer is complete.
			transferCancelled = t.isTransferCancelled() || (t.connection.wasCancelled() && t.transferCompleteFlag);
			transferError = t.isTransferError();
			fatal = t.fatal;
			// Added to what the hook holds already; repeated reads do not remove errors.
			errors.addAll(t.getErrors());
			direction = t.direction;
			transferMode = t.transferMode;
			secure = t.transferWithTempName;
			Map<String, Integer> records = new LinkedHashMap<String, Integer>();
			List<T> files = t.allFiles;
			if (files != null) {
				// Bound by both sizes, because fileStates and allFiles may be replaced while this
				// runs.
				for (int i = 0; i < files.size() && i < t.fileStates.size(); i++) {
					// Keyed by the file's text, so two files with the same text share one record,
					// and the later state wins.
					records.put(String.valueOf(files.get(i)), t.fileStates.get(i));
				}
			}
			filePathRecords = records;
			// Copies, so the caller never iterates the lists the transfer is still adding to.
			filesTransferredLocal = new ArrayList<String>(t.filesTransferredLocal);
			filesTransferredRemote = new ArrayList<String>(t.filesTransferredRemote);
			currentFileToIDs = new HashMap<String, Integer>(t.fileIds);
		}
	}

}
