/*
 * Holds one complete set of client transfer settings, such as connection, credentials, rates,
 * socket and thread counts, compression, incremental and verification options, and servlet
 * location. The settings live twice: as Java fields that the getters and setters read and write,
 * and as string entries in the inherited Properties, which is what gets stored to or loaded from a
 * file. saveToProperties copies fields into the Properties, loadFromProperties copies them back,
 * and setting a field does not update the Properties on its own. The static synch methods copy
 * settings between any two FileTransferData objects through their getters and setters. The import,
 * export and file methods build on those two steps.
 */
package unlimited.fc.client.api;

import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Observer;
import java.util.Properties;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.PathUtils;
import unlimited.core.util.Platform;
import unlimited.core.util.PropertyBase;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.com.FCException;

/**
 * Cloneable is satisfied by clone building a new instance and copying into it through synch, so no
 * field-by-field Object.clone copy takes place.
 */
public class TransferMechanismData extends PropertyBase implements FileTransferData, Cloneable
{
	private static final long serialVersionUID = -7377778357563785997L;
	
	
	/**
	 * Copies every setting that synch covers, target rate included, from this instance into a new
	 * one. It then rewrites the copy's Properties so they match its fields. Settings that synch
	 * leaves out, such as clientIdentifier, clientAgentID, transactionID, logger and observer,
	 * keep the new instance's initial values rather than this instance's.
	 */
	@Override
	public TransferMechanismData clone()
	{
		TransferMechanismData data=new TransferMechanismData();
		synch(data,this);
		data.saveToProperties();
		return data;
	}

	/**
	 * Field initializers run after super(properties) and before loadFromProperties, so each value
	 * that loadFromProperties reads replaces its initializer. Keys missing from the given
	 * Properties take the fallback literals passed to getVal there, not the initializers.
	 */
	public TransferMechanismData(Properties properties)
	{
		super(properties);
		loadFromProperties();
	}
	
	/**
	 * Writes the initial field values into the Properties at once, so a new instance can be stored
	 * or exported straight away with every saved key present.
	 */
	public TransferMechanismData()
	{
		this.saveToProperties();
	}
	
	/** AutoResume. */
	boolean autoResume = false;

	/** AutoZip. */
	boolean autoZip = false;

	/** AutoUnzip. */
	boolean autoUnzip = true;

	/** CongestionControlEnabled. */
	boolean congestionControlEnabled = false;

	/** CurrentStateConnected. */
	boolean currentStateConnected = false;

	/** Debug. */
	boolean debug = false;

	/** DeleteAfterTransfer. */
	boolean deleteAfterTransfer = false;

	/** DowngradeModeOnReConnect. */
	boolean downgradeModeOnReConnect = false;

	/** ForceTCPmodeACKs. */
	boolean forceTCPmodeACKs = false;

	/** MaintainLastModified. */
	boolean maintainLastModified = false;

	/** MaintainPermissions. */
	boolean maintainPermissions = false;

	/** OptimizeBlockSize. */
	boolean optimizeBlockSize = true;

	/** ProgressiveTransfers. */
	boolean progressiveTransfers = false;

	/** RenameExtension */
	boolean renameExtension = false;

	/** ShowConsoleLog. */
	boolean showConsoleLog = false;

	/** TransferEmptyDirectories. */
	boolean transferEmptyDirectories = false;

	/** TransferWithTempName. */
	boolean transferWithTempName = false;

	/** UseCompression. */
	private boolean useCompression = false;

	/** UseCongestionControl. */
	boolean useCongestionControl = false;

	/** UseIncremental. */
	boolean useIncremental = false;

	/** UseSSL. */
	boolean useSSL = false;

	/** VerifyIntegrity. */
	boolean verifyIntegrity = false;

	/**
	 * Stays null until set or loaded; saveToProperties skips writing it while it is null.
	 */
	FileCatalystFileFilter<?> fileFilter = null;

	/** BlastRate. */
	int blastRate;

	/** BlockSize. */
	int blockSize = 4096000;

	@Override
	public int getBlockSize()
	{
		return blockSize;
	}

	/** CongCtrlStrategy. */
	int congCtrlStrategy = 1;

	/** CongestionControlAggression. */
	int congestionControlAggression = 10;

	/** ConnectTimeout. */
	int connectTimeout = 30000;

	/** ExtendedReadTimeout. */
	int extendedReadTimeout = 1800000;

	/** IncrementalMode. */
	int incrementalMode = 0;

	/** MaxRetries. */
	int maxRetries = 10;

	/** Md5RateLimit */
	Integer md5RateLimit = -1;

	/** Mode. */
	int mode = FCClientSession.MODE_UDP;

	/** NumBlockReaders. */
	int numBlockReaders = 1;

	/** NumBlockWriters. */
	int numBlockWriters = 1;

	/** NumFTPStreams. */
	int numFTPStreams = 1;

	/** NumPacketProcessors. */
	int numPacketProcessors = 1;

	/** NumReceiveSockets. */
	int numReceiveSockets = 1;

	/** NumSenderSockets. */
	int numSenderSockets = 1;

	/** NumSenderThreads. */
	int numSenderThreads = 5;

	/** PacketQueueDepth. */
	int packetQueueDepth = 1000;

	/** PacketSize. */
	int packetSize = Platform.usesSmallPackets() ? 1024 : 1400;

	/** ProgressiveTimeout. */
	int progressiveTimeout = -1;

	/** ReadBufferSizeKB. */
	int readBufferSizeKB = 2097151;

	/** ReadTimeout. */
	int readTimeout = 30000;

	/** RemotePort. */
	int remotePort = 21;

	/** ServletMultiplier. */
	int servletMultiplier = 2;

	/** SessionCount. */
	int sessionCount;

	/** StartRate. */
	int startRate = 0;

	/** TargetRate. */
	int targetRate = 100000;

	/** TransferRate. */
	int transferRate;

	/** VerifyMode. */
	int verifyMode = 0;

	/**
	 * Starts with one slot so the single-port accessors can use index 0 at once. A missing
	 * IncomingDataPorts key also loads as one slot holding 0.
	 */
	int[] incomingDataPorts = new int[1];

	/** WaitRetry. */
	long waitRetry = 3000L;

	/** ClientIdentifier. */
	private int clientIdentifier = 7;

	/** ClientSubIdentifier. */
	private int clientSubIdentifier = 9;

	/**
	 * Written only together with transferWithTempName; the one-argument setTransferWithTempName
	 * sets it back to 0.
	 */
	private int tempMode = 0;
	/**
	 * Left out of Java serialization, but saveToProperties writes it into the Properties when it
	 * is not null, and loadFromProperties replaces it with a newly loaded object.
	 */
	private transient PostTaskSentData postTaskSentData = new PostTaskSentData();
	/**
	 * Backs getCompLevel, getCompMethod and getCompStrategy and their setters. setCompressionData
	 * copies into this same object, while loadFromProperties swaps in a new one.
	 */
	protected ArchiveSettings compressionData = new ArchiveSettings();

	public ArchiveSettings getCompressionData()
	{
		return compressionData;
	}

	/**
	 * One instance per outer object; every servlet and session-id getter and setter of the outer
	 * class goes through it.
	 */
	ServletLocationData servletLocationData = new ServletLocationData();

