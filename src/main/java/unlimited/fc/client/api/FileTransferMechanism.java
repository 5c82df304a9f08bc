package unlimited.fc.client.api;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;

import unlimited.core.remote.connection.api.RemoteConnection;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.weblink.Weblink;
import unlimited.core.util.weblink.WeblinkOptions;
import unlimited.fc.config.ServerConfigList;
import unlimited.fc.report.TransferReport;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/**
 * Operations for connecting to a FileCatalyst server and for transferring and
 * managing files on it.
 */
public interface FileTransferMechanism extends RemoteConnection, AutoCloseable, FileTransferData {
	/**
	 * String constants that describe the overall state of the transfer. 
	 */
	public static final String TRANSFER_START = "Transfer Started";
	/**
	 * Interface fields are implicitly public, static and final; these are compile-time constants
	 * that javac inlines, so changing a value means recompiling every caller.
	 */
	public static final String TRANSFER_CANCELLED = "Transfer Cancelled";
	public static final String TRANSFER_FAILURE = "Transfer Failed";
	public static final String TRANSFER_COMPLETE = "Transfer Complete";
	/**
	 * A nested enum in an interface is implicitly public and static, so callers refer to it as
	 * FileTransferMechanism.TransferMode.
	 */
	public static enum TransferMode {
		UPLOAD,DOWNLOAD, BOTH; 
	}

	public void initialize();

	/**
	 * Connects to the server.
	 * @throws FCException 
	 * @throws IOException 
	 */
	public void connect() throws FCException, IOException;

	/**
	 * Declares IOException and FCException, so a failed remote check surfaces as an exception.
	 */
	public boolean isFileCatalystServer() throws IOException, FCException;

	public boolean isUDPSupported() throws IOException, FCException;

	public boolean isInitialized();

	public void setLogPrefix(String prefix);

	public boolean isCurrentStateConnected();

	/**
	 * @return Will this transfer work?
	 */
	public boolean willTransferWork();

	/**
	 * @return True if ready to accept commands.
	 */
	public boolean isIdle();

	public void resetAutoDetectInfo();

	public void autoDetectConectionModeDownload();

	public void autoDetectConectionModeUpload();

	/**
	 * The boolean overloads take useTCP and resetTrials; the no-argument forms above take neither.
	 */
	public void autoDetectConectionModeDownload(boolean useTCP,
			boolean resetTrials);

	public void autoDetectConectionModeUpload(boolean useTCP, boolean resetTrials);

	public void autoDetectConectionModeUploadAndDownload();

	/**
	 * Combined upload and download detection that takes only useTCP, with no resetTrials flag.
	 */
	public void autoDetectConectionModeUploadAndDownload(boolean useTCP);

	public void login(String username, String password) throws FCException,
	IOException;

	/**
	 * Disconnects from the server.
	 */
	@Override
	public void disconnect() throws FCException, IOException;

	public void finish();

	/**
	 * @return True if the file exists.
	 */
	public boolean exists(String RemoteFilename) throws FCException, IOException;

	/**
	 * @return The Size of the file in bytes.
	 */
	public long size(String RemoteFilename) throws FCException, IOException;

	/**
	 * Downloads a remote file.
	 * <P>
	 *
	 * @param RemoteFilename
	 *            The pathname of the file.
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook download(String RemoteFilename) throws IOException,
	FCException;

	/**
	 * @see #download(String)
	 * @throws FCException
	 * @throws IOException
	 */
	public TransferHook download(String RemoteFilename, String LocalDirectory)
			throws FCException, IOException;

	/**
	 * @param RemoteFilename
	 *            The pathname of the file.
	 * @param LocalFilename
	 *            The filename to use on the local filesystem for this file.
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook downloadAs(String RemoteFilename, String LocalFilename)
			throws FCException, IOException;

	/**
	 * @see #downloadAs(String, String)
	 *
	 */
	public TransferHook downloadAs(String RemoteFilename, String LocalFilename,
			String LocalDirectory) throws FCException, IOException;

	/**
	 * @see #downloadAs(String, String)
	 *
	 */
	public TransferHook downloadAs(FileListDataItem remoteData, String LocalFilename,
			String LocalDirectory) throws FCException, IOException;

	/**
	 * Downloads files in bulk.
	 * <P>
	 *
	 * @param RemoteFilenames
	 *            The list of the files to download.
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook download(List<String> RemoteFilenames)
			throws IOException, FCException;

	/**
	 * @see #download(String)
	 */
	public TransferHook download(FileListData RemoteFilenames)
			throws IOException, FCException;

