package unlimited.fc.client.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.DiskBackedList;
import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.IdGenerator;
import unlimited.core.util.LogManager;
import unlimited.core.util.PathUtils;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.weblink.Weblink;
import unlimited.core.util.weblink.WeblinkOptions;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.client.transfer.AbstractTransfer;
import unlimited.fc.client.transfer.DownloadTask;
import unlimited.fc.client.transfer.FileTransfer;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.com.FCException;
import unlimited.fc.config.ServerConfigList;
import unlimited.fc.report.TransferReport;

/***************************************************************************
 * The client of one file-transfer server: its settings (inherited), its
 * control session, and the remote file operations done over it. Creating
 * a client only records where the server is; connect() and login() open
 * the session. A refused login or a permanent error reply (5xx) is an
 * FCException.Unrecoverable. Two clients are equal only when they are the
 * same object, whatever their settings.
 **************************************************************************/
public class FCClient extends TransferMechanismData implements FileTransferMechanism {

	/**
	 * Only the inherited settings are serialized: every field of this class is transient, so the
	 * session, the login and what the server said are not carried over.
	 */
	private static final long serialVersionUID = 1L;

	private transient FCClientSession session;
	/** A control connection handed over by the creator, used by the first connect(). */
	private transient Socket givenSocket;
	private transient boolean loggedIn;
	private transient boolean initialized;
	private transient boolean userLogs;
	private transient boolean synched;
	private transient String logPrefix = "";
	/**
	 * A copy-on-write list: log() runs on transfer and copy threads while handlers are added or
	 * removed, and it iterates without locking.
	 */
	private final transient List<Handler> logHandlers = new CopyOnWriteArrayList<>();
	private transient Handler userLog;
	/** What the server said of itself: its version ("" when not one of the product's), UDP support; null until asked. */
	private transient String version;
	private transient Boolean udpSupported;
	private transient CachedWork fileCache;
	private transient TransferReport report;

	public FCClient(String host, int port) {
		setRemoteServer(host);
		setRemotePort(port);
	}

	public FCClient(String host) {
		setRemoteServer(host);
	}

	/** A client on a control connection that is already open, to the server of the given name. */
	public FCClient(Socket controlSocket, String remoteServer) {
		// The port is the socket's remote port, so a reconnect after a disconnect goes to the same
		// port.
		this(remoteServer, controlSocket.getPort());
		this.givenSocket = controlSocket;
	}

	public FCClient(Socket controlSocket) {
		this(controlSocket, controlSocket.getInetAddress().getHostAddress());
	}

	/**
	 * Stops (or lets) UDP receivers force the blocks they write to disk: sets
	 * the property UDPReceiver reads once, when its class is loaded, so it
	 * counts only when set before the first UDP transfer.
	 */
	public static void setDisableForceFlush(boolean disable) {
		System.setProperty("unlimited.fc.disableForceFlush", String.valueOf(disable));
	}

	/** Marks a client whose settings were copied from a manager's. */
	public void setIsSynched(boolean synched) {
		this.synched = synched;
	}

