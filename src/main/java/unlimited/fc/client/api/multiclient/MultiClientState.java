/*
 * Defines the base state of the multi-client manager's state machine. Almost every operation here
 * only calls invalidState, which throws StateMachineException, so a concrete state overrides just
 * the calls it accepts and every other call fails with that state's name. Each new state is built
 * from the previous one, and its constructor, under the manager's lock, makes itself the manager's
 * current state, or re-sets the old one once the manager is finished. A few queries, such as
 * connected, isIdle and isLoggedIn, return fixed defaults instead of throwing. Static helpers push
 * the manager's settings onto each client: they split the target rate evenly and turn off
 * post-transfer tasks the manager runs itself.
 */
package unlimited.fc.client.api.multiclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Handler;

import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.weblink.Weblink;
import unlimited.fc.config.ServerConfigList;
import unlimited.fc.report.Report;
import unlimited.fc.report.TransferReport;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferData;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.PostTaskSentData;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.TransferMechanismData;
import unlimited.fc.client.api.UserPermissionsContainer;
import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/**
 * Base Class for Multi-Client front-end State implementations. Similar
 * to a state pattern implementation.
 */
public class MultiClientState {
	
	/**
	 * The manager this state belongs to. Every state built from another copies it, so a whole
	 * chain of states shares one manager, and the constructor locks on that manager's monitor when
	 * changing state.
	 */
	protected MultiClientManager parent;
	/**
	 * The previous state. It is null for the seed state, when the manager was already finished at
	 * construction, or after a later state cleared it because daisy-chaining is off. getOldState
	 * fills it lazily.
	 */
	private MultiClientState oldState = null;
	/**
	 * The Throwable that led to this state, if any. StateMachineException prints it ahead of its
	 * own trace when the rejecting state is a BadState.
	 */
	protected Throwable cause = null;
	
	/**
	 * The handleMultiClientState overload is picked at compile time from the type of this, which
	 * here is MultiClientState. A subclass that wants a more specific overload chosen must
	 * override this method.
	 */
	public void getHandledBy(StateHandler handler) {
		handler.handleMultiClientState(this);
	}
	
	/**
	 * Builds a seed state that only holds the manager. Unlike the protected constructors, it takes
	 * no lock and never calls parent.setState, so the manager's current state is left unchanged.
	 * Only getInitialState calls it.
	 */
	private MultiClientState(MultiClientManager parent) {
		this.parent = parent;
	}
	
	/**
	 * A transition with no cause, the same as passing null as the cause.
	 */
	protected MultiClientState(MultiClientState oldState) {
		this(oldState, null);
	}
	
	/**
	 * Every transition goes through here: the caller builds the next state from the current one,
	 * and constructing it is what makes it the manager's current state. Precondition: oldState
	 * must be non-null, because its parent is read before anything else.
	 */
	protected MultiClientState(MultiClientState oldState, Throwable cause) {
		parent = oldState.parent;
		// The check of the current state and the call to setState both run under the manager's
		// monitor. This keeps two concurrent transitions from interleaving between the check and
		// the update.
		synchronized (parent) {
			// The cause is kept even when this object does not become the current state below.
			this.cause = cause;
			final MultiClientState newState;
			// Once the manager is in a FinishedState, the new object is never installed.
			// parent.setState is given the passed old state instead, and this.oldState stays null.
			if (!(parent.getCurrentState() instanceof FinishedState)) {
				this.oldState = oldState;
				if (this.oldState != null) {
					// With daisy-chaining off, the predecessor drops its own back link, so history
					// is at most one step deep and older states are no longer referenced from
					// here. If the predecessor's getOldState is called later, it builds a fresh
					// initial state.
					if (!MultiClientManagerSystemProperties.isStateDaisyChain()) {
						this.oldState.oldState = null;
					}
				}
				newState = this;
			} else {
				newState = oldState;
			}
			// Runs in both branches. In the finished case it writes the passed oldState, not this.
			parent.setState(newState);
		}
	}
	
	public MultiClientManager getParent() {
		return parent;
	}
	
	/**
	 * The shared failure path for every operation the current state does not accept. It always
	 * throws, so the return statement after it in each stub is never reached and is there only so
	 * the method compiles.
	 */
	protected void invalidState() {
		throw new StateMachineException(this);
	}
	
	/**
	 * @throws RuntimeException
	 */
	protected void notImplemented() throws RuntimeException {
		// Throws a plain RuntimeException, not StateMachineException, so code that catches only
		// StateMachineException or IllegalStateException does not catch it.
		throw new RuntimeException("Method Not Implemented");
	}
	
	/**
	 * prepares the client to listen for events as they happen. This is
	 * not valid for a multi-client front end. instead,
	 * intializeNoUserLogs() should be used
	 * 
	 * @see #initializeNoUserLogs()
	 */
	protected void initialize() {
		invalidState();
	}
	
	/**
	 * prepares the client to listen for events as they happen. this will
	 * NOT create client logs for user interactions.
	 * 
	 * @see #initialize()
	 */
	protected void initializeNoUserLogs() {
		invalidState();
	}
	