	/**
	 * An inner, non-static class, so each instance is bound to the TransferMechanismData that
	 * created it. The outer class reads and writes its package-private fields directly as well as
	 * through these accessors.
	 */
	public class ServletLocationData implements Serializable
	{
		private static final long serialVersionUID = 8999154992766731983L;
		String servletLocation = "";
		String servletSessionID = "";
		/**
		 * Begins as the unset marker rather than empty; saveToProperties also writes that marker
		 * when this is null, so a stored file always carries a sessionID entry.
		 */
		String sessionID = unsetSessionId;
		
		String welcomeMessage="";

		public String getServletLocation()
		{
			return servletLocation;
		}

		public String getServletSessionID()
		{
			return servletSessionID;
		}
		
		public String getWelcomeMessage()
		{
			return welcomeMessage;
		}

		public void setServletLocation(String _servletLocation)
		{
			servletLocation = _servletLocation;
		}

		/**
		 * Sets location, servlet session id and welcome message in one call; sessionID is not
		 * touched.
		 */
		public void setServletLocations(String _servletLocation, String _servletSessionID, String _welcomeMessage)
		{
			servletLocation = _servletLocation;
			servletSessionID = _servletSessionID;
			welcomeMessage = _welcomeMessage;
		}

		public void setServletSessionID(String _servletSessionID)
		{
			servletSessionID = _servletSessionID;
		}
		
		public void setWelcomeMessage(String _welcomeMessage)
		{
			welcomeMessage=_welcomeMessage;
		}
	}

	String username = "";

	@Override
	public String getUsername()
	{
		return username;
	}

	/**
	 * Left out of Java serialization and never written to the Properties, but synch does copy the
	 * reference between data objects.
	 */
	transient FileCatalystClientCallbackHandler callbackHandler;

	@Override
	public FileCatalystClientCallbackHandler getCallbackHandler()
	{
		return callbackHandler;
	}

	/**
	 * Not saved, not loaded and not copied by synch; only setLogger changes it.
	 */
	private transient ClientLogger logger = null;

	/**
	 * Like the logger, held in memory only and changed only by setObserver.
	 */
	private transient Observer observer = null;

	/**
	 * Set by initializeWorkingDirectory; becomes true only when that call gets a non-null
	 * directory.
	 */
	private boolean workingDirectoryInitialized = false;

	int writeBufferSizeKB = Integer.MAX_VALUE;

	long zipFileSizeLimit = Long.MAX_VALUE;

	/**
	 * Serves as the initial, loaded and saved fallback for the session id whenever none is
	 * present.
	 */
	private static final String unsetSessionId = "UNSET_MULTICLIENT_SESSION_ID";
	/**
	 * The four-letter text NULL, not a null reference; loadFromProperties falls back to the same
	 * text when the key is missing.
	 */
	private String clientAgentID = "NULL";
	private String clientString = "";
	private String clientName = "";
	private Path clientWorkingPath = null;
	/**
	 * Null until set; it is saved as an empty string in that case, so a reload gives "" rather
	 * than null.
	 */
	private String transactionID;
	// //////////////
	// /String fields
	// //////////////

	String clientConnectKey = "";
	String compFileFilter = "";
	String localWorkingDirectory = ".";
	String logLocation = "";
	String password = "";
	String postURL = "";
	String progressiveTimeoutFilter = "";
	String remoteServer = "";
	String serverAgentID = "";
	/**
	 * Read and written only by pwd and cd; it is not part of the Properties and synch does not
	 * copy it.
	 */
	String workingDirectory = "";
	String writeFileMode = "";
	/**
	 * Changed only through its setter; the Properties methods and synch do not include it.
	 */
	private boolean incrementalSizeCheckOnly;

	private int userRelativePriority=5;
	/**
	 * The three server-override values are volatile so that a write made on one thread is seen by
	 * readers on other threads without locking. None of them is saved, loaded or copied by synch.
	 */
	private volatile boolean serverOverrideEnabled=false;
	private volatile int serverOverrideBandwidth=0;
	private volatile int lastServerRestrictedRate=0;
	@Override
	public int lastServerRestrictedRate()
	{
		return lastServerRestrictedRate;
	}
	public void setLastServerRestrictedRate(int rate)
	{
		this.lastServerRestrictedRate=rate;
	}

	@Override
	public boolean isServerOverridebandwidth()
	{
		return serverOverrideEnabled;
	}
	
	public void setIsServerOverrideBandwidth(boolean value)
	{
		serverOverrideEnabled=value;
	}
	
	// Returns 0 unless the server override is enabled
	@Override
	public int getServerOverrideBandwidth()
	{
		// Example: with bandwidth 500 and the override flag false this returns 0; after
		// setIsServerOverrideBandwidth(true) it returns 500. The stored bandwidth keeps its value
		// across flag changes.
		if(this.isServerOverridebandwidth())
		{
			return serverOverrideBandwidth ;
		}
		return 0;
	}
	
	@Override
	public void setTransferToServerOverride(int rate)
	{
		// No-op.
	}
	
	public void setServerOverrideBandwidth(int bandwidth)
	{
		serverOverrideBandwidth=bandwidth;
	}

	@Override
	public int getUserRelativePriority()
	{
		return userRelativePriority;
	}

	//----
	// Gets
	//----

	@Override
	public int getBlastRate()
	{
		return blastRate;
	}

	public String getClientAgentID()
	{
		return clientAgentID;
	}

	@Override
	public String getClientConnectKey()
	{
		return clientConnectKey;
	}

	public int getClientIdentifier()
	{
		return clientIdentifier;
	}

	public String getClientString()
	{
		return clientString;
	}

	public int getClientSubIdentifier()
	{
		return clientSubIdentifier;
	}

	@Override
	public String getCompFileFilter()
	{
		return compFileFilter;
	}

	@Override
	public int getCompLevel()
	{
		return compressionData.level;
	}

	@Override
	public int getCompMethod()
	{
		return compressionData.method;
	}

	@Override
	public int getCompStrategy()
	{
		return compressionData.strategy;
	}

	@Override
	public int getCongCtrlStrategy()
	{
		return congCtrlStrategy;
	}

	@Override
	public int getCongestionControlAggression()
	{
		return congestionControlAggression;
	}

	@Override
	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	@Override
	public int getExtendedReadTimeout()
	{
		return extendedReadTimeout;
	}

	@Override
	public FileCatalystFileFilter getFileFilter()
	{
		return fileFilter;
	}

	@Override
	public String getClientName()
	{
		return clientName;
	}

	/**
	 * Reads slot 0 of the current array, so it throws if setIncomingDataPorts left a null or empty
	 * array.
	 */
	@Override
	public int getIncomingDataPort()
	{
		return incomingDataPorts[0];
	}

	@Override
	public int[] getIncomingDataPorts()
	{
		// Hands out the internal array itself, so a caller that edits it changes this object's
		// ports.
		return incomingDataPorts;
	}

	@Override
	public int getIncrementalMode()
	{
		return incrementalMode;
	}

	@Override
	public String getLocalWorkingDirectory()
	{
		return localWorkingDirectory;
	}

	@Override
	public ClientLogger getLogger()
	{
		return logger;
	}

	@Override
	public String getLogLocation()
	{
		return logLocation;
	}

	@Override
	public int getMaxRetries()
	{
		return maxRetries;
	}

	@Override
	public int getMd5RateLimit()
	{
		return md5RateLimit;
	}

	@Override
	public int getMode()
	{
		return mode;
	}

	@Override
	public int getNumBlockReaders()
	{
		return numBlockReaders;
	}

	@Override
	public int getNumBlockWriters()
	{
		return numBlockWriters;
	}

