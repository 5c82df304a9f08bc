package unlimited.fc.client.transfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.zip.Deflater;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.FileUtils;
import unlimited.core.util.PathUtils;
import unlimited.core.util.Platform;
import unlimited.fc.cache.entry.CacheEntry;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.com.FCException;

/***************************************************************************
 * Uploads one entry of a FileTransfer under its remote name: a file, or a
 * folder with everything in it. A file goes whole, resumed, or as deltas
 * against the copy already there (incremental mode), under a temporary name
 * when asked; then its time and permissions are copied, it is checked, and
 * the local file is moved, deleted or kept as the options say.
 **************************************************************************/
class FileEntryUploader {

	private final FileTransfer transfer;
	private final FCClientSession connection;
	private final Path localFile;
	private final String uploadName;
	/** a folder met inside an entry, not an entry itself */
	private final boolean nested;

	FileEntryUploader(FileTransfer transfer, Path localFile, String uploadName) {
		this(transfer, localFile, uploadName, false);
	}

	private FileEntryUploader(FileTransfer transfer, Path localFile, String uploadName, boolean nested) {
		this.transfer = transfer;
		this.connection = transfer.connection;
		this.localFile = localFile;
		this.uploadName = uploadName;
		this.nested = nested;
	}

	void upload() throws IOException, FCException {
		if (stopped()) {
			return;
		}
		if (FileUtils.isDirectoryOrSymLinkDir(localFile)) {
			uploadFolder();
		} else {
			uploadFile();
		}
	}

	private boolean stopped() {
		return transfer.isTransferCancelled() || connection.wasCancelled();
	}

	private void uploadFolder() throws IOException, FCException {
		// a file makes the folders above it: a folder is made alone only when empty ones go too
		if (transfer.transferEmptyDirectories) {
			makeDirectories(uploadName);
		}
		List<Path> entries = FileUtils.listFiles(localFile);
		entries.sort(null);
		for (Path entry : entries) {
			// An error on any earlier entry stops the rest of the folder, not only a cancel.
			if (stopped() || transfer.isTransferError()) {
				return;
			}
			// Entries go in sorted order, each under the folder's remote name plus "/" and its own
			// name: "docs" and "a.txt" give "docs/a.txt".
			new FileEntryUploader(transfer, entry, uploadName + "/" + entry.getFileName(), true).upload();
		}
		// folders inside an entry go once emptied; the entries themselves are removed at the end of the transfer
		if (nested && (transfer.directoryMode || transfer.isScanDirectories()) && !FileUtils.isSymlink(localFile)
				&& !FileUtils.directoryContainsFiles(localFile)) {
			Files.delete(localFile);
		}
	}

	/** Makes the remote folder and the ones above it, where missing. */
	private void makeDirectories(String remoteDir) throws IOException {
		// A leading slash is kept so an absolute name stays absolute. Empty pieces from "//" or a
		// trailing slash are skipped, and each MKD goes one level deeper than the last.
		String dir = remoteDir.startsWith("/") ? "/" : "";
		for (String name : remoteDir.split("/")) {
			if (name.isEmpty()) {
				continue;
			}
			dir = PathUtils.join(dir, name);
			// an existing folder answers 550, which is fine
			connection.command("MKD " + dir);
		}
	}