	/** returns the previous state */
	protected MultiClientState getOldState() {
		MultiClientState state;
		// Returns the stored predecessor when there is one. Otherwise it builds an initial state
		// through getInitialState and caches it in oldState, so repeated calls return the same
		// object.
		if (oldState != null) {
			return oldState;
		}
		
		state = getInitialState(parent);
		
		this.oldState = state;
		return state;
	}
	
	protected void connect() throws FCException, IOException {
		invalidState();
	}
	
	protected boolean isDowngradeModeOnReConnect() {
		invalidState();
		return false;
	}
	
	protected void setDowngradeModeOnReConnect(boolean downgrade) {
		invalidState();
	}
	
	protected void setClientSubIdentifier(int subID) {
		invalidState();
	}
	
	protected void setClientString(String clientString) {
		invalidState();
	}
	
	protected Observer getObserver() {
		invalidState();
		return null;
	}
	
	protected void setObserver(Observer o) {
		invalidState();
	}
	
	protected FileCatalystClientCallbackHandler getCallbackHandler() {
		invalidState();
		return null;
	}
	
	protected void setCallbackHandler(FileCatalystClientCallbackHandler handler) {
		invalidState();
	}
	
	protected String getWriteFileMode() {
		invalidState();
		return null;
	}
	
	protected void setWriteFileMode(String writeFileMode) {
		invalidState();
	}
	
	protected int getWriteBufferSizeKB() {
		invalidState();
		return 0;
	}
	
	protected void setWriteBufferSizeKB(int kb) {
		invalidState();
	}
	
	protected int getReadBufferSizeKB() {
		invalidState();
		return 0;
	}
	
	protected void setReadBufferSizeKB(int kb) {
		invalidState();
	}
	
	protected int getNumBlockReaders() {
		invalidState();
		return 0;
	}
	
	protected void setNumBlockReaders(int n) {
		invalidState();
	}
	
	protected int getNumBlockWriters() {
		invalidState();
		return 0;
	}
	
	protected void setNumBlockWriters(int n) {
		invalidState();
	}
	
	protected int getNumSenderThreads() {
		invalidState();
		return 0;
	}
	
	protected void setNumSenderThreads(int n) {
		invalidState();
	}
	
	protected int getNumReceiveSockets() {
		invalidState();
		return 0;
	}
	
	protected void setNumReceiveSockets(int n) {
		invalidState();
	}
	
	protected int getNumSenderSockets() {
		invalidState();
		return 0;
	}
	
	protected void setNumSenderSockets(int n) {
		invalidState();
	}
	
	protected int getPacketQueueDepth() {
		invalidState();
		return 0;
	}
	
	protected void setPacketQueueDepth(int depth) {
		invalidState();
	}
	
	protected int getNumPacketProcessors() {
		invalidState();
		return 0;
	}
	
	protected void setNumPacketProcessors(int numPacketProcessors) {
		invalidState();
	}
	
	protected boolean isCongestionControlEnabled() {
		invalidState();
		return false;
	}
	
	protected int getCongestionControlAggression() {
		invalidState();
		return 0;
	}
	
	protected void setCongestionControlEnabled(boolean enabled) {
		invalidState();
	}
	
	protected int getCongCtrlStrategy() {
		invalidState();
		return 0;
	}
	
	protected void setCongCtrlStrategy(int v) {
		invalidState();
	}
	
	protected boolean willTransferWork() {
		invalidState();
		return false;
	}
	
	protected void resetAutoDetectInfo() {
		invalidState();
	}
	
	protected void autoDetectConectionModeDownload() throws FCException, IOException {
		invalidState();
	}
	
	protected void autoDetectConectionModeUpload() throws FCException, IOException {
		invalidState();
	}
	
	protected void autoDetectConectionModeDownload(boolean useTCP, boolean resetTrials) throws FCException, IOException {
		invalidState();
	}
	
	protected void autoDetectConectionModeUpload(boolean useTCP, boolean resetTrials) throws FCException, IOException {
		invalidState();
	}
	
	protected void autoDetectConectionModeUploadAndDownload() throws FCException, IOException {
		invalidState();
	}
	
	protected void autoDetectConectionModeUploadAndDownload(boolean useTCP) throws FCException, IOException {
		invalidState();
	}
	
	protected void login(String username, String password) throws FCException, IOException {
		invalidState();
	}
	
	protected void disconnect() throws FCException, IOException {
		invalidState();
	}
	
	protected void finish() {
		invalidState();
	}
	
	protected boolean exists(String remotePath) throws FCException, IOException {
		invalidState();
		return false;
	}
	
	protected long size(String remotePath, boolean recursive) throws FCException, IOException {
		invalidState();
		return 0;
	}
	
	/**
	 * Each download and upload overload is rejected on its own. A state that accepts transfers
	 * must override every variant it supports, and any overload it misses still throws.
	 */
	protected TransferHook download(String remoteFile) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook download(String remoteFile, String localFile) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected TransferHook download(List<String> remotePaths) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook download(FileListData remoteRoot) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook download(FileListData rootItem, String localDirectory, String remoteBase, boolean recursive) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook download(List<String> remoteFiles, String localFolder) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook download(List<String> remotePaths, String localDirectory, String remoteBase, boolean recursive) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook downloadAs(FileListDataItem item, String localFilename,
			String localDirectory) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(String localPath) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(java.nio.file.Path localPath) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(java.nio.file.Path localPath, String optionalRemoteFolder) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(java.nio.file.Path localPath, String destinationFolder,
			String optionalRename) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected TransferHook uploadAs(java.nio.file.Path localPath, String remoteFilename) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected TransferHook uploadAs(java.nio.file.Path localPath, String remoteFilename,
			String parentPath) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(List<java.nio.file.Path> list) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(List<Path> localPaths,
			String remoteFolder) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook upload(List<Path> localPaths, String remoteFolder,
			String localFolder) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected TransferHook uploadList(List<java.nio.file.Path> localPaths, String uploadFolder,
			String baseFolder, boolean cd) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected void addCustomLogHandler(Handler handler) {
		invalidState();
	}
	