	@Override
	public int getNumFTPStreams()
	{
		return numFTPStreams;
	}

	@Override
	public int getNumPacketProcessors()
	{
		return numPacketProcessors;
	}

	@Override
	public int getNumReceiveSockets()
	{
		return numReceiveSockets;
	}

	@Override
	public int getNumSenderSockets()
	{
		return numSenderSockets;
	}

	@Override
	public int getNumSenderThreads()
	{
		return numSenderThreads;
	}

	/**
	 * Alias kept in step with getNumSenderThreads by reading the same field.
	 */
	@Override
	public int getNumThreads()
	{
		return getNumSenderThreads();
	}

	/**
	 * Alias reading the same field as getNumSenderSockets.
	 */
	@Override
	public int getNumUDPSockets()
	{
		return getNumSenderSockets();
	}

	@Override
	public Observer getObserver()
	{
		return observer;
	}

	@Override
	public int getPacketQueueDepth()
	{
		return packetQueueDepth;
	}

	@Override
	public int getPacketSize()
	{
		return packetSize;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	@Override
	public PostTaskSentData getPostTaskSentData()
	{
		return postTaskSentData;
	}

	@Override
	public String getPostURL()
	{
		return postURL;
	}

	@Override
	public int getProgressiveTimeout()
	{
		return progressiveTimeout;
	}

	@Override
	public String getProgressiveTimeoutFilter()
	{
		return progressiveTimeoutFilter;
	}

	@Override
	public int getReadBufferSizeKB()
	{
		return readBufferSizeKB;
	}

	@Override
	public int getReadTimeout()
	{
		return readTimeout;
	}

	@Override
	public int getRemotePort()
	{
		return remotePort;
	}

	@Override
	public String getRemoteServer()
	{
		return remoteServer;
	}

	/**
	 * Delegates to isRenameExtension, so both names always agree.
	 */
	@Override
	public boolean getRenameExtension()
	{
		return isRenameExtension();
	}

	@Override
	public String getServerAgentID()
	{
		return serverAgentID;
	}

	/**
	 * Returns only the location; the servlet session id and welcome message are reached through
	 * getServletLocationData.
	 */
	@Override
	public String getServletLocation()
	{
		return servletLocationData.servletLocation;
	}

	public ServletLocationData getServletLocationData()
	{
		return servletLocationData;
	}

	@Override
	public int getServletMultiplier()
	{
		return servletMultiplier;
	}

	@Override
	public int getSessionCount()
	{
		return sessionCount;
	}

	@Override
	public String getSessionID()
	{
		return servletLocationData.sessionID;
	}

	@Override
	public int getStartRate()
	{
		return startRate;
	}

	@Override
	public int getTargetRate()
	{
		return targetRate;
	}

	@Override
	public int getTempMode()
	{
		return tempMode;
	}

	public String getTransactionID()
	{
		return transactionID;
	}

	/**
	 * Delegates to isTransferEmptyDirectories.
	 */
	@Override
	public boolean getTransferEmptyDirectories()
	{
		return isTransferEmptyDirectories();
	}

	@Override
	public int getTransferRate()
	{
		return transferRate;
	}

	/**
	 * Unit size and packet size are one value here; both read packetSize.
	 */
	@Override
	public int getUnitSize()
	{
		return getPacketSize();
	}

	@Override
	public int getVerifyMode()
	{
		return verifyMode;
	}

	@Override
	public long getWaitRetry()
	{
		return waitRetry;
	}

	@Override
	public int getWriteBufferSizeKB()
	{
		return writeBufferSizeKB;
	}

	@Override
	public String getWriteFileMode()
	{
		return writeFileMode;
	}

	@Override
	public long getZipFileSizeLimit()
	{
		return zipFileSizeLimit;
	}

	//----
	// Is
	//----

	@Override
	public boolean isAutoResume()
	{
		return autoResume;
	}

	@Override
	public boolean isAutoZip()
	{
		return autoZip;
	}

	@Override
	public boolean isAutoUnzip()
	{
		return autoUnzip;
	}

	/**
	 * Reads the same field as isUseCompression, so the two methods cannot disagree.
	 */
	@Override
	public boolean isCompressionEnabled()
	{
		return useCompression;
	}

	@Override
	public boolean isCongestionControlEnabled()
	{
		return congestionControlEnabled;
	}

	public boolean isCurrentStateConnected()
	{
		return currentStateConnected;
	}

	@Override
	public boolean isDebug()
	{
		return debug;
	}

	@Override
	public boolean isDeleteAfterTransfer()
	{
		return deleteAfterTransfer;
	}

	@Override
	public boolean isDowngradeModeOnReConnect()
	{
		return downgradeModeOnReConnect;
	}

	@Override
	public boolean isForceTCPmodeACKs()
	{
		return forceTCPmodeACKs;
	}

	@Override
	public boolean isMaintainLastModified()
	{
		return maintainLastModified;
	}

	@Override
	public boolean isMaintainPermissions()
	{
		return maintainPermissions;
	}

	@Override
	public boolean isOptimizeBlockSize()
	{
		return optimizeBlockSize;
	}

	@Override
	public boolean isProgressiveTransfers()
	{
		return progressiveTransfers;
	}

	public boolean isRenameExtension()
	{
		return renameExtension;
	}

	@Override
	public boolean isShowConsoleLog()
	{
		return showConsoleLog;
	}

	@Override
	public boolean isTransferEmptyDirectories()
	{
		return transferEmptyDirectories;
	}

	@Override
	public boolean isTransferWithTempName()
	{
		return transferWithTempName;
	}

	@Override
	public boolean isUseCompression()
	{
		return useCompression;
	}

	@Override
	public boolean isUseCongestionControl()
	{
		return useCongestionControl;
	}

	@Override
	public boolean isUseIncremental()
	{
		return useIncremental;
	}

	@Override
	public boolean isIncrementalSizeCheckOnly()
	{
		return incrementalSizeCheckOnly;
	}

	@Override
	public boolean isUseSSL()
	{
		return useSSL;
	}

	@Override
	public boolean isVerifyIntegrity()
	{
		return verifyIntegrity;
	}

	//----
	// Sets
	//----

	@Override
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	@Override
	public void setAutoZip(boolean autoZip)
	{
		this.autoZip = autoZip;
	}

	@Override
	public void setAutoUnzip(boolean autoUnzip)
	{
		this.autoUnzip = autoUnzip;
	}

	public void setBlastRate(int blastRate)
	{
		this.blastRate = blastRate;
	}

	@Override
	public void setBlockSize(int blocksize)
	{
		this.blockSize = blocksize;
	}

	@Override
	public void setCallbackHandler(FileCatalystClientCallbackHandler callbackHandler)
	{
		this.callbackHandler = callbackHandler;
	}

	@Override
	public void setClientAgentID(String clientAgentID)
	{
		this.clientAgentID = clientAgentID;
	}

	@Override
	public void setClientConnectKey(String passcode)
	{
		this.clientConnectKey = passcode;
	}

	@Override
	public void setClientIdentifier(int clientIdentifier)
	{
		this.clientIdentifier = clientIdentifier;
	}

	@Override
	public void setClientString(String clientString)
	{
		this.clientString = clientString;
	}

	@Override
	public void setClientSubIdentifier(int clientSubIdentifier)
	{
		this.clientSubIdentifier = clientSubIdentifier;
	}

	@Override
	public void setCompFileFilter(String filter)
	{
		this.compFileFilter = filter;
	}

	@Override
	public void setCompLevel(int level)
	{
		compressionData.level = level;
	}

	@Override
	public void setCompMethod(int method)
	{
		compressionData.method = method;
	}

	public void setCompressionData(ArchiveSettings compressionData)
	{
		// Copies the given settings into the existing compressionData object rather than keeping
		// the caller's reference.
		this.compressionData.copyFrom(compressionData);
	}

	public void setCompressionDataFromClient(FileTransferMechanism ftm)
	{
		// Fills the current compressionData from the given mechanism; the outer field keeps the
		// same object.
		compressionData.loadFromClient(ftm);
	}

	@Override
	public void setCompressionEnabled(boolean useCompression)
	{
		this.useCompression = useCompression;
	}

	@Override
	public void setCompStrategy(int strategy)
	{
		compressionData.strategy = strategy;
	}

	@Override
	public void setCongCtrlStrategy(int congCtrlStrategy)
	{
		this.congCtrlStrategy = congCtrlStrategy;
	}

	@Override
	public void setCongestionControlAggression(int aggression)
	{
		this.congestionControlAggression = aggression;
	}

	@Override
	public void setCongestionControlEnabled(boolean congestionControlEnabled)
	{
		this.congestionControlEnabled = congestionControlEnabled;
	}

	@Override
	public void setConnectTimeout(int timeout)
	{
		this.connectTimeout = timeout;
	}

	public void setCurrentStateConnected(boolean value)
	{
		this.currentStateConnected = value;
	}

	@Override
	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	@Override
	public void setDeleteAfterTransfer(boolean deleteAfterTransfer)
	{
		this.deleteAfterTransfer = deleteAfterTransfer;
	}

	@Override
	public void setDowngradeModeOnReConnect(boolean downgradeModeOnReConnect)
	{
		this.downgradeModeOnReConnect = downgradeModeOnReConnect;
	}

	@Override
	public void setExtendedReadTimeout(int extendedReadTimeout)
	{
		this.extendedReadTimeout = extendedReadTimeout;
	}

	@Override
	public void setFileFilter(FileCatalystFileFilter fileFilter)
	{
		this.fileFilter = fileFilter;
	}

	@Override
	public void setForceTCPmodeACKs(boolean forceTCPmodeACKs)
	{
		this.forceTCPmodeACKs = forceTCPmodeACKs;
	}

	@Override
	public void setClientName(String clientName)
	{
		this.clientName = clientName;
	}

	@Override
	public void setClientWorkingPath(Path path)
	{
		this.clientWorkingPath = path;
	}

	@Override
	public void setIncomingDataPort(int incomingDataPort)
	{
		// Overwrites only slot 0 of the current array; any further ports set through
		// setIncomingDataPorts stay as they were.
		this.incomingDataPorts[0] = incomingDataPort;
	}

	@Override
	public void setIncomingDataPorts(int[] incomingDataPorts)
	{
		// Stores a copy, so later edits to the caller's array do not reach this object; null is
		// kept as null.
		this.incomingDataPorts = incomingDataPorts == null ? null : incomingDataPorts.clone();
	}

	@Override
	public void setIncrementalMode(int incrementalMode)
	{
		this.incrementalMode = incrementalMode;
	}

	@Override
	public void setIncrementalSizeCheckOnly(boolean value)
	{
		this.incrementalSizeCheckOnly = value;
	}

	@Override
	public void setLocalWorkingDirectory(String localWorkingDirectory)
	{
		this.localWorkingDirectory = localWorkingDirectory;
	}

	@Override
	public void setLogger(ClientLogger logger)
	{
		this.logger = logger;
	}

	@Override
	public void setLogLocation(String logLocation)
	{
		this.logLocation = logLocation;
	}

	@Override
	public void setMaintainLastModified(boolean maintainLastModified)
	{
		this.maintainLastModified = maintainLastModified;
	}

	@Override
	public void setMaintainPermissions(boolean maintainPermissions)
	{
		this.maintainPermissions = maintainPermissions;
	}

	@Override
	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	@Override
	public void setMd5RateLimit(int md5RateLimit)
	{
		this.md5RateLimit = md5RateLimit;
	}

	@Override
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	@Override
	public void setNumBlockReaders(int numBlockReaders)
	{
		this.numBlockReaders = numBlockReaders;
	}

	@Override
	public void setNumBlockWriters(int numBlockWriters)
	{
		this.numBlockWriters = numBlockWriters;
	}

	@Override
	public void setNumFTPStreams(int numFTPStreams)
	{
		this.numFTPStreams = numFTPStreams;
	}

	@Override
	public void setNumPacketProcessors(int numPacketProcessors)
	{
		this.numPacketProcessors = numPacketProcessors;
	}

	@Override
	public void setNumReceiveSockets(int numReceiveSockets)
	{
		this.numReceiveSockets = numReceiveSockets;
	}

	@Override
	public void setNumSenderSockets(int numSenderSockets)
	{
		this.numSenderSockets = numSenderSockets;
	}

	@Override
	public void setNumSenderThreads(int numSenderThreads)
	{
		this.numSenderThreads = numSenderThreads;
	}

	@Override
	public void setNumThreads(int numThreads)
	{
		// setNumThreads and setNumSenderThreads write the same field, so the later call wins.
		setNumSenderThreads(numThreads);
	}

	@Override
	public void setNumUDPSockets(int numUDPSockets)
	{
		// Alias for setNumSenderSockets.
		setNumSenderSockets(numUDPSockets);
	}

	@Override
	public void setObserver(Observer observer)
	{
		this.observer = observer;
	}

	@Override
	public void setOptimizeBlockSize(boolean optimizeBlockSize)
	{
		this.optimizeBlockSize = optimizeBlockSize;
	}

	@Override
	public void setPacketQueueDepth(int packetQueueDepth)
	{
		this.packetQueueDepth = packetQueueDepth;
	}

	@Override
	public void setPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}