	/**
	 * @throws IOException
	 * @throws FCException
	 * @see #download(String)
	 */
	public TransferHook download(FileListData RemoteFilenames,
			String LocalDirectory) throws IOException, FCException;

	/**
	 * Downloads the listed files relative to the given remote and local base
	 * directories.
	 * @throws IOException
	 * @throws FCException
	 * 
	 */
	public TransferHook download(FileListData RemoteFilenames,
			String localDirectory,String remoteBase) throws IOException, FCException;
	/**
	 * Same as the three-argument form plus a recursive flag.
	 */
	public TransferHook download(FileListData RemoteFilenames,
			String localDirectory,String remoteBase,boolean recursive) throws IOException, FCException;
	/**
	 * @see #download(String)
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook download(List<String> RemoteFileNames,
			String LocalDirectory) throws IOException, FCException;

	/**
	 * @see #download(String)
	 * @throws FCException
	 * @throws IOException
	 */
	public TransferHook download(List<String> RemoteFileNames,
			String LocalDirectory, String remoteDirectory)
					throws IOException, FCException;

	/**
	 * Uploads a local file.
	 * <P>
	 *
	 * @param LocalFilename
	 *            The local name of the file to be uploaded.
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook upload(String LocalFilename) throws IOException,
	FCException;

	/**
	 * Uploads a local file.
	 * <P>
	 *
	 * @param path
	 *            The local file to be uploaded.
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook upload(Path path) throws IOException, FCException;

	/**
	 * Uploads in the directory RemoteDirectory on the server.
	 * <P>
	 *
	 * @param path
	 *            The local file to be uploaded.
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook upload(Path path, String RemoteDirectory)
			throws FCException, IOException;

	/**
	 * @see #upload(java.nio.file.Path)
	 * @throws FCException
	 * @throws IOException
	 */
	public TransferHook upload(Path path, String BaseDirectory,
			String RemoteDirectory) throws FCException, IOException;

	public TransferHook uploadAs(Path path, String RemoteFilename)
			throws FCException, IOException;


	public TransferHook uploadAs(Path path, String RemoteDirectory,
			String RemoteFilename) throws FCException, IOException;

	/**
	 * @see #uploadAs(java.nio.file.Path,String)
	 */
	public TransferHook upload(List<java.nio.file.Path> path) throws IOException,
	FCException;

	/**
	 * The bulk counterpart to #uploadAs(java.nio.file.Path,String).
	 *
	 * @see #uploadAs(java.nio.file.Path,String)
	 * @throws IOException
	 * @throws FCException
	 */
	public TransferHook upload(List<Path> localFiles, String remoteDirectory)
			throws IOException, FCException;
	/**
	 * Bulk upload taking local and remote base directories.
	 */
	public TransferHook upload(List<Path> localFiles, String baseLocalDirectory,String baseRemoteDirectory)
			throws IOException, FCException;
	/**
	 * Adds a custom log handler.
	 */
	public void addCustomLogHandler(Handler customHandler);

	/**
	 * FTP "QUOTE" command
	 *
	 * @param args
	 *            The FTP command.
	 * @throws IOException
	 * @throws FCException
	 */
	public String quote(String args) throws IOException, FCException;

	/**
	 * The FTP "CDUP" command
	 *
	 * @throws IOException 
	 * @throws FCException 
	 */
	@Override
	void cdup() throws FCException, IOException;

	/**
	 * Triggers the server to check for FileSystem Events.
	 */
	void fsEvents() throws FCException, IOException;

	/**
	 * The FTP "DELE" command.
	 *
	 * @param path
	 *            The file to remove.
	 */
	public void delete(String path) throws FCException, IOException;

	/**
	 * Takes a raw List, so the element type is not checked at compile time.
	 */
	public void deleteAll(java.util.List files) throws FCException, IOException;

	public void deleteAll(FileListData fld) throws IOException, FCException;

	public void deleteAll(FileListDataItem[] file) throws IOException,
	FCException;

	public void flushCaches();

	public void mkdir(String RemoteDirectory) throws FCException, IOException;

	public  void rmdir(String remoteDirectory) throws FCException, IOException;

	/**
	 * The FTP "RNFR" and "RNTO" commands
	 *
	 * @param oldname
	 *            The old name of the file
	 * @param newname
	 *            The new name of the file
	 */
	public void rename(String oldname, String newname) throws FCException, IOException;
	