	protected String quote(String command) throws IOException, FCException {
		invalidState();
		return null;
	}
	
	protected String pwd() throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected void cd(String path) throws FCException, IOException {
		invalidState();
	}
	
	protected void cdup() throws FCException, IOException {
		invalidState();
	}
	
	protected void fsEvents() throws FCException, IOException {
		invalidState();
	}
	
	protected void delete(String remotePath) throws FCException, IOException {
		invalidState();
	}
	
	protected void deleteAll(java.util.List fileList) throws FCException, IOException {
		invalidState();
	}
	
	protected void deleteAll(FileListData rootFile) throws IOException, FCException {
		invalidState();
	}
	
	protected void deleteAll(FileListDataItem[] files) throws IOException, FCException {
		invalidState();
	}
	
	/**
	 * Delete all cache files from a previous instance at the start of a
	 * directory upload.
	 */
	protected void flushCaches() {
		invalidState();
	}
	
	protected void mkdir(String abstractPath) throws FCException, IOException {
		invalidState();
	}
	
	protected void rmdir(String abstractPath) throws FCException, IOException {
		invalidState();
	}
	
	protected void rename(String oldRemoteFilePath, String newRemoteFilePath) throws FCException, IOException {
		invalidState();
	}
	
	protected FileListData list() throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected FileListData list(String path) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected void stopSpeedTesting() {
		invalidState();
	}
	
	protected String getRemoteServer() {
		invalidState();
		return null;
	}
	
	protected void setRemoteServer(String server) {
		invalidState();
	}
	
	protected int getRemotePort() {
		invalidState();
		return 0;
	}
	
	protected void setRemotePort(int port) {
		invalidState();
	}
	
	protected int getMode() {
		invalidState();
		return 0;
	}
	
	protected void setMode(int i) {
		invalidState();
	}
	
	protected void setTargetRate(int rate, BandwidthDistributionMode bandwidthDistributionMode) {
		invalidState();
	}
	
	protected int getBlockSize() {
		invalidState();
		return 0;
	}
	
	protected void setBlockSize(int i) {
		invalidState();
	}
	
	protected int getPacketSize() {
		invalidState();
		return 0;
	}
	
	protected void setPacketSize(int i) {
		invalidState();
	}
	
	protected void setTransactionID(String ID) {
		invalidState();
	}
	
	protected boolean isAutoResume() {
		invalidState();
		return false;
	}
	
	protected void setAutoResume(boolean b) {
		invalidState();
	}
	
	protected boolean isVerifyIntegrity() {
		invalidState();
		return false;
	}
	
	protected void setVerifyIntegrity(boolean b) {
		invalidState();
	}
	
	protected boolean isMaintainPermissions() {
		invalidState();
		return false;
	}
	
	protected void setMaintainPermissions(boolean b) {
		invalidState();
	}
	
	protected boolean isMaintainLastModified() {
		invalidState();
		return false;
	}
	
	protected void setMaintainLastModified(boolean b) {
		invalidState();
	}
	
	protected boolean isOptimizeBlockSize() {
		invalidState();
		return false;
	}
	
	protected void setOptimizeBlockSize(boolean b) {
		invalidState();
	}
	
	protected String getUsername() {
		invalidState();
		return null;
	}
	
	protected void setUsername(String username) {
		invalidState();
	}
	
	protected String getPassword() {
		invalidState();
		return null;
	}
	
	protected void setPassword(String password) {
		invalidState();
	}
	
	protected boolean isUseSSL() {
		invalidState();
		return false;
	}
	
	protected void setUseSSL(boolean b) {
		invalidState();
	}
	
	protected String getLogLocation() {
		invalidState();
		return null;
	}
	
	protected void setLogLocation(String logFilename) {
		invalidState();
	}
	
	protected void setLogPrefix(String logPrefix) {
		invalidState();
	}
	
	protected ClientLogger getLogger() {
		invalidState();
		return null;
	}
	
	protected void setLogger(ClientLogger logger) {
		invalidState();
	}
	
	protected int getStartRate() {
		invalidState();
		return 0;
	}
	
	protected void setStartRate(int rate) {
		invalidState();
	}
	
	protected int getConnectTimeout() {
		invalidState();
		return 0;
	}
	
	protected void setConnectTimeout(int timeout) {
		invalidState();
	}
	
	protected boolean isShowConsoleLog() {
		invalidState();
		return false;
	}
	
	protected void setShowConsoleLog(boolean showConsoleLog) {
		invalidState();
	}
	
	protected boolean isDebug() {
		invalidState();
		return false;
	}
	
