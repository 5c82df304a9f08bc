package unlimited.fc.client.api.multiclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.PathUtils;
import unlimited.core.util.weblink.Weblink;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.UserPermissionsContainer;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/**
 * Logged in on the server. Most calls borrow one client from parent.getMechanism() for that call
 * only, and close it when done. An IOException reaches the caller; other exceptions are dropped
 * and the default result is returned (false, null, "" or 0). Methods that declare only FCException
 * wrap an IOException in one.
 */
public class LoggedInState extends ConnectedState {

	protected LoggedInState(ConnectedState previousState) {
		super(previousState);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleLoggedInState(this);
	}

	@Override
	protected boolean isLoggedIn() {
		return true;
	}

	@Override
	protected void start() throws FCException, IOException {
		ReadyState.Transition transition = new ReadyState.Transition(this);
		// Starting goes through ReadyState.Transition.
		transition.start();
	}

	@Override
	protected void login(String username, String password) throws FCException, IOException {
		invalidState();
		super.login(username, password);
	}

	@Override
	protected boolean synchClient(FileTransferMechanism client) {
		// A disconnected client is connected by ConnectedState's synchClient, while a connected
		// one only takes the pool's settings. Then it is logged in with the manager's credentials
		// and moved to the manager's working directory. Any failure is logged and gives false, so
		// the worker requeues the job.
		boolean work = true;
		if (!client.connected()) {
			work = super.synchClient(client);
		} else {
			synchClients(parent, client);
		}
		if (work) {
			try {
				ensureLoggedIn(client);
				// Login comes first, so the directory is changed on a logged-in session.
				syncWorkingDirectory(client);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
				work = false;
			}
		}
		return work;
	}

	private void syncWorkingDirectory(FileTransferMechanism client) throws FCException, IOException {
		String workingDir = parent.getData().pwd();
		// cd is skipped when the client is already in the manager's directory.
		if (!workingDir.equals(client.pwd())) {
			client.cd(workingDir);
		}
	}

	private void ensureLoggedIn(FileTransferMechanism client) throws FCException, IOException {
		if (!client.loggedIn()) {
			client.login(parent.getUsername(), parent.getPassword());
		}
	}

