/*
 * Presents one pool client to those who watch it, answering from two sources. The answers about
 * the server type, UDP support and connection are booleans fixed when the view is built, so they
 * describe the client at that moment and never change later. The working directory and the
 * settings getters forward to the FileTransferData on every call, so they report whatever that
 * object holds at the time of the call. Any member not overridden here keeps the behaviour of
 * NoOpFileTransferMechanism.
 */
package unlimited.fc.client.api.multiclient.pool;

import java.io.IOException;
import java.util.Observer;

import unlimited.core.util.logging.ClientLogger;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileTransferData;
import unlimited.fc.client.api.PostTaskSentData;
import unlimited.fc.client.api.multiclient.noop.NoOpFileTransferMechanism;
import unlimited.fc.com.FCException;

/***************************************************************************
 * A view of one client of a pool for those who watch it: its settings are
 * read from the client, nothing on it can be changed or run (every setter
 * and command is the no-op of NoOpFileTransferMechanism), and what it said
 * of its server and connection is kept as it was when the view was made.
 **************************************************************************/
public class ReadOnlyClient extends NoOpFileTransferMechanism {

	/**
	 * Source of every forwarded answer; it is read on each call and never null-checked, so it must
	 * be non-null, or pwd and every settings getter throw NullPointerException.
	 */
	private final FileTransferData data;
	/**
	 * Frozen at construction; no method of this class updates it, so a caller that needs a current
	 * answer must build a new view.
	 */
	private final boolean isFileCatalystServer;
	private final boolean isUDPSupported;
	/**
	 * Backs both connection queries below, so those two can never disagree.
	 */
	private final boolean isConnected;

	/**
	 * The three flags are stored exactly as given; the view never asks a live client for them, so
	 * their accuracy rests wholly on the caller.
	 */
	public ReadOnlyClient(FileTransferData data, boolean isFileCatalystServer, boolean isUDPSupported, boolean isConnected) {
		this.data = data;
		this.isFileCatalystServer = isFileCatalystServer;
		this.isUDPSupported = isUDPSupported;
		this.isConnected = isConnected;
	}

	/**
	 * Keeps the inherited IOException and FCException in its signature but never throws them,
	 * because it returns the stored flag without contacting the server.
	 */
	@Override
	public boolean isFileCatalystServer() throws IOException, FCException {
		return isFileCatalystServer;
	}

	/**
	 * Like isFileCatalystServer, answers from the stored flag with no server round trip.
	 */
	@Override
	public boolean isUDPSupported() throws IOException, FCException {
		return isUDPSupported;
	}

	/**
	 * Returns the same field as connected(), so the view's current state and its connection flag
	 * always match.
	 */
	@Override
	public boolean isCurrentStateConnected() {
		return isConnected;
	}

	@Override
	public boolean connected() {
		return isConnected;
	}

	/**
	 * Unlike the stored flags, this follows data at call time; any IOException or FCException
	 * comes from data's own pwd.
	 */
	@Override
	public String pwd() throws FCException, IOException {
		return data.pwd();
	}

	/* The settings, read from the client. */