	protected void setDebug(boolean debug) {
		invalidState();
	}
	
	protected int getNumFTPStreams() {
		invalidState();
		return 0;
	}
	
	protected int getIncrementalMode() {
		invalidState();
		return 0;
	}
	
	protected boolean isTransferWithTempName() {
		invalidState();
		return false;
	}
	
	protected int getReadTimeout() {
		invalidState();
		return 0;
	}
	
	protected int getExtendedReadTimeout() {
		invalidState();
		return 0;
	}
	
	protected int getVerifyMode() {
		invalidState();
		return 0;
	}
	
	protected String getServletLocation() {
		invalidState();
		return null;
	}
	
	protected String getLocalWorkingDirectory() {
		invalidState();
		return null;
	}
	
	protected boolean isDeleteAfterTransfer() {
		invalidState();
		return false;
	}
	
	protected boolean isProgressiveTransfers() {
		invalidState();
		return false;
	}
	
	protected int getIncomingDataPort() {
		invalidState();
		return 0;
	}
	
	protected int[] getIncomingDataPorts() {
		invalidState();
		return null;
	}
	
	protected int getServletMultiplier() {
		invalidState();
		return 0;
	}
	
	protected String getClientConnectKey() {
		invalidState();
		return null;
	}
	
	protected void setNumFTPStreams(int numFTPStreams) {
		invalidState();
	}
	
	/**
	 * Unlike the other setters, this one declares throws Exception, so callers must handle a
	 * checked exception even though this base version only throws the unchecked
	 * StateMachineException.
	 */
	protected void setIncrementalMode(int incrementalMode) throws Exception {
		invalidState();
	}
	
	protected void setTransferWithTempName(boolean transferWithTempName) {
		invalidState();
	}
	
	protected void setReadTimeout(int readTimeout) {
		invalidState();
	}
	
	protected void setExtendedReadTimeout(int extendedReadTimeout) {
		invalidState();
	}
	
	protected void setVerifyMode(int verifyMode) {
		invalidState();
	}
	
	protected void setServletLocation(String servletLocation) {
		invalidState();
	}
	
	protected void setServletLocation(String servletRunnerLocation,
			String servletSessionID, String welcomeMessage) {
		invalidState();
	}
	
	protected void setLocalWorkingDirectory(String localWorkingDirectory) {
		invalidState();
	}
	
	protected void setDeleteAfterTransfer(boolean deleteAfterTransfer) {
		invalidState();
	}
	
	protected void setProgressiveTransfers(boolean progressiveTransfers) {
		invalidState();
	}
	
	protected void setIncomingDataPort(int incomingDataPort) {
		invalidState();
	}
	
	protected void setIncomingDataPorts(int[] ports) {
		invalidState();
	}
	
	protected void setServletMultiplier(int servletMultiplier) {
		invalidState();
	}
	
	protected void setClientConnectKey(String clientConnectKey) {
		invalidState();
	}
	
	protected void setClientIdentifier(int clientidentifier) {
		invalidState();
	}
	
	protected void setCongestionControlAggression(int congestionControlAggression) {
		invalidState();
	}
	
	protected void setTransferWithTempName(boolean b, int tempMode) {
		invalidState();
	}
	
	/**
	 * Tests the write speed of the local write directory
	 * 
	 * @return the write speed in KB/s
	 */
	protected int testWriteSpeed() throws FileNotFoundException, IOException {
		invalidState();
		return 0;
	}
	
	/**
	 * Tests the write speed of the given working directory, using the
	 * input values
	 * 
	 * @return the write speed in KB/s
	 */
	protected int testWriteSpeed(Path folder, int megaBytesToWrite,
			int loops) throws FileNotFoundException, IOException {
		invalidState();
		return 0;
	}
	
	protected int testMaximumUploadSpeed() throws FCException, IOException {
		invalidState();
		return 0;
	}
	
	/**
	 * @throws IOException
	 * @throws FCException
	 */
	protected int testMaximumDownloadSpeed() throws FCException, IOException {
		invalidState();
		return 0;
	}
	
	/**
	 * Performs the same function as FileCatalystClient.filesMatch(..), except over
	 * multiple client calls simultaneously for load balancing.
	 * 
	 * @return true if the file pairs provided have the same size and
	 *         MD5 checksum. false otherwise
	 */
	protected boolean filesMatch(Path localPath, String remotePath, int chunkSize, CancelHandler handler)
			throws FCException, IOException, Exception {
		invalidState();
		return false;
	}
	
	/**
	 * getMD5Checksum is a mechanism that verifies the file integrity
	 * of remote files. It downloads a file from the server,
	 * calculates the MD5 checksum and after that verifies its
	 * correctness by comparing it the server's calculated checksum.
	 */
	protected String getMD5Checksum(String remotePath) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	/**
	 * Another MD5 checksum calculation method
	 * 
	 * @param path
	 *            is a path to access file on remote server
	 * @return MD5 string without verification by second checksum
	 *         calculation. MD5 calculated by server.
	 * @exception IOException
	 *                if some problems occur when transferring file
	 *                data
	 * @exception FCException
	 *                if fileserver returns error message
	 */
	protected String getMD5(String path) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	/**
	 * One of the few queries that returns a value instead of throwing. A state that does not
	 * override it reports that it is not connected.
	 */
	protected boolean connected() {
		return false;
	}
	
