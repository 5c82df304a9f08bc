/*
 * Implements the FileTransferMechanism interface with an object that keeps no transfer state and
 * performs no work of its own. Setters discard their arguments, and getters return fixed values
 * such as false, zero, empty strings, freshly built empty collections or null. Connection, login
 * and transfer calls return at once, so the order in which a caller invokes them never changes any
 * later result. The only per-instance state is a private token that gives each object its own
 * identity for equals and hashCode. Import and export of settings are handed to
 * TransferMechanismData with this object as the target.
 */
package unlimited.fc.client.api.multiclient.noop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;

import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.weblink.WeblinkOptions;
import unlimited.core.util.weblink.Weblink;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.fc.config.ServerConfigList;
import unlimited.fc.report.TransferReport;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.PostTaskSentData;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.TransferMechanismData;
import unlimited.fc.client.api.UserPermissionsContainer;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/**
 * Instances differ only by their identity token, so several of them can sit together in hash-based
 * collections without merging, while each one reports the same disconnected, idle, default-valued
 * state.
 */
public class NoOpFileTransferMechanism implements FileTransferMechanism {
	/**
	 * A fresh Object is created per instance and never reassigned in this class, so hashCode and
	 * equals built on it make every instance equal only to itself, matching plain reference
	 * identity.
	 */
	private Object identityToken = new Object();
	/**
	 * Holds one element, an empty string, and prms hands out this same array on every call; a
	 * caller that writes into the returned array changes what later prms calls on this instance
	 * return.
	 */
	String[] emptyStrings = new String[] { "" };

	public NoOpFileTransferMechanism() {
	}

	/**
	 * Does nothing, so isInitialized still returns false after this call; callers that check
	 * initialization before proceeding will see it as never initialized.
	 */
	public void initialize() {

	}

	public void initializeNoUserLogs() {

	}

	/**
	 * Returns without opening anything; connected() and isCurrentStateConnected() keep returning
	 * false afterwards, so code that waits for a connection must not loop on them.
	 */
	public void connect() throws FCException, IOException {

	}

	public boolean isDowngradeModeOnReConnect() {
		return false;
	}

	public void setDowngradeModeOnReConnect(boolean mode) {

	}

	public void setClientSubIdentifier(int uniqueIdentifier) {

	}

	public void setClientString(String uniqueString) {

	}

	/**
	 * Each call builds a new anonymous Observer whose update ignores both arguments; because
	 * setObserver discards its argument, this never returns an observer a caller supplied, and two
	 * calls return distinct objects.
	 */
	public Observer getObserver() {
		return new Observer() {

			@Override
			public void update(Observable o, Object arg) {

			}
		};
	}

	public void setObserver(Observer observer) {

	}

	/**
	 * Builds a new handler per call: the post-upload hook does nothing, and both confirmResume and
	 * confirmOverwrite answer 0 for any file name. A handler passed to setCallbackHandler is never
	 * returned here.
	 */
	public FileCatalystClientCallbackHandler getCallbackHandler() {
		return new FileCatalystClientCallbackHandler() {

			@Override
			public void customPostFileUploadProcessing(Path file) {

			}

			@Override
			public int confirmResume(String filename) {
				return 0;
			}

			@Override
			public int confirmOverwrite(String filename) {
				return 0;
			}
		};
	}

	public void setCallbackHandler(FileCatalystClientCallbackHandler fileCatalystClientCallbackHandler) {

	}

	public String getWriteFileMode() {
		return "";
	}

	/**
	 * Like every setter in this class, the value is dropped, so a round trip such as
	 * setWriteFileMode followed by getWriteFileMode yields the empty string rather than the value
	 * stored.
	 */
	public void setWriteFileMode(String s) {

	}

	/**
	 * Buffer sizes, thread counts, socket counts and queue depths all read back as 0 whatever was
	 * set; code that divides by or allocates from these values gets zero.
	 */
	public int getWriteBufferSizeKB() {
		return 0;
	}

	public void setWriteBufferSizeKB(int bufferSizeKB) {

	}

	public int getReadBufferSizeKB() {
		return 0;
	}

	public void setReadBufferSizeKB(int bufferSizeKB) {

	}

	public int getNumBlockReaders() {
		return 0;
	}

	public void setNumBlockReaders(int numBlockReaders) {

	}

	public int getNumBlockWriters() {
		return 0;
	}

