/*
 * Declares the settings and queries of one transfer configuration: server and credentials, thread,
 * socket and buffer counts, rates and congestion control, compression, incremental and verify
 * modes, retries, progressive transfers and file filters. It also declares pwd and cd, which
 * return and change a working directory and can fail with FCException or IOException. Most members
 * come as getter and setter pairs, but several are read-only or write-only here, and pwd, cd and
 * five setters declare checked exceptions that callers must handle.
 */
package unlimited.fc.client.api;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Observer;

import unlimited.core.util.logging.ClientLogger;
import unlimited.fc.com.FCException;

/***************************************************************************
 * This interface represents a singular command related configuration that can be applied to a set of files to transfer, download, or upload
 **************************************************************************/
public interface FileTransferData {

    boolean isDowngradeModeOnReConnect();

    /**
     * Typed as java.util.Observer, so listeners attach through the standard update callback.
     */
    Observer getObserver();

    void setObserver(Observer observer);

    void setDowngradeModeOnReConnect(boolean mode);

    void setCallbackHandler(FileCatalystClientCallbackHandler callbackHandler);

    /**
     * setClientSubIdentifier, setClientString and setClientIdentifier have no getters in this
     * interface.
     */
    void setClientSubIdentifier(int clientSubIdentifier);

    void setClientString(String clientString);

    FileCatalystClientCallbackHandler getCallbackHandler();

    String getWriteFileMode();

    void setWriteFileMode(String writeFileMode);

    int getWriteBufferSizeKB();

    void setWriteBufferSizeKB(int size);

    int getReadBufferSizeKB();

    void setReadBufferSizeKB(int size);

    int getNumBlockReaders();

    void setNumBlockReaders(int numBlockReaders);

    int getNumBlockWriters();

    void setNumBlockWriters(int numBlockWriters);

    int getNumSenderThreads();

    void setNumSenderThreads(int numSenderThreads);

    int getNumReceiveSockets();

    void setNumReceiveSockets(int numReceiveSockets);

    int getNumSenderSockets();

    void setNumSenderSockets(int numSenderSockets);

    int getPacketQueueDepth();

    void setPacketQueueDepth(int packetQueueDepth);

    int getNumPacketProcessors();

    void setNumPacketProcessors(int numPacketProcessors);

    boolean isCongestionControlEnabled();

    int getCongestionControlAggression();

    void setCongestionControlEnabled(boolean congCtrlEnabled);

    int getCongCtrlStrategy();

    void setCongCtrlStrategy(int congCtrlStrategy);

    /**
     * pwd and cd are the only members that declare FCException and IOException.
     */
    String pwd() throws FCException, IOException;

    void cd(String newDir) throws FCException, IOException;

    String getRemoteServer();

    void setRemoteServer(String remoteServer);

    int getRemotePort();

    void setRemotePort(int port);

    int getMode();

    void setMode(int mode);

    int getTargetRate();

    void setTargetRate(int rate);

    int getBlockSize();

    void setBlockSize(int blocksize);

    int getPacketSize();

    void setPacketSize(int packetSize);

    /**
     * Write-only here: no getter for the transaction ID is declared.
     */
    void setTransactionID(String transactionID);

    boolean isAutoResume();

    void setAutoResume(boolean autoResume);

    boolean isVerifyIntegrity();

    void setVerifyIntegrity(boolean verifyIntegrity);

    boolean isMaintainPermissions();

    void setMaintainPermissions(boolean maintainPermissions);

    boolean isMaintainLastModified();

    void setMaintainLastModified(boolean maintainLastModified);

    boolean isUseIncremental();

    void setUseIncremental(boolean useIncremental);

    boolean isOptimizeBlockSize();

    void setOptimizeBlockSize(boolean optimizeBlockSize);

    String getUsername();

    void setUsername(String username);

    String getPassword();

    void setPassword(String password);

    boolean isUseSSL();

    void setUseSSL(boolean useSSL);

    String getLogLocation();

    void setLogLocation(String logLocation);

    ClientLogger getLogger();

    void setLogger(ClientLogger logger);

    int getStartRate();

    void setStartRate(int startRate);

    int getConnectTimeout();

    void setConnectTimeout(int connectTimeout);

    boolean isShowConsoleLog();

    void setShowConsoleLog(boolean showConsoleLog);

    boolean isDebug();

    void setDebug(boolean debug);

    int getNumFTPStreams();

    /**
     * Compression is described by three ints (method, level, strategy) beside the on/off flag;
     * their setters are among those declaring Exception.
     */
    int getCompMethod();

    int getCompLevel();

    int getCompStrategy();

    boolean isCompressionEnabled();

    int getIncrementalMode();

    boolean isAutoZip();

    boolean isAutoUnzip();

    boolean isTransferWithTempName();

    int getReadTimeout();

    int getExtendedReadTimeout();

    int getVerifyMode();

    String getServletLocation();

    String getLocalWorkingDirectory();

    boolean isDeleteAfterTransfer();

    boolean isProgressiveTransfers();

    int getIncomingDataPort();

    int[] getIncomingDataPorts();