	private void uploadFile() throws IOException, FCException {
		FileTransfer t = transfer;
		t.currentFile = localFile;
		t.assignFileId(localFile);
		long size = FileUtils.length(localFile, false);

		// An unchanged file is skipped before waitUntilStable, so it costs no waiting.
		if (isUnchangedSinceSent(size)) {
			t.logTransferSkipped(localFile, size);
			t.fireChanged();
			return;
		}
		size = t.waitUntilStable(localFile, size);
		if (stopped()) {
			return;
		}
		t.setRemoteName(uploadName);
		t.startFile(size);
		t.statusCode = 4;
		t.statusMessage = "Uploading " + localFile.getFileName() + "...";
		t.fileStates.set(t.currentIndexValue(), 4);
		t.fireChanged();
		int slash = uploadName.lastIndexOf('/');
		// slash > 0 makes no folders for a bare name or one whose only slash leads, such as "/x".
		if (slash > 0) {
			makeDirectories(uploadName.substring(0, slash));
		}

		// Deltas need a remote copy with bytes in it. A size of 0, or -1 when the query fails,
		// falls through to a full upload.
		if (t.isDeltaMode() && t.getRemoteSize(uploadName) > 0) {
			try {
				t.transferFile(localFile, uploadName, t.isUseCompression(), connection.getCompressionLevel(),
						Deflater.DEFAULT_STRATEGY, connection.getWorkingDirectory());
			} catch (IOException | RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw FCException.wrap(e);
			}
			// transferFile sets the time and permissions, verifies, caches and completes the file
			// itself, so only the local clean-up is left here.
			if (!stopped() && !connection.hasError() && !t.isTransferError()) {
				afterSent();
			}
			return;
		}

		String target = t.isTransferWithTempName() ? t.makeTempName(uploadName) : uploadName;
		long offset = 0;
		// Resume only without a temporary name, because each attempt gets a fresh temp name and
		// finds nothing to continue. A remote copy counts only when it is shorter than the local
		// file: with 400 of 1000 bytes there, 600 bytes go from offset 400. An equal or longer
		// copy, or -1 on a failed query, restarts from 0.
		if (t.allowResume && !t.isTransferWithTempName()) {
			long there = t.getRemoteSize(uploadName);
			if (there > 0 && there < size) {
				offset = there;
			}
		}
		// tries counts attempts from 1, and a failure retries only while isRetryAllowed(tries + 1)
		// holds. With maxRetries 2, attempts 1, 2 and 3 run, and the third failure is rethrown
		// because isRetryAllowed(4) is false.
		for (int tries = 1;; tries++) {
			try {
				send(target, offset, size);
				if (t.hasRetried(tries) && t.transferLog != null) {
					t.transferLog.write(localFile.getFileName() + " sent after " + tries + " tries");
				}
				break;
			} catch (IOException e) {
				if (stopped()) {
					return;
				}
				// Unrecoverable errors are never retried and mark the whole transfer fatal; other
				// errors are rethrown only once the retries are used up.
				if (e instanceof FCException.Unrecoverable || !t.isRetryAllowed(tries + 1)) {
					if (e instanceof FCException.Unrecoverable) {
						t.setFatal();
					}
					throw e;
				}
				if (t.transferLog != null) {
					t.transferLog.write("Upload of " + localFile + " failed (" + ExceptionMessages.format(e) + "), trying again");
				}
				pause(t.waitRetry);
				t.reconnectIfDisconnected();
				// A failed attempt may have left part of the file under target, so the offset is
				// read again after reconnecting. Anything not strictly between 0 and size restarts
				// the send.
				if (t.allowResume && !t.isTransferWithTempName()) {
					long there = t.getRemoteSize(target);
					offset = (there > 0 && there < size) ? there : 0;
				}
			}
		}
		if (stopped()) {
			return;
		}
		String remoteName = t.renameTempFile(uploadName, target);
		t.transferTime = System.currentTimeMillis() - t.getCurrentFileStart();
		t.overallElapsed = System.currentTimeMillis() - t.begin;
		// Only the bytes sent in this run count toward the file rate: a resumed 600 of 1000 bytes
		// rates 600, not 1000.
		t.fileRate = t.computeRate(t.getSizeCurrentFile() - t.alreadyCurrentFile, t.transferTime);
		t.overallRate = t.computeRate(t.getBytesSoFarAllFiles(), t.overallElapsed);
		t.logTransferDone(localFile);
		t.fireChanged();
		if (t.isTransferError()) {
			return;
		}
		// finish is skipped once the rename or anything earlier set an error. The cache entry and
		// fileComplete follow only a clean finish, so a failed integrity check leaves the local
		// file in place and uncached.
		finish(remoteName);
		if (!t.isTransferError() && !connection.hasError()) {
			t.addToTransferCache(localFile);
			connection.fileComplete(remoteName);
			afterSent();
		}
	}

	/** True when the transfer cache knows the file with its present size and time. */
	private boolean isUnchangedSinceSent(long size) {
		CachedWork cache = transfer.getTransferHandler();
		// Without a cache entry for the file, this falls back to the last-modified times the
		// transfer already holds, where size is not compared.
		if (cache == null || !cache.hasEntry(localFile)) {
			return transfer.isCached(localFile);
		}
		CacheEntry entry = cache.getEntry(localFile);
		return entry.getSize() == size && entry.matchesLastModified(FileUtils.lastModified(localFile, false));
	}

	/** Sends the file from offset (the bytes before it are there already) under the remote name. */
	private void send(String target, long offset, long size) throws IOException {
		FileTransfer t = transfer;
		// The resumed bytes are recorded so the file rate leaves them out.
		t.alreadyCurrentFile = offset;
		int mode = t.getModeOverride();
		long length = size - offset;
		int parts = t.computeParts(length, t.enhancedConnections, mode);
		int cons = t.fitConnections ? t.computeConnections(length, t.connections) : t.connections;
		connection.setCompression(t.isUseCompression());
		// In progressive mode the upload may go on while the file grows, using the same quiet
		// period as waitUntilStable.
		BooleanSupplier growing = t.isProgressiveTransfers() ? new GrowthWatch(localFile, t.waitForStaticSeconds * 1000) : null;
		connection.upload(localFile, target, t.bandwidth, offset, length, t.chunkCount, cons, parts, mode, growing);
	}