	public void setNumBlockWriters(int numBlockWriters) {

	}

	public int getNumSenderThreads() {
		return 0;
	}

	public void setNumSenderThreads(int numSenderThreads) {

	}

	public int getNumReceiveSockets() {
		return 0;
	}

	public void setNumReceiveSockets(int numReceiveSockets) {

	}

	public int getNumSenderSockets() {
		return 0;
	}

	public void setNumSenderSockets(int numSenderSockets) {

	}

	public int getPacketQueueDepth() {
		return 0;
	}

	public void setPacketQueueDepth(int packetQueueDepth) {

	}

	public int getNumPacketProcessors() {
		return 0;
	}

	public void setNumPacketProcessors(int numPacketProcessors) {

	}

	public boolean isCongestionControlEnabled() {
		return false;
	}

	public int getCongestionControlAggression() {
		return 0;
	}

	public void setCongestionControlEnabled(boolean enabled) {

	}

	/**
	 * Congestion Control parameters
	 */

	public int getCongCtrlStrategy() {
		return 0;
	}

	public void setCongCtrlStrategy(int strategy) {

	}

	/**
	 * Always false, so any caller that checks this before starting a transfer will decline to
	 * transfer.
	 */
	public boolean willTransferWork() {
		return false;
	}

	public void resetAutoDetectInfo() {

	}

	public void autoDetectConectionModeDownload() {

	}

	public void autoDetectConectionModeUpload() {

	}

	public void autoDetectConectionModeDownload(boolean udp, boolean packetMode) {

	}

	public void autoDetectConectionModeUpload(boolean udp, boolean packetMode) {

	}

	public void autoDetectConectionModeUploadAndDownload() {

	}

	public void autoDetectConectionModeUploadAndDownload(boolean packetMode) {

	}

	/**
	 * Accepts any credentials without checking them and throws nothing itself; loggedIn() still
	 * returns false afterwards.
	 */
	public void login(String user, String password) throws FCException, IOException {

	}

	public void disconnect() throws FCException, IOException {

	}

	public void finish() {

	}

	/**
	 * Reports every remote name as absent, and size below reports 0 bytes for it, so existence and
	 * size checks agree with each other.
	 */
	public boolean exists(String fileName) throws FCException, IOException {
		return false;
	}

	public long size(String fileName) throws FCException, IOException {
		return 0;
	}

	/**
	 * Every download, downloadAs, upload, uploadAs, uploadList and remoteUpload overload in this
	 * class returns null instead of a TransferHook, so callers must test for null before waiting
	 * on or monitoring the transfer.
	 */
	public TransferHook download(String directoryOrFileName) throws IOException, FCException {
		return null;
	}

	public TransferHook download(String remoteFilename, String localFolderName) throws FCException, IOException {
		return null;
	}

	public TransferHook download(List<String> remoteFilenames) throws IOException, FCException {
		return null;
	}

	public TransferHook download(FileListData files) throws IOException, FCException {
		return null;
	}

	public TransferHook download(FileListData files, String localStartDirectory) throws IOException, FCException {
		return null;
	}

	public TransferHook download(List<String> remoteFilenames, String folderTarget) throws IOException, FCException {
		return null;
	}

	public TransferHook download(List<String> fileList, String remoteRelativeStart, String localStartDirectory)
			throws IOException, FCException {
		return null;
	}

	public TransferHook upload(String dirOrFileOrWildcardToUpload) throws IOException, FCException {
		return null;
	}

	public TransferHook upload(Path dirOrFileOrWildcardToUpload) throws IOException, FCException {
		return null;
	}

	public TransferHook upload(Path localDirOrFile, String remoteTargetDirName) throws FCException, IOException {

		return null;
	}

	public TransferHook upload(Path localDirOrFile, String remoteTargetDirName, String relativeStart)
			throws FCException, IOException {

		return null;
	}

	public TransferHook uploadAs(Path localDirOrFile, String remoteTargetDirName) throws FCException, IOException {

		return null;
	}

	public TransferHook uploadAs(Path localDirOrFile, String remoteTargetDirName, String targetName)
			throws FCException, IOException {

		return null;
	}

	public TransferHook upload(List<Path> localDirOrFileList) throws IOException, FCException {

		return null;
	}

	public TransferHook upload(List<Path> localDirOrFileList, String remoteTargetDirName) throws IOException, FCException {

		return null;
	}