	@Override
	protected void cd(String dir) throws FCException, IOException {
		// The directory the server reports afterwards is recorded, not the argument. For example,
		// cd("..") from /a/b records /a.
		parent.ensureConnected();
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.cd(dir);
			parent.transferData.initializeWorkingDirectory(client.pwd());
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	public void runSynchedClient(FileTransferMechanismHandler handler) throws Exception {
		// The handler gets a client synched to the manager, which is closed after the handler
		// returns or throws.
		try (FileTransferMechanism client = parent.getSynchedClient()) {
			handler.handleFileTransferMechanism(client);
		}
	}

	@Override
	protected void cdup() throws FCException, IOException {
		parent.ensureConnected();
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.cdup();
			parent.transferData.initializeWorkingDirectory(client.pwd());
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected String serverVersion() throws FCException {
		// The result is "" when the call fails with anything but an FCException.
		String version = "";
		try (FileTransferMechanism client = parent.getMechanism()) {
			version = client.serverVersion();
		} catch (FCException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return version;
	}

	@Override
	protected String getMD5(String remotePath) throws FCException, IOException {
		String md5 = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			md5 = client.getMD5(remotePath);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return md5;
	}

	@Override
	protected void rmdirRecursive(FileListDataItem item) throws Exception {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.rmdirRecursive(item);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected String getMD5Checksum(String path) throws FCException, IOException {
		String md5 = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			md5 = client.getMD5Checksum(path);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return md5;
	}

	@Override
	protected boolean isUDPSupported() throws IOException, FCException {
		boolean supported = false;
		try (FileTransferMechanism client = parent.getMechanism()) {
			supported = client.isUDPSupported();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return supported;
	}

	@Override
	protected boolean isFileCatalystServer() throws IOException, FCException {
		boolean catalyst = false;
		try (FileTransferMechanism client = parent.getMechanism()) {
			catalyst = client.isFileCatalystServer();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return catalyst;
	}

	@Override
	protected boolean filesMatch(Path lPath, String rPath, int fileDataMode, CancelHandler handler) throws FCException, IOException, Exception {
		boolean matches = false;
		try (FileTransferMechanism client = parent.getMechanism()) {
			matches = client.filesMatch(lPath, rPath, fileDataMode, handler);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return matches;
	}

	@Override
	protected void fsEvents() throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.fsEvents();
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void uploadRange(Path path, String remotePath, long offset, long length) throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			// Every failure reaches the caller as an IOException, wrapped if it was not one.
			client.uploadRange(path, remotePath, offset, length);
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
			throw new IOException(ex);
		}
	}

	@Override
	protected void downloadRange(Path path, String remotePath, long offset, long length) throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.downloadRange(path, remotePath, offset, length);
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
			throw new IOException(ex);
		}
	}

	@Override
	protected FileListData list(String path) throws FCException, IOException {
		FileListData myData = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			// A null client gives a null listing.
			if (client != null) {
				if (path == null) {
					myData = client.list();
				} else {
					myData = client.list(path);
				}
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return myData;
	}

	@Override
	protected FileListData listRecursiveFTPCompatible(String path) throws FCException, IOException {
		FileListData myData = null;
		// This one uses a synched client rather than getMechanism().
		try (FileTransferMechanism client = parent.getSynchedClient()) {
			myData = client.listRecursiveFTPCompatible(path);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return myData;
	}

	@Override
	protected FileListData listWithInlineParse() throws FCException, IOException {
		FileListData myData = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			if (client != null) {
				myData = client.listWithInlineParse();
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return myData;
	}

	@Override
	protected FileListData listWithInlineParse(String path) throws FCException, IOException {
		FileListData myData = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			if (client != null) {
				myData = client.listWithInlineParse(path);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return myData;
	}

	@Override
	protected Streamer<FileListDataItem> streamWithInlineParse(String path) throws FCException, IOException, StreamProducer.StreamClosedException {
		Streamer<FileListDataItem> mechanismStreamer = null;
		try {
			// the synched mechanism is not closed here; the streamer keeps using it
			FileTransferMechanism client = parent.getSynchedClient();
			if (client != null) {
				mechanismStreamer = client.streamWithInlineParse(path);
			}
		} catch (IOException | StreamProducer.StreamClosedException ex) {
			throw ex;
		} catch (Exception ignore) {}
		// The result is null when the client is null or the call failed with anything but the
		// exceptions rethrown above.
		return mechanismStreamer;
	}

	@Override
	public FileListData listNoParse(String path) throws FCException, IOException {
		FileListData myData = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			// Locking the client keeps other users of it from seeing it in the listed directory
			// between the cd and the return.
			synchronized (client) {
				try {
					if (client != null) {
						client.cd(path);
						myData = client.list();
					}
				} finally {
					// The client is moved back to the manager's working directory, even when
					// listing failed, so its later users find it where the manager expects.
					try {
						String pwd = client.pwd();
						// When the client reports an empty directory, it is not moved back.
						if (PathUtils.isNotEmpty(pwd)) {
							if (!parent.pwd().equals(pwd)) {
								client.cd(parent.pwd());
							}
						}
					} catch (Exception ex) {
						//oh well - does not matter anyway, really
					}
				}
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return myData;
	}

	@Override
	protected void deleteAll(List paths) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.deleteAll(paths);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void delete(String path) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.delete(path);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected boolean exists(String path) throws FCException, IOException {
		boolean exists = false;
		try (FileTransferMechanism client = parent.getMechanism()) {
			exists = client.exists(path);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return exists;
	}

	@Override
	protected long size(String path, boolean recursive) throws FCException, IOException {
		long size = 0;
		try (FileTransferMechanism client = parent.getMechanism()) {
			size = client.size(path, recursive);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return size;
	}

	@Override
	protected String pwd() throws FCException, IOException {
		// This is the manager's recorded directory; the server is not asked.
		return parent.workingDirectory();
	}

	@Override
	protected boolean willTransferWork() {
		boolean transfer = false;
		try (FileTransferMechanism client = parent.getMechanism()) {
			// The connection mode is detected before asking, and any failure reports false.
			client.autoDetectConectionModeUploadAndDownload();
			transfer = client.willTransferWork();
		} catch (Exception ex) {
			//hm, was doing nothing anyway - just return false
		}
		return transfer;
	}

	@Override
	protected String quote(String quote) throws IOException, FCException {
		String reply = "";
		try (FileTransferMechanism client = parent.getMechanism()) {
			reply = client.quote(quote);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return reply;
	}

	@Override
	protected void noop() throws IOException, FCException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			// The noop is sent as a raw NOOP command through quote.
			client.quote("NOOP");
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void testUDPACKs() throws FCException, IOException {
		// This runs on every pool client, not on a borrowed one. A client that fails is skipped,
		// and the others still run.
		for (FileTransferMechanism client : parent.getClientMap().values()) {
			try {
				client.testUDPACKs();
			} catch (Exception ex) {
				//nothing is happening - just ignore
			}
		}
	}

	@Override
	protected void mkdir(String dir) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.mkdir(dir);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void rmdir(String dir) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.rmdir(dir);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void rename(String target, String dest) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.rename(target, dest);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected int testWriteSpeed() throws FileNotFoundException, IOException {
		// The speed tests are handed to the manager.
		return parent.writeSpeed();
	}

	@Override
	protected int testWriteSpeed(Path path, int megaBytesToWrite, int loops) throws FileNotFoundException, IOException {
		return parent.writeSpeedFor(path, megaBytesToWrite, loops);
	}

	@Override
	protected int testMaximumUploadSpeed() throws FCException, IOException {
		return parent.maximumUploadSpeed();
	}

	@Override
	protected int testMaximumDownloadSpeed() throws FCException, IOException {
		return parent.maximumDownloadSpeed();
	}

	@Override
	protected int testApproximateUploadSpeed() throws FCException, IOException {
		return parent.approximateUploadSpeed();
	}

	@Override
	protected int testApproximateDownloadSpeed() throws FCException, IOException {
		return parent.approximateDownloadSpeed();
	}

	@Override
	protected String[] prms(String path) throws FCException, IOException {
		String[] perms = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			perms = client.prms(path);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return perms;
	}

	@Override
	protected void applyRemoteFileAttributesToLocalFile(Path lPath, String remotePath) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.applyRemoteFileAttributesToLocalFile(lPath, remotePath);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected List<FileSystemEvent> fileSystemEvents(long lastScan) throws FCException, IOException {
		List<FileSystemEvent> events = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			events = client.fileSystemEvents(lastScan);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
		return events;
	}

	@Override
	protected void sendEmail(String to, int priority, String message) throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.sendEmail(to, priority, message);
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void remoteSynchFile(FileListDataItem file) throws FCException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.remoteSynchFile(file);
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				// Only FCException is declared, so an IOException is wrapped. Anything else is
				// dropped.
				throw FCException.wrap(ex);
			}
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected String getUserEmailAddress() throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			return client.getUserEmailAddresss();
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			// The result is "" for any failure that is not an IOException.
			return "";
		}
	}

	@Override
	protected String getUserFullName() throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			return client.getUserFullName();
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			return "";
		}
	}

	@Override
	protected void setUserFullName(String name) throws FCException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.setUserFullName(name);
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw FCException.wrap(ex);
			}
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected void setUserEmailAddress(String address) throws FCException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.setUserEmailAddress(address);
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw FCException.wrap(ex);
			}
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	protected Weblink sendWeblink(List<String> emails, String subject, String message, Set<String> fileNames) throws FCException, IOException {
		Weblink weblink = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			weblink = client.createWeblink(emails, subject, message, fileNames);
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			//has to be some sort of IO problem then - what else can we do?
		}
		return weblink;
	}

	@Override
	protected UserPermissionsContainer getUserPermissions() throws FCException, IOException {
		UserPermissionsContainer permissions = null;
		try (FileTransferMechanism client = parent.getMechanism()) {
			permissions = client.getUserPermissions();
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			//has to be some sort of IO problem then - what else can we do?
		}
		return permissions;
	}

	public static class Transition extends ConnectedState {

		@Override
		public String getHumanReadableName() {
			return "LoggedInState.Transition";
		}

		public Transition(ConnectedState previousState) {
			super(previousState);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleLoggingInState(this);
		}

		@Override
		protected void login(String username, String password) throws FCException, IOException {
			// On success the manager is LoggedIn. An IOException from the login puts it in
			// FailedLoginState, and the caller still gets the exception.
			try {
				doLogin(username, password);
				new LoggedInState(this);
			} catch (IOException ex) {
				new BadState.FailedLoginState(this, ex);
				throw ex;
			}
		}

		private void doLogin(String username, String password) throws FCException, IOException {
			try (FileTransferMechanism client = parent.getMechanism()) {
				client.login(username, password);
				// The working directory and server agent ID come from this login's client, and
				// synchClient later moves the pool clients to that directory.
				parent.getData().initializeWorkingDirectory(client.pwd());
				parent.getData().setServerAgentID(client.getServerAgentID());
			} catch (Exception ex) {
				throw FCException.wrap(ex);
			}

		}
	}

	@Override
	public boolean isLinkEnabledOnServer() throws FCException, IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			return client.isWeblinkEnabledOnServer();
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			//has to be some sort of IO problem then - what else can we do?
		}
		// The result is false for any failure that is not an IOException.
		return false;
	}

	@Override
	public String getServerConfigurationValue(String key) throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			return client.getServerConfigurationValue(key);
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			//has to be some sort of IO problem then - what else can we do?
		}
		return "";
	}

	@Override
	public unlimited.fc.config.ServerConfigList getAllAvailableServerConfigs() throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			return client.getAllAvailableServerConfigs();
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			//has to be some sort of IO problem then - what else can we do?
		}
		// The result is null for any failure that is not an IOException.
		return null;
	}

	@Override
	protected void modtime(FileListDataItem item) throws IOException {
		try (FileTransferMechanism client = parent.getMechanism()) {
			client.modtime(item);
		} catch (Exception ex) {
			if (ex instanceof IOException) {
				throw (IOException) ex;
			}
			//has to be some sort of IO problem then - what else can we do?
		}
	}

	@Override
	public String getHumanReadableName() {
		return "LoggedInState";
	}
}