	protected String serverVersion() throws FCException {
		invalidState();
		return null;
	}
	
	/**
	 * sends YES or NO to the remote server based on whether or not the
	 * remote server responded with the correct identifier for a
	 * FileCatalyst Server
	 * 
	 * @throws FCException
	 * @throws IOException
	 */
	protected boolean isFileCatalystServer() throws IOException, FCException {
		invalidState();
		return false;
	}
	
	protected boolean isUDPSupported() throws IOException, FCException {
		invalidState();
		return false;
	}
	
	protected int getMaxRetries() {
		invalidState();
		return 0;
	}
	
	protected void setMaxRetries(int maxRetries) {
		invalidState();
	}
	
	protected long getWaitRetry() {
		invalidState();
		return 0;
	}
	
	protected boolean isForceTCPmodeACKs() {
		invalidState();
		return false;
	}
	
	protected void setForceTCPmodeACKs(boolean forceTCPmodeACKs) {
		invalidState();
	}
	
	protected void setWaitRetry(long waitRetry) {
		invalidState();
	}
	
	protected void testUDPACKs() throws FCException, IOException {
		invalidState();
	}
	
	protected boolean isUseCongestionControl() {
		invalidState();
		return false;
	}
	
	protected void setUseCongestionControl(boolean useCongestionControl) {
		invalidState();
	}
	
	protected int getUnitSize() {
		invalidState();
		return 0;
	}
	
	protected void setUnitSize(int unitSize) {
		invalidState();
	}
	
	protected int getNumUDPSockets() {
		invalidState();
		return 0;
	}
	
	protected void setNumUDPSockets(int numUDPSockets) {
		invalidState();
	}
	
	protected void autoDetectConectionMode() throws FCException, IOException {
		invalidState();
	}
	
	/**
	 * get the number of transfer threads
	 */
	protected int getNumThreads() {
		invalidState();
		return 0;
	}
	
	/**
	 * set the number of transfer threads
	 */
	protected void setNumThreads(int numThreads) {
		invalidState();
	}
	
	/**
	 * sets the filter on the underlying FileCatalystClient
	 */
	protected void setFileFilter(FileCatalystFileFilter filter) {
		invalidState();
	}
	
	protected TransferHook remoteUpload(FCClient targetServer, String remoteSharedFolder,
			String targetServersShareDirectory) throws FCException, IOException, Exception {
		invalidState();
		return null;
	}
	
	protected TransferHook remoteUpload(FCClient targetServer, List<String> remotePathsToDownload,
			List<String> destinationPaths) throws FCException, IOException, Exception {
		invalidState();
		return null;
	}
	
	/**
	 * See FCClient.testApproximateUploadSpeed() for javadoc details
	 */
	protected int testApproximateUploadSpeed() throws FCException, IOException {
		invalidState();
		return 0;
	}
	
	protected int testApproximateDownloadSpeed() throws FCException, IOException {
		invalidState();
		return 0;
	}
	
	/**
	 * @return a new created state for the given manager
	 */
	protected static MultiClientState getInitialState(
			MultiClientManager parent) {
		// The seed from the private constructor is not registered with the manager. It serves only
		// as the predecessor from which a CreatedState is built, and that CreatedState is what is
		// returned.
		MultiClientState state = new MultiClientState(parent);
		return new CreatedState(state);
	}
	
	protected void start() throws FCException, IOException {
		invalidState();
	}
	
	protected void doJob(ClientJob job) throws FCException, IOException {
		invalidState();
	}
	
	protected void transferComplete(FileTransferMechanism mechanism) {
		invalidState();
	}
	
	protected void cleanupClientIfNeeded(FileTransferMechanism mechanism) throws FCException, IOException {
		invalidState();
	}
	
	@Override
	public String toString() {
		// Gives the same text that StateMachineException uses as its message, since both come from
		// getHumanReadableName.
		return getHumanReadableName();
	}
	
	/**
	 * the ClientsManager should inform this state of a new push job
	 * through this method, where it can handle the job
	 */
	protected void jobPushed(TransferJob newJob) {
		invalidState();
	}
	
	/**
	 * Returns a MultiClientTransferHook only if after calling
	 * ClientManager.newJob(...)
	 * on the ClientManager, it determines that it cannot place the job
	 * in the queue or if calling ClientManager.offer(job) fails. Any
	 * call to this method requires the caller to immediately push the
	 * job, otherwise the job will be left in a limbo state
	 */
	protected MultiClientTransferHook pushJobNoProcessing(TransferJob transferJob) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	/**
	 * synchronizes a new client that has not been used before to an
	 * already existing client
	 */
	protected boolean synchClient(FileTransferMechanism client) {
		// This instance hook rejects the call in the base state, while the static synchClients
		// further down synchronizes a client whatever the current state is.
		invalidState();
		return false;
	}
	
	protected void setCompFileFilter(String compFileFilter) {
		invalidState();
	}
	
	protected void setTransferEmptyDirectories(boolean transferEmptyDirs) {
		invalidState();
	}
	
	protected void setPostURL(String postURL) {
		invalidState();
	}
	
	protected void setMd5RateLimit(int md5RateLimit) {
		invalidState();
	}
	