	public TransferHook upload(List<Path> localDirOrFileList, String remoteTargetDirName, String targetName)
			throws IOException, FCException {

		return null;
	}

	public void addCustomLogHandler(Handler logHandler) {

	}

	/**
	 * Sends no command and answers with the empty string for any input.
	 */
	public String quote(String command) throws IOException, FCException {
		return "";
	}

	/**
	 * Returns the empty string; streamWithInlineParse() with no argument forwards this value as
	 * its path.
	 */
	public String pwd() throws FCException, IOException {
		return "";
	}

	public void cd(String path) throws FCException, IOException {

	}

	public void cdup() throws FCException, IOException {

	}

	public void fsEvents() throws FCException, IOException {

	}

	/**
	 * Deletion, directory creation, removal and renaming all return without effect or error, so a
	 * following list still shows nothing.
	 */
	public void delete(String fileName) throws FCException, IOException {

	}

	public void deleteAll(List files) throws FCException, IOException {

	}

	public void deleteAll(FileListData files) throws IOException, FCException {

	}

	public void deleteAll(FileListDataItem[] files) throws IOException, FCException {

	}

	public void flushCaches() {

	}

	public void mkdir(String path) throws FCException, IOException {

	}

	public void rmdir(String path) throws FCException, IOException {

	}

	public void rename(String oldName, String newName) throws FCException, IOException {

	}

	/**
	 * Returns a newly constructed FileListData on each call, so callers may modify the result
	 * without affecting later listings, and listRecursiveFTPCompatible inherits this empty result.
	 */
	public FileListData list() throws FCException, IOException {
		return new FileListData();
	}

	public FileListData list(String dir) throws FCException, IOException {
		return new FileListData();
	}

	public String getRemoteServer() {
		return "";
	}

	public void setRemoteServer(String server) {

	}

	public int getRemotePort() {
		return 0;
	}

	public void setRemotePort(int remotePort) {

	}

	public int getMode() {
		return 0;
	}

	public void setMode(int mode) {

	}

	public int getTargetRate() {
		return 0;
	}

	public void setTargetRate(int targetRate) {

	}

	public int getBlockSize() {
		return 0;
	}

	public void setBlockSize(int blockSize) {

	}

	public int getPacketSize() {
		return 0;
	}

	public void setPacketSize(int packetSize) {

	}

	public void setTransactionID(String transactionID) {

	}

	public boolean isAutoResume() {
		return false;
	}

	public void setAutoResume(boolean autoResume) {

	}

	public boolean isVerifyIntegrity() {
		return false;
	}

	public void setVerifyIntegrity(boolean verification) {

	}

	public boolean isMaintainPermissions() {
		return false;
	}

	public void setMaintainPermissions(boolean maintainP) {

	}

	public boolean isMaintainLastModified() {
		return false;
	}

	public void setMaintainLastModified(boolean maintainL) {

	}

	public boolean isUseIncremental() {
		return false;
	}

	public void setUseIncremental(boolean incremental) {

	}

	public boolean isOptimizeBlockSize() {
		return false;
	}

	public void setOptimizeBlockSize(boolean b) {

	}

	public String getUsername() {
		return "";
	}

	public void setUsername(String username) {

	}

	public String getPassword() {
		return "";
	}

	public void setPassword(String password) {

	}

	public boolean isUseSSL() {
		return false;
	}

	public void setUseSSL(boolean useSSL) {

	}

	public String getLogLocation() {
		return "";
	}

	public void setLogLocation(String logLocation) {

	}

	/**
	 * Creates a new ClientLogger per call; a logger passed to setLogger is not kept, and two calls
	 * never return the same logger.
	 */
	public ClientLogger getLogger() {
		return new ClientLogger();
	}

	public void setLogger(ClientLogger logger) {

	}

	public int getStartRate() {
		return 0;
	}

	public void setStartRate(int startRate) {

	}

	public int getConnectTimeout() {
		return 0;
	}

	public void setConnectTimeout(int connectTimeout) {

	}

	public boolean isShowConsoleLog() {
		return false;
	}

	public void setShowConsoleLog(boolean b) {

	}

	public boolean isDebug() {
		return false;
	}

	public void setDebug(boolean debug) {

	}

	public int getNumFTPStreams() {
		return 0;
	}

	public int getCompMethod() {
		return 0;
	}

	public int getCompLevel() {
		return 0;
	}

	public int getCompStrategy() {
		return 0;
	}