    int getServletMultiplier();

    String getClientConnectKey();

    void setNumFTPStreams(int numFTPStreams);

    /**
     * Five setters declare a plain Exception: this one, setCompMethod, setCompLevel,
     * setIncrementalMode and setIncrementalSizeCheckOnly; callers must catch or rethrow it.
     */
    void setCompStrategy(int compStrategy) throws Exception;

    void setCompMethod(int compMethod) throws Exception;

    void setCompLevel(int compLevel) throws Exception;

    void setCompressionEnabled(boolean compressionEnabled);

    void setIncrementalMode(int incrementalMode) throws Exception;

    void setIncrementalSizeCheckOnly(boolean useSize) throws Exception;

    void setAutoZip(boolean autoZip);

    void setAutoUnzip(boolean autoUnzip);

    void setTransferWithTempName(boolean transferWithTempName);

    void setReadTimeout(int readTimeout);

    void setExtendedReadTimeout(int extendedReadTimeout);

    void setVerifyMode(int verifyMode);

    void setServletLocation(String servletLocation);

    /**
     * Overload that also takes a user name and password; getServletLocation returns only the
     * location.
     */
    void setServletLocation(String servletLocation, String servletUser, String servletPass);

    void setLocalWorkingDirectory(String localWorkingDirectory);

    void setDeleteAfterTransfer(boolean deleteAfterTransfer);

    void setProgressiveTransfers(boolean progressiveTransfers);

    void setIncomingDataPort(int incomingDataPort);

    /**
     * Incoming data ports exist in a single form and an array form, each with its own getter and
     * setter.
     */
    void setIncomingDataPorts(int[] incomingDataPort);

    void setServletMultiplier(int servletMultiplier);

    void setClientConnectKey(String clientConnectKey);

    void setClientIdentifier(int clientIdentifier);

    void setCongestionControlAggression(int aggression);

    /**
     * Overload adding a temp mode, which is read back through getTempMode.
     */
    void setTransferWithTempName(boolean transferWithTempName, int tempMode);

    int getMaxRetries();

    void setMaxRetries(int maxRetries);

    long getWaitRetry();

    boolean isForceTCPmodeACKs();

    void setForceTCPmodeACKs(boolean tcpACKs);

    void setWaitRetry(long waitRetry);

    long getZipFileSizeLimit();

    void setZipFileSizeLimit(long zipFileSizeLimit);

    /**
     * Declared apart from isCongestionControlEnabled and setCongestionControlEnabled; the
     * interface leaves how the two pairs relate to each implementation.
     */
    boolean isUseCongestionControl();

    void setUseCongestionControl(boolean useCongestCtrl);

    int getUnitSize();

    void setUnitSize(int unitSize);

    /**
     * Likewise declared apart from isCompressionEnabled and setCompressionEnabled.
     */
    boolean isUseCompression();

    int getNumUDPSockets();

    void setNumUDPSockets(int numDataSockets);

    int getNumThreads();

    void setNumThreads(int numThreads);

    void setUseCompression(boolean useCompression);

    void setFileFilter(FileCatalystFileFilter<?> fileFilter);

    void setCompFileFilter(String compFileFilter);

    String getCompFileFilter();

    void setTransferEmptyDirectories(boolean transferEmptyDirectories);

    /**
     * This flag has two getters: this one and isTransferEmptyDirectories.
     */
    boolean getTransferEmptyDirectories();

    void setPostURL(String postURL);

    String getPostURL();

    void setMd5RateLimit(int md5RateLimit);

    int getMd5RateLimit();

    void setRenameExtension(boolean renameExtension);

    boolean getRenameExtension();

    /**
     * getTransferRate, getBlastRate and getSessionCount have no setters, so they are read-only
     * through this interface.
     */
    int getTransferRate();

    int getBlastRate();

    String getServerAgentID();

    String getSessionID();

    int getSessionCount();

    FileCatalystFileFilter getFileFilter();

    void setPostTaskSentData(PostTaskSentData postdata);

    PostTaskSentData getPostTaskSentData();

    boolean isTransferEmptyDirectories();

    int getProgressiveTimeout();

    String getProgressiveTimeoutFilter();

    void setProgressiveTimeout(int progressiveTimeout);

    void setProgressiveTimeoutFilter(String filter);

    void setClientName(String clientName);

    /**
     * Takes a java.nio.file.Path, unlike the String used by setLocalWorkingDirectory, and has no
     * getter here.
     */
    void setClientWorkingPath(Path clientWorkingPath);

    String getClientName();

    void setClientAgentID(String clientAgentID);

    void setServerAgentID(String agentID);

    void setSessionID(String sessionID);

    int getTempMode();

    boolean isIncrementalSizeCheckOnly();

    /**
     * These three server-side queries have no setters; setTransferToServerOverride below has no
     * same-named getter.
     */
    public int lastServerRestrictedRate();

    public boolean isServerOverridebandwidth();

    public int getServerOverrideBandwidth();

    void setTransferToServerOverride(int clientToServerOverride);

    void setUserRelativePriority(int userRelativePriority);

    int getUserRelativePriority();

}
