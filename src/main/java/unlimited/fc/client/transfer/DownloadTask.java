package unlimited.fc.client.transfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.IdGenerator;
import unlimited.core.util.LogManager;
import unlimited.core.util.PathUtils;
import unlimited.core.util.Platform;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferData;
import unlimited.fc.com.FCException;
import unlimited.core.util.zip.ZipArchiver;

/***************************************************************************
 * Downloads remote files and folders into a local folder over one control
 * session: the mirror image of FileTransfer. The files asked for are first
 * looked up on the server (a folder, when recursing, with everything in
 * it); a file not there is an error of the transfer. Then each file comes
 * whole or, resumed, from the end of its partial local copy, over TCP or
 * UDP, under a temporary name when asked; then it takes the remote time
 * and permissions, it is checked, and a zip archive the server sent
 * (.fczip, .fczip.N) is unpacked beside it.
 **************************************************************************/
public class DownloadTask extends AbstractTransfer<DownloadTask.Entry> {

	/**
	 * The whole name must match: "a.fczip" and "a.fczip.3" do, "a.fczip.tmp" does not.
	 */
	private static final Pattern ARCHIVE = Pattern.compile(".*\\.fczip(\\.\\d+)?");

	/** the files and folders asked for, by their remote paths */
	private final List<FileListDataItem> requested;

	/** the local folder they go into */
	private final Path localDir;

	/** per file asked for: its local name, relative to localDir or absolute; null: taken from the remote path */
	private List<String> localNames;

	/** the remote folder whose paths below it are kept locally; null: the files' own names */
	private String remoteBase;

	private int chunkCount;

	/** unpack the .fczip archives received */
	private boolean autoUnzip;

	private volatile Path currentFile;

	/***************************************************************************
	 * One file or folder of the download: its remote path, where it goes,
	 * and what the server said of it (null: it is not on the server).
	 **************************************************************************/
	static final class Entry {

		final String remote;
		final Path local;
		final FileListDataItem info;

		Entry(String remote, Path local, FileListDataItem info) {
			this.remote = remote;
			this.local = local;
			this.info = info;
		}

		@Override
		public String toString() {
			return remote;
		}
	}

	/**
	 * creates a new DownloadTask instance.
	 * 
	 * @param session
	 *            the client session.
	 * @param files
	 *            the remote files and folders (their real paths, else their names).
	 * @param localDir
	 *            the local folder they go into.
	 * @param cons
	 *            number of connections.
	 * @param enhancedCons
	 *            enhanced data connections.
	 * @param chunks
	 *            number of chunks to use per file.
	 * @param dl
	 *            bandwidth to use.
	 */
	public DownloadTask(FCClientSession session, List<FileListDataItem> files, Path localDir, int cons, int enhancedCons,
			int chunks, int dl, boolean checkTransferOption, boolean lastModifiedOption, boolean permissionsOption,
			boolean resumeOption) {
		super(session);
		// Only sets options this constructor leaves alone; configure() may override them later.
		initDefaults();
		this.requested = files;
		this.localDir = localDir;
		this.connections = cons;
		this.enhancedConnections = enhancedCons;
		this.chunkCount = chunks;
		this.bandwidth = dl;
		this.checkIntegrity = checkTransferOption;
		// Must follow checkIntegrity, which it reads.
		this.updateVerifySize();
		this.maintainLastModified = lastModifiedOption;
		this.setPermissions = permissionsOption;
		this.allowResume = resumeOption;
		this.recurseDirectories = true;
		this.allFiles = new ArrayList<Entry>();
	}

	/** Takes the client's options, and whether archives received are unpacked. */
	@Override
	public void configure(FileTransferData data) {
		super.configure(data);
		autoUnzip = data.isAutoUnzip();
	}

	/** The local name of each file asked for, one per file: relative to the local folder, or absolute. */
	public void setLocalNames(List<String> names) {
		this.localNames = names;
	}