	public boolean isCompressionEnabled() {
		return false;
	}

	public int getIncrementalMode() {
		return 0;
	}

	public boolean isAutoZip() {
		return false;
	}

	/**
	 * The one boolean query in this class that returns true; every other boolean getter and test
	 * method here returns false.
	 */
	public boolean isAutoUnzip() {
		return true;
	}

	public boolean isTransferWithTempName() {
		return false;
	}

	public int getReadTimeout() {
		return 0;
	}

	public int getExtendedReadTimeout() {
		return 0;
	}

	public int getVerifyMode() {
		return 0;
	}

	public String getServletLocation() {
		return "";
	}

	public String getLocalWorkingDirectory() {
		return "";
	}

	public boolean isDeleteAfterTransfer() {
		return false;
	}

	public boolean isProgressiveTransfers() {
		return false;
	}

	public int getIncomingDataPort() {
		return 0;
	}

	/**
	 * Returns a new array of length one whose single element is 0, not an empty array, so code
	 * reading index 0 finds a value.
	 */
	public int[] getIncomingDataPorts() {
		return new int[1];
	}

	public int getServletMultiplier() {
		return 0;
	}

	public String getClientConnectKey() {
		return "";
	}

	public void setNumFTPStreams(int numStreams) {

	}

	/**
	 * Declared to throw Exception, but this body never throws, so the argument is simply dropped.
	 */
	public void setCompStrategy(int compressionStrategy) throws Exception {

	}

	public void setCompMethod(int comp) throws Exception {

	}

	public void setCompLevel(int compressLevel) throws Exception {

	}

	public void setCompressionEnabled(boolean b) {

	}

	public void setIncrementalMode(int incrementalMode) throws Exception {

	}

	public void setAutoZip(boolean az) {

	}

	public void setAutoUnzip(boolean au) {

	}

	public void setTransferWithTempName(boolean useTempFilenames) {

	}

	public void setReadTimeout(int readTimeout) {

	}

	public void setExtendedReadTimeout(int extendedReadTimeout) {

	}

	public void setVerifyMode(int verifyMode) {

	}

	public void setServletLocation(String servlet) {

	}

	public void setServletLocation(String servlet, String username, String password) {

	}

	public void setLocalWorkingDirectory(String localDir) {

	}

	public void setDeleteAfterTransfer(boolean deleteAfterTransfer) {

	}

	public void setProgressiveTransfers(boolean progressiveTransfers) {

	}

	public void setIncomingDataPort(int incomingDataPort) {

	}

	public void setIncomingDataPorts(int[] incomingDataPorts) {

	}

	public void setServletMultiplier(int servletMultiplier) {

	}

	public void setClientConnectKey(String clientConnectKey) {

	}

	public void setClientIdentifier(int clientIdentifier) {

	}

	/**
	 * Delegates to the token's identity hash, which stays fixed for the life of the object,
	 * keeping hashCode consistent with equals below.
	 */
	public int hashCode() {
		return identityToken.hashCode();
	}

	/**
	 * Rejects any object of a different runtime class, including subclasses, and then compares
	 * tokens; since each instance creates its own token, two distinct instances never compare
	 * equal.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		NoOpFileTransferMechanism other = (NoOpFileTransferMechanism) obj;
		if (identityToken == null) {
			if (other.identityToken != null)
				return false;
		} else if (!identityToken.equals(other.identityToken))
			return false;
		return true;
	}

	public void setCongestionControlAggression(int aggression) {

	}

	public void setTransferWithTempName(boolean useTempFilenames, int tempMode) {

	}

	/**
	 * Speed tests perform no measurement and report 0 for every overload; stopSpeedTesting has
	 * nothing to stop.
	 */
	public int testWriteSpeed() throws FileNotFoundException, IOException {
		return 0;
	}

	public int testWriteSpeed(Path localDir, int localNumBlockWriters, int localBlockSize)
			throws FileNotFoundException, IOException {
		return 0;
	}

	public int testMaximumUploadSpeed() throws FCException, IOException {
		return 0;
	}

	public int testMaximumDownloadSpeed() throws FCException, IOException {
		return 0;
	}

	public void stopSpeedTesting() {

	}

	/**
	 * Every filesMatch overload answers false without comparing anything, so verification logic
	 * treats each local and remote pair as differing.
	 */
	public boolean filesMatch(Path local, String remote, CancelHandler cancelHandler) throws FCException,
			IOException, Exception {
		return false;
	}