	protected void setRenameExtension(boolean renameExtension) {
		invalidState();
	}
	
	protected FileListData listWithInlineParse() throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected FileListData listWithInlineParse(String path) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected FileListData listNoParse(String path) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected List<FileSystemEvent> fileSystemEvents(long seq) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected void setCancelled() {
		invalidState();
	}
	
	protected void handleFailedTransfer(TransferHook hook,
			FileTransferMechanism mechanism, TransferJob job) {
		invalidState();
	}
	
	protected String[] prms(String path) throws FCException, IOException {
		invalidState();
		return null;
	}
	
	protected void get(String remotePath, String localPath, int speedindex,
			long seek, long length, int portOverride, int speedOverride,
			int sendChunkSize, int md5ChunkSize) throws FCException, IOException, NoSuchAlgorithmException {
		invalidState();
	}
	
	protected boolean isCancelled() {
		invalidState();
		return false;
	}
	
	public MultiClientState resetBadState() {
		// The base state has nothing to reset and returns itself, so a caller that replaces its
		// state with the result keeps the same state.
		return this;
	}
	
	public boolean isBadState() {
		// Only overriding states report true here. StateMachineException decides whether to print
		// a cause by testing instanceof BadState, not by reading this flag.
		return false;
	}
	
	/**
	 * apply all remote file attributes to the local, excluding file
	 * directory properties
	 */
	protected void applyRemoteFileAttributesToLocalFile(Path localFile,
			String remoteFile) throws FCException, IOException {
		invalidState();
	}
	
	protected void sendEmail(String emailToSend, int type, String emailMessage) throws FCException, IOException {
		invalidState();
	}
	
	protected void rmdirRecursive(FileListDataItem directory) throws Exception {
		invalidState();
	}
	
	public boolean isTransferComplete() {
		// Answers false without throwing, so callers can poll completion in any state that does
		// not override it.
		return false;
	}
	
	/**
	 * @return the transfer rate to set for the current set of client
	 *         jobs
	 */
	protected int getTransferRate() {
		invalidState();
		// A state that accepts this call must override it. This base body throws before
		// parent.getData() is read, and the same holds for the getters below that return manager
		// data.
		return parent.getData().getTransferRate();
	}
	
	protected int getBlastRate() {
		invalidState();
		return parent.getData().getBlastRate();
	}
	
	protected String getServerAgentID() {
		invalidState();
		return parent.getData().getServerAgentID();
	}
	
	protected void setSessionID(String sessionID) {
		invalidState();
	}
	
	protected int getSessionCount() {
		invalidState();
		return parent.getData().getSessionCount();
	}
	
	protected String getCompFileFilter() {
		invalidState();
		return parent.getData().getCompFileFilter();
	}
	
	protected boolean getTransferEmptyDirectories() {
		invalidState();
		return parent.getData().getTransferEmptyDirectories();
	}
	
	protected String getPostURL() {
		invalidState();
		return parent.getData().getPostURL();
	}
	
	protected int getMd5RateLimit() {
		invalidState();
		return parent.getData().getMd5RateLimit();
	}
	
	protected boolean getRenameExtension() {
		invalidState();
		return parent.getData().getRenameExtension();
	}
	
	protected FileCatalystFileFilter getFileFilter() {
		invalidState();
		return null;
	}
	
	protected boolean isTransferEmptyDirectories() {
		invalidState();
		return false;
	}
	
	protected void transferFailed(TransferJob job) {
		invalidState();
	}
	
	/**
	 * Two states are equal exactly when they are the same class. The manager, cause and
	 * predecessor are ignored, so any two instances of one state class compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// Compares getClass rather than using instanceof, so an instance of a subclass never
		// equals an instance of its superclass.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		MultiClientState other = (MultiClientState) obj;
		
		if (!getClass().getSimpleName().equals(other.getClass().getSimpleName())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * is the current client logged in yet
	 */
	protected boolean isLoggedIn() {
		// Reports not logged in without throwing. Only overriding states report true.
		return false;
	}
	
	/**
	 * have we called {@link MultiClientState#initialize()} yet
	 */
	protected boolean isInitialized() {
		// Reports not initialized without throwing. Only overriding states report true.
		return false;
	}
	
	protected void remoteSynchFile(FileListDataItem remoteFile) throws FCException {
		invalidState();
	}
	
	protected void setPostTaskSentData(PostTaskSentData postTaskSentData) {
		invalidState();
	}
	
	protected void setProgressiveTimeout(int progressiveTimeout) {
		invalidState();
	}
	
	protected void setProgressiveTimeoutFilter(
			String progressiveTimeoutFilter) {
		invalidState();
	}
	
	protected int getProgressiveTimeout() {
		// Returns -1 as the default without throwing, even though setProgressiveTimeout throws in
		// this state. getProgressiveTimeoutFilter likewise returns an empty string.
		return -1;
	}
	
	protected String getProgressiveTimeoutFilter() {
		return "";
	}
	
	protected void setClientName(String clientName) {
		invalidState();
	}
	
	protected void setClientWorkingPath(Path clientWorkingPath) {
		invalidState();
	}
	
	protected String getClientName() {
		invalidState();
		return parent.getData().getClientName();
	}
	