	/**
	 * Obtains the list of files from current remote directory.
	 *
	 * @return The files in the current remote directory.
	 * @throws IOException
	 * @throws FCException
	 */
	@Override
	public FileListData list() throws FCException, IOException;

	/**
	 * The no-argument form is declared here; the form taking a directory below overrides a
	 * supertype method.
	 */
	public FileListData listWithInlineParse() throws FCException, IOException;
	@Override
	public FileListData listWithInlineParse(String remoteDirectory) throws FCException, IOException;

	public FileListData listRecursiveFTPCompatible(String remoteDirectory) throws FCException, IOException;
	
	/**
	 * Besides FCException and IOException, callers must handle
	 * StreamProducer.StreamClosedException.
	 */
	public Streamer<FileListDataItem> streamWithInlineParse()
			throws FCException, IOException, StreamProducer.StreamClosedException;

	/**
	 * Obtains the list of files from remote directory.
	 *
	 * @param remoteDirectory
	 *            The remote directory to list.
	 * @return The files in the remote directory.
	 * @throws IOException
	 * @throws FCException
	 */
	public FileListData list(String remoteDirectory) throws FCException, IOException;

	/**
	 * Tests local disk write speed.
	 */
	public int testWriteSpeed() throws FileNotFoundException, IOException;
	/**
	 * Overload with an explicit folder, megabytes per write and loop count; the no-argument form
	 * takes none of these.
	 */
	public int testWriteSpeed(Path folder, int megaBytesToWrite, int loops) throws FileNotFoundException, IOException;
	/**
	 * Tests the maximum upload/download speed to the server.
	 */
	public int testMaximumUploadSpeed() throws FCException, IOException;
	public int testMaximumDownloadSpeed() throws FCException, IOException;
	/**
	 * Declared next to the speed tests, with no checked exceptions.
	 */
	void stopSpeedTesting();
/**
	 * Compares a local file with a remote file.
	 * @param localFile the local file
	 * @param remoteFile the remote file to compare against
	 * @param cancelHandler used to accept cancellation
	 * @return true if the files match
	 * @throws IOException 
	 * @throws FCException 
	 */
	public boolean filesMatch(Path localFile, String remoteFile,
			CancelHandler cancelHandler) throws FCException, IOException, Exception;
	/**
	 * Every filesMatch overload declares a plain Exception, so callers must catch Exception, not
	 * only FCException or IOException.
	 */
	public boolean filesMatch(Path localFile, String remoteFile)
			throws FCException, IOException, Exception;
	public boolean filesMatch(Path localFile, String remoteFile, int chunkSize)
			throws FCException, IOException, Exception;
	/**
	 * Full form combining a chunk size with a CancelHandler; the shorter overloads take one or
	 * neither.
	 */
	public boolean filesMatch(Path localFile, String remoteFile, int chunkSize,
			CancelHandler cancelHandler) throws FCException, IOException, Exception;

	public String getMD5Checksum(String remoteFilename) throws FCException,IOException;
	
	/**
	 * Checks the connection for a timeout.
	 *
	 * @throws IOException
	 * @throws FCException
	 */
	@Override
	public void checkTimeout() throws FCException, IOException;

	/**
	 * MD5 command to make sure file transferred is sound.
	 * <P>
	 *
	 * @param filename
	 *            The filename of the file to be checked.
	 * @return the checksum.
	 * @throws IOException
	 * @throws FCException
	 */
	public String getMD5(String filename) throws FCException, IOException;

	/**
	 * @return true if connected to the server.
	 */
	@Override
	public boolean connected();


	/**
	 * @return a <code>String</code> containing the FileCatalyst version the
	 *         server is using.
	 *
	 */
	public String serverVersion() throws FCException;

	public void testUDPACKs() throws FCException, IOException;

	public void autoDetectConectionMode();

	/**
	 * Redeclaring hashCode in an interface does not force implementations to override it; Object's
	 * version still satisfies the contract.
	 */
	@Override
	public int hashCode();

	/**
	 * Same as hashCode: the declaration documents intent, but Object.equals still satisfies it.
	 */
	@Override
	public boolean equals(Object obj);
	/**
	 * The destination is a second FCClient rather than a local path; declares a plain Exception.
	 */
	public TransferHook remoteUpload(FCClient destination,String RemoteFilename,
			String destinationDirectory) throws FCException, IOException,
	Exception;
	/**
	 * Bulk form taking two parallel lists, one of remote filenames and one of destination paths.
	 */
	public TransferHook remoteUpload(FCClient destination, List<String> RemoteFilenames,
			List<String> destinationPaths) throws FCException, IOException,
	Exception;