	public boolean filesMatch(Path local, String remote) throws FCException, IOException, Exception {
		return false;
	}

	public boolean filesMatch(Path local, String remote, int verifyMode) throws FCException, IOException, Exception {
		return false;
	}

	public boolean filesMatch(Path local, String remote, int verifyMode, CancelHandler cancelHandler)
			throws FCException, IOException, Exception {
		return false;
	}

	/**
	 * Computes no checksum; both this and getMD5 return the empty string for any path.
	 */
	public String getMD5Checksum(String remoteFileToCheck) throws FCException, IOException {
		return "";
	}

	public void checkTimeout() throws FCException, IOException {

	}

	public String getMD5(String fileNamePathTofile) throws FCException, IOException {
		return "";
	}

	/**
	 * Always false, independent of any earlier connect or login call.
	 */
	public boolean connected() {
		return false;
	}

	public String serverVersion() throws FCException {
		return "";
	}

	public boolean isFileCatalystServer() throws IOException, FCException {
		return false;
	}

	public boolean isUDPSupported() throws IOException, FCException {
		return false;
	}

	public int getMaxRetries() {
		return 0;
	}

	public void setMaxRetries(int maxRetries) {

	}

	public long getWaitRetry() {
		return 0;
	}

	public boolean isForceTCPmodeACKs() {
		return false;
	}

	public void setForceTCPmodeACKs(boolean forceTCPmodeAcks) {

	}

	public void setWaitRetry(long waitRetryMs) {

	}

	public void testUDPACKs() throws FCException, IOException {

	}

	public long getZipFileSizeLimit() {
		return 0;
	}

	public void setZipFileSizeLimit(long zipFileSizeLimit) {

	}

	public boolean isUseCongestionControl() {
		return false;
	}

	public void setUseCongestionControl(boolean useCongestionControl) {

	}

	public int getUnitSize() {
		return 0;
	}

	public void setUnitSize(int unitSize) {

	}

	public boolean isUseCompression() {
		return false;
	}

	public int getNumUDPSockets() {
		return 0;
	}

	public void setNumUDPSockets(int numUDPSockets) {

	}

	public void autoDetectConectionMode() {

	}

	public int getNumThreads() {
		return 0;
	}

	public void setNumThreads(int numThreads) {

	}

	public void setUseCompression(boolean useCompression) {

	}

	public void setFileFilter(FileCatalystFileFilter fileFilter) {

	}

	public TransferHook remoteUpload(FCClient remoteFC, String remoteServerFolder, String relativeClientPath)
			throws FCException, IOException, Exception {
		return null;
	}

	public TransferHook remoteUpload(FCClient remoteFC, List<String> remoteServerFolder, List<String> filesToUpload)
			throws FCException, IOException, Exception {
		return null;
	}

	public int testApproximateUploadSpeed() throws FCException, IOException {
		return 0;
	}

	public int testApproximateDownloadSpeed() throws FCException, IOException {
		return 0;
	}

	public void setCompFileFilter(String regEx) {

	}

	public void setTransferEmptyDirectories(boolean emptyDirectoryMode) {

	}

	public void setPostURL(String postURL) {

	}

	public void setMd5RateLimit(int md5RateLimitKilobytesPerSecond) {

	}

	public void setRenameExtension(boolean addExtension) {

	}

	/**
	 * Ignores the parameter name and returns the shared one-element array from emptyStrings.
	 */
	public String[] prms(String parameter) {
		return emptyStrings;
	}

	public int getTransferRate() {
		return 0;
	}

	public int getBlastRate() {
		return 0;
	}

	public String getServerAgentID() {
		return "";
	}

	public String getSessionID() {
		return "";
	}

	public int getSessionCount() {
		return 0;
	}

	/**
	 * Accepts the full set of session, port and block arguments and performs no transfer; nothing
	 * is written to targetDir.
	 */
	public void get(String targetDir, String sourceDir, int serverAgentID, long clientStartingBlock,
			long sessionNumber, int communicationsPort, int dataPort, int element, int numBlocks) throws IOException,
			FCException, NoSuchAlgorithmException, FCException, IOException {

	}

	public FileListData listWithInlineParse() throws FCException, IOException {
		return new FileListData();
	}

	public FileListData listWithInlineParse(String path) throws FCException, IOException {
		return new FileListData();
	}

