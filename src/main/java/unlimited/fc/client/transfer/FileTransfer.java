package unlimited.fc.client.transfer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.DeltaUtils;
import unlimited.core.util.DiskBackedList;
import unlimited.core.util.DmgCreator;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.FileUtils;
import unlimited.core.util.IdGenerator;
import unlimited.core.util.LogManager;
import unlimited.core.util.PathUtils;
import unlimited.core.util.Platform;
import unlimited.core.util.zip.ZipArchiver;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.com.FCException;
import unlimited.fc.logging.ErrorLogger;

/**
 * Uploads local files to the remote server, optionally packed into a zip or
 * dmg archive or sent as deltas.
 */
public class FileTransfer extends AbstractTransfer<Path> {

	int chunkCount = 0;

	/**
	 * the zip creation thread.
	 */
	Thread zipThread = null;

	/**
	 * the delta creation thread.
	 */
	Thread deltaThread = null;

	/**
	 * the dmg creation thread.
	 */
	Thread dmgThread = null;

	/**
	 * generate dmg file.
	 */
	boolean createDmg = false;

	/**
	 * set mac dmg file name.
	 */
	String dmgName = "files.dmg";

	/**
	 * set zip file name.
	 */
	private String zipName = "";

	Path currentFile;

	ArrayList<Path> directories = null;

	/**
	 * Local directory used in directory mode.
	 */
	String destinationDir = "";

	/**
	 * how many days to keep old files.
	 */
	int daysToKeep = 0;

	/**
	 * user defined mode override.
	 */
	private int modeOverride = -1;

	/**
	 * each file uploaded goes to the callback handler, when one is set.
	 */
	boolean postProcess = true;

	// list of files to delete locally (used only if
	// keepLocalFiles == false)
	LinkedList<Path> filesToDelete = new LinkedList<Path>();

	/**
	 * creates a new FileTransfer instance.
	 * 
	 * @param session
	 *            the client session.
	 * @param fileList
	 *            list of paths containg files/folders to transfer.
	 * @param cons
	 *            number of connections.
	 * @param enhancedCons
	 *            enhanced data connections.
	 * @param chunks
	 *            number of chunks to use per file.
	 * @param ul
	 *            bandwidth to use.
	 */
	public FileTransfer(FCClientSession session, List<Path> fileList, int cons, int enhancedCons, int chunks, int ul,
			boolean checkTransferOption, boolean lastModifiedOption, boolean permissionsOption, boolean resumeOption) {

		// call super constructor
		super(session);

		// Defaults are set first so the arguments below override them.
		initDefaults();

		this.allFiles = fileList;
		this.connections = cons;
		this.enhancedConnections = enhancedCons;
		this.chunkCount = chunks;
		this.checkIntegrity = checkTransferOption;
		this.updateVerifySize();

		this.bandwidth = ul;

		this.maintainLastModified = lastModifiedOption;
		this.setPermissions = permissionsOption;
		this.allowResume = resumeOption;

		// initialize the file states
		if (fileList != null) {
			// If the disk-backed list cannot be made, an in-memory list is used; either way there
			// is one 0 state per file.
			if (diskBacked) {
				try {
					this.fileStates = new DiskBackedList(fileList.size());

					for (int i = 0; i < fileList.size(); i++) {
						this.fileStates.add(Integer.valueOf(0));
					}
				} catch (IOException ex) {
					Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE, null, ex);
					this.fileStates = new ArrayList(fileList.size());

					for (int i = 0; i < fileList.size(); i++) {
						this.fileStates.add(Integer.valueOf(0));
					}
				}

			} else {
				this.fileStates = new ArrayList(fileList.size());

				for (int i = 0; i < fileList.size(); i++) {
					this.fileStates.add(Integer.valueOf(0));
				}
			}
		}

		// by default traverse all subfolders.
		this.recurseDirectories = true;