	@Override
	public boolean equals(Object obj) {
		// Identity, not settings: settings change while a client sits in hash-based collections,
		// and its hash code must not move.
		return this == obj;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	// ----- life cycle and logging -----

	@Override
	public void initialize() {
		initializeNoUserLogs();
		userLogs = true;
	}

	/** Sets up logging without a log file for the user. */
	@Override
	public void initializeNoUserLogs() {
		// A logger set before is kept.
		if (getLogger() == null)
			setLogger(ClientLogger.getDefaultLogger());
		initialized = true;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void setLogPrefix(String prefix) {
		// null means no prefix, so log() never prints "null".
		logPrefix = (prefix == null) ? "" : prefix;
	}

	@Override
	public void addCustomLogHandler(Handler customHandler) {
		logHandlers.add(customHandler);
	}

	private void log(Level level, String message) {
		String text = logPrefix + message;
		ClientLogger logger = getLogger();
		if (logger != null)
			logger.log(level, text);
		for (Handler handler : logHandlers)
			handler.publish(new LogRecord(level, text));
	}

	/** After initialize(), each user's session is also logged to <log location>/<user>.log. */
	private void openUserLog(String username) {
		// Opened once per client: a later login as another user goes on writing to the first
		// user's file until finish() closes it.
		if (!userLogs || userLog != null || getLogLocation() == null || getLogLocation().isEmpty())
			return;
		try {
			Path dir = Paths.get(getLogLocation());
			Files.createDirectories(dir);
			// true: appends to the log of the user's earlier sessions.
			userLog = new FileHandler(dir.resolve(username + ".log").toString(), true);
			userLog.setFormatter(new SimpleFormatter());
			logHandlers.add(userLog);
		} catch (IOException e) {
			// A log that cannot be opened does not fail the login.
			log(Level.WARNING, "Cannot write the log of user " + username + ": " + ExceptionMessages.toMessage(e));
		}
	}

	@Override
	public void connect() throws FCException, IOException {
		// A live session is kept, so calling connect() twice opens one connection.
		if (connected())
			return;
		FCClientSession opened = (givenSocket != null) ? new FCClientSession(givenSocket) : new FCClientSession(getRemoteServer(), getRemotePort());
		// The given socket serves the first connection only; after a disconnect the client
		// connects anew to host and port.
		givenSocket = null;
		opened.setUseSSL(isUseSSL());
		opened.setTimeouts(getConnectTimeout(), getReadTimeout());
		FCClientSession.Reply greeting = opened.open();
		// The session is taken only once its greeting has come, so a failed open leaves the client
		// disconnected.
		session = opened;
		loggedIn = false;
		// A new connection may reach another server, so what the last one said of itself is
		// forgotten.
		version = null;
		udpSupported = null;
		setCurrentStateConnected(true);
		log(Level.FINE, "Connected to " + getRemoteServer() + ":" + getRemotePort() + ": " + greeting.getMessage());
	}

	@Override
	public void login(String username, String password) throws FCException, IOException {
		FCClientSession s = session();
		FCClientSession.Reply reply = s.command("USER " + username);
		// 331 asks for a password; a server that answers USER with 230 or 202 is sent none.
		if (reply.getCode() == 331)
			reply = s.command("PASS " + password);
		if (reply.getCode() != 230 && reply.getCode() != 202) {
			log(Level.WARNING, "Login of " + username + " refused: " + reply);
			// Permanent refusals (any 5xx, 530 among them) are unrecoverable; any other code, e.g.
			// a 4xx, is a plain FCException a caller may retry.
			if (reply.getCode() == 530 || reply.getCode() >= 500)
				throw new FCException.Unrecoverable("login of " + username + " refused: " + reply);
			throw new FCException("login of " + username + " failed: " + reply);
		}
		// Username and password are kept only after the server accepted them.
		setUsername(username);
		setPassword(password);
		loggedIn = true;
		// what the server is, learnt now: later calls answer from it while a transfer holds the connection
		askVersion();
		isUDPSupported();
		openUserLog(username);
		log(Level.FINE, "Logged in as " + username);
	}

	@Override
	public boolean loggedIn() {
		// False once the connection has died, though loggedIn stays set until disconnect().
		return loggedIn && connected();
	}

	@Override
	public boolean connected() {
		FCClientSession s = session;
		return s != null && s.isConnected();
	}

	@Override
	public boolean isIdle() {
		FCClientSession s = session;
		return s != null && s.isConnected() && s.isIdle();
	}

	/** Sends a NOOP; fails when the connection has died. */
	@Override
	public void checkTimeout() throws FCException, IOException {
		session().sendCommand("NOOP");
	}

	@Override
	public void disconnect() throws FCException, IOException {
		// State is cleared before QUIT, so the client counts as disconnected even when QUIT fails;
		// a second call does nothing.
		FCClientSession s = session;
		session = null;
		loggedIn = false;
		setCurrentStateConnected(false);
		if (s == null)
			return;
		try {
			s.quit();
		} catch (IOException e) {
			// the connection is closed all the same
			log(Level.FINE, "QUIT failed: " + ExceptionMessages.toMessage(e));
		}
		log(Level.FINE, "Disconnected from " + getRemoteServer() + ":" + getRemotePort());
	}

	/** Closes the user's log file. */
	@Override
	public void finish() {
		// Taken and cleared first, so a second finish() closes nothing twice.
		Handler log = userLog;
		userLog = null;
		if (log != null) {
			logHandlers.remove(log);
			log.close();
		}
	}

	@Override
	public void close() throws Exception {
		try {
			disconnect();
		} finally {
			finish();
		}
	}

	private FCClientSession session() throws FCException {
		FCClientSession s = session;
		// Every remote operation goes through here: no session, or a dead one, is an FCException
		// rather than a NullPointerException.
		if (s == null || !s.isConnected())
			throw new FCException("not connected to " + getRemoteServer() + ":" + getRemotePort());
		return s;
	}

	// ----- what the server is -----

	private String askVersion() throws FCException, IOException {
		// Asked once per connection; connect() and flushCaches() clear it.
		if (version == null) {
			FCClientSession.Reply reply = session().command("FCVERSION");
			// 500 and 502 mean the server does not know FCVERSION: the empty version marks a
			// server not of the product. Any other code throws and leaves the version unasked.
			if (reply.getCode() == 200)
				version = reply.getMessage().trim();
			else if (reply.getCode() == 500 || reply.getCode() == 502)
				version = "";
			else
				throw new FCException("FCVERSION: " + reply);
		}
		return version;
	}

	@Override
	public boolean isFileCatalystServer() throws IOException, FCException {
		// Needs a live session only the first time; later calls answer from the cached version.
		return !askVersion().isEmpty();
	}

	/** The server's version, e.g. "v2.8.1". */
	@Override
	public String serverVersion() throws FCException {
		try {
			String v = askVersion();
			// Not the product's server is unrecoverable: asking again gives the same answer.
			if (v.isEmpty())
				throw new FCException.Unrecoverable(getRemoteServer() + " is not a FileCatalyst server");
			return v;
		} catch (IOException e) {
			throw FCException.wrap(e);
		}
	}

	@Override
	public boolean isUDPSupported() throws IOException, FCException {
		if (udpSupported == null) {
			FCClientSession.Reply reply = session().command("FCUDP");
			// As with FCVERSION: 200 yes, 500 or 502 no, any other code an error that leaves it
			// unasked.
			if (reply.getCode() != 200 && reply.getCode() != 500 && reply.getCode() != 502)
				throw new FCException("FCUDP: " + reply);
			udpSupported = reply.getCode() == 200;
		}
		return udpSupported;
	}

	/** Forgets what the server said of itself, and asks the server to flush its caches. */
	@Override
	public void flushCaches() {
		// Cleared even when not logged in, so the next question goes to the server.
		version = null;
		udpSupported = null;
		if (!loggedIn())
			return;
		try {
			FCClientSession.Reply reply = session().command("FCFLUSH");
			// A refusal is only logged; flushing never fails the caller.
			if (!reply.isPositive())
				log(Level.FINE, "FCFLUSH: " + reply);
		} catch (IOException e) {
			log(Level.WARNING, "Cannot flush the server's caches: " + ExceptionMessages.toMessage(e));
		}
	}

	// ----- remote paths and files -----

	/** The remote working directory; before login the one last set. */
	@Override
	public String pwd() throws FCException, IOException {
		if (!loggedIn())
			return super.pwd();
		// The server's answer is recorded, so pwd() after a logout returns the last directory
		// seen.
		String dir = session().getWorkingDirectory();
		super.cd(dir);
		return dir;
	}

	/** Changes the remote working directory; before login it is only recorded. */
	@Override
	public void cd(String directory) throws FCException, IOException {
		if (!loggedIn()) {
			super.cd(directory);
			return;
		}
		session().changeWorkingDirectory(directory);
		// The directory the server reports is recorded, not the argument, so relative paths and
		// ".." come out resolved.
		super.cd(session().getWorkingDirectory());
	}

	@Override
	public void cdup() throws FCException, IOException {
		session().sendCommand("CDUP");
		super.cd(session().getWorkingDirectory());
	}

	/** The remote path as an absolute one without "." or ".." parts; relative paths start at the working directory. */
	public String resolvePath(String path) {
		try {
			return absolutePath(path);
		} catch (IOException e) {
			String base = "";
			try {
				// Used when the server could not be asked for the working directory.
				base = super.pwd();
			} catch (IOException ignored) {
				// the recorded directory is never asked of the server
			}
			return normalize((path != null && path.startsWith("/")) ? path : PathUtils.join(base, path));
		}
	}

	private String absolutePath(String path) throws FCException, IOException {
		if (path != null && path.startsWith("/"))
			return normalize(path);
		String base = pwd();
		return normalize((path == null || path.isEmpty()) ? base : PathUtils.join(base, path));
	}

	private static String normalize(String path) {
		Deque<String> parts = new ArrayDeque<>();
		// e.g. "/x/a\\b/./../c" gives "/x/a/c"; backslashes count as separators.
		for (String part : String.valueOf(path).replace('\\', '/').split("/")) {
			if (part.isEmpty() || part.equals("."))
				continue;
			// pollLast() on an empty deque returns null, so ".." above the root is dropped:
			// "/../a" gives "/a".
			if (part.equals(".."))
				parts.pollLast();
			else
				parts.addLast(part);
		}
		return "/" + String.join("/", parts);
	}

	/** The remote path of an item: its real path when it has one, else its name; folders end in "/". */
	private static String pathOf(FileListDataItem item) {
		// The real path is preferred because names in a walk are relative to its root.
		String path = PathUtils.isNotEmpty(item.getRealPath()) ? item.getRealPath() : item.getName();
		return item.isDirectory() ? PathUtils.toDirectoryPath(path) : path;
	}

	@Override
	public boolean exists(String remoteFilename) throws FCException, IOException {
		return session().getFileInfo(remoteFilename) != null;
	}

	@Override
	public long size(String remoteFilename) throws FCException, IOException {
		String length = session().getFileLength(remoteFilename);
		// A reply that is not a number becomes an FCException with the parse error as its cause.
		try {
			return Long.parseLong(length);
		} catch (NumberFormatException e) {
			throw new FCException("unreadable size of " + remoteFilename + ": " + length, e);
		}
	}

	/** The size of a file or, recursive, the total size of the files under a folder. */
	@Override
	public long size(String remoteFile, boolean recursive) throws IOException, FCException {
		if (!recursive)
			return size(remoteFile);
		FileListDataItem info = fileInfo(remoteFile);
		// For a file, its size comes from its info, not from SIZE.
		if (!info.isDirectory())
			return info.getSize();
		long total = 0;
		// Unfiltered: files the filter hides count too; folders add 0.
		for (FileListDataItem item : walk(absolutePath(remoteFile), false))
			total += item.isDirectory() ? 0 : item.getSize();
		return total;
	}

	/** The modification time (ms) of a file or folder or, recursive, the newest one under a folder. */
	public long lastModified(String remotePath, boolean recursive) throws IOException, FCException {
		if (!recursive)
			return session().getModificationTime(remotePath);
		FileListDataItem info = fileInfo(remotePath);
		long newest = info.getModified();
		if (info.isDirectory()) {
			// The newest of the folder itself and everything under it.
			for (FileListDataItem item : walk(absolutePath(remotePath), false))
				newest = Math.max(newest, item.getModified());
		}
		return newest;
	}

	private FileListDataItem fileInfo(String remotePath) throws FCException, IOException {
		FileListDataItem info = session().getFileInfo(remotePath);
		// A missing path is unrecoverable.
		if (info == null)
			throw new FCException.Unrecoverable(remotePath + ": no such file or folder");
		return info;
	}

	@Override
	public void mkdir(String remoteDirectory) throws FCException, IOException {
		session().sendCommand("MKD " + remoteDirectory);
	}

	@Override
	public void rmdir(String remoteDirectory) throws FCException, IOException {
		session().sendCommand("RMD " + PathUtils.normalizePath(remoteDirectory));
	}

	/** Removes a folder with all it holds. */
	@Override
	public void rmdirRecursive(FileListDataItem file) throws Exception {
		removeTree(PathUtils.normalizePath(pathOf(file)));
	}

	private void removeTree(String dir) throws FCException, IOException {
		// Unfiltered, so files the filter hides are deleted too and the folder is empty for RMD;
		// contents go before the folder.
		for (FileListDataItem item : readListing(dir, false)) {
			if (item.isDirectory())
				removeTree(PathUtils.normalizePath(item.getRealPath()));
			else
				session().deleteFile(item.getRealPath());
		}
		session().sendCommand("RMD " + dir);
	}

	@Override
	public void delete(String path) throws FCException, IOException {
		session().deleteFile(path);
	}

	/** Deletes the named files, and the folders (names ending in "/") with all they hold. */
	@Override
	public void deleteAll(@SuppressWarnings("rawtypes") List files) throws FCException, IOException {
		List<String> dirs = new ArrayList<>();
		for (Object file : files) {
			String name = (String) file;
			// Only a trailing "/" marks a folder; pathOf() gives folders one.
			if (name.endsWith("/"))
				dirs.add(name);
			else
				session().deleteFile(name);
		}
		// the deepest first, so that a folder is gone before its parent is listed
		dirs.sort((a, b) -> b.length() - a.length());
		for (String dir : dirs)
			removeTree(PathUtils.normalizePath(dir));
	}

	@Override
	public void deleteAll(FileListData fld) throws IOException, FCException {
		deleteItems(fld);
	}

	@Override
	public void deleteAll(FileListDataItem[] file) throws IOException, FCException {
		deleteItems(Arrays.asList(file));
	}

	private void deleteItems(List<FileListDataItem> items) throws FCException, IOException {
		List<String> names = new ArrayList<>();
		// pathOf() ends folder paths in "/", which sends them to removeTree().
		for (FileListDataItem item : items)
			names.add(pathOf(item));
		deleteAll(names);
	}

	@Override
	public void rename(String oldname, String newname) throws FCException, IOException {
		session().rename(oldname, newname);
	}

	/** Sends a command as it is and returns the server's reply, whatever its code. */
	@Override
	public String quote(String args) throws IOException, FCException {
		// command(), not sendCommand(): a 4xx or 5xx reply is returned, not thrown.
		return session().command(args).toString();
	}

	/** The permissions of a remote file: its mode (e.g. "rw-r--r--"), owner and group. */
	@Override
	public String[] prms(String file) throws FCException, IOException {
		return session().getPermissions(file);
	}

	/** Sets the modification time of the remote file to the item's. */
	@Override
	public void modtime(FileListDataItem file) throws IOException {
		session().setModificationTime(PathUtils.normalizePath(pathOf(file)), new Date(file.getModified()));
	}

	/** Takes the size, modification time and type of the item from the server. */
	@Override
	public void remoteSynchFile(FileListDataItem file) throws FCException {
		try {
			FileListDataItem info = fileInfo(PathUtils.normalizePath(pathOf(file)));
			file.setSize(info.getSize());
			file.setModified(info.getModified());
			file.setType(info.getType());
		} catch (IOException e) {
			throw FCException.wrap(e);
		}
	}

	@Override
	public String getMD5(String filename) throws FCException, IOException {
		return session().getMD5(filename);
	}

	@Override
	public String getMD5Checksum(String remoteFilename) throws FCException, IOException {
		return session().getMD5(remoteFilename);
	}

	// ----- listings -----

	@Override
	public void setRemoteFileFilter(FileCatalystFileFilter<?> filter) throws FCException, IOException {
		setFileFilter(filter);
	}

	/** Folders always pass: the file filter chooses among files. */
	private boolean accepts(FileListDataItem item) {
		FileCatalystFileFilter<?> filter = getFileFilter();
		// Folders pass so that walks descend into them and listings show them whatever the filter.
		return item.isDirectory() || filter == null || filter.accept(item);
	}

	/** The entries of a remote folder (the working one when dir is null or empty), folders first. */
	private FileListData readListing(String dir, boolean filtered) throws FCException, IOException {
		FileListData data = new FileListData();
		// the path first: pwd() may reconnect, and the listing goes on the session that is then open
		String path = absolutePath(dir);
		FCClientSession.Listing listing = session().openListing(path);
		try {
			FileListDataItem item;
			while ((item = listing.read()) != null) {
				if (!filtered || accepts(item))
					data.add(item);
			}
		} finally {
			// Closed in finally, so the listing's connection is let go even when a read fails.
			listing.close();
		}
		return data;
	}

	/** Everything under a folder, named by its path below it, folders first. */
	private FileListData walk(String root, boolean filtered) throws FCException, IOException {
		FileListData all = new FileListData();
		Deque<String> dirs = new ArrayDeque<>();
		dirs.add(root);
		// e.g. root "/a": prefix "/a/", so an item "/a/b/c.txt" gets the name "b/c.txt".
		String prefix = PathUtils.toDirectoryPath(root);
		// Breadth first: a folder is listed before any of its subfolders, so parents come before
		// their children in the result.
		while (!dirs.isEmpty()) {
			for (FileListDataItem item : readListing(dirs.poll(), filtered)) {
				// The items' names are changed in place; their real paths stay absolute.
				item.setName(item.getRealPath().substring(prefix.length()));
				if (item.isDirectory()) {
					item.setName(PathUtils.normalizePath(item.getName()));
					dirs.add(PathUtils.normalizePath(item.getRealPath()));
				}
				all.add(item);
			}
		}
		return all;
	}

	@Override
	public FileListData list() throws FCException, IOException {
		return readListing(null, true);
	}

	@Override
	public FileListData list(String remoteDirectory) throws FCException, IOException {
		return readListing(remoteDirectory, true);
	}

	@Override
	public FileListData listWithInlineParse() throws FCException, IOException {
		return readListing(null, true);
	}

	@Override
	public FileListData listWithInlineParse(String remoteDirectory) throws FCException, IOException {
		return readListing(remoteDirectory, true);
	}

	/** Everything under a remote folder, walked with plain listings; names are paths below the folder. */
	@Override
	public FileListData listRecursiveFTPCompatible(String remoteDirectory) throws FCException, IOException {
		return walk(absolutePath(remoteDirectory), true);
	}

	@Override
	public Streamer<FileListDataItem> streamWithInlineParse() throws FCException, IOException, StreamProducer.StreamClosedException {
		return streamWithInlineParse(null);
	}

	/** The entries of a remote folder, read from the server as the stream is pulled. */
	@Override
	public Streamer<FileListDataItem> streamWithInlineParse(String path) throws FCException, IOException, StreamProducer.StreamClosedException {
		String dir = absolutePath(path);
		// Folders pass the filter here, as in listings.
		return new Streamer<>(session().openListing(dir)).filter(this::accepts);
	}

	// ----- settings files -----

	@Override
	public void importFile(Path file) throws IOException {
		TransferMechanismData.importFile(file, this);
	}

	@Override
	public void importProperties(Properties properties) throws IOException {
		TransferMechanismData.importProperties(properties, this);
	}

	@Override
	public void exportFile(Path file) throws IOException {
		TransferMechanismData.exportFile(file, this);
	}

	@Override
	public Properties exportProperties() throws IOException {
		return TransferMechanismData.exportProperties(this);
	}

	// ----- the same operations on java.io.File -----

	public TransferHook upload(File localFile) throws IOException, FCException {
		return upload(localFile.toPath());
	}

	public TransferHook upload(File localFile, String remoteDirectory) throws FCException, IOException {
		return upload(localFile.toPath(), remoteDirectory);
	}

	public TransferHook upload(File localFile, String baseDirectory, String remoteDirectory) throws FCException, IOException {
		return upload(localFile.toPath(), baseDirectory, remoteDirectory);
	}

	public TransferHook uploadAs(File localFile, String remoteFilename) throws FCException, IOException {
		return uploadAs(localFile.toPath(), remoteFilename);
	}

	public TransferHook uploadAs(File localFile, String remoteDirectory, String remoteFilename) throws FCException, IOException {
		return uploadAs(localFile.toPath(), remoteDirectory, remoteFilename);
	}

	public int testWriteSpeed(File folder, int megaBytesToWrite, int loops) throws FileNotFoundException, IOException {
		return testWriteSpeed(folder.toPath(), megaBytesToWrite, loops);
	}

	public boolean filesMatch(File localFile, String remoteFile) throws FCException, IOException, Exception {
		return filesMatch(localFile.toPath(), remoteFile);
	}

	public boolean filesMatch(File localFile, String remoteFile, int chunkSize) throws FCException, IOException, Exception {
		return filesMatch(localFile.toPath(), remoteFile, chunkSize);
	}

	public boolean filesMatch(File localFile, String remoteFile, int chunkSize, CancelHandler cancelHandler) throws FCException, IOException, Exception {
		return filesMatch(localFile.toPath(), remoteFile, chunkSize, cancelHandler);
	}

	public void applyRemoteFileAttributesToLocalFile(File localFile, String remoteFilename) throws IOException {
		applyRemoteFileAttributesToLocalFile(localFile.toPath(), remoteFilename);
	}

	// ----- server settings, account, weblinks, e-mail, transfer notices -----

	/** The lines of a multi-line reply between its first and its last. */
	private static List<String> replyBody(FCClientSession.Reply reply) {
		List<String> lines = reply.getLines();
		List<String> body = new ArrayList<>();
		// e.g. lines [header, "a=1", "b=2", trailer] give ["a=1", "b=2"]; a reply of one or two
		// lines gives an empty body.
		for (String line : lines.subList(Math.min(1, lines.size()), Math.max(1, lines.size() - 1)))
			body.add(line.trim());
		return body;
	}

	/** " key=value" with the value URL-encoded, as FCWEBLINK and FCMAIL take their arguments. */
	private static String formArgument(String key, Object value) {
		// Encoded so a space or "=" in a value cannot split the argument: "a b&c" goes as
		// "a+b%26c"; null goes as an empty value.
		return " " + key + "=" + URLEncoder.encode((value == null) ? "" : value.toString(), StandardCharsets.UTF_8);
	}

	/** The server's setting of that name; a name the server does not know is an FCException.Unrecoverable. */
	@Override
	public String getServerConfigurationValue(String key) throws IOException {
		// sendCommand() throws on a refusal, so an unknown name never comes back as a value.
		return session().sendCommand("FCCONFIG " + key).getMessage();
	}

	@Override
	public ServerConfigList getAllAvailableServerConfigs() throws IOException {
		ServerConfigList configs = new ServerConfigList();
		for (String line : replyBody(session().sendCommand("FCCONFIG"))) {
			int eq = line.indexOf('=');
			// Split at the first "=": a value may hold "=", and a line without a key is skipped.
			if (eq > 0)
				configs.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return configs;
	}

	/** The server's WeblinksEnabled setting; false for a server that has no such setting. */
	@Override
	public boolean isWeblinkEnabledOnServer() throws IOException {
		FCClientSession.Reply reply = session().command("FCCONFIG WeblinksEnabled");
		// Only a 4xx is an error; a 5xx (no such setting) gives false, as does any value but
		// "true" (case ignored).
		if (reply.getCode() >= 400 && reply.getCode() < 500)
			throw new FCException("FCCONFIG WeblinksEnabled: " + reply);
		return reply.getCode() == 200 && Boolean.parseBoolean(reply.getMessage().trim());
	}

	/** Has the server make a weblink to the remote files and mail its notice (subject, message) to the addresses. */
	@Override
	public Weblink createWeblink(List<String> emails, String subject, String message, Set<String> fileNames) throws FCException, IOException {
		StringBuilder line = new StringBuilder("FCWEBLINK");
		for (String email : emails)
			line.append(formArgument("to", email));
		line.append(formArgument("subject", subject)).append(formArgument("message", message));
		for (String name : fileNames)
			line.append(formArgument("file", name));
		FCClientSession.Reply reply = session().sendCommand(line.toString());
		// The weblink's id is the last word of the reply's message; a message without spaces is
		// the id whole.
		String id = reply.getMessage().trim();
		return new Weblink(id.substring(id.lastIndexOf(' ') + 1), replyBody(reply));
	}

	@Override
	public Weblink createWeblink(List<String> emails, String subject, String message, FileListData fileList) throws FCException, IOException {
		// The set keeps each path once, in the listing's order.
		Set<String> fileNames = new LinkedHashSet<>();
		for (FileListDataItem item : fileList)
			fileNames.add(pathOf(item));
		return createWeblink(emails, subject, message, fileNames);
	}

	@Override
	public Weblink createWeblink(WeblinkOptions options) throws FCException, IOException {
		return createWeblink(options.getEmails(), options.getSubject(), options.getMessage(), options.getFileNames());
	}

	@Override
	public String getUserEmailAddresss() throws IOException {
		return session().sendCommand("FCUSER EMAIL").getMessage();
	}

	@Override
	public void setUserEmailAddress(String emailAddress) throws IOException {
		session().sendCommand("FCUSER EMAIL " + emailAddress);
	}

	@Override
	public String getUserFullName() throws IOException {
		return session().sendCommand("FCUSER NAME").getMessage();
	}

	@Override
	public void setUserFullName(String fullName) throws IOException {
		session().sendCommand("FCUSER NAME " + fullName);
	}

	@Override
	public UserPermissionsContainer getUserPermissions() throws FCException, IOException {
		UserPermissionsContainer permissions = new UserPermissionsContainer();
		for (String line : replyBody(session().sendCommand("FCUSER PERMS"))) {
			int eq = line.indexOf('=');
			if (eq > 0)
				permissions.put(line.substring(0, eq), line.substring(eq + 1));
		}
		return permissions;
	}

	/** Has the server mail the message to the address; type is the kind of message, passed on as it is. */
	@Override
	public void sendEmail(String emailAddress, int type, String message) throws FCException, IOException {
		// type is sent as its decimal digits.
		session().sendCommand("FCMAIL" + formArgument("to", emailAddress) + formArgument("type", type) + formArgument("message", message));
	}

	@Override
	public void informTransferStart() throws FCException, IOException {
		session().sendCommand("FCNOTICE START");
	}

	@Override
	public void informTransferFinished() throws FCException, IOException {
		session().sendCommand("FCNOTICE FINISH");
	}

	// ----- file-system events -----

	/** True for a server of version v2.8.1 or later. */
	@Override
	public boolean serverSupportsFSEvents() throws FCException, IOException {
		return isFileCatalystServer() && isFSEventsVersion(serverVersion());
	}

	/** True for a version of v2.8.1 or later, its numbers compared one by one (v2.10.0 is later than v2.8.1). */
	public static boolean isFSEventsVersion(String version) {
		// e.g. "v2.10.0" gives [2, 10, 0]: 2 equals 2, 10 is above 8, so true. "v2.8" gives 2, 8,
		// then a missing 0 below 1, so false. An empty version is false.
		String[] numbers = version.replaceFirst("^\\D*", "").split("\\D+");
		int[] least = { 2, 8, 1 };
		for (int i = 0; i < least.length; i++) {
			int number = i < numbers.length && !numbers[i].isEmpty() ? Integer.parseInt(numbers[i]) : 0;
			// The first number that differs decides; all equal means exactly v2.8.1, which counts.
			if (number != least[i])
				return number > least[i];
		}
		return true;
	}

	/** Has the server look for changes under the user's folder now. */
	@Override
	public void fsEvents() throws FCException, IOException {
		session().sendCommand("FCFSSCAN");
	}

	/**
	 * The changes (files and folders created, changed, deleted) the server
	 * saw under the user's folder after seq, a time in ms of the server's
	 * clock. Names are paths from the user's root, folders end in "/"; a
	 * deleted entry has size -1 and the time it was seen gone.
	 */
	@Override
	public List<FileSystemEvent> fileSystemEvents(long seq) throws IOException, FCException {
		List<FileSystemEvent> events = new ArrayList<>();
		for (String line : replyBody(session().sendCommand("FCFSEVENTS " + seq))) {
			// At most 4 fields, so a name holding spaces stays whole in the last; the first field
			// is not read.
			String[] fields = line.split(" ", 4);
			try {
				events.add(new FileSystemEvent(fields[3], Long.parseLong(fields[1]), Long.parseLong(fields[2])));
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				throw new FCException("unreadable FCFSEVENTS line: " + line, e);
			}
		}
		return events;
	}

	// ----- comparing a local file with a remote one -----

	@Override
	public boolean filesMatch(Path localFile, String remoteFile, CancelHandler cancelHandler) throws FCException, IOException, Exception {
		return filesMatch(localFile, remoteFile, 0, cancelHandler);
	}

	@Override
	public boolean filesMatch(Path localFile, String remoteFile) throws FCException, IOException, Exception {
		return filesMatch(localFile, remoteFile, 0, null);
	}

	@Override
	public boolean filesMatch(Path localFile, String remoteFile, int chunkSize) throws FCException, IOException, Exception {
		return filesMatch(localFile, remoteFile, chunkSize, null);
	}

	/**
	 * True when the local file and the remote one have the same size and MD5
	 * checksum; with a chunk size (bytes) above 0 they are compared chunk by
	 * chunk, stopping at the first that differs. False as soon as the cancel
	 * handler (when there is one) says the work is cancelled.
	 */
	@Override
	public boolean filesMatch(Path localFile, String remoteFile, int chunkSize, CancelHandler cancelHandler) throws FCException, IOException, Exception {
		long length = Files.size(localFile);
		// Sizes first: a different size ends the check without reading either file.
		if (length != size(remoteFile))
			return false;
		if (chunkSize > 0)
			return DownloadTask.piecesMatch(session(), localFile, remoteFile, 0, length, chunkSize, cancelHandler);
		String local = AbstractTransfer.md5(localFile, 0, length, cancelHandler);
		// A null local checksum counts as no match; the hex digits may differ in case between the
		// two sides.
		return local != null && local.equalsIgnoreCase(session().getMD5(remoteFile));
	}

	// ----- speed tests -----

	/** What testWriteSpeed() writes: this many MB, this many times. */
	private static final int WRITE_TEST_MB = 8;
	private static final int WRITE_TEST_LOOPS = 2;
	/** What the network speed tests move: a short sample, and one long enough to reach full speed. */
	private static final long APPROXIMATE_SAMPLE = 1L << 20;
	private static final long MAXIMUM_SAMPLE = 32L << 20;

	/** Set by stopSpeedTesting(): the speed test running ends at once with what it measured so far. */
	private transient volatile boolean speedTestStopped;

	private static int kbPerSecond(long bytes, long nanos) {
		// Nanos are kept at 1 or more against division by zero, and any bytes moved give at least
		// 1. E.g. 16 777 216 bytes in 2 s: 16384 KB / 2 s = 8192 KB/s.
		return (bytes == 0) ? 0 : (int) Math.max(1, bytes / 1024.0 * 1e9 / Math.max(1, nanos));
	}

	/** The write speed (KB/s) of the local working directory. */
	@Override
	public int testWriteSpeed() throws FileNotFoundException, IOException {
		return testWriteSpeed(Paths.get(getLocalWorkingDirectory()), WRITE_TEST_MB, WRITE_TEST_LOOPS);
	}

	/** The write speed (KB/s) of a folder: megaBytesToWrite MB written to a temporary file in it, loops times, each time forced to the disk. */
	@Override
	public int testWriteSpeed(Path folder, int megaBytesToWrite, int loops) throws FileNotFoundException, IOException {
		// Cleared at the start: a stop asked before the test began does not count.
		speedTestStopped = false;
		// One block is the test's MB: 1 MiB of zeros.
		ByteBuffer block = ByteBuffer.allocate(1 << 20);
		long written = 0;
		long start = System.nanoTime();
		Path file = Files.createTempFile(folder, ".fcspeed", ".tmp");
		try (FileChannel out = FileChannel.open(file, StandardOpenOption.WRITE)) {
			for (int loop = 0; loop < loops && !speedTestStopped; loop++) {
				// Each loop rewrites the same bytes, so the file never grows past megaBytesToWrite
				// MB; the defaults write 8 MB twice, 16 MiB in all.
				out.position(0);
				for (int mb = 0; mb < megaBytesToWrite && !speedTestStopped; mb++) {
					block.clear();
					while (block.hasRemaining())
						written += out.write(block);
				}
				// Forced each loop so the time includes putting the data on the disk; false leaves
				// out metadata.
				out.force(false);
			}
		} finally {
			// The temporary file goes even when a write fails.
			Files.deleteIfExists(file);
		}
		// The time includes creating the file. A stopped test reports the speed of what was
		// written so far; nothing written gives 0.
		return kbPerSecond(written, System.nanoTime() - start);
	}

	@Override
	public int testMaximumUploadSpeed() throws FCException, IOException {
		return measureTransfer(true, MAXIMUM_SAMPLE);
	}

	@Override
	public int testMaximumDownloadSpeed() throws FCException, IOException {
		return measureTransfer(false, MAXIMUM_SAMPLE);
	}

	@Override
	public int testApproximateUploadSpeed() throws FCException, IOException {
		return measureTransfer(true, APPROXIMATE_SAMPLE);
	}

	@Override
	public int testApproximateDownloadSpeed() throws FCException, IOException {
		return measureTransfer(false, APPROXIMATE_SAMPLE);
	}

	/** The speed (KB/s) at which bytes go to the server (up) or come from it over a data connection (FCSPEED); nothing is stored. */
	private int measureTransfer(boolean up, long bytes) throws FCException, IOException {
		speedTestStopped = false;
		FCClientSession s = session();
		long moved = 0;
		long start = System.nanoTime();
		// The session's lock is held for the whole exchange, so no other command goes on its
		// control connection meanwhile, as in copyFile().
		synchronized (s) {
			// Only the download tells the server a byte count; the upload sends its bytes and then
			// ends.
			Socket data = s.openDataConnection(up ? "FCSPEED UP" : "FCSPEED DOWN " + bytes);
			byte[] buffer = new byte[64 * 1024];
			if (up) {
				OutputStream out = data.getOutputStream();
				while (moved < bytes && !speedTestStopped) {
					// The last write is cut to what is left, so exactly bytes go unless stopped; 1
					// MiB is 16 writes of 64 KiB.
					int n = (int) Math.min(buffer.length, bytes - moved);
					out.write(buffer, 0, n);
					moved += n;
				}
				out.flush();
			} else {
				InputStream in = data.getInputStream();
				int n;
				// Reads until the server closes the data connection or the test is stopped.
				while (!speedTestStopped && (n = in.read(buffer)) > 0)
					moved += n;
			}
			try {
				s.finishDataTransfer();
			} catch (FCException e) {
				// a download stopped early: the server complains that the connection closed
				if (!speedTestStopped)
					throw e;
			}
		}
		return kbPerSecond(moved, System.nanoTime() - start);
	}

	/** Ends the speed test running, if any. */
	@Override
	public void stopSpeedTesting() {
		speedTestStopped = true;
	}

	// ----- server-to-server copies -----

	/** Copies a remote file, or a folder with all it holds, into a folder of the destination's server; the hook follows the copy. */
	@Override
	public TransferHook remoteUpload(FCClient destination, String remotePath, String destinationDirectory) throws FCException, IOException, Exception {
		List<String> sources = new ArrayList<>();
		List<String> targets = new ArrayList<>();
		String source = absolutePath(remotePath);
		// e.g. "/data/x" copied into "/in" becomes "/in/x".
		String target = PathUtils.join(destinationDirectory, PathUtils.getFileName(source));
		if (fileInfo(source).isDirectory()) {
			List<String> dirs = new ArrayList<>();
			dirs.add(target);
			for (FileListDataItem item : walk(source, false)) {
				if (item.isDirectory())
					dirs.add(PathUtils.join(target, item.getName()));
				else {
					sources.add(item.getRealPath());
					targets.add(PathUtils.join(target, item.getName()));
				}
			}
			// folders come first in a walk, parents before their children
			for (String dir : dirs) {
				// Existing folders are used as they are; only missing ones are made.
				if (!destination.exists(dir))
					destination.mkdir(dir);
			}
		} else {
			sources.add(source);
			targets.add(target);
		}
		return copyToServer(destination, sources, targets);
	}

	/** Copies each remote file to the path at the same place in the list on the destination's server; the hook follows the copy. */
	@Override
	public TransferHook remoteUpload(FCClient destination, List<String> remotePaths, List<String> destinationPaths) throws FCException, IOException, Exception {
		if (remotePaths.size() != destinationPaths.size())
			throw new FCException.Unrecoverable("remoteUpload: " + remotePaths.size() + " files but " + destinationPaths.size() + " destinations");
		// Copied, so changes the caller makes afterwards do not reach the copy thread.
		return copyToServer(destination, new ArrayList<>(remotePaths), new ArrayList<>(destinationPaths));
	}

	/** Copies the files one by one in a thread of its own, the data going straight from this server to the other. */
	private TransferHook copyToServer(FCClient destination, List<String> sources, List<String> targets) {
		TransferHook hook = new TransferHook();
		hook.direction = 50;
		hook.totalFiles = sources.size();
		hook.transferStartTime = System.currentTimeMillis();
		hook.statusMessage = TRANSFER_START;
		Thread copy = new Thread(() -> {
			try {
				// All sizes are asked before the first copy, so sizeAllFiles holds the full total
				// from the start and a missing file fails before anything is copied.
				long[] sizes = new long[sources.size()];
				for (int i = 0; i < sizes.length; i++) {
					sizes[i] = fileInfo(sources.get(i)).getSize();
					hook.sizeAllFiles += sizes[i];
				}
				// Cancelling is seen between files: a file under way is copied to its end.
				for (int i = 0; i < sources.size() && !hook.isTransferCancelled(); i++) {
					hook.currentFilename = sources.get(i);
					hook.localFilename = sources.get(i);
					hook.remoteFilename = targets.get(i);
					hook.sizeCurrentFile = sizes[i];
					hook.updateObservers();
					copyFile(destination, sources.get(i), targets.get(i));
					hook.bytesSoFarAllFiles += sizes[i];
					hook.filesSoFar++;
					hook.filesTransferredLocal.add(sources.get(i));
					hook.filesTransferredRemote.add(targets.get(i));
				}
				hook.statusMessage = hook.isTransferCancelled() ? TRANSFER_CANCELLED : TRANSFER_COMPLETE;
			} catch (IOException e) {
				// FCException is an IOException, so a refusal by either server ends here too;
				// files copied before it stay counted.
				log(Level.WARNING, "Copy to " + destination.getRemoteServer() + " failed: " + ExceptionMessages.toMessage(e));
				hook.fatal = e instanceof FCException.Unrecoverable;
				hook.statusMessage = TRANSFER_FAILURE;
				hook.addErrorMessage(new ErrorCodes(1, ExceptionMessages.toMessage(e)));
			} finally {
				// Runs however the thread ends, so observers always see transferComplete.
				hook.transferTime = System.currentTimeMillis() - hook.transferStartTime;
				hook.transferComplete = true;
				hook.updateObservers();
			}
		}, "Remote upload to " + destination.getRemoteServer());
		// A daemon thread: a copy under way does not keep the JVM alive.
		copy.setDaemon(true);
		copy.start();
		report = new TransferReport(hook);
		return hook;
	}

	/** One file from this server to the other: the destination listens (PASV), this server connects to it (PORT) and sends (RETR). */
	private void copyFile(FCClient destination, String source, String target) throws FCException, IOException {
		// Either session being down fails here, before anything is sent.
		FCClientSession from = session();
		FCClientSession to = destination.session();
		// Both sessions are locked for the exchange, so no other command can slip in between PORT,
		// RETR and STOR on either control connection.
		synchronized (from) {
			synchronized (to) {
				// Binary on both ends, so the file arrives byte for byte.
				from.sendCommand("TYPE I");
				to.sendCommand("TYPE I");
				from.sendCommand("PORT " + to.listenForServer());
				// this server's connection waits in the destination's queue until STOR takes it
				from.startTransfer("RETR " + source);
				IOException failure = null;
				try {
					to.startTransfer("STOR " + target);
					to.awaitTransferEnd(getExtendedReadTimeout());
				} catch (IOException e) {
					failure = e;
				}
				// Awaited even when STOR failed, so the sending server's final reply is read and
				// its control connection stays in step.
				try {
					from.awaitTransferEnd(getExtendedReadTimeout());
				} catch (IOException e) {
					// when the destination refused the file, the sending was cut off: its refusal is the error
					if (failure == null)
						failure = e;
				}
				if (failure != null)
					throw failure;
			}
		}
	}

	// ----- transfers -----

	/** Downloads a remote file, or a folder with everything in it, into the local working directory. */
	@Override
	public TransferHook download(String RemoteFilename) throws IOException, FCException {
		return download(RemoteFilename, null);
	}

	/** Downloads a remote file, or a folder with everything in it, into the local directory. */
	@Override
	public TransferHook download(String RemoteFilename, String LocalDirectory) throws FCException, IOException {
		return startDownload(remoteItems(Arrays.asList(RemoteFilename), null), LocalDirectory, null, null, true);
	}

	/** Downloads a remote file to the local file (relative to the local working directory, or absolute). */
	@Override
	public TransferHook downloadAs(String RemoteFilename, String LocalFilename) throws FCException, IOException {
		return downloadAs(RemoteFilename, LocalFilename, null);
	}

	/** Downloads a remote file to the local file; a relative one is taken in the local directory (when given). */
	@Override
	public TransferHook downloadAs(String RemoteFilename, String LocalFilename, String LocalDirectory) throws FCException, IOException {
		return startDownload(remoteItems(Arrays.asList(RemoteFilename), null), LocalDirectory, Arrays.asList(LocalFilename), null, true);
	}

	/**
	 * Downloads the remote file of the item to the local file; a relative
	 * one is taken in the local directory (when given). The callers give the
	 * local file second (an exact path), the folder third.
	 */
	@Override
	public TransferHook downloadAs(FileListDataItem remoteData, String LocalFilename, String LocalDirectory) throws FCException, IOException {
		return startDownload(remoteItems(Arrays.asList(remoteData), null), LocalDirectory, Arrays.asList(LocalFilename), null, true);
	}

	/** Downloads remote files and folders into the local working directory. */
	@Override
	public TransferHook download(List<String> RemoteFilenames) throws IOException, FCException {
		return download(RemoteFilenames, null);
	}

	/** Downloads the listed files and folders into the local working directory. */
	@Override
	public TransferHook download(FileListData RemoteFilenames) throws IOException, FCException {
		return download(RemoteFilenames, null);
	}

	/** Downloads the listed files and folders into the local directory. */
	@Override
	public TransferHook download(FileListData RemoteFilenames, String LocalDirectory) throws IOException, FCException {
		return download(RemoteFilenames, LocalDirectory, null, true);
	}

	/** As download(files, localDirectory, remoteBase, true). */
	@Override
	public TransferHook download(FileListData RemoteFilenames, String localDirectory, String remoteBase) throws IOException, FCException {
		return download(RemoteFilenames, localDirectory, remoteBase, true);
	}

	/**
	 * Downloads the listed files and folders into the local directory (the
	 * callers give it second, the remote base third). Items named relative
	 * to remoteBase (or to the remote working directory) keep their paths
	 * below remoteBase locally. With recursive, folders come with everything
	 * in them; without, a listing that holds their contents already is
	 * downloaded as it is.
	 */
	@Override
	public TransferHook download(FileListData RemoteFilenames, String localDirectory, String remoteBase, boolean recursive) throws IOException, FCException {
		String base = absoluteBase(remoteBase);
		// Copied into a list; remoteItems() makes new items, so the listing given is not changed.
		return startDownload(remoteItems(new ArrayList<>(RemoteFilenames), base), localDirectory, null, base, recursive);
	}

	@Override
	public TransferHook download(List<String> RemoteFileNames, String LocalDirectory) throws IOException, FCException {
		return download(RemoteFileNames, LocalDirectory, null);
	}

	@Override
	public TransferHook download(List<String> RemoteFileNames, String LocalDirectory, String remoteDirectory) throws IOException, FCException {
		return download(RemoteFileNames, LocalDirectory, remoteDirectory, false);
	}

	/**
	 * Downloads files and folders named relative to the remote directory
	 * (or the remote working directory when null) into the local directory,
	 * keeping their paths below the remote directory. With cd, the remote
	 * working directory becomes the remote directory and stays so.
	 */
	@Override
	public TransferHook download(List<String> RemoteFileNames, String LocalDirectory, String remoteDirectory, boolean cd) throws IOException, FCException {
		String base = absoluteBase(remoteDirectory);
		// The working directory changes only when a remote directory was given.
		if (cd && base != null)
			cd(base);
		return startDownload(remoteItems(RemoteFileNames, base), LocalDirectory, null, base, true);
	}

	/** Remote names (or items) as items with absolute real paths; relative names are taken in base (absolute), else the working directory. */
	private List<FileListDataItem> remoteItems(List<?> names, String base) throws FCException, IOException {
		List<FileListDataItem> items = new ArrayList<>();
		for (Object name : names) {
			// A plain name becomes an item of size 0 and time 0.
			FileListDataItem item = (name instanceof FileListDataItem) ? (FileListDataItem) name
					: new FileListDataItem(String.valueOf(name), 0, 0, FileListDataItem.UNKNOWN);
			String path = pathOf(item);
			// New items: the caller's are not modified, and their type is left unknown.
			FileListDataItem remote = new FileListDataItem(item.getName(), item.getSize(), item.getModified(), FileListDataItem.UNKNOWN);
			// e.g. "b/c.txt" with base "/a" gives "/a/b/c.txt"; an absolute path ignores the base.
			remote.setRealPath(absolutePath((path.startsWith("/") || base == null) ? path : PathUtils.join(base, path)));
			items.add(remote);
		}
		return items;
	}

	private String absoluteBase(String remoteBase) throws FCException, IOException {
		return (remoteBase == null) ? null : absolutePath(remoteBase);
	}

	/**
	 * Starts a DownloadTask of the remote items on a thread of its own and
	 * returns its hook. The local directory, when null or empty, is the
	 * local working directory.
	 *
	 * @param localNames one local name per item (relative to the local directory, or absolute); null: their remote names
	 * @param remoteBase items below this remote folder keep their paths below it locally; null: only their names
	 */
	private TransferHook startDownload(List<FileListDataItem> items, String localDirectory, List<String> localNames, String remoteBase,
			boolean recursive) throws IOException, FCException {
		FCClientSession s = session();
		s.reset();
		// An empty directory counts as none.
		String dir = (localDirectory != null && !localDirectory.isEmpty()) ? localDirectory : localWorkingDirectory();
		// The local directory is made absolute now, so later changes of the process's directory do
		// not move the download; the unit size is kept at 1 or more.
		DownloadTask task = new DownloadTask(s, items, Paths.get(dir).toAbsolutePath().normalize(), getNumFTPStreams(), getNumFTPStreams(),
				Math.max(1, getUnitSize()), dataRate(), isVerifyIntegrity(),
				isMaintainLastModified(), isMaintainPermissions(), isAutoResume());
		task.configure(this);
		task.setLocalNames(localNames);
		task.setRemoteBase(remoteBase);
		task.setRecurseDirectories(recursive);
		TransferHook hook = task.getHook();
		// Without a thread the hook is dropped and the last report stays.
		if (!LogManager.getInstance().startDedicated(task))
			throw new FCException("no thread for the download");
		report = new TransferReport(hook);
		return hook;
	}

	@Override
	public TransferHook upload(String LocalFilename) throws IOException, FCException {
		return upload(Paths.get(LocalFilename));
	}

	/** Uploads a file, or a folder with everything in it, into the remote working directory under its name. */
	@Override
	public TransferHook upload(Path path) throws IOException, FCException {
		return upload(Arrays.asList(path));
	}

	/** Uploads a file or a folder into the remote directory. */
	@Override
	public TransferHook upload(Path path, String RemoteDirectory) throws FCException, IOException {
		return upload(Arrays.asList(path), RemoteDirectory);
	}

	/** Uploads a file or folder under RemoteDirectory, at its path below the local BaseDirectory. */
	@Override
	public TransferHook upload(Path path, String BaseDirectory, String RemoteDirectory) throws FCException, IOException {
		return upload(Arrays.asList(path), BaseDirectory, RemoteDirectory);
	}

	/** Uploads a file under another name (relative to the remote working directory, or absolute). */
	@Override
	public TransferHook uploadAs(Path path, String RemoteFilename) throws FCException, IOException {
		return startUpload(Arrays.asList(path), null, Arrays.asList(RemoteFilename), null);
	}

	@Override
	public TransferHook uploadAs(Path path, String RemoteDirectory, String RemoteFilename) throws FCException, IOException {
		return startUpload(Arrays.asList(path), null, Arrays.asList(RemoteFilename), RemoteDirectory);
	}

	/** Uploads files and folders into the remote working directory under their names. */
	@Override
	public TransferHook upload(List<Path> path) throws IOException, FCException {
		return startUpload(path, null, null, null);
	}

	@Override
	public TransferHook upload(List<Path> localFiles, String remoteDirectory) throws IOException, FCException {
		return startUpload(localFiles, null, null, remoteDirectory);
	}

	/** Uploads files and folders under baseRemoteDirectory, each at its path below baseLocalDirectory. */
	@Override
	public TransferHook upload(List<Path> localFiles, String baseLocalDirectory, String baseRemoteDirectory) throws IOException, FCException {
		List<String> names = new ArrayList<>();
		// Each file keeps its own name; root places it at its folder's path below
		// baseLocalDirectory.
		for (Path file : localFiles)
			names.add(file.getFileName().toString());
		return startUpload(localFiles, baseLocalDirectory, names, baseRemoteDirectory);
	}

	/** As upload(localFiles, baseFolder, remoteDirectory). */
	@Override
	public TransferHook uploadList(List<Path> localFiles, String remoteDirectory, String baseFolder) throws IOException, FCException {
		return uploadList(localFiles, remoteDirectory, baseFolder, false);
	}

	/** As upload(localFiles, baseFolder, remoteDirectory); with cd the remote working directory stays remoteDirectory. */
	@Override
	public TransferHook uploadList(List<Path> localFiles, String remoteDirectory, String baseFolder, boolean cd) throws IOException, FCException {
		if (cd) {
			// After the cd the transfer runs in the working directory, with nothing to go back to.
			cd(remoteDirectory);
			remoteDirectory = null;
		}
		return upload(localFiles, baseFolder, remoteDirectory);
	}

	/** The transfer cache: files sent and unchanged since are not sent again; null for none. */
	public void setFileCache(CachedWork fileCache) {
		this.fileCache = fileCache;
	}

	/**
	 * Starts a FileTransfer of the files on a thread of its own and returns
	 * its hook. The transfer runs in remoteDirectory (when not null), and the
	 * remote working directory is set back when it ends. Remote names: the
	 * names given (a relative one goes to the file's folder below root), or
	 * the files' own names.
	 *
	 * @param root the local folder remote names are relative to (an absolute one as written); null: the file's folder
	 */
	private TransferHook startUpload(List<Path> files, String root, List<String> names, String remoteDirectory)
			throws IOException, FCException {
		// a control connection that died unnoticed fails here, where the caller can reconnect, not in the transfer's thread
		checkTimeout();
		FCClientSession s = session();
		s.reset();
		// Only the exact value "true" picks the disk-backed list.
		List<Path> list = "true".equals(System.getProperty("unlimited.fc.direct.disk_backed")) ? new DiskBackedList<Path>()
				: new ArrayList<Path>();
		// Made absolute and normalized here, so relative paths are fixed before the transfer
		// thread runs.
		for (Path file : files)
			list.add(file.toAbsolutePath().normalize());
		// e.g. one file "/data/x/a.txt" and no root give the base "/data/x"; several files and no
		// root give "".
		String base = (root != null) ? (Paths.get(root).isAbsolute() ? root : Paths.get(root).toAbsolutePath().toString())
				: (list.size() == 1 && list.get(0).getParent() != null) ? list.get(0).getParent().toString() : "";
		FileTransfer transfer = new FileTransfer(s, list, getNumFTPStreams(), getNumFTPStreams(), Math.max(1, getUnitSize()),
				dataRate(), isVerifyIntegrity(),
				isMaintainLastModified(), isMaintainPermissions(), isAutoResume(), true, fileCache, base);
		transfer.configure(this);
		s.setCompressionLevel(getCompLevel());
		if (names != null)
			transfer.setRemoteNames(names);
		PostTaskSentData sent = getPostTaskSentData();
		if (sent != null && sent.isUseSent) {
			transfer.setDestinationDir(true, sent.sentFolder);
			transfer.setDaysToKeep(sent.numOfDaysToKeepFilesInSent);
		}
		String back = null;
		if (remoteDirectory != null) {
			// The directory to return to, taken before the cd.
			back = pwd();
			cd(remoteDirectory);
		}
		TransferHook hook = transfer.getHook();
		// An effectively final copy for the lambda.
		String returnTo = back;
		Runnable run = () -> {
			try {
				transfer.run();
			} finally {
				// Back to the earlier directory however the transfer ends.
				if (returnTo != null) {
					try {
						cd(returnTo);
					} catch (IOException e) {
						log(Level.WARNING, "Could not return to " + returnTo + ": " + ExceptionMessages.format(e));
					}
				}
			}
		};
		if (!LogManager.getInstance().startDedicated(run)) {
			// No transfer will run to undo the cd, so it is undone here.
			if (returnTo != null)
				cd(returnTo);
			throw new FCException("no thread for the upload");
		}
		report = new TransferReport(hook);
		return hook;
	}

	/**
	 * A single file get: downloads fileSize bytes (to the end of the file
	 * when not positive) of the remote file from offset into the local file
	 * at offset, and waits. The local file is parmaline, or the remote
	 * file's name in the local folder parmaline names (the local working
	 * directory when empty). speedOverride, when positive, caps the rate
	 * (kbit/s); md5ChunkSize, when positive, has each piece of that size
	 * checked against the server's MD5 of it. speedindex and sendChunkSize
	 * go to the session as data connections and chunks (the session moves a
	 * file in one data stream); the session chooses its own data ports, so
	 * portOverride asks for nothing.
	 */
	@Override
	public void get(String filename, String parmaline, int speedindex, long offset, long fileSize, int portOverride, int speedOverride, int sendChunkSize,
			int md5ChunkSize) throws IOException, FCException, NoSuchAlgorithmException {
		FCClientSession s = session();
		// A null parmaline is the local working directory itself.
		Path local = Paths.get(localWorkingDirectory()).resolve((parmaline == null) ? "" : parmaline);
		if (Files.isDirectory(local))
			local = local.resolve(PathUtils.getFileName(filename));
		// e.g. a 1000-byte file from offset 200 gives 800 bytes.
		long length = (fileSize > 0) ? fileSize : size(filename) - offset;
		int rate = (speedOverride > 0) ? speedOverride : dataRate();
		s.reset();
		// Chunk size and connections are kept at 1 or more.
		s.download(local, filename, rate, offset, length, Math.max(1, sendChunkSize), Math.max(1, speedindex), 1, getMode());
		// Checked after the whole download; a mismatch message ends in "32: File failed the
		// integrity check".
		if (md5ChunkSize > 0 && !DownloadTask.piecesMatch(s, local, filename, offset, length, md5ChunkSize, null))
			throw new FCException(filename + ": " + ErrorCodes.FAILED_INTEGRITY_CHECK);
	}

	/** Uploads length bytes of the local file from offset into the remote file at offset (cut there first), and waits. */
	@Override
	public void uploadRange(Path localFile, String remoteFile, long offset, long length) throws IOException {
		FCClientSession s = session();
		s.reset();
		// One of each: a single stream.
		s.upload(localFile, remoteFile, dataRate(), offset, length, 1, 1, 1, getMode(), null);
	}

	/** Downloads length bytes of the remote file from offset into the local file at offset (cut there first), and waits. */
	@Override
	public void downloadRange(Path localFile, String remoteFile, long offset, long length) throws IOException {
		FCClientSession s = session();
		s.reset();
		s.download(localFile, remoteFile, dataRate(), offset, length, 1, 1, 1, getMode());
	}

	/** The rate limit (kbit/s) of the data: the target rate over UDP, the transfer rate over TCP. */
	private int dataRate() {
		return (getMode() == FCClientSession.MODE_UDP) ? getTargetRate() : getTransferRate();
	}

	/** The local working directory; "." when none is set. */
	private String localWorkingDirectory() {
		String dir = getLocalWorkingDirectory();
		// "." is the process's current directory.
		return (dir == null || dir.isEmpty()) ? "." : dir;
	}

	/** Gives the local file the remote file's modification time and (where files have POSIX ones) permissions. */
	@Override
	public void applyRemoteFileAttributesToLocalFile(Path localFilename, String remoteFilename) throws IOException {
		DownloadTask.copyRemoteAttributes(session(), localFilename, remoteFilename, true, true);
	}

	// ----- connection mode -----

	/** What the UDP trials found in each direction (null: not tried), and whether the mode detected last works (null: none yet). */
	private transient Boolean udpUploadWorks;
	private transient Boolean udpDownloadWorks;
	private transient Boolean transferWorks;

	/** The test data a UDP trial sends. */
	private static final int UDP_TRIAL_BYTES = 256 * 1024;

	/** Whether transfers work in the mode auto-detection chose; detection (both directions) runs first when it has not run yet. */
	@Override
	public boolean willTransferWork() {
		if (transferWorks == null)
			autoDetectConectionModeUploadAndDownload();
		// Cached: detection runs at most once until resetAutoDetectInfo(), and later calls give
		// the same answer.
		return transferWorks;
	}

	/** Forgets what auto-detection and the UDP trials found. */
	@Override
	public void resetAutoDetectInfo() {
		udpUploadWorks = null;
		udpDownloadWorks = null;
		transferWorks = null;
	}

	/**
	 * Finds out whether UDP works in the mode's direction(s): the server
	 * must offer it and a short UDP transfer each way must complete in time,
	 * its acks coming back. Then the transfer mode is UDP; otherwise it is
	 * TCP when useTCP allows (and works if a data connection opens), else no
	 * mode works. resetTrials forgets the trials made before; without it
	 * their results count again.
	 */
	protected void runAutoDetectWithOptions(FileTransferMechanism.TransferMode mode, boolean useTCP, boolean resetTrials) {
		if (resetTrials)
			resetAutoDetectInfo();
		try {
			// Short-circuits: UPLOAD runs only the upload trial, DOWNLOAD only the download one,
			// and no trial runs when the server does not offer UDP.
			boolean udp = isUDPSupported() && (mode == TransferMode.DOWNLOAD || udpWorks(true)) && (mode == TransferMode.UPLOAD || udpWorks(false));
			// Without UDP and without useTCP the mode is left as it was, and transferWorks is
			// false.
			if (udp)
				setMode(FCClientSession.MODE_UDP);
			else if (useTCP)
				setMode(FCClientSession.MODE_TCP);
			// The TCP check runs only when UDP was not chosen.
			transferWorks = udp || (useTCP && tcpWorks());
			log(Level.FINE, "Connection mode for " + mode + ": " + (udp ? "UDP" : useTCP ? "TCP" : "none"));
		} catch (IOException e) {
			// FCException is an IOException: any failure, in a trial or in asking the server,
			// means no working mode; the mode is left as it was.
			log(Level.WARNING, "Cannot detect the connection mode: " + ExceptionMessages.toMessage(e));
			transferWorks = false;
		}
	}

	private boolean udpWorks(boolean up) throws IOException {
		// Each direction is tried once and remembered until reset.
		if (up && udpUploadWorks == null)
			udpUploadWorks = udpTrial(true);
		if (!up && udpDownloadWorks == null)
			udpDownloadWorks = udpTrial(false);
		return up ? udpUploadWorks : udpDownloadWorks;
	}

	/** Whether a TCP data connection opens: the working folder is listed over one. */
	private boolean tcpWorks() {
		try {
			// An unfiltered listing of the working folder; only whether it opens counts.
			readListing(null, false);
			return true;
		} catch (IOException e) {
			log(Level.WARNING, "No TCP data connection: " + ExceptionMessages.toMessage(e));
			return false;
		}
	}

	/**
	 * A short transfer of test data over UDP (sent to the server, or sent
	 * there over TCP and fetched back over UDP), removed after. True when it
	 * completed within the connect timeout, that is when the acks came back.
	 */
	private boolean udpTrial(boolean up) throws IOException {
		FCClientSession s = session();
		// A local temporary file, filled below with 256 KiB (262 144 bytes) of zeros.
		Path local = Files.createTempFile("fcudptrial", ".tmp");
		// A new name each time, so a trial never meets the leftovers of another.
		String remote = ".fcudptrial-" + IdGenerator.newId();
		// In ms, as Thread.sleep takes it.
		int timeout = getConnectTimeout();
		Thread watchdog = new Thread(() -> {
			try {
				Thread.sleep(timeout);
				// Time is up: cancelling makes the trial count as failed.
				s.cancel();
			} catch (InterruptedException e) {
				// the trial ended in time
			}
		}, "UDP trial watchdog");
		watchdog.setDaemon(true);
		try {
			Files.write(local, new byte[UDP_TRIAL_BYTES]);
			s.reset();
			// The download trial needs a file to fetch: it is sent first over TCP, before the
			// watchdog starts, so that upload does not use up the time.
			if (!up)
				s.upload(local, remote, 0, 0, UDP_TRIAL_BYTES, 1, 1, 1, FCClientSession.MODE_TCP, null);
			watchdog.start();
			if (up)
				s.upload(local, remote, 0, 0, UDP_TRIAL_BYTES, 1, 1, 1, FCClientSession.MODE_UDP, null);
			else
				s.download(local, remote, 0, 0, UDP_TRIAL_BYTES, 1, 1, 1, FCClientSession.MODE_UDP);
			// Completed but cancelled means it took too long.
			return !s.wasCancelled();
		} catch (FCException e) {
			// Only an FCException is a failed trial; other IOExceptions, e.g. on the local file,
			// go to the caller.
			log(Level.FINE, "UDP " + (up ? "upload" : "download") + " trial failed: " + ExceptionMessages.toMessage(e));
			return false;
		} finally {
			// Stopped and joined before the reset, so the watchdog cannot cancel the session after
			// it.
			watchdog.interrupt();
			try {
				watchdog.join();
			} catch (InterruptedException e) {
				// The interrupt is restored for the caller.
				Thread.currentThread().interrupt();
			}
			s.reset();
			Files.deleteIfExists(local);
			// command(), not sendCommand(): a refused DELE, as when no file was made, does not
			// throw from finally.
			s.command("DELE " + remote);
		}
	}

	/** A short UDP upload shows whether the server's UDP acks come back; when they do not, acks are to go over TCP (ForceTCPmodeACKs). */
	@Override
	public void testUDPACKs() throws FCException, IOException {
		// A server without UDP gets TCP acks with no trial.
		udpUploadWorks = isUDPSupported() && udpTrial(true);
		setForceTCPmodeACKs(!udpUploadWorks);
	}

	@Override
	public void autoDetectConectionMode() {
		// Upload only, the same as autoDetectConectionModeUpload().
		runAutoDetectWithOptions(TransferMode.UPLOAD, true, true);
	}

	@Override
	public void autoDetectConectionModeDownload() {
		runAutoDetectWithOptions(TransferMode.DOWNLOAD, true, true);
	}

	@Override
	public void autoDetectConectionModeUpload() {
		runAutoDetectWithOptions(TransferMode.UPLOAD, true, true);
	}

	@Override
	public void autoDetectConectionModeDownload(boolean useTCP, boolean resetTrials) {
		runAutoDetectWithOptions(TransferMode.DOWNLOAD, useTCP, resetTrials);
	}

	@Override
	public void autoDetectConectionModeUpload(boolean useTCP, boolean resetTrials) {
		runAutoDetectWithOptions(TransferMode.UPLOAD, useTCP, resetTrials);
	}

	@Override
	public void autoDetectConectionModeUploadAndDownload() {
		runAutoDetectWithOptions(TransferMode.BOTH, true, true);
	}

	@Override
	public void autoDetectConectionModeUploadAndDownload(boolean useTCP) {
		runAutoDetectWithOptions(TransferMode.BOTH, useTCP, true);
	}

	/** The report of the client's last transfer (its figures final once it has ended), or the one set since; null before either. */
	@Override
	public TransferReport getReport() {
		// Replaced by each transfer as its thread starts, so its figures may still be changing.
		return report;
	}

	@Override
	public <T extends TransferReport> void setReport(T report) {
		this.report = report;
	}
}