	public boolean serverSupportsFSEvents() throws FCException, IOException {
		return false;
	}

	/**
	 * Returns a new, mutable, empty ArrayList for any ticket number, matching
	 * serverSupportsFSEvents returning false.
	 */
	public List<FileSystemEvent> fileSystemEvents(long ticketNumber) throws IOException, FCException {
		return new ArrayList<FileSystemEvent>();
	}

	public TransferHook download(FileListData files, String targetFolder, String relativeRemoteFolder)
			throws IOException, FCException {
		return null;
	}

	public void applyRemoteFileAttributesToLocalFile(Path localPath, String remotePath) throws IOException {

	}

	public void sendEmail(String subject, int type, String bodyText) throws FCException, IOException {

	}

	public TransferHook uploadList(List filesToUpload, String baseRemoteDir, String relativeBaseClientDir)
			throws IOException, FCException {
		return null;
	}

	public void rmdirRecursive(FileListDataItem item) {

	}

	public String getCompFileFilter() {
		return "";
	}

	public boolean getTransferEmptyDirectories() {
		return false;
	}

	public String getPostURL() {
		return "";
	}

	public int getMd5RateLimit() {
		return 0;
	}

	public boolean getRenameExtension() {
		return false;
	}

	/**
	 * Constructs a new filter on each call, so a filter passed to setFileFilter or
	 * setRemoteFileFilter is never returned here.
	 */
	public FileCatalystFileFilter getFileFilter() {
		return new FileCatalystFileFilter();
	}

	public boolean isTransferEmptyDirectories() {
		return false;
	}

	public boolean loggedIn() {
		return false;
	}

	public boolean isInitialized() {
		return false;
	}

	public void remoteSynchFile(FileListDataItem item) {

	}

	public TransferHook uploadList(List filesToUpload, String baseRemoteDir, String relativeBaseClientDir,
			boolean preSorted) throws IOException, FCException {
		return null;
	}

	public TransferHook download(List<String> fileList, String targetFolder, String relativeRemoteFolder,
			boolean perFileZipping) throws IOException, FCException {
		return null;
	}

	public TransferHook download(FileListData files, String targetFolder, String relativeRemoteFolder,
			boolean perFileZipping) throws IOException, FCException {
		return null;
	}

	public boolean isCurrentStateConnected() {
		return false;
	}

	public void setPostTaskSentData(PostTaskSentData data) {

	}

	/**
	 * Returns null here, unlike most String and object getters in this class; the same holds for
	 * getProgressiveTimeoutFilter, getReport, getUserEmailAddresss, getUserFullName,
	 * getUserPermissions, the createWeblink overloads, getServerConfigurationValue and
	 * getAllAvailableServerConfigs, so callers must null-check them.
	 */
	public PostTaskSentData getPostTaskSentData() {
		return null;
	}

	public TransferHook downloadAs(String remoteFile, String target) throws FCException, IOException {
		return null;
	}

	public TransferHook downloadAs(String remoteFile, String target, String rename) throws FCException, IOException {
		return null;
	}

	public TransferHook downloadAs(FileListDataItem remoteFile, String remoteFolder, String baseClientFolder)
			throws FCException, IOException {
		return null;
	}

	public int getProgressiveTimeout() {
		return 0;
	}

	public String getProgressiveTimeoutFilter() {
		return null;
	}

	public void setProgressiveTimeout(int timeout) {

	}

	public void setProgressiveTimeoutFilter(String filter) {

	}

	public void setClientName(String clientName) {

	}

	public void setClientWorkingPath(Path workingPath) {

	}

	public String getClientName() {
		return "";
	}

	public void setClientAgentID(String clientID) {

	}

	public TransferReport getReport() {
		return null;
	}

	public void setSessionID(String sessionID) {

	}

	public int getTempMode() {
		return 0;
	}

	/**
	 * Reports not idle even though no work is ever running, so code waiting for this to become
	 * true will not see it change.
	 */
	public boolean isIdle() {
		return false;
	}

	public void setLogPrefix(String logPrefix) {

	}

	public long size(String remoteFileName, boolean resolve) throws IOException, FCException {
		return 0;
	}

	/**
	 * Calls disconnect before finish, each in its own try block so a failure in the first does not
	 * skip the second; any exception from either is discarded, and close itself throws nothing
	 * from these calls.
	 */
	public void close() throws Exception {
		try {
			disconnect();
		} catch (Exception e) {

		}
		try {
			finish();
		} catch (Exception e2) {

		}
	}