		if (fileList != null) {
			if (diskBacked) {
				try {
					this.filesTransferredRemote = new DiskBackedList();
					this.filesTransferredLocal = new DiskBackedList();
				} catch (IOException ex) {
					Logger.getLogger(DownloadTask.class.getName()).log(Level.SEVERE, null, ex);
					this.filesTransferredRemote = new ArrayList(fileList.size());
					this.filesTransferredLocal = new ArrayList(fileList.size());
				}

			} else {
				this.filesTransferredRemote = new ArrayList(fileList.size());
				this.filesTransferredLocal = new ArrayList(fileList.size());
			}
		}
	}

	/**
	 * Create a file transfer with a list of remote names.
	 * 
	 * @param session
	 *            the client session.
	 * @param fileList
	 *            the files to upload.
	 * @param remoteNames
	 *            remote names for the files in fileList.
	 * @param cons
	 *            number of connections.
	 * @param enhancedCons
	 *            enhanced data connections.
	 * @param chunks
	 *            number of chunks.
	 * @param ul
	 *            maximum upload rate.
	 * @param checkTransferOption
	 *            whether to perform integrity checks
	 * @param lastModifiedOption
	 *            whether to sync date/time
	 * @param permissionsOption
	 *            whether to copy file permissions
	 * @param resumeOption
	 *            whether resume support is required
	 */
	public FileTransfer(FCClientSession session, List<Path> fileList, List<String> remoteNames, int cons, int enhancedCons,
			int chunks, int ul, boolean checkTransferOption, boolean lastModifiedOption, boolean permissionsOption,
			boolean resumeOption) {

		this(session, fileList, cons, enhancedCons, chunks, ul, checkTransferOption, lastModifiedOption, permissionsOption, resumeOption);
		this.remoteNames = remoteNames; // set the remoteNames variable
	}

	/**
	 * Create a file transfer with a transfer handler and a root folder.
	 * 
	 * @param session
	 *            the client session.
	 * @param fileList
	 *            the files to upload.
	 * @param cons
	 *            number of connections.
	 * @param enhancedCons
	 *            enhanced data connections.
	 * @param chunks
	 *            number of chunks.
	 * @param ul
	 *            maximum upload rate.
	 * @param checkTransferOption
	 *            whether to perform integrity checks
	 * @param lastModifiedOption
	 *            whether to sync date/time
	 * @param permissionsOption
	 *            whether to copy file permissions
	 * @param resumeOption
	 *            whether resume support is required
	 * @param recurse
	 *            whether to recurse directories
	 * @param tCache
	 *            the transfer handler
	 * @param root
	 *            the local root folder
	 */
	public FileTransfer(FCClientSession session, List<Path> fileList, int cons, int enhancedCons, int chunks, int ul,
			boolean checkTransferOption, boolean lastModifiedOption, boolean permissionsOption, boolean resumeOption,
			boolean recurse, CachedWork tCache, String root) {

		this(session, fileList, cons, enhancedCons, chunks, ul, checkTransferOption, lastModifiedOption, permissionsOption,
				resumeOption);

		setTransferHandler(tCache);

		this.remoteRoot = root;

		// One trailing separator is stripped so that remoteRoot.length() + 1 later skips exactly
		// one separator: "C:\data\" becomes "C:\data".
		if (remoteRoot.replace("\\", "/").endsWith("/")) {
			remoteRoot = remoteRoot.substring(0, remoteRoot.length() - 1);
		}

		this.recurseDirectories = recurse;
	}

	public void addFile(Path file) {
		allFiles.add(file);

		try {
			countSize(file);
		} catch (Exception ex) {
			if (transferLog != null) {
				transferLog.write(ExceptionMessages.format(ex));
			}
		}
	}

	public List<Path> getFiles() {
		return allFiles;
	}

	/**
	 * starts the transfer process.
	 */
	@Override
	public void doTransfer() {
		direction = 50;
		cancelled = false;
		connection.reset();
		startTime = System.currentTimeMillis();

		directories = new ArrayList<Path>();

		connection.addObserver(this);

		// start the file verifier thread
		if (checkIntegrity && md5Kind == 2) {

			try {
				verifyHandler = new AbstractTransfer.FileVerifier(this);
				LogManager.getInstance().submit(verifyHandler);
				transferLog.write("Started File Verifier thread");
			} catch (Exception e) {
				transferLog.logException(e);
				transferLog.write("Unable to start File Verifier thread");
			}
		}

		if (createDmg && allFiles.size() > 0) {
			try {
				final Path dmgFile = FileUtils.toPath(
						System.getProperty("java.io.tmpdir") + "/" + this.dmgName);

				dmgThread = new ErrorLogger("DMG Creator") {
					@Override
					public void run() {
						statusMessage = "Creating DMG archive...";

						if (transferLog != null) {
							transferLog.log(Level.INFO, statusMessage);
						}

						statusCode = 16;
						fireChanged();

						// the archive does not hold directories themselves,
						// so their contents are added recursively
						if (recurseDirectories) {
							allFiles = FileUtils.getRecursiveFileArrayListPath(allFiles);
						}

						final String baseDir = FileUtils.determineCommonPath(allFiles);

						try {
							DmgCreator.create(allFiles, dmgFile.getFileName().toString(),

									dmgFile.getParent().toAbsolutePath().toString(), baseDir, FileTransfer.this);
						} catch (Exception ex) {
							transferLog.logException(ex);
							transferLog.write(
									"If you have an Anti-Virus installed and running, please try disabling it temporarily.");
							setError(true);
						}
					}
				};

				// start the dmg creator thread.
				dmgThread.start();
				// The dmg is built in full before upload. On success, the file list is kept in
				// originalFiles and only the dmg is sent.
				dmgThread.join();

				if (isCancelled()) {
					if (transferLog != null) {
						transferLog.write("Transfer cancelled, archive being deleted");
					}

					Files.delete(dmgFile);
				} else if (isTransferError()) {
					if (transferLog != null) {
						transferLog.write("Transfer error, archive being deleted");
					}

					Files.delete(dmgFile);
				} else {
					originalFiles = new ArrayList<Path>(allFiles);
					allFiles = new ArrayList<Path>();
					allFiles.add(dmgFile);

					setTransferWithTempName(false);
				}

			} catch (Exception ex) {
				ErrorLogger.log(ex);

				if (transferLog != null) {
					transferLog.write(ExceptionMessages.format(ex));
				}

				setError(true);
				addErrorMessage(new ErrorCodes(1, ExceptionMessages.format(ex)));
			}
		}

		// setCreateDmg turns autoZip off, so at most one archive is normally built.
		createZipArchive();

		// Sizing is skipped when archiving failed or the transfer was cancelled.
		if (isTransferError() || cancelFlag || cancelled) {
			fireChanged();
			return;
		}

		// calculate the size of all the files to be uploaded.
		statusCode = 7;
		statusMessage = "Initializing...";
		fireChanged();

		try {
			// A sizing failure is only logged, and the transfer goes on with whatever total was
			// counted.
			calculateTotalSize();
			reconnectIfDisconnected();
		} catch (Exception ex) {
			if (transferLog != null) {
				transferLog.write(ExceptionMessages.format(ex));
			}
		}

		// create a thread which tracks the current transfer data rate.
		LogManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Rates refresh every half second until the transfer ends, and on through any
				// verification still running.
				while ((!isTransferComplete() && !isTransferCancelled()) || isVerifyingInProgress()) {
					// sleep half a second
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
					}

					// Only while a file is being sent, the status uploadFile sets with its
					// "Uploading" message.
					if ((statusCode == 4) && !isTransferComplete()
							&& !isTransferCancelled()) {
						try {
							// update rate information
							fileRate = connection.getCurrentRate();
							overallRate = computeRate(getBytesSoFarAllFiles(), System.currentTimeMillis() - begin);

							if (getCurrentFile() != null) {
								long localSize = FileUtils.length(getCurrentFile(), false);

								if (isProgressiveTransfers() && !cancelled && !connection.wasCancelled()) {
									// Check to see if local file size has increased
									if (localSize > getSizeCurrentFile()) {
										transferLog.log(Level.INFO, "Local file has increased in size. **** " + localSize);
										updateCurrentSize();
									}

								}
							}
						} catch (NullPointerException e) {
							ErrorLogger.log(e);
						}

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

		try {

			if (connection.wasCancelled()) {
				cancelFlag = true;
			}

			// transfer all the files specified in allFiles field.
			int i = 0;

			ListIterator<Path> iter = allFiles.listIterator();

			while (iter.hasNext() && !cancelFlag) {

				Path file = null;

				try {
					// The zip thread and the chunk handling below add to allFiles during the loop.
					// On a concurrent change the iterator is rebuilt and moved past the i entries
					// already done, so the file at index i comes next.
					file = iter.next();
				} catch (ConcurrentModificationException ex) {
					// the list changed while iterating, continue at the
					// current position.
					iter = allFiles.listIterator();

					for (int j = 0; j < i; j++) {
						iter.next();
					}

					file = iter.next();
				}

				if (FileUtils.exists(file)) {
					this.currentIndex = i;

					// Remote names are used only when there is exactly one per file; otherwise
					// each file is named by queueFile.
					if (remoteNames != null && remoteNames.size() == allFiles.size()) {
						String remotePath = remoteNames.get(i).toString();

						// a relative remote name is placed under the file's
						// directory relative to the root folder.
						if (!remotePath.startsWith("/") && !FileUtils.isRoot(file.getParent())) {
							String dir = "";

							try {
								// The folder below the root is prefixed to a relative remote name.
								// With root "/data", parent "/data/in" and name "a.txt", this
								// gives "in/a.txt". A parent equal to the root makes substring
								// throw, so dir stays empty and the name is used as given.
								dir = file.getParent().toAbsolutePath().toString().substring(remoteRoot.length() + 1)
										.replace('\\', '/');
							} catch (StringIndexOutOfBoundsException e) {
								// ignore
							}

							if (dir.length() != 0) {
								remotePath = dir + "/" + remotePath;
							}
						}

						uploadFile(file, remotePath);
					} else {
						// queue a single file, subdirectories may be contained in the Path file.
						queueFile(file);
					}

					// make sure there are enough file states.
					while (this.fileStates.size() < allFiles.size()) {
						this.fileStates.add(Integer.valueOf(0));
					}

					if (FileUtils.isDirectoryOrSymLinkDir(file) && (directoryMode || isScanDirectories())) {
						// add all subfolders, delete later.
						directories.add(file);
					}

					// Cancel is checked before error, and post-processing runs only for a file
					// that went through cleanly.
					if (connection.wasCancelled() || cancelled) {
						cancelFlag = true;
						this.fileStates.set(i, 2);
					} else if (connection.hasError() || isTransferError()) {
						setError(true);
						addErrorMessage(
								new ErrorCodes(1, connection.getErrorText() + ": " + file));
						this.fileStates.set(i, 3);
					} else if (callbackHandler != null && postProcess) {
						callbackHandler.customPostFileUploadProcessing(file);
						this.fileStates.set(i, 1);
					} else {
						this.fileStates.set(i, 1);
					}
				} else {
					setError(true);
					addErrorMessage(new ErrorCodes(31,
							"Local file does not exist: " + file));

					this.fileStates.set(i, 3);
				}

				i++;

				// In a progressive split archive, after each file the loop waits for the next
				// chunk to exist with bytes in it. It stops waiting when the zip thread ends, on
				// an error, or after 60 seconds.
				if (isSplitArchive() && isProgressiveTransfers() && !isTransferError()) {
					Path nextZipChunk = FileUtils
							.toPath(ZipArchiver.nextChunkName(allFiles.get(allFiles.size() - 1)
									.toAbsolutePath().toString()));

					long msWaited = 0;
					long errorWait = 1000 * 60; // milliseconds to wait for the next chunk

					while (zipThread.isAlive() && (!Files.exists(nextZipChunk) || FileUtils.length(nextZipChunk, false) == 0)
							&& !isTransferError() && msWaited < errorWait) {
						zipThread.join(1000);
						msWaited += 1000;

						// A warning is logged at 10, 20, 30, 40 and 50 seconds; at 60 seconds the
						// wait ends with error 35.
						if (msWaited % 10000 == 0 && msWaited != errorWait) {
							transferLog.write("WARNING still have not seen next zip chunk in sequence: "
									+ nextZipChunk.toAbsolutePath().toString());
						} else if (msWaited == errorWait) {
							String msg = "ERROR could not find next zip chunk in sequence: "
									+ nextZipChunk.toAbsolutePath().toString();
							transferLog.write(msg);
							addErrorMessage(new ErrorCodes(35, msg));
							setError(true);
						}
					}

					if (Files.exists(nextZipChunk)) {
						// Check to see if another zip chunk was created and if so, add
						// it to the list of files to upload
						allFiles.add(nextZipChunk);
						countSize(nextZipChunk);

						// make sure there are enough file states.
						while (this.fileStates.size() < allFiles.size()) {
							this.fileStates.add(Integer.valueOf(0));
						}

						// The new chunk goes at the end of allFiles, and the iterator is rebuilt
						// at position i so the loop picks the chunk up next.
						iter = allFiles.listIterator();

						for (int j = 0; j < i; j++) {
							iter.next();
						}
					}
				}
			}

			// delete the transferred directories in directory mode or
			// when scanning directories.
			if (directoryMode || this.isScanDirectories()) {

				// without the local delete flag, the files queued for
				// deletion are removed first, so their folders are empty.
				if (!keepLocalFiles) {
					// Queued files are deleted first so the folders below are empty when their
					// turn comes.
					for (Path file : filesToDelete) {
						Files.delete(file);
					}
					filesToDelete.clear();
				}

				// Folders go in reverse of the order they were added. Files.delete fails on a
				// folder that is not empty, so a folder listed after its parent must go first.
				for (int j = directories.size() - 1; j >= 0; j--) {
					final Path folder = directories.get(j);

					boolean symlink = FileUtils.isSymlink(folder);

					// In directory mode a symlinked folder is copied as a link into the
					// destination. It is kept locally only when local files are kept.
					if (symlink && directoryMode) {
						FileUtils.copySymlink(folder, getRemotePath(folder));
					}

					if (!keepLocalFiles || !symlink) {
						// delete locally
						Files.delete(folder);
					}
				}
			}
		} catch (Exception ex) {
			if (transferLog != null) {
				transferLog.write(ExceptionMessages.format(ex));
			}

			setError(true);
			this.fileStates.set(currentIndexValue(), 3);
			addErrorMessage(new ErrorCodes(1, ExceptionMessages.format(ex)));
		}

		connection.deleteObserver(this);
		transferFinished = true;

		if (isVerifyingInProgress()) {
			verifyHandler.finish();

			while (isVerifyingInProgress()) {
				// indicate the verification process is running
				statusCode = 5;
				statusMessage = "Verifying...";

				fireChanged();

				try {
					// sleep .5 sec
					Thread.sleep(500);
				} catch (InterruptedException ex) {
					Logger.getLogger(FileTransfer.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		}

		// in zip mode, wait while the archive is decompressed
		if (autoZip && connection.getServerFeatures().supportsDecompression()) {
			statusCode = 19;
			statusMessage = "Decompressing...";
			fireChanged();

			try {
				reconnectIfDisconnected();
				waitWhileBusy();
			} catch (Exception ex) {
				setError(true);
				addErrorMessage(new ErrorCodes(1, ExceptionMessages.format(ex)));
			}
		}

		// remember that the transfer ended because of an error
		if (this.isTransferError()) {
			cancelledDueToError = true;
		}

		transferCompleteFlag = true;
		verifyFileList();

		if (!connection.wasCancelled() && !connection.hasError() && !isTransferError() && !cancelFlag) {
			statusCode = 10;
		}

		ZipArchiver.cleanup();

		deleteOldFiles();
		fireChanged();
	}

	/**
	 * Maps a local path below the root folder to the destination directory.
	 * 
	 * @param curFile
	 *            the local path.
	 * @return the path in the destination directory.
	 */
	Path getRemotePath(Path curFile) {
		String absPath = curFile.toAbsolutePath().toString();

		// The root prefix is cut by length, so the path must lie under remoteRoot. With root
		// "/data", file "/data/in/a.txt" and destinationDir "/out", this gives "/out/in/a.txt".
		String relPath = absPath.substring(remoteRoot.length());

		return FileUtils.toPath(destinationDir + relPath);
	}

	/**
	 * Create a zip archive and adjust the transfer to only upload that.
	 */
	private void createZipArchive() {
		if (autoZip && allFiles.size() > 0) {
			try {
				// The default name is unique to this transfer, so concurrent transfers do not
				// share an archive.
				if (zipName.equals("")) {
					zipName = ".fctmp." + IdGenerator.idFor(this) + ".fczip";
				}

				final Path zipFile = FileUtils.toPath(
						System.getProperty("java.io.tmpdir") + "/" + this.zipName);

				// delete the old zip file.
				Files.deleteIfExists(zipFile);
				Files.createFile(zipFile);

				// keep a copy of the original file list
				if (diskBacked) {
					this.originalFiles = ((DiskBackedList) allFiles).clone();
					((DiskBackedList) allFiles).clearEntries();
				} else {
					this.originalFiles = new ArrayList<Path>(allFiles);
				}

				this.transferLog.write("Creating zip file in: " + zipFile.getParent().toAbsolutePath());

				// create a thread to start the zip creation process in the
				// background.
				zipThread = new ErrorLogger("ZIP Creator") {

					@Override
					public void run() {
						statusMessage = "Creating zip archive...";

						if (transferLog != null) {
							transferLog.log(Level.INFO, statusMessage);
						}

						statusCode = 6;
						fireChanged();

						// the zip archive does not hold directories
						// themselves, so their contents are added recursively
						if (recurseDirectories) {
							// The flattened list replaces originalFiles, so the archiver gets the
							// files rather than their folders.
							allFiles = FileUtils.getRecursiveFileArrayListPath(originalFiles);
							originalFiles = new ArrayList<Path>(allFiles);
						}

						if (directoryMode || isScanDirectories()) {
							for (int i = 0; i < allFiles.size(); i++) {
								Path curFile = allFiles.get(i);
								if (FileUtils.isDirectory(curFile)) {
									directories.add(curFile);
								}
							}
						}

						try {
							ZipArchiver.create(zipFile.toFile(), true,
									remoteRoot, originalFiles, false, "/",
									connection.getCompressionLevel(), FileTransfer.this, getThreshold(), true);
						} catch (Exception ex) {
							ErrorLogger.log(ex);

							if (transferLog != null) {
								transferLog.write(ExceptionMessages.format(ex));
							}

							setError(true);
							addErrorMessage(new ErrorCodes(35,
									ExceptionMessages.format(ex)));
						}
					}
				};

				// start the zip creator thread.
				zipThread.start();

				// In progressive mode the upload starts as soon as the archive has its first bytes
				// while the zip thread still writes. Otherwise the whole archive is finished
				// first.
				if (isProgressiveTransfers()) {
					while (FileUtils.length(zipFile, false) == 0 && !isTransferError() && !cancelFlag && !cancelled) {
						zipThread.join(1000);
					}
				} else {
					zipThread.join();
				}

				if (isCancelled()) {
					if (transferLog != null) {
						transferLog.write("Transfer cancelled, archive being deleted");
					}

					Files.deleteIfExists(zipFile);
				} else if (isTransferError()) {
					if (transferLog != null) {
						transferLog.write("Transfer error, archive being deleted");
					}

					Files.deleteIfExists(zipFile);
				} else {
					allFiles = new ArrayList<Path>();
					allFiles.add(zipFile);

					// Without progressive mode, all split chunks are sent in number order until
					// one is absent: x.fczip, x.fczip.1, x.fczip.2.
					if (!isProgressiveTransfers()) {
						int i = 1;

						Path nextChunk = FileUtils
								.toPath(zipFile.toAbsolutePath() + "." + i);

						while (Files.exists(nextChunk)) {
							allFiles.add(nextChunk);
							i++;
							nextChunk = FileUtils.toPath(zipFile.toAbsolutePath() + "." + i);
						}
					}

					// Only the archive is sent, under its own name and without connection
					// compression, since it was compressed with the connection's level when built.
					setTransferWithTempName(false);
					setUseCompression(false);
					connection.setCompression(false);
				}
			} catch (Exception ex) {
				ErrorLogger.log(ex);

				if (transferLog != null) {
					transferLog.write(ExceptionMessages.format(ex));
				}

				setError(true);
				addErrorMessage(new ErrorCodes(1, ExceptionMessages.format(ex)));
			}
		}
	}

	/**
	 * Synchronized because the rate thread calls it as well. Only growth is added to the total; a
	 * shrinking file leaves it unchanged.
	 */
	synchronized void updateCurrentSize() {
		long currentFileLength = FileUtils.length(getCurrentFile(), !isProgressiveTransfers());

		if (currentFileLength > getSizeCurrentFile()) {
			sizeAllFiles += (currentFileLength - getSizeCurrentFile());
			updateSize(currentFileLength);
		}
	}

	/**
	 * if allFiles has more added to it, make sure fileStates has them
	 * too.
	 */
	public void syncFileStates() {
		// Entries added after the start are counted and given state 0. An empty list resets the
		// states and flags for reuse.
		if (this.fileStates.size() < allFiles.size()) {
			// need more space
			for (int i = fileStates.size(); i < allFiles.size(); i++) {
				// add to total file count
				try {
					countSize(allFiles.get(i));
				} catch (Exception ex) {
					if (transferLog != null) {
						transferLog.write(ExceptionMessages.format(ex));
					}
				}

				fileStates.add(Integer.valueOf(0));
			}
		} else if (allFiles.size() == 0) {
			// clear state flags
			fileStates.clear();
			this.statusCode = 0;
			this.transferCompleteFlag = false;
			this.cancelFlag = false;
			this.setError(false);
		}
	}

	/**
	 * Queue a single file into the pool.
	 * 
	 * @param localFile
	 *            the file to transfer.
	 */
	void queueFile(Path localFile) throws IOException, FCException {
		String uploadName = "";

		// With recursion or zip, only the name is used; FileEntryUploader appends the paths of a
		// folder's contents.
		if (recurseDirectories || autoZip) {
			// only the file name is used.
			uploadName = localFile.getFileName().toString();
		} else if (FileUtils.isRoot(localFile.getParent())) {
			// the file sits directly in a root folder.
			uploadName = localFile.getFileName().toString();
		} else {
			// relative to localFile root
			Path remoteRootPath = FileUtils.toPath(remoteRoot);

			Path localFilePath = localFile.toAbsolutePath();

			String localFileString = localFilePath.toString();

			// remotePath needs to be relative to remoteRootPath
			if (FileUtils.isRoot(remoteRootPath) || !isUnderRoot(localFile)) {
				// strip only the root of the local path
				uploadName = localFileString.substring(localFilePath.getRoot().toString().length());

				uploadName = uploadName.replace('\\', '/');
			} else {
				String rootName = remoteRootPath.toString();

				int sliceLength = 1;

				// With root "/data", "/data/x/a.txt" gives "x/a.txt"; a root ending in a separator
				// needs no extra character skipped.
				if (rootName.endsWith(File.separator)) {
					// the root already ends with a separator.
					sliceLength = 0;
				}

				uploadName = localFileString
						.substring(rootName.length() + sliceLength);

				uploadName = uploadName.replace('\\', '/');
			}
		}

		uploadFile(localFile, uploadName);
	}

	private boolean isUnderRoot(Path file) {
		final Path destDir = FileUtils.getPath(remoteRoot);

		return FileUtils.isChildOfPath(destDir, file);
	}

	/**
	 * Uploads a single file under the given remote name.
	 * 
	 * @param localFile
	 *            the file to upload.
	 * @param uploadName
	 *            the remote name.
	 * @throws IOException
	 * @throws FCException
	 */
	private void uploadFile(final Path localFile, String uploadName) throws IOException, FCException {
		FileEntryUploader f = new FileEntryUploader(this, localFile,
				uploadName);

		f.upload();
	}

	/**
	 * Adds the file, or the entries of the zip archive, to the transfer cache.
	 * 
	 * @param localFile
	 *            the uploaded file.
	 */
	void addToTransferCache(Path localFile) {
		if (hasTransferHandler()) {
			if (autoZip) {
				try {
					Iterator<Path> i = zipEntries.iterator();

					if (transferLog != null) {
						transferLog.log(Level.INFO, "Adding zip entries to transfer cache...");
					}

					while (i.hasNext()) {
						Path entry = i.next();
						long size = FileUtils.length(entry, false);
						long modTime = FileUtils.lastModified(entry);

						getTransferHandler().add(entry, modTime, size);
					}

					if (transferLog != null) {
						transferLog.log(Level.INFO, "Done ddding zip entries to transfer cache.");
					}
				} catch (Exception ex) {
					if (transferLog != null) {
						transferLog.log(Level.INFO, "Error adding zip file entries to transfer cache " + ex.toString());
					}
				}
			} else {
				long size = FileUtils.length(localFile, false);
				long modTime = FileUtils.lastModified(localFile);

				getTransferHandler().add(localFile, modTime, size);
			}
		}
	}

	/**
	 * Waits until the file has not changed size for a set amount of seconds.
	 * As the file size increases or decreases, the timeout resets.
	 * 
	 * @param file
	 *            the file to check for.
	 * @return the files stable length.
	 * @throws IOException
	 */
	protected long waitUntilStable(Path file, long sizeFile) throws IOException {
		long oldSize = sizeFile;

		// wait until file size does not change for a certain amount of seconds
		if ((waitForStaticSeconds != 0) && !waitFilter.equals("")) {
			// make sure the file name matches any set wildcard filters
			if (PathUtils.matchesWildcard(file.getFileName().toString(), waitFilter)) {
				int seconds = 0;

				if (transferLog != null) {
					transferLog.write("Waiting for " + file.getFileName() + " to remain static for " +
							waitForStaticSeconds + " seconds...");
				}

				long waitTime = System.currentTimeMillis();

				while ((System.currentTimeMillis() - waitTime) < (waitForStaticSeconds * 1000) &&
						!isTransferCancelled()) {
					long size = FileUtils.length(file, false);

					if (size != sizeFile) {
						// file changed size, reset the time count
						sizeFile = size;
						waitTime = System.currentTimeMillis();

						if (seconds != 0 && seconds % 10 == 0) {
							if (transferLog != null) {
								transferLog.write(file.getFileName() + " size now " + PathUtils.formatSize(sizeFile));
							}
						}
					} else {
						if (seconds != 0 && seconds % 10 == 0) {
							if (transferLog != null) {
								transferLog.write(file.getFileName() + " is static");
							}
						}
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						Logger.getLogger(FileTransfer.class.getName()).log(Level.SEVERE, null, ex);
					}

					// seconds counts loop passes of about one second each, and drives the log
					// lines every 10 passes.
					seconds++;
				}

				if (!isTransferCancelled()) {
					if (transferLog != null) {
						transferLog.write(file.getFileName() + " stopped growing after " +
								(seconds - waitForStaticSeconds) + " seconds and has remained static for " +
								waitForStaticSeconds + " seconds.");
					}

					// The total is moved from the size first counted to the stable size, unless
					// the transfer was cancelled.
					sizeAllFiles -= oldSize;
					sizeAllFiles += sizeFile;
				}

				reconnectIfDisconnected();
			}
		}

		return sizeFile;
	}

	/**
	 * Sets the current remote file name below the working directory.
	 * 
	 * @param remoteName
	 *            the remote name.
	 */
	void setRemoteName(String remoteName) throws IOException, FCException {
		String workingDir = connection.getWorkingDirectory();

		// ensure the directory portion of the command is not repeated
		if (remoteName.startsWith(workingDir)) {
			this.currentFilename = remoteName;
		} else {
			this.currentFilename = workingDir + joinPath(remoteName, workingDir);
		}
	}

	/**
	 * Adjusts the leading slash of a name so it can be appended to a directory.
	 * 
	 * @param remoteName
	 *            the name to append.
	 * @param dir
	 *            the directory.
	 * @return the adjusted name.
	 */
	private String joinPath(String remoteName, String dir) {
		// Exactly one slash ends up between the directory and the name: "/home/" with "/a" gives
		// "a", and "/home" with "a" gives "/a".
		boolean slashExists = remoteName.startsWith("/");
		boolean dirPrefix = dir.endsWith("/");

		if (dirPrefix) {
			if (slashExists) {
				remoteName = remoteName.substring(1);
			}
		} else if (!slashExists) {
			remoteName = "/" + remoteName;
		}

		return remoteName;
	}

	boolean isDeltaMode() {
		int phase = getIncrementalMode();
		return (phase == 1 || phase == 3);
	}

	/**
	 * Transfers a single file as deltas against the remote copy.
	 * 
	 * @param localFile
	 *            the file to transfer.
	 * @param remoteFilename
	 *            the filename to save it as on the remote system.
	 * @param compress
	 * @param compressionLevel
	 * @param compressionStrategy
	 * @param cwd
	 *            the remote working directory.
	 * @throws Exception
	 */
	void transferFile(final Path localFile, final String remoteFilename, final boolean compress,
			final int compressionLevel, final int compressionStrategy, String cwd) throws Exception {
		// start timing the transfer
		fileBegin = System.currentTimeMillis();

		String localFilesig = "";
		String remoteSig = "";
		// If the file's folder is write-protected, the signature and delta files go to the temp
		// folder.
		boolean readOnly = !FileUtils.canCreateFilesInDirectory(localFile.getParent());
		String localCache = System.getProperty("java.io.tmpdir") + File.separator;
		LinkedList<Path> tempList = new LinkedList<Path>();
		LinkedList<String> tempFilesOnRemoteCache = new LinkedList<String>();

		try {
			if (connection.wasCancelled() || connection.hasError()) {
				return;
			}

			Path localSigFile = null;

			if (!readOnly) {
				localSigFile = FileUtils.toPath(localFile.toAbsolutePath().toString() + ".fcsigs");
			} else {
				transferLog.log(Level.INFO,
						"Delta transfer detected from write-protected drive.  Using user temp drive (" + localCache
								+ ") to store temporary files required for transfers");

				// use temp folder instead
				localSigFile = FileUtils.toPath(localCache + localFile.getFileName().toString() + ".fcsigs");
			}

			boolean needSignatureFile;
			int sigCount;
			String remoteDeltaFile;
			String localDeltaName;

			// Existing local signatures are reused, so nothing is downloaded and no remote
			// signature file is queued for removal.
			if (Files.exists(localSigFile)) {
				needSignatureFile = false;

				// signatures already exist locally, so we skip to uploading
				sigCount = DeltaUtils.countSignatures(localSigFile);

				if (transferLog != null) {
					transferLog.log(Level.INFO, "Signatures exist locally for" + localFile.getFileName().toString() + "...");
				}

				remoteDeltaFile = DeltaUtils.deltaFileName(remoteFilename, cwd);

				if (!readOnly) {

					localDeltaName = DeltaUtils.deltaFileName(localFile.toAbsolutePath()
							.toString(), cwd);
				} else {
					// use temp folder only
					localDeltaName = (FileUtils.toPath(localCache
							+ FileUtils.toPath(
									DeltaUtils.deltaFileName(localFile.toAbsolutePath()
											.toString(), cwd))
											.getFileName().toString())).toAbsolutePath()
											.toString();
				}
			} else {
				needSignatureFile = true;

				if (transferLog != null) {
					transferLog.log(Level.INFO, "Generating signatures for " + localFile.getFileName().toString() + "...");
				}

				this.statusMessage = "Generating signatures for " + localFile.getFileName().toString() + "...";

				this.statusCode = 13;
				this.fileStates.set(currentIndexValue(), 13);

				fireChanged();

				// the server generates the signatures of its copy
				String reply = connection.generateSignatures(remoteFilename, cwd).trim();
				StringTokenizer tokenizer = new StringTokenizer(reply);
				// A one-token reply holds only the count, and the old fixed ".fcsigs" and
				// ".fcdeltas" names apply. A longer reply has the count, then the remote signature
				// name in quotes: 42 "s/a.fcsigs" gives 42 and s/a.fcsigs.
				boolean newProtocol = tokenizer.countTokens() != 1;

				sigCount = Integer.parseInt(tokenizer.nextToken());

				if (!newProtocol) {
					if (transferLog != null) {
						transferLog.log(Level.INFO, "delta transfer using < v2.4.2 protocol for file:" + localFile.getFileName().toString() + "...");
					}

					// legacy mode
					remoteSig = remoteFilename + ".fcsigs";
					remoteDeltaFile = remoteFilename + ".fcdeltas";
					localFilesig = localFile.getFileName().toString() + ".fcsigs";

					if (!readOnly) {
						localDeltaName = localFile.toAbsolutePath().toString() + ".fcdeltas";
					} else {
						localDeltaName = localCache + localFile.getFileName().toString() + ".fcdeltas";
					}
				} else {
					if (transferLog != null) {
						transferLog.log(Level.INFO, "delta transfer using > v2.4.2 protocol for file:"
								+ localFile.getFileName().toString() + "...");
					}

					// the remote signature file name is quoted in the reply
					tokenizer.nextToken("\"");
					remoteSig = tokenizer.nextToken("\"");
					localFilesig = PathUtils.getFileName(remoteSig);
					remoteDeltaFile = DeltaUtils.deltaFileName(remoteFilename, cwd);

					if (!readOnly) {
						localDeltaName = DeltaUtils.deltaFileName(localFile.toAbsolutePath()
								.toString(), cwd);
					} else {
						localDeltaName = (FileUtils.toPath(localCache
								+ FileUtils.toPath(
										DeltaUtils.deltaFileName(localFile.toAbsolutePath()
												.toString(), cwd))
												.getFileName().toString())).toAbsolutePath()
												.toString();
					}
				}

				tempFilesOnRemoteCache.add(remoteSig);
			}

			// set up length the max length of each 'chunk' the file will be
			// cut into
			int cons = this.connections;
			int chunks = this.chunkCount;

			if (needSignatureFile) {
				// the signature file has to be downloaded
				long remoteSigSize = Long.parseLong(connection.getFileLength(remoteSig));
				currentSize = remoteSigSize;

				if (allFiles.size() == 1) {
					sizeAllFiles = currentSize;
				}

				int numberOfParts = computeParts(remoteSigSize, this.enhancedConnections,
						this.getTransferMode());

				if (fitConnections) {
					cons = computeConnections(remoteSigSize, cons);
				}

				// At least one connection per part.
				if (cons < numberOfParts) {
					cons = numberOfParts;
				}

				// When chunkCount exceeds the bytes per connection, chunks become size / cons
				// rounded up, and never less than 1. For 10 bytes over 4 connections this gives 3.
				if ((remoteSigSize / cons) < chunks) {
					if (remoteSigSize % cons == 0) {
						chunks = (int) (remoteSigSize / cons);
					} else {
						chunks = (int) (remoteSigSize / cons);
						chunks += 1;
					}

					if( 0 == chunks ) {
						chunks = 1;
					}
				}

				if (transferLog != null) {
					transferLog.log(Level.INFO, "Downloading signatures for " + localFile.getFileName().toString() + "...");
				}

				if (!readOnly) {
					localSigFile = localFile.resolveSibling(localFilesig);
				} else {
					localSigFile = FileUtils.toPath(localCache + localFilesig);
				}

				this.statusCode = 4;
				fileStates.set(currentIndexValue(), 4);

				fireChanged();

				connection.download(localSigFile,
						remoteSig, bandwidth, 0L, remoteSigSize, chunks,
						cons, numberOfParts, getModeOverride());

				tempList.add(localSigFile);

				if (connection.wasCancelled() || connection.hasError()) {
					return;
				}

				this.statusCode = 11;
			}

			fireChanged();

			final Path localDelta = FileUtils.toPath(localDeltaName);
			// While marked dirty, readers that check isDirty, as GrowthWatch does, treat the delta
			// file as still being written.
			FileUtils.markDirty(localDelta, Boolean.valueOf(isProgressiveTransfers()));
			tempList.add(localDelta);

			if (transferLog != null) {
				transferLog.log(Level.INFO, "Calculating deltas for " + localFile.getFileName().toString() + "...");
			}

			this.statusMessage = "Calculating deltas for " + localFile.getFileName().toString() + "...";

			this.statusCode = 14;

			fileStates.set(currentIndexValue(), 14);
			fireChanged();

			if (connection.wasCancelled() || connection.hasError() || cancelled) {
				return;
			}

			final Path sigTmp = localSigFile;
			// Errors from the delta thread are handed back through this array and checked once the
			// thread is joined.
			final Throwable[] deltaError = new Throwable[1];

			deltaThread = new ErrorLogger("Delta Creator") {
				@Override
				public void run() {
					try {
						DeltaUtils.createDeltas(localFile, sigTmp, localDelta, sigCount,
								compress, compressionLevel, compressionStrategy,
								FileTransfer.this);

					} catch (Exception | IOError | OutOfMemoryError e) {
						deltaError[0] = e;
					}
				}
			};

			deltaThread.start();

			if (isProgressiveTransfers()) {
				// In progressive mode the upload starts once the delta file has bytes, and the
				// thread may still be writing.
				while (deltaThread.isAlive() && FileUtils.length(localDelta, false) == 0 && !isTransferError()) {
					deltaThread.join(1000);
				}
			} else {
				deltaThread.join();
			}

			if (isTransferCancelled() || cancelled) {
				return;
			}

			if (deltaError[0] != null) {
				throw new IOException("Could not make the deltas of " + localFile, deltaError[0]);
			}

			long deltaSize = FileUtils.length(localDelta, false);
			cons = this.connections;
			chunks = this.chunkCount;
			int numberOfParts = computeParts(deltaSize, this.enhancedConnections,
					this.getTransferMode());

			if (fitConnections) {
				cons = computeConnections(deltaSize, cons);
			}

			if (cons < numberOfParts) {
				cons = numberOfParts;
			}

			if ((deltaSize / cons) < chunks) {
				if (deltaSize % cons == 0) {
					chunks = (int) (deltaSize / cons);
				} else {
					chunks = (int) (deltaSize / cons);
					chunks += 1;
				}

				if (chunks == 0) {
					chunks = 1;
				}

			}

			// make sure the connection is still up before uploading
			reconnectIfDisconnected();

			if (transferLog != null) {
				transferLog.log(Level.INFO, "Uploading deltas for " + localFile.getFileName().toString() + "...");
			}

			currentSize = deltaSize;

			if (allFiles.size() == 1) {
				sizeAllFiles = currentSize;
			}

			this.statusMessage = "Uploading deltas for " + localFile.getFileName().toString() + "...";

			this.statusCode = 4;

			fileStates.set(currentIndexValue(), 4);
			fireChanged();

			// Deltas go under their own name; the temp-name setting is restored afterwards.
			boolean withTempName = isTransferWithTempName();
			setTransferWithTempName(false);

			if (!uploadDeltaChecked(localDelta, remoteDeltaFile,
					FileUtils.length(localDelta, false), 0, true)) {
				// deal with cancel or error
				if (connection.wasCancelled()) {
					this.statusCode = 2;
				} else if (connection.hasError()) {
					this.statusCode = 3;
				}
			}

			FileUtils.markDirty(localDelta, Boolean.valueOf(false));
			setTransferWithTempName(withTempName);

			// in progressive mode the deltas were sent while being made
			if (deltaError[0] != null) {
				throw new IOException("Could not make the deltas of " + localFile, deltaError[0]);
			}

			if (connection.wasCancelled() || connection.hasError() || cancelled) {

				if (connection.wasCancelled()) {
					this.statusCode = 2;
					this.statusMessage = "Transfer cancelled...";
				}

				if (connection.hasError()) {
					this.statusCode = 3;
					this.statusMessage = "Transfer error...";
				}

				if (cancelled) {
					this.statusCode = 2;
					this.statusMessage = "Transfer stopped...";
				}

				return;
			}

			this.statusCode = 11;
			fireChanged();

			if (transferLog != null) {
				transferLog.log(Level.INFO, "Rebuilding file");
			}

			this.statusMessage = "Rebuilding file " + localFile.getFileName().toString() + "...";
			this.statusCode = 15;

			fileStates.set(currentIndexValue(), 15);

			fireChanged();

			String remoteName;

			try {
				// the server applies the deltas and returns the file name
				remoteName = connection.applyDeltas(
						remoteFilename, remoteDeltaFile, sigCount, compress, compressionLevel,
						(getIncrementalMode() == 3));
			} catch (SocketException ex) {
				if (connection.wasCancelled() || cancelled || isCancelled()) {
					if (connection.wasCancelled()) {
						this.statusCode = 2;
						this.statusMessage = "Transfer cancelled...";
					}

					if (cancelled) {
						this.statusCode = 2;
						this.statusMessage = "Transfer stopped...";
					}

					return;
				} else {
					throw ex;
				}
			}

			// count total bytes transferred for patch as well
			this.deltaBytes += FileUtils.length(localFile, false);

			this.statusMessage = "Done transferring...";
			this.statusCode = 11;

			this.transferTime = System.currentTimeMillis() - this.getCurrentFileStart();
			this.overallElapsed = System.currentTimeMillis() - begin;

			this.fileRate = computeRate(FileUtils.length(localFile, false),
					this.transferTime);
			this.overallRate = computeRate(this.getBytesSoFarAllFiles(),
					this.overallElapsed);
			this.fireChanged();

			if (!connection.wasCancelled() && !connection.hasError() && !cancelled) {
				// log the send
				logTransferDone(localFile);
			}

			// Set date/time of remote file to match local file
			if (maintainLastModified && !connection.wasCancelled()
					&& !connection.hasError()) {
				// Date/Time
				this.statusMessage = "Updating Modification Date/Time";

				this.statusCode = 8;
				fireChanged();

				// Get the date/time of local file
				final Date d = new Date();
				d.setTime(Files.getLastModifiedTime(localFile).toMillis());

				try {
					// Update the date/time of the remote file
					if (!connection.wasCancelled()) {
						connection.setModificationTime(remoteName, d);
					}

					if (transferLog != null) {
						transferLog.log(Level.INFO, "Date/Time for " + localFile.getFileName().toString()
								+ " set successfully");
					}
				} catch (FCException ex) {
					if (transferLog != null) {
						transferLog.log(Level.INFO, "Error setting date/time on file "
								+ localFile.getFileName().toString() + ":  " + ExceptionMessages.format(ex));
					}
				}
			}

			// if we are on *nix and secure mode is on, then
			// copy permission attributes
			if (!Platform.isWindows() && !Platform.isNonPosix() && setPermissions && !connection.wasCancelled()
					&& !connection.hasError()) {
				// secure
				this.statusMessage = "Setting File Permissions";
				this.statusCode = 9;

				fireChanged();

				// set chmod, chown permissions
				String perms = FileUtils.getFilePermissions(localFile);
				String owner = FileUtils.getFileOwnership(localFile);

				if (transferLog != null) {
					transferLog.log(Level.INFO, "Permissions for file " + localFile.getFileName().toString() + " are " + perms);
				}

				if (perms != null) {
					String chmodCommand = "chmod " + (perms).trim() + " " + "\""
							+ remoteName + "\"";

					String chownCommand = "chown " + owner + " " + "\""
							+ remoteName + "\"";

					if (!connection.wasCancelled()) {
						try {
							connection.sendCommand(chmodCommand);
						} catch (FCException ex) {
							if (transferLog != null) {
								transferLog.log(Level.INFO, "Error setting permissions on file " + localFile.getFileName().toString()
										+ ":  " + ExceptionMessages.format(ex));
							}
						}
					}

					// Try chowning the remote file to belong to the same user as
					// the local file
					if (!connection.wasCancelled()) {
						try {
							connection.sendCommand(chownCommand);
						} catch (Exception ex) {
							if (transferLog != null) {
								transferLog.log(Level.INFO, "Error setting ownership on file " + localFile.getFileName().toString()
										+ ":  " + ExceptionMessages.format(ex));
							}
						}
					}
				}

			}

			onFileUploaded(localFile, remoteName);

			if (checkIntegrity && !connection.wasCancelled() && !connection.hasError() && !isTransferCancelled()
					&& !cancelled && !isTransferError() && connection.isConnected()) {
				this.statusMessage = "Verifying... ";
				if (transferLog != null) {
					transferLog.log(Level.INFO, this.statusMessage);
				}

				this.statusCode = 5;

				fileStates.set(currentIndexValue(), 5);
				fireChanged();

				// get the checksum of the transferred file
				VerifyResult checksum = null;
				boolean check = true;

				if (md5Kind == 0) {

					checksum = verifyFile(localFile, remoteName, true);

					check = checksum.isIdentical();

				} else if (md5Kind == 3) {
					checksum = verifyPartialFile(localFile, remoteName, partialCheckInterval,
							partialCheckLength, true, this);

					check = checksum.isIdentical();
				}

				if (!check) {
					setError(true);
					addErrorMessage(ErrorCodes.FAILED_INTEGRITY_CHECK);

					if (transferLog != null) {
						transferLog.log(Level.WARNING, getErrorMessage());
					}

				} else if (transferLog != null) {
					if (checksum != null) {
						transferLog.log(Level.INFO, "Files are identical.");
					} else {
						transferLog.log(Level.INFO, "Files not verified.");
					}
				}

				if (checksum != null) {
					// log the md5
					logMd5Info(remoteName, localFile, checksum);
				}

				if (auditEnabled) {
					// add send details to audit
					writeAuditReport(remoteName, localFile, checksum);
				}
			}

			if (!connection.wasCancelled() && !connection.hasError() && !isTransferError()) {
				// add this file to the transfer cache db
				if (hasTransferHandler()) {
					long size = FileUtils.length(localFile, false);
					long modTime = FileUtils.lastModified(localFile);

					getTransferHandler().add(localFile, modTime, size);
				}

				connection.fileComplete(remoteName);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Temporary files, local and remote, are removed whether the transfer succeeded or
			// not.
			clearTempList(tempList);
			clearRemoteTempList(tempFilesOnRemoteCache);
		}
	}

	/**
	 * get the number of bytes in the targeted files.
	 * 
	 * @throws IOException
	 */
	@Override
	void calculateTotalSize() throws IOException {
		if (allFiles.size() > 50 && transferLog != null) {
			transferLog.log(Level.INFO, "Calculating total size of all files...");
		}

		ListIterator<Path> iter = allFiles.listIterator();

		long count = 0;

		while (iter.hasNext()) {
			Path file = iter.next();

			countSize(file);

			count++;

			if ((count % 10000) == 0 && transferLog != null) {
				transferLog.log(Level.INFO, "Processed " + count + " sofar");
			}

		}

		if (allFiles.size() > 50 && transferLog != null) {
			transferLog.log(Level.INFO, "Done calculating total size of all files.");
		}

	}

	/**
	 * Adds the size of a file, or of the files in a folder, to the total.
	 * 
	 * @param file
	 * @throws IOException
	 */
	private void countSize(final Path file) throws IOException {
		// A folder that is not recursed adds its own length to the total but does not count as a
		// file.
		boolean isFolder = FileUtils.isDirectory(file);

		// recurse through all the directories within the
		// folder which was specified.

		if (isFolder && recurseDirectories) {
			ListIterator<Path> localIter = FileUtils.listFiles(file).listIterator();

			while (localIter.hasNext()) {
				Path dirFile = localIter.next();
				countSize(dirFile);
			}
		} else {
			this.sizeAllFiles += FileUtils.length(file, false);

			if (!isFolder) {
				this.incrementTotalFiles();
			}
		}
	}

	/**
	 * @return the directoryMode
	 */
	public boolean isDirectoryMode() {
		return this.directoryMode;
	}

	/**
	 * @param directoryMode
	 *            the directoryMode to set
	 * @param path
	 *            the destination directory
	 */
	public void setDestinationDir(boolean directoryMode, String path)
			throws IOException {
		// directory mode disables incremental mode.
		if (directoryMode) {
			// Directory mode and incremental mode exclude each other.
			this.setIncremental(false);
		}

		this.directoryMode = directoryMode;

		String tmp = path.replace("\\", "/");

		if (tmp.endsWith("/")) {
			tmp = tmp.substring(0, tmp.length() - 1);
		}

		destinationDir = tmp;

		Files.createDirectories(FileUtils.toPath(tmp));
	}

	/**
	 * deletes old files from the destination directory.
	 */
	private void deleteOldFiles() {
		if (directoryMode && (daysToKeep != 0)) {

			// The cast comes before multiplying so the product is a long: 30 days is 2,592,000,000
			// ms, more than the int maximum of 2,147,483,647.
			Long keepMillis = (long) daysToKeep * 24 * 60 * 60 * 1000;

			FileUtils.recursiveDelete(
					FileUtils.toPath(destinationDir),
					System.currentTimeMillis() - keepMillis, true, false, new String[] {
							"*" });
		}
	}

	/**
	 * Write out benchmark file.
	 */
	public void writeBenchmark() {
		long total = System.currentTimeMillis() - startTime;
		int totalSeconds = (int) total / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		int hours = minutes / 60;
		minutes = minutes % 60;
		String hoursText = hours + "";

		while (hoursText.length() < 2) {
			hoursText = "0" + hoursText;
		}

		String minutesText = minutes + "";

		while (minutesText.length() < 2) {
			minutesText = "0" + minutesText;
		}

		String secondsText = seconds + "";

		while (secondsText.length() < 2) {
			secondsText = "0" + secondsText;
		}

		String incrementalText = (useIncremental) ? "on" : "off";

		StringBuffer performance = new StringBuffer();
		performance.append("Incremental mode " + incrementalText + " \r\n");
		performance.append("Bandwidth " + bandwidth + " Kbps ");

		String platformName = Platform.isLinux() ? "Linux"

				: ((Platform.isMac()) ? "Mac"
						: Platform.isWindows() ? "Windows" : "Mac");

		performance.append("Platform " + platformName + " \r\n");

		performance.append("Total elapsed time for downloading ");

		// The format is hh:mm:ss followed by the raw milliseconds: 3725000 ms gives
		// 01:02:05:3725000.
		String elapsedText = hoursText + ":" + minutesText + ":" + secondsText + ":" + total;

		String platformSuffix = Platform.isLinux() ? "_Linux"
				: ((Platform.isMac()) ? "_Mac"
						: Platform.isWindows() ? "_Win" : "_Mac");

		// write out the perf
		try (BufferedWriter out = new BufferedWriter(new FileWriter("benchmark" + platformSuffix + ".txt", true));) {

			out.write(performance.toString());
			out.write(elapsedText + "\r\n");
			out.write("\r\n");
		} catch (IOException e) {
		}
	}

	/**
	 * determines the size of a file on a remote server.
	 * 
	 * @param fileName
	 * @return the size, or -1 if it could not be determined.
	 */
	long getRemoteSize(String fileName) {
		String size = null;

		try {
			// Any query failure gives -1, which callers treat as no remote copy.
			size = connection.querySize(fileName, false);
		} catch (Exception ex) {
			size = "-1";
		}

		return Long.parseLong(size);
	}

	/**
	 * @return the createDmg
	 */
	public boolean isCreateDmg() {
		return createDmg;
	}

	/**
	 * @return the dmgName
	 */
	public String getDmgName() {
		return dmgName;
	}

	/**
	 * @return the zipName
	 */
	public String getZipName() {
		return zipName;
	}

	/**
	 * Current file we are transferring.
	 * 
	 * @return the currentFile
	 */
	public Path getCurrentFile() {
		return currentFile;
	}

	/**
	 * @return the daysToKeep
	 */
	public int getDaysToKeep() {
		return daysToKeep;
	}

	/**
	 * @param createDmg
	 *            the createDmg to set
	 */
	public void setCreateDmg(boolean createDmg) {
		if (Platform.isMac() && createDmg) {
			this.createDmg = createDmg;
			autoZip = false;
		} else {
			this.createDmg = false;
		}
	}

	/**
	 * @param dmgName
	 *            the dmgName to set
	 */
	public void setDmgName(String dmgName) {
		this.dmgName = dmgName;
	}

	/**
	 * @param zipName
	 *            the zipName to set
	 */
	public void setZipName(String zipName) {
		this.zipName = zipName;
	}

	/**
	 * @param daysToKeep
	 *            the daysToKeep to set
	 */
	public void setDaysToKeep(int daysToKeep) {
		this.daysToKeep = daysToKeep;
	}

	/**
	 * Uploads a delta file to the server.
	 * 
	 * @param deltaFile
	 *            file
	 * @param remoteDeltaFile
	 *            remote file name
	 * @param length
	 *            size of the file
	 * @param mark
	 *            start position in the file
	 * @throws Exception
	 */
	boolean uploadDelta(Path deltaFile, String remoteDeltaFile,
			long length, long mark) throws Exception {
		return uploadDeltaChecked(deltaFile, remoteDeltaFile, length,
				mark, false);
	}

	/**
	 * Uploads a delta file to the server.
	 * 
	 * @param deltaFile
	 *            file
	 * @param remoteDeltaFile
	 *            remote file name
	 * @param length
	 *            size of the file
	 * @param mark
	 *            start position in the file
	 * @throws Exception
	 */
	boolean uploadDeltaChecked(Path deltaFile, String remoteDeltaFile,
			long length, long mark, boolean overwrite) throws Exception {
		DeltaUploader d = new DeltaUploader(this, deltaFile,
				remoteDeltaFile, length, mark, overwrite);

		return d.send();
	}

	/**
	 * Determine if this is the last retry allowed by the application.
	 * 
	 * @param retries
	 *            the number of retries.
	 * @return true if we can retry.
	 */
	final boolean isRetryAllowed(int retries) {
		// maxRetries 2 allows attempt numbers up to 3.
		return (retries <= (maxRetries + 1));
	}

	final boolean hasRetried(int retries) {
		return retries > 1;
	}

	/**
	 * Creates a temporary name for this file.
	 * 
	 * @param remoteName
	 *            the name of this file on the remote system.
	 */
	String makeTempName(String remoteName) {
		// Mode 0 puts ".fctmp.<id>." before the file part and keeps the folder, so "in/a.txt"
		// becomes "in/.fctmp.<id>.a.txt". Mode 1 appends ".<id>.tmp", and any other mode leaves
		// the name unchanged.
		if (tempMode == 0) {
			// does a remote directory component exist?
			if (remoteName.indexOf("/") == -1) {
				remoteName = ".fctmp." + IdGenerator.newId() + "."
						+ remoteName;
			} else {
				// we need to add the temp at the directory prefix
				int idx = remoteName.lastIndexOf("/");
				String dirPart = remoteName.substring(0, idx + 1);
				String filePart = remoteName.substring(idx + 1);

				remoteName = dirPart + ".fctmp." + IdGenerator.newId() + "."
						+ filePart;
			}
		} else if (tempMode == 1) {
			remoteName += "." + IdGenerator.newId() + ".tmp";
		}

		return remoteName;
	}

	/**
	 * Checks if the local file has been modified since a cached transfer.
	 * 
	 * @param localFile
	 *            the file to check.
	 * @return true if the file exists and the same.
	 */
	boolean isCached(Path localFile) {

		if (transferLog != null) {
			transferLog.write("Checking if transfer cache is empty && if file: " + localFile.toAbsolutePath() +
					" exists in the cache");
		}

		// The match is by absolute path and exact modification time; size is not compared.
		if (!sentFileTimes.isEmpty() && sentFileTimes
				.containsKey(localFile.toAbsolutePath().toString())) {

			if (transferLog != null) {
				transferLog.write("File: " + localFile.toAbsolutePath() +
						" exists in the cache");
			}

			long timeStamp = 0;
			long cachedTimeStamp = sentFileTimes.get(localFile.toAbsolutePath().toString());

			if (transferLog != null) {
				transferLog.write("Comparing file timestamp: " + localFile.toAbsolutePath() +
						" to the cache timestamp: " + cachedTimeStamp);
			}

			timeStamp = FileUtils.lastModified(localFile, false);

			if (timeStamp == cachedTimeStamp) {
				// file exists in cache, do not send
				return true;
			}
		}

		return false;
	}

	public int getModeOverride() {
		// -1 means no override.
		if (modeOverride == -1) {
			return this.getTransferMode();
		} else {
			return this.modeOverride;
		}
	}

	/**
	 * set the mode override.
	 * 
	 * @param modeOverride
	 */
	public void setModeOverride(int modeOverride) {
		this.modeOverride = modeOverride;
	}

	/**
	 * rename the remote temp file back to the original name.
	 */
	protected String renameTempFile(String originalName, String remoteName)
			throws IOException {
		// Nothing is renamed after an error or cancel. On a failed rename the temp name is
		// returned and error 33 is set.
		if (!(connection.hasError() || connection.wasCancelled() || cancelled)) {
			try {
				if (isTransferWithTempName() && !isTransferError()) {
					// Rename the file to remove temp extension
					try {
						// The final name is deleted first so the rename does not meet an existing
						// file; a failed delete is ignored.
						connection.deleteFile(originalName);

						if (transferLog != null) {
							transferLog.log(Level.INFO, "Deleted original file so rename can occur: "
									+ originalName);
						}

					} catch (FCException ex) {
						// Ignore. dest file removal failed.
					}

					// rename to the original filename
					connection.rename(remoteName, originalName);

					if (transferLog != null) {
						transferLog.log(Level.INFO, "Successfully renamed: " + remoteName +
								" --> " + originalName);
					}

					remoteName = originalName;
				}
			} catch (FCException e) {
				ErrorLogger.log(e);

				if (transferLog != null) {
					transferLog.log(Level.INFO, "Error renaming temp file back to original name: " +
							e.toString());
				}

				setError(true);
				addErrorMessage(new ErrorCodes(33,
						"Error renaming temp file back to original name: " + e.toString()));
			}
		}

		return remoteName;
	}

	void deleteEmptyParents(Path localFile) throws IOException {
		// remove empty directories up to the root folder
		Path parent = localFile.getParent();

		// Climbing stops at a folder whose absolute path equals remoteRoot exactly, or at one that
		// is missing or still holds files.
		while (!parent.toAbsolutePath().toString().equals(remoteRoot) &&
				Files.isDirectory(parent) && !FileUtils.directoryContainsFiles(parent)) {
			// directory is empty
			Files.delete(parent);

			parent = parent.getParent();
		}
	}

	@Override
	protected boolean directoryHasFiles(Path dir) {
		return FileUtils.directoryContainsFiles(dir);
	}

	public void queueForDeletion(Path curFile) {
		filesToDelete.add(curFile);
	}
}