	/** Files below this remote folder keep their paths below it locally; null: only their names. */
	public void setRemoteBase(String base) {
		this.remoteBase = base;
	}

	/** Folders asked for come with everything in them (true), or are only made locally. */
	public void setRecurseDirectories(boolean recurse) {
		this.recurseDirectories = recurse;
	}

	@Override
	public Path getCurrentFile() {
		return currentFile;
	}

	/**
	 * starts the transfer process.
	 */
	@Override
	public void doTransfer() {
		direction = 51;
		// The session is reset before this transfer observes it, so no earlier report counts here.
		connection.reset();
		startTime = System.currentTimeMillis();
		connection.addObserver(this);

		// The verifier starts before any file is fetched, so files can be queued as each arrives.
		if (checkIntegrity && md5Kind == 2) {
			verifyHandler = new AbstractTransfer.FileVerifier(this);
			LogManager.getInstance().submit(verifyHandler);
		}

		statusCode = 7;
		statusMessage = "Initializing...";
		fireChanged();

		try {
			// On failure, allFiles and fileStates still hold what was looked up so far, and the
			// loop below fetches those.
			calculateTotalSize();
		} catch (Exception ex) {
			if (!stopped()) {
				failed(ex, "");
			}
		}

		// a thread which tracks the current transfer data rate.
		LogManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// The loop keeps running after the last file while the verifier works, to report
				// its progress.
				while ((!isTransferComplete() && !isTransferCancelled()) || isVerifyingInProgress()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						return;
					}
					// Rates are only refreshed while a file is being downloaded (status 4).
					if (statusCode == 4 && !isTransferComplete() && !isTransferCancelled()) {
						fileRate = connection.getCurrentRate();
						overallRate = computeRate(getBytesSoFarAllFiles(), System.currentTimeMillis() - begin);
						fireChanged();
					} else if (isVerifyingInProgress() && transferFinished) {
						statusMessage = verifyHandler.getStatusMessage();
						setProgressValue(verifyHandler.getProgress());
						currentFilename = verifyHandler.getFileName();
						statusCode = 5;
						fireChanged();
					}
				}
			}
		});

		if (connection.wasCancelled()) {
			cancelFlag = true;
		}

		for (int i = 0; i < allFiles.size() && !cancelFlag && !isTransferCancelled(); i++) {
			Entry entry = allFiles.get(i);
			// The entry's state is already 3, so it is left as it is.
			if (entry.info == null) {
				continue; // not on the server: an error already
			}
			currentIndex = i;
			try {
				reconnectIfDisconnected();
				if (entry.info.isDirectory()) {
					// a file makes the folders above it: a folder is made alone only when empty ones go too
					if (transferEmptyDirectories) {
						Files.createDirectories(entry.local);
					}
				} else {
					downloadFile(entry);
				}
				if (connection.wasCancelled() || isTransferCancelled()) {
					cancelFlag = true;
					fileStates.set(i, 2);
				} else if (fileStates.get(i) != 3) {
					fileStates.set(i, 1);
				}
			} catch (Exception ex) {
				if (connection.wasCancelled() || isTransferCancelled()) {
					cancelFlag = true;
					fileStates.set(i, 2);
				} else {
					failed(ex, ": " + entry.remote);
					fileStates.set(i, 3);
				}
			}
		}

		// Byte reports stop counting here, before the wait on the verifier.
		connection.deleteObserver(this);
		transferFinished = true;

		if (isVerifyingInProgress()) {
			// The verifier stops only after finish() and an empty queue, so this must come before
			// the wait.
			verifyHandler.finish();
			while (isVerifyingInProgress()) {
				statusCode = 5;
				statusMessage = "Verifying...";
				fireChanged();
				try {
					Thread.sleep(200);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					break;
				}
			}
		}

		// remember that the transfer ended because of an error
		if (isTransferError()) {
			cancelledDueToError = true;
		}

		// Set before the final status, so the rate thread can stop and the hook freezes its times.
		transferCompleteFlag = true;
		verifyFileList();

		// A cancel takes precedence over an error in the final status.
		if (cancelFlag || stopped()) {
			statusCode = 2;
			statusMessage = "Transfer cancelled...";
		} else if (isTransferError()) {
			statusCode = 3;
			statusMessage = getErrorMessage();
		} else {
			statusCode = 10;
			statusMessage = "Transfer complete";
		}
		fireChanged();
	}

	/** A step failed: an error of the transfer, for good when trying again cannot help. */
	private void failed(Exception ex, String where) {
		if (transferLog != null) {
			transferLog.write(ExceptionMessages.format(ex) + where);
		}
		setError(true);
		addErrorMessage(new ErrorCodes(1, ExceptionMessages.format(ex) + where));
		// Only FCException.Unrecoverable marks the transfer fatal; other failures may be tried
		// again.
		if (ex instanceof FCException.Unrecoverable) {
			setFatal();
		}
	}

	/**
	 * Looks the files asked for up on the server, walks the folders among
	 * them (when recursing), and counts the files and their bytes.
	 */
	@Override
	void calculateTotalSize() throws IOException {
		List<Entry> entries = new ArrayList<Entry>();
		List<Integer> states = new ArrayList<Integer>();
		Set<String> seen = new HashSet<String>();
		try {
			for (int i = 0; i < requested.size() && !isTransferCancelled(); i++) {
				FileListDataItem item = requested.get(i);
				// The real path is used when given, else the name.
				String remote = PathUtils.normalizePath(PathUtils.isNotEmpty(item.getRealPath()) ? item.getRealPath() : item.getName());
				Path local = localPathOf(i, remote);
				FileListDataItem info = connection.getFileInfo(remote);
				// A missing file keeps its place in the lists, with null info and state 3, so
				// indexes still match what was asked for. It also makes the transfer fatal.
				if (info == null) {
					setError(true);
					setFatal();
					addErrorMessage(new ErrorCodes(31, "Remote file does not exist: " + remote));
					entries.add(new Entry(remote, local, null));
					states.add(3);
				} else if (add(entries, states, seen, new Entry(remote, local, info)) && info.isDirectory()
						&& recurseDirectories) {
					walk(remote, local, entries, states, seen);
				}
			}
		} finally {
			// In finally, so even a lookup broken off by an exception leaves matching entries and
			// states.
			this.fileStates = states;
			this.allFiles = entries;
		}
	}

	/** Adds the entry unless it is there already; a file counts with its bytes. */
	private boolean add(List<Entry> entries, List<Integer> states, Set<String> seen, Entry entry) {
		// Duplicates are found by remote path; the first entry's local place is kept.
		if (!seen.add(entry.remote)) {
			return false;
		}
		entries.add(entry);
		states.add(0);
		// Folders add neither bytes nor files to the totals.
		if (!entry.info.isDirectory()) {
			sizeAllFiles += entry.info.getSize();
			incrementTotalFiles();
		}
		return true;
	}

	/** Adds everything below the remote folder, going to the same places below the local one. */
	private void walk(String dir, Path local, List<Entry> entries, List<Integer> states, Set<String> seen)
			throws IOException {
		// The listing is read fully and closed before recursing, so only one listing is open at a
		// time.
		List<FileListDataItem> children = new ArrayList<FileListDataItem>();
		FCClientSession.Listing listing = connection.openListing(dir);
		try {
			for (FileListDataItem item = listing.read(); item != null; item = listing.read()) {
				children.add(item);
			}
		} finally {
			listing.close();
		}
		for (FileListDataItem child : children) {
			// a name that leads out of the local folder is an error of the transfer, not a place to write
			if (!local.resolve(child.getName()).normalize().startsWith(local.normalize())) {
				setError(true);
				addErrorMessage(new ErrorCodes(1, "Name outside the local folder: " + child.getName()));
				continue;
			}
			Entry entry = new Entry(PathUtils.normalizePath(child.getRealPath()), local.resolve(child.getName()), child);
			if (add(entries, states, seen, entry) && child.isDirectory() && !isTransferCancelled()) {
				walk(entry.remote, entry.local, entries, states, seen);
			}
		}
	}

	/** Where the i-th file asked for goes: its local name, its path below the remote base, or its name. */
	private Path localPathOf(int i, String remote) {
		// A null or missing local name falls through to the rules below.
		if (localNames != null && i < localNames.size() && localNames.get(i) != null) {
			return localDir.resolve(localNames.get(i));
		}
		String base = PathUtils.toDirectoryPath(remoteBase);
		// The local path is the remote path with the base removed from its front, resolved below
		// localDir.
		if (base != null && !base.isEmpty() && remote.startsWith(base)) {
			return localDir.resolve(remote.substring(base.length()));
		}
		return localDir.resolve(PathUtils.getFileName(remote));
	}

	private boolean stopped() {
		return isTransferCancelled() || connection.wasCancelled();
	}

	/** Downloads one file, then copies its time and permissions, checks it and unpacks it, as the options say. */
	private void downloadFile(Entry entry) throws IOException, NoSuchAlgorithmException {
		Path local = entry.local;
		int index = currentIndexValue();
		long size = entry.info.getSize();
		currentFile = local;
		currentFilename = entry.remote;
		assignFileId(local);
		startFile(size);
		statusCode = 4;
		statusMessage = "Downloading " + local.getFileName() + "...";
		fileStates.set(index, 4);
		fireChanged();

		Path target = isTransferWithTempName() ? makeTempName(local) : local;
		long offset = 0;
		// Resumes only under the real name, because each temporary name is new and has nothing to
		// resume from. The local copy must be non-empty and shorter than the remote file;
		// otherwise the file is fetched from 0.
		if (allowResume && !isTransferWithTempName() && Files.isRegularFile(local)) {
			long there = Files.size(local);
			if (there > 0 && there < size) {
				offset = there;
			}
		}
		// Resumed bytes count as already there, not as moved.
		alreadyCurrentFile = offset;
		long length = size - offset;
		int mode = getTransferMode();
		int parts = computeParts(length, enhancedConnections, mode);
		int cons = fitConnections ? computeConnections(length, connections) : connections;
		try {
			connection.download(target, entry.remote, bandwidth, offset, length, chunkCount, cons, parts, mode);
		} catch (IOException e) {
			// Only a temporary file is removed; a partial file under the real name is left in
			// place.
			if (target != local) {
				Files.deleteIfExists(target);
			}
			throw e;
		}
		if (stopped()) {
			if (target != local) {
				Files.deleteIfExists(target);
			}
			return;
		}
		if (target != local) {
			// Overwrites any file already under the real name.
			Files.move(target, local, StandardCopyOption.REPLACE_EXISTING);
		}

		transferTime = System.currentTimeMillis() - getCurrentFileStart();
		overallElapsed = System.currentTimeMillis() - begin;
		// Counts only the bytes fetched this time, not the resumed ones.
		fileRate = computeRate(getSizeCurrentFile() - alreadyCurrentFile, transferTime);
		overallRate = computeRate(getBytesSoFarAllFiles(), overallElapsed);
		logTransferDone(local);
		filesTransferredLocal.add(local.toString());
		filesTransferredRemote.add(entry.remote);
		fireChanged();

		if (maintainLastModified || setPermissions) {
			// With both options, status 8 is the one shown.
			statusCode = maintainLastModified ? 8 : 9;
			statusMessage = maintainLastModified ? "Updating Modification Date/Time" : "Setting File Permissions";
			fireChanged();
			try {
				// A failure here is only logged and is not an error of the transfer.
				copyRemoteAttributes(connection, local, entry.remote, maintainLastModified, setPermissions);
			} catch (IOException ex) {
				transferLog.log(Level.INFO, "Error setting date/time or permissions on file " + local.getFileName()
						+ ":  " + ExceptionMessages.format(ex));
			}
		}

		// md5Kind 2 queues the file for the background check; 0 checks it whole here, and 3 checks
		// pieces of it here.
		if (checkIntegrity && md5Kind == 2 && verifyHandler != null) {
			verifyHandler.add(local, entry.remote);
		} else if (checkIntegrity && (md5Kind == 0 || md5Kind == 3)) {
			statusCode = 5;
			statusMessage = "Verifying... ";
			fileStates.set(index, 5);
			fireChanged();
			VerifyResult checksum = (md5Kind == 0) ? verifyFile(local, entry.remote, true)
					: verifyPartialFile(local, entry.remote, partialCheckInterval, partialCheckLength, true, this);
			if (!checksum.isIdentical()) {
				setError(true);
				addErrorMessage(ErrorCodes.FAILED_INTEGRITY_CHECK);
				fileStates.set(index, 3);
				transferLog.log(Level.WARNING, getErrorMessage() + ": " + local + " " + checksum);
			}
			logMd5Info(entry.remote, local, checksum);
			if (auditEnabled) {
				writeAuditReport(entry.remote, local, checksum);
			}
		}

		// A file whose check failed is not unpacked.
		if (autoUnzip && fileStates.get(index) != 3 && ARCHIVE.matcher(local.getFileName().toString()).matches()) {
			statusCode = 19;
			statusMessage = "Decompressing...";
			fireChanged();
			ZipArchiver.unpack(local);
		}
	}

	/** A temporary name beside the file: ".fctmp.<id>.<name>", or "<name>.<id>.tmp" in temp mode 1. */
	private Path makeTempName(Path local) {
		String name = local.getFileName().toString();
		// A new id on each call, so two downloads of one file never share a temporary name.
		return local.resolveSibling((tempMode == 1) ? name + "." + IdGenerator.newId() + ".tmp"
				: ".fctmp." + IdGenerator.newId() + "." + name);
	}

	/**
	 * Gives the local file the modification time (times) and the
	 * permissions (permissions, where files have POSIX ones) of the remote
	 * file.
	 */
	public static void copyRemoteAttributes(FCClientSession session, Path local, String remote, boolean times,
			boolean permissions) throws IOException {
		if (times) {
			Files.setLastModifiedTime(local, FileTime.fromMillis(session.getModificationTime(remote)));
		}
		// Skipped where files have no POSIX permissions.
		if (permissions && !Platform.isWindows() && !Platform.isNonPosix()) {
			Files.setPosixFilePermissions(local, PosixFilePermissions.fromString(session.getPermissions(remote)[0]));
		}
	}

	/**
	 * The MD5s of the pieces of chunk bytes of the range from offset match
	 * between the local and the remote file; false as soon as the handler
	 * (if one is given) says the work is cancelled.
	 */
	public static boolean piecesMatch(FCClientSession session, Path local, String remote, long offset, long length,
			long chunk, CancelHandler handler) throws IOException, NoSuchAlgorithmException {
		// Example: offset 0, length 5 MiB, chunk 2 MiB gives pieces of 2, 2 and 1 MiB.
		for (long at = offset; at < offset + length; at += chunk) {
			long piece = Math.min(chunk, offset + length - at);
			String sum = md5(local, at, piece, handler);
			// Hex is compared ignoring case; a cancel (null) ends the check as false.
			if (sum == null || !sum.equalsIgnoreCase(session.getMD5(remote, at, piece))) {
				return false;
			}
		}
		return true;
	}

	/** A remote folder has something in it. */
	@Override
	protected boolean directoryHasFiles(Entry dir) {
		FCClientSession.Listing listing = null;
		try {
			listing = connection.openListing(dir.remote);
			// Only the first entry is read.
			return listing.read() != null;
		} catch (IOException e) {
			// A folder that cannot be listed counts as empty.
			return false;
		} finally {
			if (listing != null) {
				listing.close();
			}
		}
	}
}