	/**
	 * Hands the file and this instance to TransferMechanismData; since every setter here discards
	 * its value, getters afterwards still return their fixed defaults.
	 */
	public void importFile(Path dataFile) throws IOException {
		TransferMechanismData.importFile(dataFile, this);

	}

	public void importProperties(Properties properties) throws IOException {
		TransferMechanismData.importProperties(properties, this);

	}

	public void exportFile(Path path) throws IOException {
		TransferMechanismData.exportFile(path, this);

	}

	/**
	 * Delegates to TransferMechanismData with this instance, so the exported values are whatever
	 * the getters of this class report, such as zeros, false flags and empty strings.
	 */
	public Properties exportProperties() throws IOException {
		return TransferMechanismData.exportProperties(this);
	}

	public void setServerAgentID(String serverAgentID) {

	}

	/**
	 * Forwards to setFileFilter, which ignores the filter, so setting a remote filter has no
	 * effect.
	 */
	public void setRemoteFileFilter(FileCatalystFileFilter<?> fileFilter) throws FCException, IOException {
		setFileFilter(fileFilter);

	}

	public String getUserEmailAddresss() throws IOException {
		return null;
	}

	public void setUserEmailAddress(String email) throws IOException {

	}

	public String getUserFullName() throws IOException {
		return null;
	}

	/**
	 * Ignores the path and wraps a new, empty FileListData in a collection stream, so the stream
	 * yields no items.
	 */
	public Streamer<FileListDataItem> streamWithInlineParse(String path) throws FCException, IOException,
			StreamProducer.StreamClosedException {
		return Streamer.buildCollectionStream(new FileListData());
	}

	public Streamer<FileListDataItem> streamWithInlineParse() throws FCException, IOException,
			StreamProducer.StreamClosedException {
		// Resolves the current directory through pwd, which yields the empty string, then
		// delegates to the path overload, giving the same empty stream.
		return streamWithInlineParse(pwd());
	}

	public void setUserFullName(String fullName) throws IOException {

	}

	public Weblink createWeblink(List<String> localFiles, String remoteFolder, String user, FileListData data)
			throws FCException, IOException {
		return null;
	}

	public Weblink createWeblink(List<String> localFiles, String clientPath, String serverPath, Set<String> set)
			throws FCException, IOException {
		return null;
	}

	public UserPermissionsContainer getUserPermissions() throws FCException, IOException {
		return null;
	}

	public void informTransferStart() throws FCException, IOException {

	}

	public void informTransferFinished() throws FCException, IOException {

	}

	public Weblink createWeblink(WeblinkOptions weblinkOptions) throws FCException, IOException {
		return null;
	}

	/**
	 * Ranged upload and download move no bytes for any offset and length.
	 */
	public void uploadRange(Path localLocation, String remotePath, long offset, long length) throws IOException {

	}

	public void downloadRange(Path remoteLocation, String localPath, long offset, long length) throws IOException {

	}

	public void setReport(TransferReport report) {

	}

	public void setIncrementalSizeCheckOnly(boolean incrementalSizeCheckOnly) {

	}

	public boolean isIncrementalSizeCheckOnly() {
		return false;
	}

	public boolean isWeblinkEnabledOnServer() throws IOException {
		return false;
	}

	public String getServerConfigurationValue(String option) throws IOException {
		return null;
	}

	public ServerConfigList getAllAvailableServerConfigs() throws IOException {
		return null;
	}

	public void modtime(FileListDataItem file) throws IOException {

	}

	public FileListData listRecursiveFTPCompatible(String path) throws FCException, IOException {
		// Delegates to list(path), so the result is the same new empty listing.
		return list(path);
	}

	public int lastServerRestrictedRate() {
		return 0;
	}

	public void setUserRelativePriority(int priority) {

	}

	public int getUserRelativePriority() {
		// Returns 5 whatever was passed to setUserRelativePriority, the one int getter in this
		// class that is not 0.
		return 5;
	}

	public boolean isServerOverridebandwidth() {
		return false;
	}

	public int getServerOverrideBandwidth() {
		return 0;
	}

	/**
	 * Discards the requested rate, so isServerOverridebandwidth stays false and
	 * getServerOverrideBandwidth stays 0.
	 */
	public void setTransferToServerOverride(int bytesPerSecond) {

	}

}