	protected void setClientAgentID(String clientAgentID) {
		invalidState();
	}
	
	/**
	 * synchronizes client values to the latest version of
	 * FileTransferData in the multi-client
	 */
	public static void synchClients(
			MultiClientManager parent,
			FileTransferMechanism client) {
		// Order matters here. The settings copy runs first and the post-processor overrides run
		// second, so for any setting both touch, the client keeps the override.
		synchSpecificTypes(parent, client, parent.transferData);
		setPostProcessorOverrides(parent, client);
	}
	
	/**
	 * sets the syncornized client to not perform local post tasks
	 * anymore, as we are overriding them
	 */
	public static void setPostProcessorOverrides(
			MultiClientManager parent,
			FileTransferMechanism client) {
		// When the manager's verify mode is 4, the client is set to mode 0; when it is 5, the
		// client is set to mode 3. In both cases integrity verification is turned off on the
		// client, and any other manager mode leaves the client's verify settings as they were
		// synchronized.
		if (parent.getVerifyMode() == 4) {
			client.setVerifyMode(0);
			client.setVerifyIntegrity(false);
		} else if (parent.getVerifyMode() == 5) {
			client.setVerifyMode(3);
			client.setVerifyIntegrity(false);
		}
		// When the manager deletes files through its post processor, the client's own
		// delete-after-transfer flag is turned off so the deletion is not done twice. Otherwise
		// the client keeps the synchronized value.
		if (parent.isUsingDeleteAfterPostProcessor()) {
			client.setDeleteAfterTransfer(false);
		}
		// The null check must come first, because isUseSent is read from the same object. The
		// client gets a new PostTaskSentData object rather than the manager's own instance.
		if (null != parent.getPostTaskSentData() && parent.getPostTaskSentData().isUseSent) {
			client.setPostTaskSentData(new PostTaskSentData()); // the manager's PostTaskSentListener moves the files sent
		}
	}
	
	public String getHumanReadableName() {
		return "Multi-Client State";
	}
	
	/**
	 * Normalizes and sychronizes each file type individually.
	 * This is done in synchClients().
	 */
	public static void synchSpecificTypes(MultiClientManager parent,
			FileTransferMechanism client, FileTransferData fileType) {
		// The target rate is set by normalizeInitialTargetRate right after the copy, so the
		// divided rate is the value the client keeps.
		TransferMechanismData.synchIgnoreTargetRate(client, fileType);
		normalizeInitialTargetRate(parent, client, fileType);
	}
	
	final static void normalizeInitialTargetRate(
			MultiClientManager parent, 
			FileTransferData client,
			FileTransferData fileType) {
		
		// Precondition: the client map must not be empty. With zero clients, the integer division
		// below throws ArithmeticException.
		int numClients = parent.getClientMap().size();
		
		// each client gets an equal share of the target rate, at least 1
		int targetRate = fileType.getTargetRate() / numClients;
		// Integer division truncates. A target of 1000 over 3 clients gives 333 each. A target of
		// 2 over 3 gives 0, and -5 over 3 gives -1; both are raised to 1.
		client.setTargetRate(targetRate > 0 ? targetRate : 1);
		
		// Failures here are swallowed, and if setClientIdentifier throws, setClientSubIdentifier
		// is skipped. The rate set above stays in place either way, and autoZip is still turned
		// off below.
		try {
			client.setClientIdentifier(parent.currentClientIdentifier());
			client.setClientSubIdentifier(parent.currentClientSubIdentifier());
		} catch (Exception e) {
			// do nothing
		}
		
		// Auto-zip is turned off on every synchronized client, and any exception from that call is
		// ignored as well.
		try {
			client.setAutoZip(false);
		} catch (Exception e) {}
	}
	
	public boolean isIdle() {
		// The base state reports idle. Like connected and isLoggedIn, it returns a value instead
		// of throwing.
		return true;
	}
	
	protected void uploadStream(
			final Streamer<java.nio.file.Path> streamer)
			throws StreamProducer.StreamClosedException, FCException,
			IOException {
		// Stream-based transfers are rejected here just like the list-based ones. A state that
		// accepts them must override each stream method it supports.
		invalidState();
	}
	
	protected void downloadStream(Streamer<FileListDataItem> downloadProducer)
			throws StreamProducer.StreamClosedException, FCException,
			IOException {
		invalidState();
	}

	protected <FileType> void transferJobStream(
			Streamer<TransferJob.FileTypeJob<FileType>> streamer)
			throws StreamProducer.StreamClosedException, FCException,
			IOException {
		invalidState();
	}

	protected int getTargetRateSlice() {
		// Returns the manager's pool rate directly, without calling invalidState, so every state
		// that does not override it reports the same slice.
		return this.parent.getPoolRate();
	}
	
	/**
	 * allows the manager to peek at the job to see if it will be
	 * delegated to this client. Gets metadata about the job to
	 * properly handle it
	 */
	protected void preProcess(TransferJob job) throws FCException, IOException {
		invalidState();
	}

	protected String getUserFullName() throws IOException {
		invalidState();
		return null;
	}

	protected String getUserEmailAddress() throws IOException {
		invalidState();
		return null;
	}

	protected void setUserFullName(String fullName) throws FCException {
		invalidState();
	}