	@Override
	public boolean isDowngradeModeOnReConnect() { return data.isDowngradeModeOnReConnect(); }
	@Override
	public Observer getObserver() { return data.getObserver(); }
	@Override
	public FileCatalystClientCallbackHandler getCallbackHandler() { return data.getCallbackHandler(); }
	@Override
	public String getWriteFileMode() { return data.getWriteFileMode(); }
	@Override
	public int getWriteBufferSizeKB() { return data.getWriteBufferSizeKB(); }
	@Override
	public int getReadBufferSizeKB() { return data.getReadBufferSizeKB(); }
	@Override
	public int getNumBlockReaders() { return data.getNumBlockReaders(); }
	@Override
	public int getNumBlockWriters() { return data.getNumBlockWriters(); }
	@Override
	public int getNumSenderThreads() { return data.getNumSenderThreads(); }
	@Override
	public int getNumReceiveSockets() { return data.getNumReceiveSockets(); }
	@Override
	public int getNumSenderSockets() { return data.getNumSenderSockets(); }
	@Override
	public int getPacketQueueDepth() { return data.getPacketQueueDepth(); }
	@Override
	public int getNumPacketProcessors() { return data.getNumPacketProcessors(); }
	@Override
	public boolean isCongestionControlEnabled() { return data.isCongestionControlEnabled(); }
	@Override
	public int getCongestionControlAggression() { return data.getCongestionControlAggression(); }
	@Override
	public int getCongCtrlStrategy() { return data.getCongCtrlStrategy(); }
	@Override
	public String getRemoteServer() { return data.getRemoteServer(); }
	@Override
	public int getRemotePort() { return data.getRemotePort(); }
	@Override
	public int getMode() { return data.getMode(); }
	/**
	 * The target rate is forwarded separately from getTransferRate and getStartRate, so each
	 * reports its own value in data and none is derived from another here.
	 */
	@Override
	public int getTargetRate() { return data.getTargetRate(); }
	@Override
	public int getBlockSize() { return data.getBlockSize(); }
	@Override
	public int getPacketSize() { return data.getPacketSize(); }
	@Override
	public boolean isAutoResume() { return data.isAutoResume(); }
	@Override
	public boolean isVerifyIntegrity() { return data.isVerifyIntegrity(); }
	@Override
	public boolean isMaintainPermissions() { return data.isMaintainPermissions(); }
	@Override
	public boolean isMaintainLastModified() { return data.isMaintainLastModified(); }
	@Override
	public boolean isUseIncremental() { return data.isUseIncremental(); }
	@Override
	public boolean isOptimizeBlockSize() { return data.isOptimizeBlockSize(); }
	@Override
	public String getUsername() { return data.getUsername(); }
	/**
	 * Hands back whatever data returns, with no masking or filtering in this view.
	 */
	@Override
	public String getPassword() { return data.getPassword(); }
	@Override
	public boolean isUseSSL() { return data.isUseSSL(); }
	@Override
	public String getLogLocation() { return data.getLogLocation(); }
	/**
	 * Forwards to data's logger; this view adds no logger of its own.
	 */
	@Override
	public ClientLogger getLogger() { return data.getLogger(); }
	@Override
	public int getStartRate() { return data.getStartRate(); }
	@Override
	public int getConnectTimeout() { return data.getConnectTimeout(); }
	@Override
	public boolean isShowConsoleLog() { return data.isShowConsoleLog(); }
	@Override
	public boolean isDebug() { return data.isDebug(); }
	@Override
	public int getNumFTPStreams() { return data.getNumFTPStreams(); }
	@Override
	public int getCompMethod() { return data.getCompMethod(); }
	@Override
	public int getCompLevel() { return data.getCompLevel(); }
	@Override
	public int getCompStrategy() { return data.getCompStrategy(); }
	@Override
	public boolean isCompressionEnabled() { return data.isCompressionEnabled(); }
	@Override
	public int getIncrementalMode() { return data.getIncrementalMode(); }
	@Override
	public boolean isAutoZip() { return data.isAutoZip(); }
	@Override
	public boolean isAutoUnzip() { return data.isAutoUnzip(); }
	@Override
	public boolean isTransferWithTempName() { return data.isTransferWithTempName(); }
	@Override
	public int getReadTimeout() { return data.getReadTimeout(); }
	@Override
	public int getExtendedReadTimeout() { return data.getExtendedReadTimeout(); }
	@Override
	public int getVerifyMode() { return data.getVerifyMode(); }
	@Override
	public String getServletLocation() { return data.getServletLocation(); }
	@Override
	public String getLocalWorkingDirectory() { return data.getLocalWorkingDirectory(); }
	@Override
	public boolean isDeleteAfterTransfer() { return data.isDeleteAfterTransfer(); }
	@Override
	public boolean isProgressiveTransfers() { return data.isProgressiveTransfers(); }
	@Override
	public int getIncomingDataPort() { return data.getIncomingDataPort(); }
	/**
	 * Forwarded apart from getIncomingDataPort; whatever array data returns is passed on without
	 * any check here.
	 */
	@Override
	public int[] getIncomingDataPorts() { return data.getIncomingDataPorts(); }
	@Override
	public int getServletMultiplier() { return data.getServletMultiplier(); }
	@Override
	public String getClientConnectKey() { return data.getClientConnectKey(); }
	@Override
	public int getMaxRetries() { return data.getMaxRetries(); }
	@Override
	public long getWaitRetry() { return data.getWaitRetry(); }
	@Override
	public boolean isForceTCPmodeACKs() { return data.isForceTCPmodeACKs(); }
	@Override
	public long getZipFileSizeLimit() { return data.getZipFileSizeLimit(); }
	@Override
	public boolean isUseCongestionControl() { return data.isUseCongestionControl(); }
	@Override
	public int getUnitSize() { return data.getUnitSize(); }
	@Override
	public boolean isUseCompression() { return data.isUseCompression(); }
	@Override
	public int getNumUDPSockets() { return data.getNumUDPSockets(); }
	@Override
	public int getNumThreads() { return data.getNumThreads(); }
	@Override
	public String getCompFileFilter() { return data.getCompFileFilter(); }
	/**
	 * Forwards to a different data method than isTransferEmptyDirectories, so the two agree only
	 * if data's two methods agree.
	 */
	@Override
	public boolean getTransferEmptyDirectories() { return data.getTransferEmptyDirectories(); }
	@Override
	public String getPostURL() { return data.getPostURL(); }
	@Override
	public int getMd5RateLimit() { return data.getMd5RateLimit(); }
	@Override
	public boolean getRenameExtension() { return data.getRenameExtension(); }
	@Override
	public int getTransferRate() { return data.getTransferRate(); }
	@Override
	public int getBlastRate() { return data.getBlastRate(); }
	@Override
	public String getServerAgentID() { return data.getServerAgentID(); }
	@Override
	public String getSessionID() { return data.getSessionID(); }
	@Override
	public int getSessionCount() { return data.getSessionCount(); }
	@Override
	public FileCatalystFileFilter getFileFilter() { return data.getFileFilter(); }
	@Override
	public PostTaskSentData getPostTaskSentData() { return data.getPostTaskSentData(); }
	/**
	 * Counterpart of getTransferEmptyDirectories; both are kept because each overrides its own
	 * inherited method.
	 */
	@Override
	public boolean isTransferEmptyDirectories() { return data.isTransferEmptyDirectories(); }
	@Override
	public int getProgressiveTimeout() { return data.getProgressiveTimeout(); }
	@Override
	public String getProgressiveTimeoutFilter() { return data.getProgressiveTimeoutFilter(); }
	@Override
	public String getClientName() { return data.getClientName(); }
	@Override
	public int getTempMode() { return data.getTempMode(); }
	@Override
	public boolean isIncrementalSizeCheckOnly() { return data.isIncrementalSizeCheckOnly(); }
	/**
	 * Read live from data, unlike the frozen server flags, so it can change between calls while
	 * isFileCatalystServer cannot.
	 */
	@Override
	public int lastServerRestrictedRate() { return data.lastServerRestrictedRate(); }
	/**
	 * Paired with getServerOverrideBandwidth; each forwards to its own data method, so this view
	 * never derives one from the other.
	 */
	@Override
	public boolean isServerOverridebandwidth() { return data.isServerOverridebandwidth(); }
	@Override
	public int getServerOverrideBandwidth() { return data.getServerOverrideBandwidth(); }
	/**
	 * Last forwarded setting; a new setting added to FileTransferData needs its own override here,
	 * or the view answers with the NoOpFileTransferMechanism default.
	 */
	@Override
	public int getUserRelativePriority() { return data.getUserRelativePriority(); }
}