	public int testApproximateUploadSpeed() throws FCException, IOException;
	public int testApproximateDownloadSpeed() throws FCException, IOException;

	public boolean serverSupportsFSEvents() throws FCException, IOException;
	public List<FileSystemEvent> fileSystemEvents(long seq)
			throws IOException, FCException;

	/**
	 * Returns the result of a PRMS call.
	 *
	 * @throws FCException
	 */
	public String[] prms(String file)
			throws FCException, IOException;
	/**
	 * Nine positional parameters, most of them int or long, so swapped arguments compile silently;
	 * keep calls in the declared order.
	 */
	public void get(String filename, String parmaline, int speedindex, long offset, long fileSize, int portOverride, int speedOverride, int sendChunkSize, int md5ChunkSize) throws IOException, FCException, NoSuchAlgorithmException, FCException, IOException;

	/**
	 * Applies the attributes of the remote file to the local file.
	 * <p>
	 *
	 * @param localFilename
	 *            The filename of the file to be locally modified
	 * @param remoteFilename
	 *            The filename of the file on the remote server to take the attributes from
	 * @throws IOException
	 */
	void applyRemoteFileAttributesToLocalFile(Path localFilename, String remoteFilename)
			throws IOException;
	public void sendEmail(String emailAddress, int type, String message)
			throws FCException, IOException;

	public TransferHook uploadList(List<Path> localFiles, String remoteDirectory,
			String baseFolder) throws IOException, FCException;
	/**
	 * Adds a cd flag to uploadList; the shorter form takes no flag.
	 */
	public TransferHook uploadList(List<Path> localFiles, String remoteDirectory,
			String baseFolder, boolean cd) throws IOException, FCException;
	/**
	 * Adds a cd flag to the three-argument download of a name list.
	 */
	public TransferHook download(List<String> RemoteFileNames,
		      String LocalDirectory, String remoteDirectory,boolean cd)
		          throws IOException, FCException;
	/**
	 * Declares a plain Exception rather than FCException or IOException.
	 */
	public void rmdirRecursive(FileListDataItem file) throws Exception;
	/**
	 * Alternative to initialize(); isInitialized reports the state.
	 */
	public void initializeNoUserLogs();
	public boolean loggedIn();
	public void remoteSynchFile(FileListDataItem file) throws FCException;
	/**
	 * Returns the base TransferReport type, so a subtype passed to setReport must be cast to read
	 * it back.
	 */
	public TransferReport getReport();
    /**
     * The type parameter only admits TransferReport subtypes and adds no other constraint.
     */
    public <T extends TransferReport> void setReport(T report);
	/**
	 * Overload of size(String) with a recursive flag.
	 */
	public long size(String remoteFile,boolean recursive) throws IOException, FCException;

	public void importFile(Path file) throws IOException;

	public void importProperties(Properties properties) throws IOException;

	public void exportFile(Path file) throws IOException;

	public Properties exportProperties() throws IOException;

	public String getUserEmailAddresss() throws IOException;

	public void setUserEmailAddress(String emailAddress) throws IOException;

	public String getUserFullName() throws IOException;

	public void setUserFullName(String fullName) throws IOException;

	public Weblink createWeblink(List<String> emails, String subject, String message,
			Set<String> fileNames) throws FCException, IOException;

	public Weblink createWeblink(List<String> emails, String subject, String message,
			FileListData fileList) throws FCException, IOException;

	public Weblink createWeblink(WeblinkOptions options) throws FCException, IOException;

	public UserPermissionsContainer getUserPermissions() throws FCException, IOException;

	public void informTransferStart() throws FCException, IOException;

	public void informTransferFinished() throws FCException, IOException;

	/**
	 * Declares only IOException, unlike upload and download, which also declare FCException.
	 */
	public void uploadRange(Path localFile, String remoteFile, long offset, long length) throws IOException;

	/**
	 * Same exception contract as uploadRange; offset and length are longs, so ranges past 2 GiB
	 * can be expressed.
	 */
	public void downloadRange(Path localFile, String remoteFile, long offset, long length) throws IOException;

	public boolean isWeblinkEnabledOnServer() throws IOException;

	public String getServerConfigurationValue(String key) throws IOException;

	public ServerConfigList getAllAvailableServerConfigs() throws IOException;

	public void modtime(FileListDataItem file) throws IOException;
}