	protected void setUserEmailAddress(String emailAddress) throws FCException {
		invalidState();
	}

	protected Weblink sendWeblink(List<String> emails, String subject,
			String message, Set<String> fileNames) throws FCException, IOException {
		invalidState();
		return null;
	}

	protected UserPermissionsContainer getUserPermissions()
			throws FCException, IOException {
		invalidState();
		return null;
	}

	protected void informTransferStart() {
		invalidState();
	}

	protected void informTransferFinished() {
		invalidState();
	}

	protected Streamer<FileListDataItem> streamWithInlineParse(String remotePath)
			throws FCException, IOException,
			StreamProducer.StreamClosedException {
		invalidState();
		return null;
	}

	protected void uploadRange(Path localPath, String remotePath,
			long remoteOffset, long length) throws IOException {
		invalidState();
	}

	protected void downloadRange(Path localPath, String remotePath,
			long localOffset, long length) throws IOException {
		invalidState();
	}

	protected void setReport(TransferReport transferReport) {
		invalidState();
	}

	protected Report getReport() {
		invalidState();
		return null;
	}

	protected void setIncrementalSizeCheckOnly(boolean incrementalSizeCheckOnly) {
		invalidState();
	}

	protected boolean isIncrementalSizeCheckOnly() {
		invalidState();
		return false;
	}

	protected boolean isLinkEnabledOnServer() throws FCException, IOException {
		invalidState();
		return false;
	}

	protected String getServerConfigurationValue(String keyName) throws IOException {
		invalidState();
		return null;
	}

	protected ServerConfigList getAllAvailableServerConfigs() throws IOException {
		invalidState();
		return null;
	}

	protected void modtime(FileListDataItem metadataItem) throws IOException {
		invalidState();
	}

	protected void runSynchedClient(FileTransferMechanismHandler handler) throws Exception {
		invalidState();
	}

	protected boolean isCancelling() {
		// Unlike isCancelled, which throws in this base state, this query answers false, so it can
		// be polled whatever the current state is.
		return false;
	}

	protected FileListData listRecursiveFTPCompatible(String remoteFolder) throws FCException, IOException {
		invalidState();
		return null;
	}

	protected void noop() throws IOException, FCException {
		invalidState();
	}

	protected boolean isAutoUnzip() {
		invalidState();
		return true;
	}

	protected void setAutoUnzip(boolean b) {
		invalidState();
	}

	public void setUserRelativePriority(int userRelativePriority) {
		invalidState();
	}

	protected void setTransferToServerOverride(int i) {
		invalidState();
	}

	protected void updateServerOverrides() {
		invalidState();
	}

	/**
	 * Thrown by invalidState. It carries the state that rejected the call rather than a Throwable
	 * cause, and it uses that state's readable name as its message.
	 */
	public static class StateMachineException extends IllegalStateException {
		
		private static final long serialVersionUID = 1L;
		/**
		 * Marked transient, so it is null after deserialization. toString and getMessage check for
		 * null and fall back.
		 */
		protected transient MultiClientState illegalState = null;
		
		public StateMachineException(MultiClientState illegalState) {
			// The message is fixed at construction from the state's name. getMessage returns it
			// only when the state reference is gone.
			super(illegalState.getHumanReadableName());
			this.illegalState = illegalState;
		}
		
		@Override
		public void printStackTrace() {
			// Prints the rejecting BadState's cause, if there is one, to System.err ahead of this
			// exception's own trace.
			printStackTraceFomBadState();
			super.printStackTrace(System.err); // not printStackTrace(): it would come back to printStackTrace(PrintStream) and print the cause again
		}
		
		private void printStackTraceFomBadState(PrintStream s) {
			// Prints only when the state is a BadState that holds a cause. Any other state adds
			// nothing before the normal trace.
			if (illegalState != null &&
					illegalState instanceof BadState &&
					illegalState.cause != null) {
				illegalState.cause.printStackTrace(s);
			}
		}
		
		private void printStackTraceFomBadState(PrintWriter writer) {
			if (illegalState != null &&
					illegalState instanceof BadState &&
					illegalState.cause != null) {
				illegalState.cause.printStackTrace(writer);
			}
		}
		
		private void printStackTraceFomBadState() {
			printStackTraceFomBadState(System.err);
		}
		
		/**
		 * Both printStackTrace variants are overridden, so the BadState cause appears first
		 * whichever one a caller or logger uses.
		 */
		@Override
		public void printStackTrace(PrintStream s) {
			printStackTraceFomBadState(s);
			super.printStackTrace(s);
		}
		
		@Override
		public void printStackTrace(PrintWriter s) {
			printStackTraceFomBadState(s);
			super.printStackTrace(s);
		}
		
		/**
		 * This is not Throwable.getCause. It returns the rejecting state, which may be null after
		 * deserialization.
		 */
		public MultiClientState cause() {
			return illegalState;
		}
		
		@Override
		public String toString() {
			// Without a state, the text ends right after the colon and space.
			return "StateMachineException: " + (cause() == null ? "" : cause().getHumanReadableName());
		}
		
		@Override
		public String getMessage() {
			// Prefers the live state's name and falls back to the message stored at construction
			// when the state reference is null.
			return cause() == null ? super.getMessage() : cause().getHumanReadableName();
		}
		
	}

}