	/** Copies time and permissions, checks the copy and records it. */
	private void finish(String remoteName) throws IOException, FCException {
		FileTransfer t = transfer;
		if (t.maintainLastModified) {
			t.statusCode = 8;
			t.statusMessage = "Updating Modification Date/Time";
			t.fireChanged();
			try {
				connection.setModificationTime(remoteName, new Date(Files.getLastModifiedTime(localFile).toMillis()));
			} catch (FCException ex) {
				t.transferLog.log(Level.INFO, "Error setting date/time on file " + localFile.getFileName() + ":  "
						+ ExceptionMessages.format(ex));
			}
		}
		if (!Platform.isWindows() && !Platform.isNonPosix() && t.setPermissions) {
			t.statusCode = 9;
			t.statusMessage = "Setting File Permissions";
			t.fireChanged();
			String perms = FileUtils.getFilePermissions(localFile);
			String owner = FileUtils.getFileOwnership(localFile);
			try {
				if (perms != null) {
					connection.sendCommand("chmod " + perms + " \"" + remoteName + "\"");
				}
				if (owner != null) {
					connection.sendCommand("chown " + owner + " \"" + remoteName + "\"");
				}
			} catch (FCException ex) {
				t.transferLog.log(Level.INFO, "Error setting permissions on file " + localFile.getFileName() + ":  "
						+ ExceptionMessages.format(ex));
			}
		}
		t.onFileUploaded(localFile, remoteName);
		// Only kinds 0 (whole file) and 3 (sampled parts) are checked inline here; kind 2 goes to
		// the verifier thread that doTransfer starts.
		if (t.checkIntegrity && (t.md5Kind == 0 || t.md5Kind == 3)) {
			t.statusCode = 5;
			t.statusMessage = "Verifying... ";
			t.fileStates.set(t.currentIndexValue(), 5);
			t.fireChanged();
			VerifyResult checksum;
			try {
				checksum = (t.md5Kind == 0) ? t.verifyFile(localFile, remoteName, true)
						: t.verifyPartialFile(localFile, remoteName, t.partialCheckInterval, t.partialCheckLength, true, t);
			} catch (NoSuchAlgorithmException e) {
				throw new FCException("no MD5 here", e);
			}
			if (!checksum.isIdentical()) {
				t.setError(true);
				t.addErrorMessage(ErrorCodes.FAILED_INTEGRITY_CHECK);
				t.transferLog.log(Level.WARNING, t.getErrorMessage() + ": " + localFile + " " + checksum);
			}
			t.logMd5Info(remoteName, localFile, checksum);
			if (t.auditEnabled) {
				t.writeAuditReport(remoteName, localFile, checksum);
			}
		}
	}

	/** The local file once sent: moved to the destination folder (directory mode), deleted, or kept. */
	private void afterSent() throws IOException {
		FileTransfer t = transfer;
		if (t.autoZip) {
			return; // an archive made for the transfer: ZipArchiver removes it
		}
		if (t.directoryMode) {
			Path destination = t.getRemotePath(localFile);
			Files.createDirectories(destination.getParent());
			// An earlier file of the same name in the destination folder is replaced.
			Files.move(localFile, destination, StandardCopyOption.REPLACE_EXISTING);
		} else if (!t.keepLocalFiles) {
			Files.delete(localFile);
			// Empty parent folders are removed only when the file lies under the root folder.
			if (!t.remoteRoot.isEmpty() && FileUtils.isChildOfPath(FileUtils.toPath(t.remoteRoot), localFile)) {
				t.deleteEmptyParents(localFile);
			}
		}
	}

	private static void pause(long millis) {
		try {
			// A negative wait becomes 0, and the interrupt flag is restored so the caller can
			// still see it.
			Thread.sleep(Math.max(0, millis));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/***************************************************************************
	 * Whether a file may still grow: while it is marked dirty (being written
	 * here, as a zip piece), or while its size changed less than quietMillis
	 * ago.
	 **************************************************************************/
	static class GrowthWatch implements BooleanSupplier {

		private final Path file;
		private final long quietMillis;
		/**
		 * -1 makes the first call count as a change, so the quiet period starts at that call.
		 */
		private long size = -1;
		private long changed = System.currentTimeMillis();

		GrowthWatch(Path file, long quietMillis) {
			this.file = file;
			this.quietMillis = quietMillis;
		}

		@Override
		public boolean getAsBoolean() {
			long now = System.currentTimeMillis();
			long current = FileUtils.length(file, false);
			if (current != size) {
				size = current;
				changed = now;
			}
			// A dirty mark counts as growing however long the size has been still.
			return FileUtils.isDirty(file) || now - changed < quietMillis;
		}
	}
}