	@Override
	public void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public void setPostTaskSentData(PostTaskSentData postTaskSentData)
	{
		this.postTaskSentData = postTaskSentData;
	}

	@Override
	public void setPostURL(String postURL)
	{
		this.postURL = postURL;
	}

	@Override
	public void setProgressiveTimeout(int progressiveTimeout)
	{
		this.progressiveTimeout = progressiveTimeout;
	}

	@Override
	public void setProgressiveTimeoutFilter(String progressiveTimeoutFilter)
	{
		this.progressiveTimeoutFilter = progressiveTimeoutFilter;
	}

	@Override
	public void setProgressiveTransfers(boolean progressiveTransfers)
	{
		this.progressiveTransfers = progressiveTransfers;
	}

	@Override
	public void setReadBufferSizeKB(int readBufferSizeKB)
	{
		this.readBufferSizeKB = readBufferSizeKB;
	}

	@Override
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	@Override
	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}

	@Override
	public void setRemoteServer(String remoteServer)
	{
		this.remoteServer = remoteServer;
	}

	@Override
	public void setRenameExtension(boolean renameExtension)
	{
		this.renameExtension = renameExtension;
	}

	@Override
	public void setServerAgentID(String serverAgentID)
	{
		this.serverAgentID = serverAgentID;
	}

	@Override
	public void setServletLocation(String servletLocation)
	{
		// Changes only the location inside servletLocationData; the servlet session id and welcome
		// message keep their values.
		servletLocationData.setServletLocation(servletLocation);
	}

	@Override
	public void setServletLocation(String servletLocation, String servletSessionID, String welcomeMessage)
	{
		servletLocationData.setServletLocations(servletLocation, servletSessionID, welcomeMessage);
	}

	@Override
	public void setServletMultiplier(int servletMultiplier)
	{
		this.servletMultiplier = servletMultiplier;
	}

	public void setSessionCount(int sessionCount)
	{
		this.sessionCount = sessionCount;
	}

	@Override
	public void setSessionID(String sessionID)
	{
		// Writes into servletLocationData, which is why getSessionID reads from there too.
		servletLocationData.sessionID = sessionID;
	}

	@Override
	public void setShowConsoleLog(boolean showConsoleLog)
	{
		this.showConsoleLog = showConsoleLog;
	}

	@Override
	public void setStartRate(int startRate)
	{
		this.startRate = startRate;
	}

	@Override
	public void setTargetRate(int targetRate)
	{
		this.targetRate = targetRate;
	}

	@Override
	public void setTransactionID(String transactionID)
	{
		this.transactionID = transactionID;
	}

	@Override
	public void setTransferEmptyDirectories(boolean transferEmptyDirectories)
	{
		this.transferEmptyDirectories = transferEmptyDirectories;
	}

	public void setTransferRate(int transferRate)
	{
		this.transferRate = transferRate;
	}

	@Override
	public void setTransferWithTempName(boolean transferWithTempName)
	{
		// Resets tempMode to 0 each time; use the two-argument form to keep a different mode.
		setTransferWithTempName(transferWithTempName, 0);
	}

	@Override
	public void setTransferWithTempName(boolean transferWithTempName, int tempMode)
	{
		this.transferWithTempName = transferWithTempName;
		this.tempMode = tempMode;
	}

	@Override
	public void setUnitSize(int unitSize)
	{
		setPacketSize(unitSize);
	}

	@Override
	public void setUseCompression(boolean useCompression)
	{
		this.useCompression = useCompression;
	}

	@Override
	public void setUseCongestionControl(boolean useCongestionControl)
	{
		this.useCongestionControl = useCongestionControl;
	}

	@Override
	public void setUseIncremental(boolean useIncremental)
	{
		this.useIncremental = useIncremental;
	}

	@Override
	public void setUsername(String username)
	{
		this.username = username;
	}

	@Override
	public void setUseSSL(boolean useSSL)
	{
		this.useSSL = useSSL;
	}

	@Override
	public void setVerifyIntegrity(boolean verifyIntegrity)
	{
		this.verifyIntegrity = verifyIntegrity;
	}

	@Override
	public void setVerifyMode(int verifyMode)
	{
		this.verifyMode = verifyMode;
	}

	@Override
	public void setWaitRetry(long waitRetry)
	{
		this.waitRetry = waitRetry;
	}

	@Override
	public void setWriteBufferSizeKB(int writeBufferSizeKB)
	{
		this.writeBufferSizeKB = writeBufferSizeKB;
	}

	@Override
	public void setWriteFileMode(String writeFileMode)
	{
		this.writeFileMode = writeFileMode;
	}

	@Override
	public void setZipFileSizeLimit(long zipFileSize)
	{
		this.zipFileSizeLimit = zipFileSize;
	}

	@Override
	public void setUserRelativePriority(int priority)
	{
		this.userRelativePriority = priority;
	}

	// Only stores the working directory; no remote call is made.
	@Override
	public String pwd() throws FCException, IOException
	{
		return workingDirectory;
	}

	@Override
	public void cd(String directory) throws FCException, IOException
	{
		// Stores the directory as given, null included; nothing is checked against a server.
		workingDirectory = directory;
	}

	/**
	 * Direction: the argument is the source and this object is the target.
	 */
	public void getSynchedFrom(FileTransferData getDataFrom)
	{
		synch(this, getDataFrom);
	}

	/**
	 * Direction: this object is the source and the argument is the target.
	 */
	public void synchThisTo(FileTransferData data)
	{
		synch(data, this);
	}

	/**
	 * Copies target rate first and then everything synchIgnoreTargetRate copies. Target values
	 * change only through setters, so a TransferMechanismData target needs saveToProperties
	 * afterwards for its Properties to match.
	 */
	public static void synch(FileTransferData setDataOnThis, FileTransferData getDataFrom)
	{
		try
		{
			// Each property sits in its own try so a getter or setter that throws skips only that
			// property and the rest still copy.
			setDataOnThis.setTargetRate(getDataFrom.getTargetRate());
		} catch (Exception e)
		{
		}
		synchIgnoreTargetRate(setDataOnThis, getDataFrom);
	}
	
	/**
	 * Copies settings one by one through the FileTransferData getters and setters, ignoring any
	 * exception per property. Not covered are target rate, blastRate, sessionCount, transferRate,
	 * client identifiers and strings, clientAgentID, clientName, transactionID, logLocation,
	 * logger, observer, incrementalSizeCheckOnly, the working directory and the server-override
	 * values.
	 */
	public static void synchIgnoreTargetRate(FileTransferData setDataOnThis, FileTransferData getDataFrom)
	{
		try
		{
			setDataOnThis.setAutoUnzip(getDataFrom.isAutoUnzip());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setAutoResume(getDataFrom.isAutoResume());
		} catch (Exception e)
		{
		}
		try
		{
			// The callback handler copied next is a shared reference, not a copy, so source and
			// target then notify the same handler.
			setDataOnThis.setBlockSize(getDataFrom.getBlockSize());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCallbackHandler(getDataFrom.getCallbackHandler());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setClientConnectKey(getDataFrom.getClientConnectKey());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCompFileFilter(getDataFrom.getCompFileFilter());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCompLevel(getDataFrom.getCompLevel());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCompMethod(getDataFrom.getCompMethod());
		} catch (Exception e)
		{
		}
		// setUseCompression runs later with the value from isUseCompression; for this class both
		// touch the same field, so the later call decides the final value.
		try
		{
			setDataOnThis.setCompressionEnabled(getDataFrom.isCompressionEnabled());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCompStrategy(getDataFrom.getCompStrategy());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCongCtrlStrategy(getDataFrom.getCongCtrlStrategy());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCongestionControlAggression(getDataFrom.getCongestionControlAggression());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setCongestionControlEnabled(getDataFrom.isCongestionControlEnabled());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setConnectTimeout(getDataFrom.getConnectTimeout());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setDebug(getDataFrom.isDebug());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setDeleteAfterTransfer(getDataFrom.isDeleteAfterTransfer());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setDowngradeModeOnReConnect(getDataFrom.isDowngradeModeOnReConnect());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setExtendedReadTimeout(getDataFrom.getExtendedReadTimeout());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setFileFilter(getDataFrom.getFileFilter());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setForceTCPmodeACKs(getDataFrom.isForceTCPmodeACKs());
		} catch (Exception e)
		{
		}
		try
		{
			// The single port goes first and the whole array afterwards. For a
			// TransferMechanismData target the array step replaces the array with a copy of the
			// source's, so the array decides the final ports. If either side has a null or empty
			// array the single-port step throws and is skipped.
			setDataOnThis.setIncomingDataPort(getDataFrom.getIncomingDataPort());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setIncomingDataPorts(getDataFrom.getIncomingDataPorts());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setIncrementalMode(getDataFrom.getIncrementalMode());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setLocalWorkingDirectory(getDataFrom.getLocalWorkingDirectory());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setMaintainLastModified(getDataFrom.isMaintainLastModified());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setMaintainPermissions(getDataFrom.isMaintainPermissions());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setMaxRetries(getDataFrom.getMaxRetries());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setMd5RateLimit(getDataFrom.getMd5RateLimit());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setMode(getDataFrom.getMode());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumBlockReaders(getDataFrom.getNumBlockReaders());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumBlockWriters(getDataFrom.getNumBlockWriters());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumFTPStreams(getDataFrom.getNumFTPStreams());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumPacketProcessors(getDataFrom.getNumPacketProcessors());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumReceiveSockets(getDataFrom.getNumReceiveSockets());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumSenderSockets(getDataFrom.getNumSenderSockets());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumSenderThreads(getDataFrom.getNumSenderThreads());
		} catch (Exception e)
		{
		}
		// On this class setNumThreads and getNumThreads use the same field as the sender-thread
		// pair just above, so this repeats that copy; other FileTransferData types may keep them
		// apart.
		try
		{
			setDataOnThis.setNumThreads(getDataFrom.getNumThreads());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setNumUDPSockets(getDataFrom.getNumUDPSockets());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setOptimizeBlockSize(getDataFrom.isOptimizeBlockSize());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setPacketQueueDepth(getDataFrom.getPacketQueueDepth());
		} catch (Exception e)
		{
		}
		// Packet size and, further down, unit size share one field on this class; the unit-size
		// copy runs last and sets the final value.
		try
		{
			setDataOnThis.setPacketSize(getDataFrom.getPacketSize());
		} catch (Exception e)
		{
		}
		try
		{
			// Credentials copy as plain strings, the password included.
			setDataOnThis.setPassword(getDataFrom.getPassword());
		} catch (Exception e)
		{
		}
		try
		{
			// Shares the source's PostTaskSentData object instead of copying it.
			setDataOnThis.setPostTaskSentData(getDataFrom.getPostTaskSentData());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setPostURL(getDataFrom.getPostURL());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setProgressiveTimeout(getDataFrom.getProgressiveTimeout());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setProgressiveTimeoutFilter(getDataFrom.getProgressiveTimeoutFilter());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setProgressiveTransfers(getDataFrom.isProgressiveTransfers());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setReadBufferSizeKB(getDataFrom.getReadBufferSizeKB());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setReadTimeout(getDataFrom.getReadTimeout());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setRemotePort(getDataFrom.getRemotePort());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setRemoteServer(getDataFrom.getRemoteServer());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setRenameExtension(getDataFrom.getRenameExtension());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setServerAgentID(getDataFrom.getServerAgentID());
		} catch (Exception e)
		{
		}
		try
		{
			// Uses the one-argument setServletLocation, so only the location moves; the target's
			// servlet session id and welcome message are left unchanged.
			setDataOnThis.setServletLocation(getDataFrom.getServletLocation());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setServletMultiplier(getDataFrom.getServletMultiplier());
		} catch (Exception e)
		{
		}
		try
		{
			// The session id is copied on its own because the location copy above does not carry
			// it.
			setDataOnThis.setSessionID(getDataFrom.getSessionID());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setShowConsoleLog(getDataFrom.isShowConsoleLog());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setStartRate(getDataFrom.getStartRate());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setTransferEmptyDirectories(getDataFrom.isTransferEmptyDirectories());
		} catch (Exception e)
		{
		}
		try
		{
			// Passes the source's temp mode with the flag, so the target's tempMode matches
			// instead of being reset to 0 by the one-argument setter.
			setDataOnThis.setTransferWithTempName(getDataFrom.isTransferWithTempName(), getDataFrom.getTempMode());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUnitSize(getDataFrom.getUnitSize());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUseCompression(getDataFrom.isUseCompression());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUseCongestionControl(getDataFrom.isUseCongestionControl());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUseIncremental(getDataFrom.isUseIncremental());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUsername(getDataFrom.getUsername());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUseSSL(getDataFrom.isUseSSL());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setVerifyIntegrity(getDataFrom.isVerifyIntegrity());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setVerifyMode(getDataFrom.getVerifyMode());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setWaitRetry(getDataFrom.getWaitRetry());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setWriteBufferSizeKB(getDataFrom.getWriteBufferSizeKB());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setWriteFileMode(getDataFrom.getWriteFileMode());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setZipFileSizeLimit(getDataFrom.getZipFileSizeLimit());
		} catch (Exception e)
		{
		}
		try
		{
			setDataOnThis.setUserRelativePriority(getDataFrom.getUserRelativePriority());
		} catch (Exception e)
		{
		}
	}

	/**
	 * Copies all synch settings onto the mechanism and then connects and logs in using the
	 * source's username and password. Any failure is logged and ends the remaining steps, and
	 * nothing is rethrown, so callers cannot tell from this method whether the connection came up.
	 */
	public static void synchAndConnect(FileTransferMechanism setDataOnThis, FileTransferData getDataFrom)
	{
		synch(setDataOnThis, getDataFrom);
		try
		{
			// Order matters: initialization before connect, and connect before login. An exception
			// in an earlier step means the later ones do not run.
			setDataOnThis.initializeNoUserLogs();
			setDataOnThis.connect();
			setDataOnThis.login(getDataFrom.getUsername(), getDataFrom.getPassword());
		} catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Runs cd even if connecting or login failed, because synchAndConnect swallows its errors; a
	 * failing cd is logged in the same way.
	 */
	public static void synchConnectAndCD(FileTransferMechanism setDataOnThis, FileTransferData getDataFrom)
	{
		synchAndConnect(setDataOnThis, getDataFrom);
		try
		{
			// Moves the mechanism to the source's working directory; for a TransferMechanismData
			// source that is the stored value from cd, which starts as an empty string.
			setDataOnThis.cd(getDataFrom.pwd());
		} catch (Exception e)
		{
			ErrorLogger.log(e);
		}
	}

	/**
	 * Rebuilds every persisted field from the Properties. Keys that are missing take the literal
	 * passed here, which for some fields is not the initializer: BlockSize, CongCtrlStrategy,
	 * ConnectTimeout, thread and socket counts, PacketSize and WaitRetry fall to 0,
	 * clientSubIdentifier to 0, OptimizeBlockSize to false and LocalWorkingDirectory to "".
	 * RemotePort 21, TargetRate 100000, AutoUnzip true, clientIdentifier 7 and
	 * UserRelativePriority 5 match their initializers.
	 */
	public void loadFromProperties()
	{
		// The port array and the three helper objects are replaced with new ones read from this
		// same Properties instance, so earlier references to them no longer reflect this object.
		incomingDataPorts = loadIncomingDataPorts();
		compressionData = ArchiveSettings.loadFromProperties(this);
		postTaskSentData = PostTaskSentData.loadFromProperties(this);
		fileFilter = FileCatalystFileFilter.loadFromProperties(this);
		autoResume = getVal("AutoResume", false);
		autoZip = getVal("AutoZip", false);
		autoUnzip = getVal("AutoUnzip", true);
		congestionControlEnabled = getVal("CongestionControlEnabled", false);
		currentStateConnected = getVal("CurrentStateConnected", false);
		debug = getVal("Debug", false);
		deleteAfterTransfer = getVal("DeleteAfterTransfer", false);
		downgradeModeOnReConnect = getVal("DowngradeModeOnReConnect", false);
		forceTCPmodeACKs = getVal("ForceTCPmodeACKs", false);
		maintainLastModified = getVal("MaintainLastModified", false);
		maintainPermissions = getVal("MaintainPermissions", false);
		transferEmptyDirectories = getVal("TransferEmptyDirectories", false);
		showConsoleLog = getVal("ShowConsoleLog", false);
		transferWithTempName = getVal("TransferWithTempName", false);
		useCompression = getVal("UseCompression", false);
		useCongestionControl = getVal("UseCongestionControl", false);
		useIncremental = getVal("UseIncremental", false);
		useSSL = getVal("UseSSL", false);
		verifyIntegrity = getVal("VerifyIntegrity", false);
		optimizeBlockSize = getVal("OptimizeBlockSize", false);
		progressiveTransfers = getVal("ProgressiveTransfers", false);
		renameExtension = getVal("RenameExtension", false);

		blastRate = getVal("BlastRate", 0);
		blockSize = getVal("BlockSize", 0);
		clientIdentifier = getVal("clientIdentifier", 7);
		clientSubIdentifier = getVal("clientSubIdentifier", 0);
		congCtrlStrategy = getVal("CongCtrlStrategy", 0);
		congestionControlAggression = getVal("CongestionControlAggression", 0);
		connectTimeout = getVal("ConnectTimeout", 0);
		extendedReadTimeout = getVal("ExtendedReadTimeout", 0);
		incrementalMode = getVal("IncrementalMode", 0);
		maxRetries = getVal("MaxRetries", 0);

		// Read by hand rather than with getVal so that a missing key becomes -1; a present value
		// is converted to Integer through PathUtils.
		String md5RateString = this.getProperty("Md5RateLimit");
		if (md5RateString != null)
			md5RateLimit = PathUtils.convert(md5RateString, Integer.class);
		else
			md5RateLimit = -1;

		mode = getVal("Mode", 0);
		numBlockReaders = getVal("NumBlockReaders", 0);
		numBlockWriters = getVal("NumBlockWriters", 0);
		numFTPStreams = getVal("NumFTPStreams", 0);
		numPacketProcessors = getVal("NumPacketProcessors", 0);
		numReceiveSockets = getVal("NumReceiveSockets", 0);
		numSenderSockets = getVal("NumSenderSockets", 0);
		numSenderThreads = getVal("NumSenderThreads", 0);
		packetQueueDepth = getVal("PacketQueueDepth", 0);
		packetSize = getVal("PacketSize", 0);
		progressiveTimeout = getVal("ProgressiveTimeout", 0);
		readBufferSizeKB = getVal("ReadBufferSizeKB", 0);
		readTimeout = getVal("ReadTimeout", 0);
		remotePort = getVal("RemotePort", 21);
		servletMultiplier = getVal("ServletMultiplier", 0);
		sessionCount = getVal("SessionCount", 0);
		startRate = getVal("StartRate", 0);
		targetRate = getVal("TargetRate", 100000);
		tempMode = getVal("TempMode", 0);
		transferRate = getVal("TransferRate", 0);
		verifyMode = getVal("VerifyMode", 0);
		writeBufferSizeKB = getVal("WriteBufferSizeKB", 0);

		clientAgentID = getVal("clientAgentID", "NULL");
		clientConnectKey = getVal("ClientConnectKey", "");
		clientString = getVal("clientString", "");
		compFileFilter = getVal("CompFileFilter", "");
		// The client name is stored under the hotFolderName key; saveToProperties uses the same
		// key.
		clientName = getVal("hotFolderName", "");
		localWorkingDirectory = getVal("LocalWorkingDirectory", "");
		logLocation = getVal("LogLocation", "");
		// Goes through getStringProperty, which falls back to an empty string when the key is
		// missing.
		password = getStringProperty("Password");
		username = getVal("Username", "");
		postURL = getVal("PostURL", "");
		progressiveTimeoutFilter = getVal("ProgressiveTimeoutFilter", "");
		remoteServer = getVal("RemoteServer", "");
		serverAgentID = getVal("ServerAgentID", "");

		// Writes into the existing servletLocationData object; the session id falls back to the
		// unset marker rather than "".
		servletLocationData.servletLocation = getVal("servletLocation", "");
		servletLocationData.servletSessionID = getVal("servletSessionID", "");
		servletLocationData.welcomeMessage = getVal("welcomeMessage", "");
		servletLocationData.sessionID = getVal("sessionID", unsetSessionId);

		transactionID = getVal("transactionID", "");
		writeFileMode = getVal("WriteFileMode", "");

		waitRetry = getVal("WaitRetry", 0L);
		zipFileSizeLimit = getVal("ZipFileSizeLimit", Long.MAX_VALUE);
		
		userRelativePriority=getVal("UserRelativePriority", 5);
	}

	/**
	 * Writes the current fields into the Properties under the same keys that loadFromProperties
	 * reads. Null strings are written as "" (sessionID as the unset marker) because a Properties
	 * table cannot hold null values. The compression, post-task and file-filter helpers add their
	 * own keys to this same Properties.
	 */
	public void saveToProperties()
	{
		setVal("RemoteServer", remoteServer == null ? "" : remoteServer);
		setVal("RemotePort", remotePort);
		setVal("Username", username == null ? "" : username);
		savePassword();
		// Writes the port array as one colon-joined string; a null array leaves any earlier
		// IncomingDataPorts entry in place.
		saveIncomingDataPorts();
		
		// Each helper is written only when present, so a null helper leaves its earlier keys, if
		// any, untouched.
		if(compressionData!=null)compressionData.saveToProperties(this);
		if(postTaskSentData!=null)postTaskSentData.saveToProperties(this);
		if(fileFilter!=null)fileFilter.saveToProperties(this);
		setVal("AutoResume", autoResume);
		setVal("AutoZip", autoZip);
		setVal("AutoUnzip", autoUnzip);
		setVal("CongestionControlEnabled", congestionControlEnabled);
		setVal("CurrentStateConnected", currentStateConnected);
		setVal("Debug", debug);
		setVal("DeleteAfterTransfer", deleteAfterTransfer);
		setVal("DowngradeModeOnReConnect", downgradeModeOnReConnect);
		setVal("ForceTCPmodeACKs", forceTCPmodeACKs);
		setVal("MaintainLastModified", maintainLastModified);
		setVal("MaintainPermissions", maintainPermissions);
		setVal("TransferEmptyDirectories", transferEmptyDirectories);
		setVal("ShowConsoleLog", showConsoleLog);
		setVal("TransferWithTempName", transferWithTempName);

		setVal("UseCompression", useCompression);
		setVal("UseCongestionControl", useCongestionControl);
		setVal("UseIncremental", useIncremental);
		setVal("UseSSL", useSSL);
		setVal("VerifyIntegrity", verifyIntegrity);
		setVal("OptimizeBlockSize", optimizeBlockSize);
		setVal("ProgressiveTransfers", progressiveTransfers);
		setVal("RenameExtension", renameExtension);

		setVal("BlastRate", blastRate);
		setVal("BlockSize", blockSize);
		setVal("clientIdentifier", clientIdentifier);
		setVal("clientSubIdentifier", clientSubIdentifier);
		setVal("CongCtrlStrategy", congCtrlStrategy);
		setVal("CongestionControlAggression", congestionControlAggression);
		setVal("ConnectTimeout", connectTimeout);
		setVal("ExtendedReadTimeout", extendedReadTimeout);
		setVal("IncrementalMode", incrementalMode);
		setVal("MaxRetries", maxRetries);
		setVal("Md5RateLimit", md5RateLimit);
		setVal("Mode", mode);
		setVal("NumBlockReaders", numBlockReaders);
		setVal("NumBlockWriters", numBlockWriters);
		setVal("NumFTPStreams", numFTPStreams);
		setVal("NumPacketProcessors", numPacketProcessors);
		setVal("NumReceiveSockets", numReceiveSockets);
		setVal("NumSenderSockets", numSenderSockets);
		setVal("NumSenderThreads", numSenderThreads);
		setVal("PacketQueueDepth", packetQueueDepth);
		setVal("PacketSize", packetSize);
		setVal("ProgressiveTimeout", progressiveTimeout);
		setVal("ReadBufferSizeKB", readBufferSizeKB);
		setVal("ReadTimeout", readTimeout);
		setVal("ServletMultiplier", servletMultiplier);
		setVal("SessionCount", sessionCount);
		setVal("StartRate", startRate);
		setVal("TargetRate", targetRate);
		setVal("TempMode", tempMode);
		setVal("TransferRate", transferRate);
		setVal("VerifyMode", verifyMode);
		setVal("WriteBufferSizeKB", writeBufferSizeKB);

		setVal("clientAgentID", clientAgentID == null ? "" : clientAgentID);
		setVal("ClientConnectKey", clientConnectKey == null ? "" : clientConnectKey);
		setVal("clientString", clientString == null ? "" : clientString);
		setVal("CompFileFilter", compFileFilter == null ? "" : compFileFilter);
		setVal("hotFolderName", clientName == null ? "" : clientName);
		setVal("LocalWorkingDirectory", localWorkingDirectory == null ? "" : localWorkingDirectory);
		setVal("LogLocation", logLocation == null ? "" : logLocation);

		setVal("PostURL", postURL == null ? "" : postURL);
		setVal("ProgressiveTimeoutFilter", progressiveTimeoutFilter == null ? "" : progressiveTimeoutFilter);

		setVal("ServerAgentID", serverAgentID == null ? "" : serverAgentID);
		setVal("servletLocation", servletLocationData.servletLocation == null ? "" : servletLocationData.servletLocation);
		setVal("servletSessionID", servletLocationData.servletSessionID == null ? "" : servletLocationData.servletSessionID);
		setVal("welcomeMessage", servletLocationData.welcomeMessage == null ? "" : servletLocationData.welcomeMessage);
		setVal("sessionID", servletLocationData.sessionID == null ? unsetSessionId : servletLocationData.sessionID);

		setVal("transactionID", transactionID == null ? "" : transactionID);
		setVal("WriteFileMode", writeFileMode);

		setVal("WaitRetry", waitRetry);
		setVal("ZipFileSizeLimit", zipFileSizeLimit);
		setVal("UserRelativePriority", userRelativePriority);
	}

	/**
	 * Replaces both views from a properties file: the table is cleared first so keys from an
	 * earlier load cannot survive, then the file is parsed and the fields are rebuilt. The channel
	 * is closed when the try ends, even on failure.
	 */
	public void loadFromFile(Path file) throws IOException
	{
		try (SeekableByteChannel bc = Files.newByteChannel(file, StandardOpenOption.READ))
		{
			clear();
			load(Channels.newInputStream(bc));
			loadFromProperties();
		} catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Writes the current fields to a properties file, with Transfer Data as the header comment.
	 */
	public void saveToFile(Path file) throws IOException
	{
		try
		{
			// WRITE without CREATE fails on a missing file, so the file is created first when
			// needed.
			if (!Files.exists(file))
				Files.createFile(file);

			// Refreshes the Properties from the fields right before storing, so setter changes
			// made since the last save are included.
			saveToProperties();
			// TRUNCATE_EXISTING drops the old contents; without it a shorter new text would leave
			// old bytes at the end of the file.
			try (SeekableByteChannel bc = Files.newByteChannel(file, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING))
			{
				store(Channels.newOutputStream(bc), "Transfer Data");
			}
		} catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Stores the password under the Password key as given, with null written as an empty string.
	 */
	private void savePassword()
	{
		setVal("Password", password == null ? "" : password);
	}

	/**
	 * Shorthand for a string lookup that falls back to "" when the key is missing.
	 */
	private String getStringProperty(String name)
	{
		return getVal(name, "");
	}

	// Ports are stored as a colon-separated list
	private int[] loadIncomingDataPorts()
	{
		// Example: "8000:8001" yields {8000, 8001}, and a single "8000" yields {8000}. With no key
		// the result is the one-slot array {0}.
		String portsString = this.getProperty("IncomingDataPorts");

		int[] ports = new int[1];
		if (portsString != null)
		{
			String[] portGroup = portsString.split(":");
			ports = new int[portGroup.length];

			for (int i = 0; i < portGroup.length; i++)
				ports[i] = PathUtils.convert(portGroup[i], Integer.class);
		}

		return ports;
	}

	/**
	 * Example: {8000, 8001} is written as "8000:8001", with a colon only between entries, so
	 * loadIncomingDataPorts splits it back into the same array.
	 */
	private void saveIncomingDataPorts()
	{
		if (incomingDataPorts != null)
		{
			StringBuilder portBuilder = new StringBuilder();
			for (int i = 0; i < incomingDataPorts.length; i++)
			{
				portBuilder.append(incomingDataPorts[i]);
				if (i < incomingDataPorts.length - 1)
					portBuilder.append(":");
			}

			setVal("IncomingDataPorts", portBuilder.toString());
		}
	}

	/**
	 * The flag reflects only whether dir is non-null, and cd runs in both cases, so a null dir
	 * also sets the stored working directory to null.
	 */
	public void initializeWorkingDirectory(String dir)
	{
		workingDirectoryInitialized = dir != null;
		try
		{
			this.cd(dir);
		} catch (IOException e)
		{
		}
	}

	public boolean isWorkingDirectoryInitialized()
	{
		return workingDirectoryInitialized;
	}

	/**
	 * Parses the file into a temporary instance and copies its settings into data through synch.
	 * When data is itself a TransferMechanismData its Properties are refreshed afterwards, so its
	 * two views agree.
	 */
	public static void importFile(Path dataSetFile, FileTransferData data) throws IOException
	{
		TransferMechanismData dataSet = new TransferMechanismData();
		dataSet.loadFromFile(dataSetFile);
		synch(data, dataSet);

		if (data instanceof TransferMechanismData)
			((TransferMechanismData) data).saveToProperties();
	}

	/**
	 * Same as importFile but reads from a Properties table; the temporary instance loads its
	 * fields from that table in its constructor.
	 */
	public static void importProperties(Properties properties, FileTransferData data) throws IOException
	{
		synch(data, new TransferMechanismData(properties));

		if (data instanceof TransferMechanismData)
			((TransferMechanismData) data).saveToProperties();
	}

	/**
	 * Always starts from a new, empty file: any existing one is deleted and a new one created. The
	 * settings go through a temporary instance filled by synch, so only what synch copies is
	 * written.
	 */
	public static void exportFile(Path dataSetFile, FileTransferData data) throws IOException
	{
		Files.deleteIfExists(dataSetFile);
		Files.createFile(dataSetFile);

		TransferMechanismData dataSet = new TransferMechanismData();
		TransferMechanismData.synch(dataSet, data);
		dataSet.saveToProperties();
		dataSet.saveToFile(dataSetFile);
	}

	/**
	 * Returns the temporary instance itself as the Properties, so its entries reflect data at call
	 * time and do not follow later changes to data.
	 */
	public static Properties exportProperties(FileTransferData data) throws IOException
	{
		TransferMechanismData dataSet = new TransferMechanismData();
		TransferMechanismData.synch(dataSet, data);
		dataSet.saveToProperties();

		return dataSet;
	}

}
