/*
 * Runs a pool of transfer clients behind the single FileTransferMechanism interface: almost every
 * command and getter is passed to a swappable MultiClientState, and transfers become TransferJob
 * objects that a job queue hands to one worker per pooled client. Most setters store the value in
 * transferData and then pass it to the current state, while a few keep it only in transferData or
 * the job queue. A pushed job is tracked, pre-processed and queued; workers take it through
 * takeNextJob and runJob, and onTransferStarted and handleJobCompletion move clients between the
 * idle and active sets, run post-processors, requeue failures within the retry limit and fire
 * success or failure events. One shared MultiClientTransferHook gathers every client's hook and is
 * what push calls return. Workers exist only between startClients and stopClients, and finish or
 * close tears down the scheduler, listeners, processors, workers and side clients, after which
 * events can no longer be fired.
 */
package unlimited.fc.client.api.multiclient;

import com.google.common.collect.HashBiMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;

import unlimited.core.util.EventSupport;
import unlimited.core.util.PathUtils;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.tuple.Pair;
import unlimited.core.util.tuple.Quad;
import unlimited.core.util.tuple.ReportRecord;
import unlimited.core.util.weblink.Weblink;
import unlimited.core.util.weblink.WeblinkOptions;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.common.NamedThreadPoolExecutor;
import unlimited.fc.config.ServerConfigList;
import unlimited.fc.files.filter.modes.FilterModes;
import unlimited.fc.report.DataReportWriter;
import unlimited.fc.report.ReportData;
import unlimited.fc.report.ReportException;
import unlimited.fc.report.ReportWriter;
import unlimited.fc.report.TransferReport;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferData;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.HandlerData;
import unlimited.fc.client.api.PostTaskSentData;
import unlimited.fc.client.api.SnapShotHook;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.TransferMechanismData;
import unlimited.fc.client.api.UserPermissionsContainer;
import unlimited.fc.client.api.multiclient.callback.CallbackHandlerWrapper;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.pool.ReadOnlyClient;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.processor.PreProcessor;
import unlimited.fc.client.api.multiclient.processor.ProcessEventDispatch;
import unlimited.fc.client.api.multiclient.processor.ProcessManager;
import unlimited.fc.client.api.multiclient.processor.data.ProcessorData;
import unlimited.fc.client.api.multiclient.processor.info.ProcessorInfoCollector;
import unlimited.fc.client.api.multiclient.support.JobTracker;
import unlimited.fc.client.api.multiclient.support.PostTaskSentListener;
import unlimited.fc.client.api.multiclient.transferJob.JobQueue;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJobUtil;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.com.FCException;

/**
 * <p>
 * A Super client which contains a pool of regular FileCatalyst clients on which
 * to run simultaneous transfers of jobs.
 * </p>
 * <ul>
 * <li>Set client parameters to your desired configuration via setter methods.</li>
 * <li>Start the clients by invoking {@link #start()}</li>
 * <li>Push TransferJobs on to the pool.  The clients in the pool are modified according to the configuration of the
 * super client and take the jobs and return the hooks for each of them.</li>
 * <li>Clean up by invoking {@link #finish()}</li>
 * </ul>
 * 
 *
 */
public class MultiClientManager implements FileTransferMechanism
{
	final Object managerLock = new Object();
	/**
	 * Marker held by the public sessionID field; the session id reported by getSessionID is kept
	 * in transferData and is assigned by initSessionID during construction.
	 */
	private static final String UNSET_SESSION_ID = "UNSET_MULTICLIENT_SESSION_ID";
	public String sessionID = UNSET_SESSION_ID;
	/**
	 * Read once when the class loads; it scales getStreamBatchSize, so with 4 processors each
	 * streaming period reserves 80000 queue slots.
	 */
	public static final int numOfProcessors = MultiClientManagerSystemProperties.getNumOfProcessors();
	/**
	 * Settings store for the pool: setters write here before telling the state, finishSetup fills
	 * it from client 0, and getTransferData hands out a clone of it.
	 */
	protected TransferMechanismData transferData = new TransferMechanismData();
	/**
	 * Shared by every manager in the JVM and guarded by sessionCounterLock; the first instance
	 * gets 1, the next 2, so session ids differ in their count even if two nanoTime readings
	 * match.
	 */
	private static int sessionCounter = 1;
	private static Object sessionCounterLock = new Object();
	
	/**
	 * Reads the counter and increments it inside one lock, so two threads building managers at the
	 * same moment cannot receive the same number.
	 */
	private static int nextSessionNumber()
	{
		int sessionNumber = 0;
		synchronized (sessionCounterLock) 
		{
			sessionNumber = sessionCounter;
			sessionCounter++;
		}
		return sessionNumber;
	}
	
	/**
	 * Called from a field initializer, so it depends on eventSupport being declared and
	 * initialized above it; the listener is registered before the constructor body runs and later
	 * follows setMaintainLastModified.
	 */
	private final MaintainFolderModTimeListener createFolderModTimeListener()
	{
		MaintainFolderModTimeListener maintainFolderModTimeListener = new MaintainFolderModTimeListener(this);
		addMultiClientListener(maintainFolderModTimeListener);
		return maintainFolderModTimeListener;
	}
	
	/**
	 * Runs the periodic target-rate task of startRateUpdater and the one-off task of
	 * requestUpdateServerOverrides; shutdownResources shuts it down, after which
	 * requestUpdateServerOverrides submits nothing.
	 */
	ScheduledThreadPoolExecutor scheduler = new NamedThreadPoolExecutor(1);
	/**
	 * Handle of the rate-updater task; cancelPolling cancels it without interrupting a run in
	 * progress and clears it, and startRateUpdater replaces it.
	 */
	private ScheduledFuture<?> pollingTask;  
	/**
	 * Carries every MultiClientEvent; it must be initialized before the listener fields below
	 * because their initializers register with it. shutdownResources sets it to null, so events
	 * and listener registration fail after finish.
	 */
	private EventSupport eventSupport = new EventSupport(this);
	/**
	 * Receives nearly every public call; within this class it is replaced only in setState.
	 */
	private MultiClientState currentState = MultiClientState.getInitialState(this);
	/**
	 * Maps pool position to client and back; the constructor replaces this empty map with the
	 * factory's map, and startClients looks clients up by index, so the keys must run from 0 to
	 * size minus 1.
	 */
	protected HashBiMap<Integer, FileTransferMechanism> clientsByID = HashBiMap.create();
	/**
	 * Together with idleClients this splits the pool while workers run: markClientActive and
	 * markClientIdle move a client between the two sets under clientSetLock, and startClients
	 * first puts every client in the idle set.
	 */
	private HashSet<FileTransferMechanism> activeClients = new HashSet<FileTransferMechanism>();
	private HashSet<FileTransferMechanism> idleClients = new HashSet<FileTransferMechanism>();
	/**
	 * Subscribed to eventSupport during field initialization, so it sees every event from the
	 * first one fired.
	 */
	protected MultiClientListenerAdapter.LoggerListener loggerListener = createLoggerListener();
	final MaintainFolderModTimeListener folderModTimeListener = createFolderModTimeListener();
	/**
	 * When true, writeReport also appends a ReportRecord for each finished job to the report
	 * writer and flushes it when ready.
	 */
	private boolean runningIntegrationTest = false;

	/**
	 * Creates the logging listener and subscribes it before any other listener field is built.
	 */
	private MultiClientListenerAdapter.LoggerListener createLoggerListener() {
		MultiClientListenerAdapter.LoggerListener listener = new MultiClientListenerAdapter.LoggerListener();
		eventSupport.addPropertyChangeListener(listener);
		return listener;
		
	}

	/**
	 * Built after eventSupport because initStateListener registers it; registerStateSignal and
	 * deRegisterStateSignal add and remove signals on this listener.
	 */
	protected StateSignal.StateListener stateListener  = initStateListener();
	/**
	 * Runs pre- and post-processors around jobs; pushJob, handleJobCompletion, cancelTransfers and
	 * shutdownResources all call into it.
	 */
	protected ProcessManager processManager = new ProcessManager(this);
	/**
	 * Built after processManager, which it is given; getActivePreProcessorInfo and getHandlerData
	 * read processor status through it.
	 */
	private ProcessorInfoCollector processorInfoCollector = new ProcessorInfoCollector(this,processManager);
	
	
	/**
	 * Guards idleClients and activeClients; the copy methods clone under it so callers can iterate
	 * without holding the lock.
	 */
	protected Object clientSetLock = new Object();

	/**
	 * The single aggregate hook for the pool: it holds each client's active hook by client id,
	 * moves finished ones to completed, and is what pushJob and handleJobPush return.
	 */
	private MultiClientTransferHook transferHook = new MultiClientTransferHook(this);
	
	
	/**
	 * Null until startClients and again after stopClients; clientsCanStillTransfer,
	 * resetPooledClientIfNeeded and runSanityOnLostClients use it directly, so call them only
	 * while a pool exists.
	 */
	private FCClientWorkerPool workerPool = null;
	/**
	 * Created during field initialization through the overridable createJobQueue, so an override
	 * runs before any subclass field has been assigned.
	 */
	private JobQueue jobQueue = createJobQueue();
	
	/**
	 * Cache shared by all clients in the pool.
	 */
	private CachedWork fileCache;
	
	/**
	 * Archive settings for automatic zipping; createJobQueue assigns it and passes it to the
	 * queue, and setAutoArchivingSpecificCompressionData changes it in place.
	 */
	protected ArchiveSettings compressionData;
	/**
	 * Serializes the requeue in returnJobToQueue with the completion check in onJobComplete, so
	 * putting a job back and deciding the transfer is over do not interleave.
	 */
	private Object jobPushLock = new Object();
	/**
	 * Open streamers added through addStream; while any remain, workRemaining reports work and
	 * finishJobForClient does not declare the transfer complete. cancelTransfers closes and clears
	 * them.
	 */
	private HashSet<Streamer<?>> streams = new HashSet<Streamer<?>>();
	
	/**
	 * Guards the lazy creation of reportWriter in ensureReportWriter.
	 */
	protected Object reportLock = new Object();
	/**
	 * At most one speed-test client is held; prepareSpeedTest closes the old one before each test,
	 * and stopSpeedTesting or shutdownResources close the last one.
	 */
	private FileTransferMechanism speedTestClient = null;
	/**
	 * Optional; when set, writeReport passes each client's server report to it.
	 */
	private DataReportWriter dataReportWriter;
	
	/**
	 * Created and started once by ensureMultiHook during setup and closed in shutdownResources;
	 * getHandlerData looks up per-client hooks in it.
	 */
	private ThreadSafeMultiHook multiHook;
	/**
	 * Retry ceiling per job: canRetryJob allows another attempt only while the job's retry count
	 * is below it, so with 3 a job already retried 3 times is not retried again.
	 */
	int maxWorkQueueRePush =MultiClientManagerSystemProperties.getRedundancyLevel();
	/**
	 * Passed to job.retried, combined with whether the failed attempt moved any bytes, whenever a
	 * job is allowed another attempt.
	 */
	final boolean redundancyWithDeltas = MultiClientManagerSystemProperties.isRedundancyWithDeltas();
	/**
	 * When set, finishSetup attaches printing listeners for manager events and processor events.
	 */
	final private boolean printEvents = MultiClientManagerSystemProperties.isPrintEvents();
	/**
	 * Added at most once, by ensurePostTaskListener, the first time post-task data is set.
	 */
	PostTaskSentListener postTaskSentListener = null;

	/**
	 * True only after setMode(2); isAutoMode reports it.
	 */
	private boolean autoMode = false;

	/**
	 * Created lazily by ensureReportWriter and left null if creation throws; getReport returns
	 * null in that case.
	 */
	private ReportWriter reportWriter;
	

	/**
	 * Public but called from a field initializer, so it runs before the constructor body and after
	 * eventSupport exists; the listener it returns is the one StateSignals are registered on.
	 */
	public StateSignal.StateListener initStateListener() {
		StateSignal.StateListener listener = new StateSignal.StateListener();
		addMultiClientListener(listener);
		return listener;
	}


	public void registerStateSignal(StateSignal statesignal){
		stateListener.registerStateSignal(statesignal);
	}
	
	public void deRegisterStateSignal(StateSignal statesignal){
		stateListener.deRegisterStateSignal(statesignal);
	}

	public TransferMechanismData getData()
	{
		return transferData;
	}
	
	/**
	 * Runs while fields are being initialized: it puts fresh ArchiveSettings on both transferData
	 * and the compressionData field, adds an observer that turns each queue notification, whose
	 * argument must be a TransferJob, into a TransferJobAddedToJobQueueEvent, then configures the
	 * queue with both settings objects.
	 */
	protected JobQueue createJobQueue()
	{
		getData().setCompressionData(new ArchiveSettings());
		compressionData = new ArchiveSettings();
		JobQueue jobQueue = new JobQueue();
		jobQueue.addObserver(new Observer(){

			@Override
			public void update(Observable o, Object arg) {
				TransferJob job = (TransferJob)arg;
				fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobAddedToJobQueueEvent(MultiClientManager.this, job));			
			}});
		jobQueue.configure(compressionData, getData().getCompressionData());
		return jobQueue;
	}

	/**
	 * Creates and starts the multi hook only on the first call, so a repeated call does not start
	 * a second one.
	 */
	protected void ensureMultiHook()
	{
		if(null == multiHook)
		{
			multiHook = new ThreadSafeMultiHook(this);
			multiHook.start();
		}
	}

	/**
	 * Copies the given settings into the existing compressionData object instead of replacing the
	 * field, so the object createJobQueue passed to jobQueue.configure is the one that changes.
	 */
	public void setAutoArchivingSpecificCompressionData(ArchiveSettings compressionData)
	{
		this.compressionData.update(compressionData);
	}



	/**
	 * Tears down in a fixed order under the jobTracker lock, which removeActiveJob also takes: the
	 * scheduler first so no rate update runs during teardown, then the multi hook, events,
	 * processors, workers and the side clients. Each step has its own try so one failure does not
	 * skip the rest; only a scheduler failure is logged.
	 */
	protected void shutdownResources()
	{
		synchronized ( jobTracker) {
			try
			{
				scheduler.shutdown();
			
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			try
			{
				if(null != multiHook){
					multiHook.close();
				}
			} catch (Exception e) {
			}
			try
			{
				eventSupport.dispose();
				// Cleared so the event support cannot be reused; a later fireEvent or listener
				// registration throws NullPointerException, as the comment on finish warns.
				eventSupport = null;
			} catch (Exception e) {
			}
			try
			{
				processManager.shutdown(true);
			} catch (Exception e) {
			}
			try{
				stopClients();	
			} catch (Exception e) {
			}
			
			
			if(null != speedTestClient){
				try
				{
					speedTestClient.close();
				} catch (Exception e) {
				}
			}
			
			if(null != sessionClient){
				try
				{
					sessionClient.superClose();
				} catch (Exception e) {
				}
			}
			
		}
	}


	/**
	 * Subscribes the listener to every event the manager fires, including state-machine and job
	 * events.
	 */
	public void addMultiClientListener(MultiClientListenerAdapter listener)
	{
		eventSupport.addPropertyChangeListener(listener);
	}
	

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		eventSupport.removePropertyChangeListener(listener);
	}

	
	/**
	 * Every job, queue and state event passes through here to the listeners on eventSupport.
	 */
	protected void fireEvent(PropertyChangeEvent event)
	{
		eventSupport.firePropertyChange(event);
	}

	/**
	 * Side client for session-level work: it shares client 0's logger, is what getMechanism
	 * returns when a single connection is maintained, resolves paths in refreshMaster and is
	 * disconnected by nullClients.
	 */
	private final SessionClient sessionClient;

	/**
	 * This constructor creates a default port 21 connection to the MultiClient.
	 * @param numberOfClients number of clients in the pool
	 */
	public MultiClientManager(String remoteHost, int numberOfClients)
	{
		this(remoteHost,21,new ClientFactory.FCClientFactory(numberOfClients));
		
	}
	
	/**
	 * This constructor allows you to create a connection to the MultiClient on the specified port.
	 * @param remoteHost remote host of the pool
	 * @param port port to use
	 * @param numberOfClients number of client to use in the pool
	 */
	public MultiClientManager(String remoteHost, int port,int numberOfClients)
	{
		this(remoteHost,port,new ClientFactory.FCClientFactory(numberOfClients));
	}
	
	protected MultiClientManager(String remoteHost, ClientFactory clientFactory)
	{
		this(remoteHost, 21, clientFactory);
		
	}

	/**
	 * Requires the factory's map to hold client 0: its logger, created if it has none, becomes the
	 * shared logger of the session client and transferData, and finishSetup then copies client 0's
	 * settings into transferData.
	 */
	protected MultiClientManager(String remoteHost, int port, ClientFactory clientFactory)
	{
		clientsByID = clientFactory.get(remoteHost, port);
		sessionClient  = new SessionClient(remoteHost, port,this);
		/*
		 * Use the logger of client 0, creating one for it if it has none.
		 */
		ClientLogger logger =  clientsByID.get(0).getLogger();
		if( null == logger)
		{
			logger = new ClientLogger();
			clientsByID.get(0).setLogger(logger);
		}
		sessionClient.setLogger(logger);
		getData().setLogger(logger);	
		finishSetup();
	}


	/**
	 * Runs once the pool and logger exist: copies client 0's settings into transferData, lets the
	 * initial state adjust the starting target rate, assigns a session id, starts the multi hook
	 * and registers the handlers that report transfer start and finish.
	 */
	protected void finishSetup()
	{
		// The two checks read the same flag, so either both printers are attached or neither.
		if(printEvents) {
			addMultiClientListener(MultiClientListenerAdapter.getPrinter());
		}
		if(printEvents) {
			processManager.addProcessEventListener(ProcessEventDispatch.ProcessEventListener.getPrinter());
		}
		TransferMechanismData.synch(transferData,clientsByID.get(0));

		MultiClientState.normalizeInitialTargetRate(this,clientsByID.get(0),transferData);
		initSessionID();
		ensureMultiHook();
		registerStateHandlers();
	}

	
	/**
	 * Synchronized on the instance, the same monitor the synchronized download and upload methods
	 * hold, so a thread outside those methods waits here while one of them runs; inside them the
	 * call simply reenters.
	 */
	public synchronized MultiClientState getCurrentState(){
		return currentState;
	}
	
	@Override
	public boolean isCurrentStateConnected()
	{
		return currentState.connected();
	}
	
	/**
	 * The new state gets this manager as parent before it is installed. A BadState is not
	 * installed itself; the state returned by its handleBadState is. The event carries the old and
	 * installed states and is fired after the block, so setState itself does not hold the monitor
	 * while listeners run.
	 */
	protected void setState(MultiClientState state){
		state.parent = this;
		MultiClientState oldState; 
		synchronized (this) 
		{
			oldState = getCurrentState();
			if(state instanceof BadState)
			{
				BadState badState = (BadState)state;
				currentState = badState.handleBadState();
			}
			else
			{
				currentState  = state;
			}
		}
		fireEvent(new MultiClientEvent.StateMachineEvent(this, oldState, currentState));
	}

	@Override
	public void initialize() {
		getCurrentState().initialize();
	}

	@Override
	public void initializeNoUserLogs() {
		getCurrentState().initializeNoUserLogs();
	}
	/**
	 * Return a list of ID for the currently active clients
	 * @return List of active client ids
	 */
	public List<Integer> getActiveClientIDs()
	{
		// Works on a copy of the active set, so the ids reflect one moment; their order follows
		// the copy's hash order, not the client ids.
		ArrayList<Integer> activeIDs  = new ArrayList<Integer>();
		for(FileTransferMechanism activeClient: getActiveClientsCopy())
		{
			activeIDs.add(clientsByID.inverse().get(activeClient));
		}
		return activeIDs;
	}
	
	/**
	 * Return a list of ids of idle clients in the pool
	 * @return list of idle client ids 
	 */
	public List<Integer> getIdleClientIDs()
	{
		ArrayList<Integer> idleIDs = new ArrayList<Integer>();
		for(FileTransferMechanism idleClient : getIdleClients())
		{
			idleIDs.add(clientsByID.inverse().get(idleClient));
		}
		return idleIDs;
	}

	protected HashSet<FileTransferMechanism> getIdleClients()
	{
		HashSet<FileTransferMechanism> clientsClone = null;
		synchronized (clientSetLock)
		{
			// Shallow clone taken under clientSetLock, so callers can iterate it while workers
			// keep moving clients between sets.
			clientsClone  = (HashSet<FileTransferMechanism>)idleClients.clone();
		}
		return clientsClone;
	}

	/**
	 * Connect for TransferMechanism.
	 */
	@Override
	public void connect() throws FCException, IOException {
		getCurrentState().connect();
		
	}

	
	/**
	 * Start the clients in the pool.
	 * @throws FCException
	 * @throws IOException
	 */
	public void start() throws FCException, IOException {
		getCurrentState().start();
	}


	/**
	 * Keeps the first writer that ReportWriter.create returns; if creation throws, the error is
	 * logged and a later call tries again.
	 */
	protected void ensureReportWriter()
	{
		synchronized (reportLock) {
		if(null == reportWriter){
			try {
				reportWriter = ReportWriter.create();
			} catch (ReportException e) {
				ErrorLogger.log(e);
			}
		}
		}
	}


	@Override
	public boolean isDowngradeModeOnReConnect() {
		return getCurrentState().isDowngradeModeOnReConnect();
	}


	/**
	 * The value is kept in transferData as well as passed to the current state; most setters below
	 * take the same two steps.
	 */
	@Override
	public void setDowngradeModeOnReConnect(boolean bDowngrade) {
		getData().setDowngradeModeOnReConnect(bDowngrade);
		getCurrentState().setDowngradeModeOnReConnect(bDowngrade);
	}


	@Override
	public void setClientSubIdentifier(int clientSubID) {
		getData().setClientSubIdentifier(clientSubID);
		getCurrentState().setClientSubIdentifier(clientSubID);
	}


	@Override
	public void setClientString(String clientString) {
		getData().setClientString(clientString);
		getCurrentState().setClientString(clientString);
	}

	@Override
	public Observer getObserver() {		
		return getCurrentState().getObserver();
	}


	@Override
	public void setObserver(Observer observer) {
		getData().setObserver(observer);
		getCurrentState().setObserver(observer);
	}

	/**
	 * Sets default callback handler for all clients in the pool.
	 * @param cbh CallbackHandler to be used and configured on the clients
	 */
	@Override
	public void setCallbackHandler(FileCatalystClientCallbackHandler cbh) {
		// A null handler is passed on as null; an existing CallbackHandlerWrapper is used as it
		// is, so a handler is not wrapped twice.
		CallbackHandlerWrapper wrappedHandler = null;
		if( cbh != null)
		{
			wrappedHandler = 
				cbh instanceof CallbackHandlerWrapper ? (CallbackHandlerWrapper)cbh :
					new CallbackHandlerWrapper( cbh); 
					
		}
		
		getData().setCallbackHandler(wrappedHandler);
		getCurrentState().setCallbackHandler(wrappedHandler);
	}

	@Override
	public FileCatalystClientCallbackHandler getCallbackHandler()
	{
		return getCurrentState().getCallbackHandler();
	}

	/**
	 * Sets the write mode for the clients in the pool.
	 * @param mode writeMode to be used by clients in the pool
	 */
	@Override
	public void setWriteFileMode(String mode) {
		getData().setWriteFileMode(mode);
		getCurrentState().setWriteFileMode(mode);
	}

	@Override
	public String getWriteFileMode() {
		return getCurrentState().getWriteFileMode();
	}

	@Override
	public int getWriteBufferSizeKB(){
		return getCurrentState().getWriteBufferSizeKB();
	}
	
	@Override
	public void setWriteBufferSizeKB(int writeBufferSizeKB) {
		getData().setWriteBufferSizeKB(writeBufferSizeKB);
		getCurrentState().setWriteBufferSizeKB(writeBufferSizeKB);
	}
	@Override
	public int getReadBufferSizeKB(){
		return getCurrentState().getReadBufferSizeKB();
	}
	@Override
	public void setReadBufferSizeKB(int readBufferSizeKB) {
		getData().setReadBufferSizeKB(readBufferSizeKB);
		getCurrentState().setReadBufferSizeKB(readBufferSizeKB);
	}
	@Override
	public int getNumBlockReaders(){
		return getCurrentState().getNumBlockReaders();
	}
	@Override
	public void setNumBlockReaders(int numReaders) {
		getData().setNumBlockReaders(numReaders);
		getCurrentState().setNumBlockReaders(numReaders);
	}
	@Override
	public int getNumBlockWriters(){
		return getCurrentState().getNumBlockWriters();
	}
	@Override
	public void setNumBlockWriters(int numWriters) {
		getData().setNumBlockWriters(numWriters);
		getCurrentState().setNumBlockWriters(numWriters);
	}
	@Override
	public int getNumSenderThreads(){
		return getCurrentState().getNumSenderThreads(); 
	}
	@Override
	public void setNumSenderThreads(int numSenderThreads) {
		getData().setNumSenderThreads(numSenderThreads);
		getCurrentState().setNumSenderThreads(numSenderThreads);
	}
	@Override
	public int getNumReceiveSockets(){
		return getCurrentState().getNumReceiveSockets();
	}
	@Override
	public void setNumReceiveSockets(int numReceiveSockets) {
		getData().setNumReceiveSockets(numReceiveSockets);
		getCurrentState().setNumReceiveSockets(numReceiveSockets);
	}
	@Override
	public int getNumSenderSockets(){
		return getCurrentState().getNumSenderSockets();
	}
	@Override
	public void setNumSenderSockets(int numSenderSockets) {
		getData().setNumSenderSockets(numSenderSockets);
		getCurrentState().setNumSenderSockets(numSenderSockets);
	}
	@Override
	public int getPacketQueueDepth(){
		return getCurrentState().getPacketQueueDepth();
	}
	@Override
	public void setPacketQueueDepth(int packetQueueDepth) {
		getData().setPacketQueueDepth(packetQueueDepth);
		getCurrentState().setPacketQueueDepth(packetQueueDepth);
	}
	@Override
	public int getNumPacketProcessors(){
		return getCurrentState().getNumPacketProcessors();
	}
	@Override
	public void setNumPacketProcessors(int numPacketProcessors) {
		getData().setNumPacketProcessors(numPacketProcessors);
		getCurrentState().setNumPacketProcessors(numPacketProcessors);
	}
	@Override
	public boolean isCongestionControlEnabled(){
		return getCurrentState().isCongestionControlEnabled();
	}
	@Override
	public int getCongestionControlAggression()  {
		return getCurrentState().getCongestionControlAggression();
	}
	@Override
	public void setCongestionControlEnabled(boolean congestionControlEnabled) {
		getData().setCongestionControlEnabled(congestionControlEnabled);
		getCurrentState().setCongestionControlEnabled(congestionControlEnabled);
	}
	@Override
	public int getCongCtrlStrategy(){
		return getCurrentState().getCongCtrlStrategy();
	}
	@Override
	public void setCongCtrlStrategy(int i) {
		getData().setCongCtrlStrategy(i);
		getCurrentState().setCongCtrlStrategy(i);
	}
	
	@Override
	public boolean willTransferWork() {
		return getCurrentState().willTransferWork();
	}
	
	@Override
	public void resetAutoDetectInfo(){
		getCurrentState().resetAutoDetectInfo();
	}
	
	/**
	 * Failures are logged and not thrown, so a caller cannot tell a failed detection from a
	 * successful one by the call alone; the overloads below behave the same way.
	 */
	@Override
	public void autoDetectConectionModeDownload() {
		try {

			getCurrentState().autoDetectConectionModeDownload();

		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	
	}

	@Override
	public void autoDetectConectionModeUpload(){
		try {
			getCurrentState().autoDetectConectionModeUpload();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public void autoDetectConectionModeDownload(boolean bCheckUDPInUploadDirection,
			boolean arCheckUDPInDownloadDirection){
		try {
			getCurrentState().autoDetectConectionModeDownload(bCheckUDPInUploadDirection,arCheckUDPInDownloadDirection);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	
	}

	@Override
	public void autoDetectConectionModeUpload(boolean bCheckUDPInUploadDirection,
			boolean arCheckUDPInDownloadDirection) {
		try {
			getCurrentState().autoDetectConectionModeUpload(bCheckUDPInUploadDirection,arCheckUDPInDownloadDirection);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}

	@Override
	public void autoDetectConectionModeUploadAndDownload() {
		try {
			getCurrentState().autoDetectConectionModeUploadAndDownload();
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}

	@Override
	public void autoDetectConectionModeUploadAndDownload(
			boolean bCheckUDPInUploadDirection) {
		try {
			getCurrentState().autoDetectConectionModeUploadAndDownload(bCheckUDPInUploadDirection);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
		
	}


	/**
	 * Credentials are stored before the state logs in, so the no-argument login and
	 * ensureConnected can reuse them; the server agent id reaches transferData only if the state
	 * login returns normally.
	 */
	@Override
	public void login(String user, String pass) throws FCException, IOException {
		getData().setUsername(user);
		getData().setPassword(pass);
		getCurrentState().login(user,pass);
		getData().setServerAgentID(getServerAgentID());
	}


	@Override
	public void disconnect() throws FCException, IOException  {
		getCurrentState().disconnect();
	}


	/**
	 * Walks the live client map; individual disconnect failures are ignored by disconnectClient,
	 * so every client is tried.
	 */
	protected void disconnectAllClients()
	{
		for(FileTransferMechanism client : getClientMap().values())
		{
			disconnectClient(client);
		}
	}

	/**
	 * This method closes any streams and connections that this object may have
	 * open.  Note that subsequent calls to any other method may result in 
	 * NullPointerExceptions .  Make sure to call this in a 
	 * finally block to ensure that the object resources have been released.
	 */
	@Override
	public void finish() {
		// Errors from the state's finish are dropped so that shutdownResources runs in every case.
		try {
			getCurrentState().finish();
		} catch (Exception e) {
		} finally{
			shutdownResources();
		}
	}


	@Override
	public boolean exists(String remotePath) throws FCException, IOException {
		return getCurrentState().exists(remotePath);
	}


	@Override
	public long size(String remotePath) throws FCException, IOException  {
		return getCurrentState().size(remotePath,false);
	}

	@Override
	public long size(String remotePath, boolean recursive) throws FCException, IOException {
		return getCurrentState().size(remotePath,recursive);
	}


	
	/**
	 * Download a file from the server using the current working dir.
	 */
	@Override
	public synchronized TransferHook download(String remotePath) throws IOException, FCException {
		return getCurrentState().download(remotePath);
	}
	
	/**
	 * Download a single file.
	 */
	@Override
	public synchronized TransferHook download(String remotePath, String localPath)
			throws FCException, IOException {
		return getCurrentState().download(remotePath,localPath);
	}
	
	/**
	 * Downloads the given list of remote paths.
	 */
	@Override
	public synchronized TransferHook download(List<String> remotePaths)
			throws IOException, FCException {
		
		return getCurrentState().download(remotePaths);
	}
	
	/**
	 * Download Files from the given list data object
	 */
	@Override
	public synchronized TransferHook download(FileListData fileList)
			throws IOException, FCException {
		return getCurrentState().download(fileList);
	}
	
	/**
	 * Download Files from the given list data object into the destPath.
	 */
	@Override
	public synchronized TransferHook download(FileListData fileList, String destPath)
			throws IOException, FCException {
		return getCurrentState().download(fileList,destPath,null,true);
	}
	
	/**
	 * Download Files from the given list data object into the destPath.
	 */
	@Override
	public synchronized TransferHook download(FileListData fileList, String destPath,
			String sourcePath) throws IOException, FCException {
		return getCurrentState().download(fileList,destPath,sourcePath,true);
	}
	
	/**
	 * Download Files from the given list data object into the destPath.
	 * @param fileList
	 * @param destPath
	 * @param parentPath
	 * @param recursiveDirectory
	 * @return
	 * @throws IOException
	 * @throws FCException
	 */
	@Override
	public TransferHook download(FileListData fileList, String destPath,
			String parentPath, boolean recursiveDirectory) throws IOException,
			FCException {
		return getCurrentState().download(fileList,destPath,parentPath,recursiveDirectory);
	}
	
	/**
	 * Download the given list of file(s) to the given destPath.
	 * @param names
	 * @param destPath
	 * @return
	 */
	@Override
	public synchronized TransferHook download(List<String> names, String destPath) throws IOException, FCException {
		return getCurrentState().download(names,destPath,null,true);
	}
	
	/**
	 * Download the given list of file(s) to the given destPath.
	 * @param names
	 * @param destPath
	 * @return
	 */
	@Override
	public synchronized TransferHook download(List<String> names, String destPath, String parentPath) throws IOException, FCException {
		return getCurrentState().download(names,destPath,parentPath,true);
	}
	
	/**
	 * Download the given list of file(s) to the given destPath.
	 * @param names
	 * @param destPath
	 * @param parentPath
	 * @param recursive
	 */
	@Override
	public TransferHook download(List<String> names, String destPath, String parentPath, boolean recursive) throws IOException, FCException {
		return getCurrentState().download(names,destPath,parentPath,recursive);
	}
	
	/**
	 * Download the given single file and store the result in the give path.
	 * @param name
	 * @param destPath
	 * @return hook for transfer
	 */
	@Override
	public TransferHook downloadAs(String name, String destPath)
			throws FCException, IOException {
		// Passes an empty parent path.
		return downloadAs(name,destPath,"");
	}
	
	/**
	 * Download the given single file and store the result in the give path
	 * @param name
	 * @param destPath
	 * @param parentPath
	 * @return hook for transfer
	 */
	@Override
	public TransferHook downloadAs(String name, String destPath, String parentPath)
			throws FCException, IOException {
		return downloadAs(createFileListItem(name), destPath, parentPath);
		
	}
	
	/**
	 * Download the given FileListDataItem to the set destPath.
	 * @param item
	 * @param destPath
	 * @param parentPath
	 * @return hook for transfer
	 */
	@Override
	public TransferHook downloadAs(FileListDataItem item, String destPath,
			String parentPath) throws FCException, IOException {
		return getCurrentState().downloadAs(item,destPath,parentPath);
	}
	
	/**
	 * Builds an item for one remote file: its size comes from the server, or 0 if that lookup
	 * throws, and its time is the local clock. remoteSynchFile may then adjust it, and an
	 * FCException from it is only logged. The real path is the name as given.
	 */
	FileListDataItem createFileListItem(String name)
	{
		long size = 0;
		try
		{
			size = size(name);
		} catch (Exception e)
		{
			//if size doesn't work we'll set to zero and 
			//hope it's dealt with downstream
		}
		FileListDataItem fileListItem = new FileListDataItem(name,size,System.currentTimeMillis(),FileListDataItem.FILE);
		try {
			remoteSynchFile(fileListItem);
		} catch (FCException e) {
			ErrorLogger.log(e);
		}
		fileListItem.setRealPath(name);
		
		return fileListItem;
	}
	

	
	
	/**
	  * Upload a single file or directory.
	  *   
	* @param localPath local file or directory
	  */
	@Override
	public synchronized TransferHook upload(String localPath) throws IOException ,FCException
	{
	
		return getCurrentState().upload(localPath);
	}
	
	
	/**
	 * Upload a single file or directory.  A directory is uploaded as a list
	 * relative to the local working directory.
	 * @param localPath local file or directory
	 * @return hook
	 * @throws FCException
	 * @throws IOException
	 */
	@Override
	 public synchronized TransferHook upload(Path localPath) throws IOException ,FCException
	 {
		 // A directory is sent as a one-entry list relative to the current remote directory, with
		 // no local source and recursion on; anything else goes through the single-path upload of
		 // the state.
		 if (Files.isDirectory(localPath))
		 {
	             LinkedList<Path> filenames = new LinkedList<Path>();
	             filenames.add(localPath);
	             String remoteSource;
	             
	                 remoteSource =  pwd();
	             
	             String localSource = null;
	             return getCurrentState().uploadList(filenames, remoteSource, localSource, true); 
	         }
		 else
		 {
	         return getCurrentState().upload(localPath);
	            
	     }

	 }
	
	/**
	 * Describes the manager through its current state.
	 */
	@Override
	public String toString()
	{  
		return getCurrentState().toString();
	}
       
    /**
     * Processes the files specified in <tt>stream</tt>
     * @throws StreamProducer.StreamClosedException 
     */
    public void uploadStream(Streamer<Path> stream) throws StreamProducer.StreamClosedException, FCException, IOException
    {
       // Reserves queue slots before handing the stream to the state; the finally block gives them
       // back however the state call ends.
       beginStreaming();
       try {
           getCurrentState().uploadStream(stream);
       } finally {
           endStreaming(); // the slots reserved for the stream are freed when it fails too
       }
    
    }
    
    private int getStreamBatchSize()
    {
    	// 20000 slots per processor, so 8 processors give 160000.
    	return 20000*numOfProcessors;
    }
    
	/**
     * Processes the files specified in <tt>stream</tt>
     * @param stream
     * @throws StreamProducer.StreamClosedException 
     */
    public void downloadStream(Streamer<FileListDataItem> stream) throws StreamProducer.StreamClosedException, FCException, IOException
    {
        beginStreaming();
        try {
            getCurrentState().downloadStream(stream);
        } finally {
            endStreaming();
        }
    
     
    }
    
	private void endStreaming()
	{
		// Releases only when a reservation is held; with two overlapping streams, the first to end
		// releases the one shared reservation and clears the flag.
		if(transferHook.streaming){
			jobQueue.releaseSlots(getStreamBatchSize()); //free pre-reserved spaces
	        transferHook.setIsStreaming(false);
		}
	}

	private void beginStreaming()
	{   
		// Reserves only when no streaming period is open, so a second stream started meanwhile
		// does not add another reservation.
		if(!transferHook.streaming){
			jobQueue.reserveSlots(getStreamBatchSize());
	        transferHook.setIsStreaming(true);
		} 
	}

	
	/**
	 * Same reserve-and-release bracket as uploadStream and downloadStream, for a stream of
	 * ready-made jobs.
	 */
	public <FileType> void transferJobStream(Streamer<TransferJob.FileTypeJob<FileType>> streamer) throws StreamProducer.StreamClosedException, FCException, IOException {
		beginStreaming();
        try {
            getCurrentState().transferJobStream(streamer);
        } finally {
            endStreaming();
        }
	}




/**
 * Uploads a single file.  It places the file in the remotePath provided
 * @param localPath
 * @param remotePath
 * @return
 * @throws FCException
 * @throws IOException
 */
	 @Override
	 public synchronized TransferHook upload(Path localPath, String remotePath) throws FCException, IOException{
		 return getCurrentState().upload(localPath, remotePath);
	}


/**
 * Uploads local file.  Puts it in remote location provided with local working directory used
 * @param localPath
 * @param remotePath
 * @return
 * @throws FCException
 * @throws IOException
 */
    @Override
    public synchronized TransferHook upload(Path localPath, String remotePath,
			String localWorkingDir) throws FCException, IOException {
		return getCurrentState().upload(localPath,remotePath, localWorkingDir);

	}

    @Override
    public synchronized TransferHook uploadAs(Path localPath, String remotePath) throws FCException, IOException 
    {
		return getCurrentState().uploadAs(localPath,remotePath);
    }

    @Override
    public synchronized TransferHook uploadAs(Path localFile, String remoteFileName, String parentPath) throws FCException, IOException 
    {
		return getCurrentState().uploadAs(localFile,remoteFileName, parentPath);
    }

    @Override
    public synchronized TransferHook upload(List<Path> localPaths) throws IOException, FCException 
    {
    	// Copies the list first, so the state gets its own ArrayList rather than the caller's
    	// list.
    	return getCurrentState().upload(Lists.newArrayList(localPaths));
    }

	@Override
	public synchronized TransferHook upload(List<Path> localPath,
			String remotePath) throws IOException, FCException 
	{
		return getCurrentState().upload(localPath,remotePath);
	}

	@Override
	public synchronized TransferHook upload(List<Path> localPath,
			String remotePath, String parentPath) throws IOException, FCException
	{
		return getCurrentState().upload(localPath,remotePath, parentPath);
	     
	}

	@Override
	public synchronized TransferHook uploadList(List<Path> names, String destPath,
			String parentPath) throws IOException, FCException {
		return uploadList(names,destPath,parentPath, true);
	}

	@Override
	public synchronized TransferHook uploadList(List<Path> names, String destPath,
			String parentPath, boolean recursiveDirectory) throws IOException, FCException 
	{
		return getCurrentState().uploadList(names,destPath, parentPath, recursiveDirectory);
	}

    /**
     * Supplies a custom log handler to the current state.
     * @param handler  The instance of the handler used for Job Logging
     */
	@Override
	public void addCustomLogHandler(Handler handler) {
		getCurrentState().addCustomLogHandler(handler); 
	}

	/**
	 * Method for sending raw commands to the server
	 * @param cmd
	 * @return
	 * @throws IOException
	 * @throws FCException
	 */
	@Override
	public String quote(String cmd) throws IOException, FCException
	{
		return getCurrentState().quote(cmd);
	}
	
	public void noop() throws IOException, FCException {
		getCurrentState().noop();
	}

	@Override
	public String pwd() throws FCException, IOException 
	{
		return getCurrentState().pwd();
	}

	@Override
	public void cd(String path) throws FCException, IOException {
		getCurrentState().cd(path);

	}

	@Override
	public void cdup() throws FCException, IOException {
		getCurrentState().cdup();
	}
    
	@Override
	public void fsEvents() throws FCException, IOException 
	{
		getCurrentState().fsEvents();
	}

    @Override
	public void delete(String name) throws FCException, IOException {
		getCurrentState().delete(name);

	}
    
    @Override
    public void deleteAll(List names) throws FCException, IOException
    {   
    	getCurrentState().deleteAll(names);
    }
    
    /**
     * Deletes all files in the filelistData object
     * @param fileList
     * @throws IOException
     * @throws FCException
     */
    @Override
    public void deleteAll(FileListData fileList) throws IOException, FCException 
    {
    	// Directories are marked by a trailing slash added to their real path; files pass their
    	// real path as it is.
    	List<String> file_names = new ArrayList<String>(); 	    	
    	for(int i = 0; i  < fileList.size(); i++)
    	{
    		FileListDataItem item = fileList.get(i);
			file_names.add(item.isDirectory() ? PathUtils.ensureTrailingSlash(item.getRealPath()) : item.getRealPath());
    		
    	}
    	
    	// Ends in the list overload, which hands the names to the state.
    	deleteAll(file_names);
    }


	@Override
	public void deleteAll(FileListDataItem[] fileList) throws IOException, FCException {
        // Unlike the FileListData overload, this uses each item's name rather than its real path
        // and appends a slash for directories, so a directory named logs becomes logs/.
        List file_names = new ArrayList();
        for(int i = 0; i < fileList.length; i++){
            file_names.add(fileList[i].getName() + (fileList[i].isDirectory()?"/":""));
        }

        deleteAll(file_names);
    }
    	

    /**
     * Flush local and remote caches
     */
    @Override
	public void flushCaches() {
		getCurrentState().flushCaches();
	}

    @Override
	public void mkdir(String name) throws FCException, IOException {
		getCurrentState().mkdir(name);
	}

    @Override
	public void rmdir(String path) throws FCException, IOException {
		getCurrentState().rmdir(path);

	}


    @Override
	public void rename(String old_name, String new_name) throws FCException, IOException {
		getCurrentState().rename(old_name,new_name);

	}

    @Override
	public FileListData list() throws FCException, IOException {
		return list(null);
	}
	/**
	 * Get list data with inline parsing if available
	 * else perform host parsing
	 */
	@Override
	public FileListData listWithInlineParse() throws FCException, IOException {
		return getCurrentState().listWithInlineParse();
	}
	/**
	 * Get list data with inline parsing if available
	 * else perform host parsing
	 * @param remotePath path to list
	 */
	@Override
	public FileListData listWithInlineParse(String remotePath) throws FCException,
			IOException {
		return getCurrentState().listWithInlineParse(remotePath);
	}
	
	@Override
	public FileListData listRecursiveFTPCompatible(String path) throws FCException, IOException {
		return getCurrentState().listRecursiveFTPCompatible(path);
	}

    @Override
	public FileListData list(String path) throws FCException, IOException
	{
		return getCurrentState().list(path);
	}

	/**
	 * Returns the remote server this client connects to
	 */
    @Override
	public String getRemoteServer() {
		return getData().getRemoteServer();
	}

	/**
	 * Set the remote server this client connects to
	 */
    @Override
	public void setRemoteServer(String s) {
		getData().setRemoteServer(s);
		getCurrentState().setRemoteServer(s);
	}

	/**
	 * Get the default connection port for this client  
	 */
    @Override
	public int getRemotePort() {
		return getCurrentState().getRemotePort();
		
	}

	/**
	 * Set the default connection port for this client
	 */
    @Override
	public void setRemotePort(int n) {
		getData().setRemotePort(n);
		getCurrentState().setRemotePort(n);

	}

	/**
	 * Get the firewall traversal mode for the client.
	 */
    @Override
	public int getMode() {
		return getCurrentState().getMode();
	}

	/**
	 * Sets the firewall traversal mode for data connections
	 */
    @Override
	public void setMode(int n) {
		// autoMode is set only for mode 2, before the mode is stored and passed on.
		autoMode = n == 2;
		getData().setMode(n);
		getCurrentState().setMode(n);
	}

	/**
	 * Get the current client target rate
	 */
    @Override
	public int getTargetRate() {
		return getData().getTargetRate();
	}

	/**
	 * This sets client target rate using the default bandwidth distribution mode.
	 * @param n rate in Kbps
	 * @see #setTargetRate(int, BandwidthDistributionMode)
	 */
    @Override
	public void setTargetRate(int n) 
	{
		// Uses the distribution mode taken from system properties.
		setTargetRate(n,MultiClientManagerSystemProperties.getDefaultBWDistributionMode());	
	}
	
	/**
	 * Stores n, lets the state split it across the pool with the given mode, then lowers the start
	 * rate if it is above n. Exceptions are printed and logged rather than thrown, which also
	 * keeps the periodic updater alive, since a scheduled fixed-rate task stops repeating once a
	 * run throws.
	 */
	public void setTargetRate(int n, BandwidthDistributionMode bwDistributionMode)
	{
		try{	
			getData().setTargetRate(n);
			getCurrentState().setTargetRate(n,bwDistributionMode);
			// For example, lowering the target to 500 while the start rate reads 800 calls
			// setStartRate(500), which caps it at the target and divides it by the pool size.
			if(getStartRate() > n)
			{
				setStartRate(n);
			}
		}catch(Exception e){
			// hide this exception
			e.printStackTrace();
			ClientLogger logger = getLogger();
			if(null != logger)
			{
				logger.log("Error distributing bandwidth of "+n+" to the client pool."
						,e);
			}
		}
	}
	

	/**
	 * Gets the block size for the transfer
	 */
    @Override
	public int getBlockSize() {
		return getCurrentState().getBlockSize();
	}

	/**
	 * Sets the block size for the transfer
	 */
    @Override
	public void setBlockSize(int n) {
		getData().setBlockSize(n);
		getCurrentState().setBlockSize(n);
	}



	/**
	 * Get the current packet size for the transfer connection
	 */
    @Override
	public int getPacketSize() {
		return getCurrentState().getPacketSize();
	}

	/**
	 * Sets the packet size to use for the transfer
	 */
    @Override
	public void setPacketSize(int n) {
		getData().setPacketSize(n);
		getCurrentState().setPacketSize(n);
	}
	
	/**
	 * Sets the sequence ID to be used for the transaction
	 */
     
    @Override
	public void setTransactionID(String seqID) {
		getData().setTransactionID(seqID);
		getCurrentState().setTransactionID(seqID);
	}

	/**
	 * Get the auto resume flag
	 */
    @Override
	public boolean isAutoResume() {
		return getCurrentState().isAutoResume();
	}

	/**
	 * Sets the Auto resume flag
	 */
    @Override
	public void setAutoResume(boolean b) {
		getData().setAutoResume(b);
		getCurrentState().setAutoResume(b);
	}

	/**
	 * Get the flag for integrity check of data after transfer.
	 */
    @Override
	public boolean isVerifyIntegrity() {
		return getCurrentState().isVerifyIntegrity();
	}

	@Override
	public boolean isMaintainPermissions() {
		return getCurrentState().isMaintainPermissions();
	}
	
	 
	/**
	 * Set the flag for integrity check of data after transfer
	 */
    @Override
	public void setVerifyIntegrity(boolean b) {
		getData().setVerifyIntegrity(b);
		getCurrentState().setVerifyIntegrity(b);
		// Runs after the new flag is stored, so the process manager is told only once transferData
		// and the state hold it; setVerifyMode does the same.
		processManager.updateVerifyIntegritry();
	}

	@Override
	public void setMaintainPermissions(boolean bMaintainPermissions) {
		getData().setMaintainPermissions(bMaintainPermissions);
		getCurrentState().setMaintainPermissions(bMaintainPermissions);
	}
	
	@Override
	public boolean isMaintainLastModified() {
		return getCurrentState().isMaintainLastModified();
	}
	
	@Override
	public void setMaintainLastModified(boolean b) {
		getData().setMaintainLastModified(b);
		getCurrentState().setMaintainLastModified(b);
		// The folder modification-time listener keeps its own copy of the flag, so it is updated
		// here too.
		folderModTimeListener.setMaintainLastModified(b);
	}
	
	 @Override
	public boolean isUseIncremental() 
	{
		// Kept only in transferData; the current state is not told, and setUseIncremental does not
		// tell it either.
		return getData().isUseIncremental();
	}

	@Override
	public void setUseIncremental(boolean b) 
	{
		getData().setUseIncremental(b);
	}

	/**
	 * Get the setting for optimize blocks.
	 */
    @Override
	public boolean isOptimizeBlockSize() {
		return getCurrentState().isOptimizeBlockSize();
	}

	/**
	 * Set the flag for optimize blocks.
	 */
    @Override
	public void setOptimizeBlockSize(boolean b) {
		getData().setOptimizeBlockSize(b);
		getCurrentState().setOptimizeBlockSize(b);
	}

	/**
	 * Get the login user-name for the server this client connects to
	 *
	 */
    @Override
	public String getUsername() {
	    return getData().getUsername();
	}
/**
 * Set the login username for connecting to the remote server
 */
    @Override
	public void setUsername(String s) {
		getData().setUsername(s);
		getCurrentState().setUsername(s);
	}

/**
 * Get the login password for connecting to the remote server
 */

    @Override
	public String getPassword() {
		return getData().getPassword();
	}

	/**
	 * Set the login password for connecting to the remote server
	 */
    @Override
	public void setPassword(String s) {
		getData().setPassword(s);
		getCurrentState().setPassword(s);
	}

	
	/**
	 * Get the SSL flag value for the pool client connection
	 */
    @Override
	public boolean isUseSSL() {
		return getCurrentState().isUseSSL();
	}

	/**
	 * Set the use of SSL security for the pool
	 */
    @Override
	public void setUseSSL(boolean b) {
		getData().setUseSSL(b);
		getCurrentState().setUseSSL(b);
	}

	/**
	 * Get the location root (absolute path) for the location where the log files will be stored
	 */
    @Override
	public String getLogLocation() {
		return getCurrentState().getLogLocation();
	}

	/**
	 * Set the location root (absolute path) for the location where the log files will be stored
	 */
    @Override
	public void setLogLocation(String s) {
		getData().setLogLocation(s);
		getCurrentState().setLogLocation(s);
	}

	/**
	 * Set the prefix for pool client log files
	 */
    @Override
	public void setLogPrefix(String s) {
		getCurrentState().setLogPrefix(s);
	}

    @Override
	public ClientLogger getLogger() {
		return getData().getLogger();
	}

	/**
	 * This method registers the ClientLogger to be used for transfer 
	 * events for this instance.  The logger may not be null.
	 */
    @Override
	public void setLogger(ClientLogger newLogger) {
		// A null logger is rejected before anything changes, because transferData, the session
		// client and the state all take the logger set here.
		if(null == newLogger){
			throw new NullPointerException("NO! setting the logger to null will break things and is a bad idea.  Why U H8 LOGGER??!!?!");
		}
		getData().setLogger(newLogger);
		
		if(null != sessionClient){
			sessionClient.setLogger(newLogger);
		}
		getCurrentState().setLogger(newLogger);
	}
	

	/**
	 * Get the start rate for transfers
	 */
    @Override
	public int getStartRate() 
	{
		return getCurrentState().getStartRate();
	}

	/**
	 * Set the start-rate for transfers; it is capped at the target rate
	 * and split across the clients of the pool.
	 */
    @Override
	public void setStartRate(int n) {
		
		// Caps at the target rate, then divides a positive value by the pool size with a floor of
		// 1: target 10000, request 8000 and 4 clients give 2000 each, while a request of 3 with 4
		// clients gives 1. Zero or negative values pass through unchanged.
		n = Math.min(n, getTargetRate());
	
		if(n > 0){
			// An empty map counts as one client, so the division below never divides by zero.
			int poolSize = clientsByID.isEmpty()? 1: clientsByID.size();
			n=  poolSize < n ? n/poolSize : 1 ;
		}
		getData().setStartRate(n);
		getCurrentState().setStartRate(n);
	}
	
	/**
	 * Get connection timeout
	 */
	 
	@Override
	public int getConnectTimeout() {
		return getCurrentState().getConnectTimeout();
		
	}

	/**
	 * Set connection timeout
	 */
    @Override
	public void setConnectTimeout(int n) {
		getData().setConnectTimeout(n);
		getCurrentState().setConnectTimeout(n);

	}
	
	/**
	 * Get flag for generating log messages to the console
	 */
    @Override
	public boolean isShowConsoleLog() {
		return getCurrentState().isShowConsoleLog();
	}

	/**
	 * Set flag for generating log messages to the console
	 */
    @Override
	public void setShowConsoleLog(boolean b) {
		getData().setShowConsoleLog(b);
		getCurrentState().setShowConsoleLog(b);	
	}

	/**
	 * Get the flag for debugging output 
	 */
    @Override
	public boolean isDebug() {
		return getCurrentState().isDebug();
	}

	/**
	 * Set the debug flag for output
	 */
    @Override
	public void setDebug(boolean b) {
		getData().setDebug(b);
		getCurrentState().setDebug(b);
	}

	/*
	 * Get number of FTP data connections
	 */
    @Override
	public int getNumFTPStreams() {
		return getCurrentState().getNumFTPStreams();
	}

	/**
	 * Get compression method for archives
	 */

    @Override
	public int getCompMethod() {
		return getData().getCompMethod();
	}

	/**
	 * Get compression level for archives
	 */
    @Override
	public int getCompLevel() {
		return getData().getCompLevel();
	}

	/**
	 * Get the compression strategy for archives
	 */
    @Override
	public int getCompStrategy() {
		return getData().getCompStrategy();
	}
	
    @Override
	public boolean isCompressionEnabled() {
		// Same flag as isUseCompression; setCompressionEnabled writes both the enabled flag and
		// the use flag in transferData.
		return isUseCompression();
	}

	/*
	 * Get numeric mode for incremental behavors
	 */
    @Override
	public int getIncrementalMode() {
		return getCurrentState().getIncrementalMode();
	}
	
	/**
	 * Returns true if the incremental check is for size only
	 */
    @Override
	public boolean isIncrementalSizeCheckOnly() {
		return getCurrentState().isIncrementalSizeCheckOnly();
	}

	/**
	 * Returns true if zipping is enabled on the job queue
	 */
	@Override
	public boolean isAutoZip() {
		// Read from the job queue, which does the zipping; setAutoZip keeps transferData's own
		// flag false.
		return jobQueue.isAutoZipEnabled();
	}

	/**
	 * Get flag for client side unzip of transfered file
	 */
    @Override
	public boolean isAutoUnzip() {
		return getData().isAutoUnzip();
	}

	/**
	 * Get flag for if the transfer will be done with a temporary extension
	 */
    @Override
	public boolean isTransferWithTempName() {
		return getCurrentState().isTransferWithTempName();
	}

    @Override
	public void setNumFTPStreams(int n) {
		getData().setNumFTPStreams(n);
		getCurrentState().setNumFTPStreams(n);
	}

    /**
     * The compression method, level and strategy are kept only in transferData; the current state
     * is not notified.
     */
    @Override
	public void setCompStrategy(int n) throws Exception {
		getData().setCompStrategy(n);
	}

    @Override
	public void setCompMethod(int n) throws Exception {
		getData().setCompMethod(n);
	}

    @Override
	public void setCompLevel(int n) throws Exception {
		getData().setCompLevel(n);
	}

    @Override
	public void setCompressionEnabled(boolean b) {
		getData().setCompressionEnabled(b);
		setUseCompression(b);
	}

    @Override
	public void setIncrementalMode(int n) throws Exception {
		getData().setIncrementalMode(n);
		getCurrentState().setIncrementalMode(n);
	}

    @Override
	public void setIncrementalSizeCheckOnly(boolean b) {
		getData().setIncrementalSizeCheckOnly(b);
		getCurrentState().setIncrementalSizeCheckOnly(b);
	}

	/**
	 * Zipping is done by the job queue; the clients themselves never zip.
	 */
    @Override
	public void setAutoZip(boolean b) {
		getData().setAutoZip(false);
		jobQueue.setAutoZipEnabled(b);
	}

    @Override
	public void setAutoUnzip(boolean b) {
		getData().setAutoUnzip(b);
		getCurrentState().setAutoUnzip(b);
	}

    @Override
	public void setTransferWithTempName(boolean flag) {
		getData().setTransferWithTempName(flag);
		getCurrentState().setTransferWithTempName(flag);
	}

	@Override
	public int getReadTimeout()
	{
		 return getCurrentState().getReadTimeout();
	}

	/**
	 * Sets the timeout length for blocking calls.
	 * @param s a new timeout
	 */
    @Override
	public void setReadTimeout(int s) {
		getData().setReadTimeout(s);
		getCurrentState().setReadTimeout(s);
	}

    @Override
	public int getExtendedReadTimeout()
	{
		return getCurrentState().getExtendedReadTimeout();
	}

	/**
	 * Sets the Extended Read timeout length for blocking calls.
	 * @param s extended read time out
	 */
    @Override
	public void setExtendedReadTimeout(int s)
	{
		 getData().setExtendedReadTimeout(s);
		 getCurrentState().setExtendedReadTimeout(s);
	}

	 /**
	  * Gets the verification mode for integrity check if performed
	  */
    @Override
	public int getVerifyMode() {
		return getCurrentState().getVerifyMode();
		
	}
    
	/**
	 * Sets the verification mode for integrity check if performed.
	 * @param verifyMode verification mode
	 */
    @Override
	public void setVerifyMode(int verifyMode) 
    {
		getData().setVerifyMode(verifyMode);
		getCurrentState().setVerifyMode(verifyMode);
		processManager.updateVerifyIntegritry();
	}

	/**
	 * Get the servlet location
	 */
    @Override
	public String getServletLocation() {
		return getCurrentState().getServletLocation();
	}

	/**
	 * Set the servlet location
	 */
    @Override
	public void setServletLocation(String urlString) {
		getData().setServletLocation(urlString);
		getCurrentState().setServletLocation(urlString);
	}
    
	/* 
	 * Set the url and cookies to use for servlet connect.
	 */
    @Override
	public void setServletLocation(String urlString, String cookie, String outCookieString) {
		getData().setServletLocation(urlString,cookie, outCookieString);
		getCurrentState().setServletLocation(urlString,cookie, outCookieString);

	}

	/**
	 * Get the local working directory set on the client
	 */
    @Override
	public String getLocalWorkingDirectory() {
		return getCurrentState().getLocalWorkingDirectory();
	}

	/**
	 * Set the local working directory set on the client
	 */
    @Override
	public void setLocalWorkingDirectory(String path) {
		getData().setLocalWorkingDirectory(path);
		getCurrentState().setLocalWorkingDirectory(path);
	}
    
	/**
	 * Get the flag for file delete after a successful transfer
	 */
	@Override
	public boolean isDeleteAfterTransfer() {
		return getCurrentState().isDeleteAfterTransfer();
	}

	/* 
	 * Gets the flag to enable progressive transfers
	 */
	@Override
	public boolean isProgressiveTransfers() {
		return getCurrentState().isProgressiveTransfers();
	}
    
	/**
	 * Gets the timeout period for progressive transfers.
	 */
	@Override
	public int getProgressiveTimeout() {
		return getCurrentState().getProgressiveTimeout();
	}
	
	/**
	 * Sets the delete after transfer flag
	 */
    @Override
	public void setDeleteAfterTransfer(boolean flag) {
		getData().setDeleteAfterTransfer(flag);
		getCurrentState().setDeleteAfterTransfer(flag);
		
		// The process manager is told once the new delete-after flag is stored.
		processManager.updateDeleteAfter();
	}

	/**
	 * Sets the progressive transfer flag
	 */
    @Override
	public void setProgressiveTransfers(boolean flag) {
		getData().setProgressiveTransfers(flag);
		getCurrentState().setProgressiveTransfers(flag);
	}
	
    @Override
	public void setProgressiveTimeout(int seconds) {
		getData().setProgressiveTimeout(seconds);
		getCurrentState().setProgressiveTimeout(seconds);
	}
	
    @Override
	public void setProgressiveTimeoutFilter(String filter)
	{
	    getData().setProgressiveTimeoutFilter(filter);
	    getCurrentState().setProgressiveTimeoutFilter(filter);
		
	}
    
    @Override
	public String getProgressiveTimeoutFilter()
	{
		return getCurrentState().getProgressiveTimeoutFilter();
		
	}
    

	/**
	 * Get the incoming data port.
	 */
    @Override
	public int getIncomingDataPort() {
		return getCurrentState().getIncomingDataPort();
	}

	/**
	 * Set the incoming data port.
	 */
    @Override
	public void setIncomingDataPort(int n) {
		getData().setIncomingDataPort(n);
		getCurrentState().setIncomingDataPort(n);
	}

	/**
	 * Get the set of incoming data ports
	 */
    @Override
	public int[] getIncomingDataPorts() {
		return getCurrentState().getIncomingDataPorts();
	}

	/**
	 * Set the set of incoming data ports
	 */
    @Override
	public void setIncomingDataPorts(int[] n) {
		getData().setIncomingDataPorts(n);
		getCurrentState().setIncomingDataPorts(n);
	}

	/**
	 * Get the servlet client multiplier
	 */
    @Override
	public int getServletMultiplier() {
		return getCurrentState().getServletMultiplier();
	}

	/**
	 * Set the servlet client multiplier
	 */
    @Override
	public void setServletMultiplier(int i) {
		getData().setServletMultiplier(i);
		getCurrentState().setServletMultiplier(i);
	}

	
	@Override
	public String getClientConnectKey() {
		return getCurrentState().getClientConnectKey();
	}

	/* 
	 * Sets the client connect key
	 */
    @Override
	public void setClientConnectKey(String s) {
		getData().setClientConnectKey(s);
		getCurrentState().setClientConnectKey(s);
	}

	/* 
	 * Sets the client identifier */
    @Override
	public void setClientIdentifier(int identifier) {
		getData().setClientIdentifier(identifier);
		getCurrentState().setClientIdentifier(identifier);	
	}

	
	@Override
	public void setCongestionControlAggression(int aggression) {
		getData().setCongestionControlAggression(aggression);
		getCurrentState().setCongestionControlAggression(aggression);	
	}
	/*
	 * Sets the client to transfer files using a temporary
	 * extension
	 */
    @Override
	public void setTransferWithTempName(boolean flag, int datablocks) {
		getData().setTransferWithTempName(flag, datablocks);
		getCurrentState().setTransferWithTempName(flag,datablocks);
	}
	
    @Override
	public int testWriteSpeed() throws FileNotFoundException, IOException {
		return getCurrentState().testWriteSpeed();
	}

	@Override
    public   int testWriteSpeed(Path source, int iterations,
            int dataQueMilli) throws FileNotFoundException, IOException
	{
		return getCurrentState().testWriteSpeed(source,iterations,dataQueMilli);
	}

	@Override
	public int testMaximumUploadSpeed() throws FCException, IOException {
		return  getCurrentState().testMaximumUploadSpeed();
	}
	@Override
	public int testMaximumDownloadSpeed() throws FCException, IOException {
		return  getCurrentState().testMaximumDownloadSpeed();
	}

	/**
	 * Each speed test first replaces the test client through prepareSpeedTest, so tests never
	 * share a client and the last one stays open until stopSpeedTesting or shutdown.
	 */
	protected int writeSpeed() throws FCException, FileNotFoundException, IOException
	{
		prepareSpeedTest();
		return getSpeedTestClient().testWriteSpeed();
	}

	private void prepareSpeedTest() throws FCException
	{
		// Closing first keeps at most one speed-test client open at a time.
		closeSpeedTestClient();
		initSpeedTestClient();
	}

	
	protected int approximateUploadSpeed() throws IOException
	{
    	prepareSpeedTest();
    	return getSpeedTestClient().testApproximateUploadSpeed();
	}
	
	protected int approximateDownloadSpeed() throws IOException
	{
		prepareSpeedTest();
		return getSpeedTestClient().testApproximateDownloadSpeed();
	}
	
    
	protected int writeSpeedFor(Path source, int iterations,
			int dataQueMilli) throws FCException,
			FileNotFoundException, IOException 
	{
		prepareSpeedTest();
		return getSpeedTestClient().testWriteSpeed(source, iterations,dataQueMilli);
	}

	protected final FileTransferMechanism getSpeedTestClient(){
		return speedTestClient;
	}
	
	private final void initSpeedTestClient() throws FCException{
		// getMechanism decides whether this is a new synched client or the session client's
		// connection.
		speedTestClient = getMechanism();
	}
	
	protected int maximumUploadSpeed() throws FCException, IOException
  	{
  		prepareSpeedTest();
  		return getSpeedTestClient().testMaximumUploadSpeed();

    }
	
	protected int maximumDownloadSpeed() throws FCException, IOException
	{
		prepareSpeedTest();
	    return getSpeedTestClient().testMaximumDownloadSpeed();	     
	}
	
		
	@Override
	public void stopSpeedTesting(){
		// Does nothing when no test client exists; otherwise it stops the test and then closes the
		// client.
		if(null != getSpeedTestClient())
		{
			getSpeedTestClient().stopSpeedTesting();
			closeSpeedTestClient();
		}
	}

	private final void closeSpeedTestClient() 
	{
		if(null != getSpeedTestClient())
		{
			try {
				// The field is cleared inside the try, so even when close throws, the old client
				// is no longer referenced.
				try (FileTransferMechanism client = getSpeedTestClient()) {
					speedTestClient = null;
				}
			} catch (Exception e) {
				/*
				 * we really don't care if this blows up
				 * we nullify the client and move on.
				 */
			}
		}
	}
	
	
	@Override
	public boolean filesMatch(Path localPath, String remotePath, CancelHandler cancelhandler)
			throws FCException, IOException , Exception{
		return filesMatch(localPath,remotePath,0,cancelhandler);
	}

	@Override
	public boolean filesMatch(Path localPath, String remotePath) throws FCException,
			IOException , Exception{
		// Without a cancel handler argument, a MultiClientCancelHandler for this manager is used
		// with transfer type 0; the overload that takes only a type passes null instead.
		return filesMatch(localPath,remotePath, 0, new MultiClientCancelHandler(this));
	}

	@Override
	public boolean filesMatch(Path localPath, String remotePath, int xferType)
			throws FCException, IOException ,Exception{
		return filesMatch(localPath,remotePath, xferType, null);
	}

	@Override
	public boolean filesMatch(Path localPath, String remotePath, int xferType,
			CancelHandler cancelhandler)
			throws FCException, IOException , Exception{
		return getCurrentState().filesMatch(localPath,remotePath,xferType,cancelhandler);
	}

	@Override
	public String getMD5Checksum(String path) throws FCException, IOException {
		return getCurrentState().getMD5Checksum(path); 
	}

	@Override
	public String getMD5(String path) throws FCException, IOException {
		return getCurrentState().getMD5(path);
	}

	@Override
	public boolean connected() {
		return getCurrentState().connected();
	}
	
	@Override
	public String serverVersion() throws FCException {
        return getCurrentState().serverVersion();
	}
    
    @Override
    public boolean isFileCatalystServer() throws IOException, FCException{
    	return getCurrentState().isFileCatalystServer();
    }
    @Override
	public boolean isUDPSupported() throws IOException, FCException {
		return getCurrentState().isUDPSupported();
	}
    
    @Override
	public int getMaxRetries() {
		return getCurrentState().getMaxRetries();
	}
    
	
    @Override
	public void setMaxRetries(int retries) {
		getData().setMaxRetries(retries);
		getCurrentState().setMaxRetries(retries);
	}
    
    @Override
	public long getWaitRetry() {
		return getCurrentState().getWaitRetry();
	}
    
    
    /**
    *  
    * @return the forceTCPmodeACKs flag
    */
    @Override
    public boolean isForceTCPmodeACKs(){
    	return getCurrentState().isForceTCPmodeACKs();
    }
    
    /**
	 * Set flag to force clients to report ACKs over TCP even if working in UDP mode.
	 */
    @Override
	public void setForceTCPmodeACKs(boolean b){
		getData().setForceTCPmodeACKs(b);
    	getCurrentState().setForceTCPmodeACKs(b);
		
	}
    
    @Override
	public void setWaitRetry(long msWait) {
		getData().setWaitRetry(msWait);
		getCurrentState().setWaitRetry(msWait);
	}
    
	@Override
	public void testUDPACKs() throws FCException, IOException {
		getCurrentState().testUDPACKs();		
	}

	@Override
	public long getZipFileSizeLimit() {
		return jobQueue.getZipFileSizeLimit();
	}

	@Override
	public void setZipFileSizeLimit(long zipFileSizeLimit) {
		jobQueue.setZipFileSizeLimit(zipFileSizeLimit);
	}

	@Override
    public boolean isUseCongestionControl()
     {
    	return getCurrentState().isUseCongestionControl();
    }
	   
    @Override
    public void setUseCongestionControl(boolean useCongestionControl)
     {
    	getData().setUseCongestionControl(useCongestionControl);
    	getCurrentState().setUseCongestionControl(useCongestionControl);
    }
    
	@Override
	public int getUnitSize() {
		return getCurrentState().getUnitSize();
	}

	@Override
	public void setUnitSize(int unitSize) {
		getData().setUnitSize(unitSize);
		getCurrentState().setUnitSize(unitSize);
	}
	
	@Override
    public int getNumThreads(){
    	return getCurrentState().getNumThreads();
    }
	
	@Override
    public void setNumThreads(int numThreads){
    	getData().setNumThreads(numThreads);
    	getCurrentState().setNumThreads(numThreads);
    }
    
	
	/**
	 *  Set compression enabled.
	 * @param compress
	 */
	@Override
	public void setUseCompression(boolean compress)
	{
		getData().setUseCompression(compress);
	}
	
	@Override
	public boolean isUseCompression()
	{
		return getData().isUseCompression();
	}
	
	@Override
	public int getNumUDPSockets()
	{
		return getCurrentState().getNumUDPSockets();
	}
    
    @Override
    public void setNumUDPSockets(int num)
    {
    	getData().setNumUDPSockets(num);
    	getCurrentState().setNumUDPSockets(num);
    }
	
	@Override
	public void autoDetectConectionMode(){
		try {
			getCurrentState().autoDetectConectionMode();
		} catch (Exception e) {
		 /*
		  * If auto detect breaks, there isn't a connection.
		  */
		}
	
	}
    
    @Override
    public void setFileFilter(FileCatalystFileFilter fileFilter){
    	getData().setFileFilter(fileFilter);
    	getCurrentState().setFileFilter(fileFilter);
		
	}
	  
    @Override
    public synchronized TransferHook remoteUpload(FCClient clientToReceiver, String sourcePath, String destPath) throws FCException, IOException, Exception{
    	return getCurrentState().remoteUpload(clientToReceiver, sourcePath, destPath);
    }
    @Override
 	public synchronized TransferHook remoteUpload(FCClient clientToReceiver, List<String> sourcePaths, List<String> destPaths) throws FCException, IOException, Exception {
    	return getCurrentState().remoteUpload(clientToReceiver, sourcePaths, destPaths);
    }

	
	@Override
	public int testApproximateUploadSpeed() throws FCException, IOException {
		return getCurrentState().testApproximateUploadSpeed();
 	}

	
	@Override
	public int testApproximateDownloadSpeed() throws FCException,
			IOException {
		return getCurrentState().testApproximateDownloadSpeed();		
	}
	
    protected synchronized HashBiMap<Integer, FileTransferMechanism> getClientMap()
	{
		return clientsByID;
	}
	
	/**
	 * Proceeds only from ReadyState.Transition and otherwise returns false without changing
	 * anything. It stops any earlier workers, marks every client idle, builds one worker per
	 * client id and starts the queue last, so workers exist before jobs flow.
	 */
	protected boolean startClients() {
		if(!(getCurrentState() instanceof ReadyState.Transition)){
			return false;
		}
		/*
		 * Stop any workers left from an earlier start before starting fresh.
		 */
		stopClients();
		synchronized (clientSetLock) {
			idleClients.addAll(getClientMap().values());
		}
			
		int size = clientsByID.size();
		workerPool = new FCClientWorkerPool(size);
		// With 3 clients this builds workers for ids 0, 1 and 2, each bound to the client at that
		// id.
		for(int i =0; i < size; i++){
			FCClientWorker worker = new FCClientWorker(this,clientsByID.get(i));
			workerPool.initialize(worker);
		}
		jobQueue.start();
		return true;
	}
	
	/**
	 * Can be called with no pool: the queue stop and worker shutdown run only when a pool exists,
	 * while the tracker reset and polling cancel run every time.
	 */
	protected void stopClients()
	{
		
		if( null != workerPool)
		{
			jobQueue.stop();
			// The queue stops before the workers shut down, and the field is cleared so the next
			// startClients builds a new pool.
			workerPool.shutdownNow();
			workerPool = null;
		}
		jobTracker.reset();
		cancelPolling();
	}


	/**
	 * Tracks the job first; if it has work, file jobs get delete-after handling,
	 * processManager.shutdown(false) is called, the state pre-processes the job and any work left
	 * is queued. A job left without work is tracked but not queued, and the shared transferHook is
	 * returned in both cases.
	 */
	public MultiClientTransferHook pushJob(TransferJob job) throws FCException, IOException 
	{
		MultiClientTransferHook multiHook = transferHook;
		jobTracker.track(job);
		if(job.stillHasWork())
		{
			
			if(isDeleteAfterTransfer() && job instanceof TransferJob.FileTypeJob) {
				TransferJobUtil.generateExpandJobHandler((TransferJob.FileTypeJob<?>) job, this); // notes the job's folders, removed once the transfer is complete
			}
			processManager.shutdown(false);
		
			getCurrentState().preProcess(job);
			// Checked a second time because pre-processing ran in between.
			if(job.stillHasWork())
			{

				multiHook = pushJobNoProcessing(job);
			}	
		}
		return multiHook;
	}

	
	public MultiClientTransferHook pushJobNoProcessing(TransferJob job) throws FCException, IOException 
	{ 
		return getCurrentState().pushJobNoProcessing(job);
	}

	/**
	 * The state hears of the job before the queue does; a rejected job only produces a
	 * TransferJobTransferRejectionEvent, and the shared hook is returned all the same.
	 */
	protected MultiClientTransferHook handleJobPush(TransferJob job) 
	{
		getCurrentState().jobPushed(job);
		if(!jobQueue.accept(job)){
			fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobTransferRejectionEvent(this, job));
		}
	
		return transferHook;
	}
	
	/**
	 * Block until a job becomes available.
	 * @return the next transfer job
	 */
	@SuppressWarnings("rawtypes")
	protected TransferJob takeNextJob() throws InterruptedException{
		// Blocks the calling worker until the queue yields a job.
		return jobQueue.takeNext();
	}
	
	
	/**
	 *
	 * Handle the transfer instantiation of the given job and the given client
	 * @param clientJob
	 * @throws FCException
	 * @throws IOException
	 */
	protected void runJob(ClientJob clientJob) throws FCException, IOException {
		// The job is stamped with the id of the client that runs it before the state starts the
		// transfer; a client missing from the map gives a null id.
		Integer clientIndex = clientsByID.inverse().get(clientJob.getClient());
		clientJob.getJob().setClientID(clientIndex);
		getCurrentState().doJob(clientJob);
	}
	
	
	/**
	 * Marks the client active and registers the hook of its started transfer.
	 * 
	 * @param transferHook
	 * @param clientJob
	 */
	protected void onTransferStarted(TransferHook transferHook, ClientJob clientJob) {
		FileTransferMechanism client = clientJob.getClient();
		TransferJob transferJob = clientJob.getJob();
		
		// The client becomes active before its hook is registered under its id, so the
		// transferring event fires with both in place.
		markClientActive(client);
		Integer clientID = getClientMap().inverse().get(client);
		this.transferHook.addActiveHook(clientID, transferHook);
		fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobTransferringEvent(this, transferJob,snapshotHook(transferHook)));
	}



	protected void markClientActive(FileTransferMechanism client)
	{
		synchronized (clientSetLock) {
			idleClients.remove(client);
			activeClients.add(client);
		}
	}

	/**
	 * Each run reapplies the stored target rate through setTargetRate with the default
	 * distribution mode; a StateMachineException only prints the class name of its cause.
	 */
	protected Runnable createTargetRateUpdater()
	{
		return new Runnable() {
			
			@Override
			public void run() {
				
				try{
					int targetRate = getData().getTargetRate();
					setTargetRate(targetRate,MultiClientManagerSystemProperties.getDefaultBWDistributionMode());
				} catch(MultiClientState.StateMachineException e){
					System.out.println(e.cause().getClass().getName());
				}
			}
		};
	}
	


	
	/**
	 * Removes client from the active set and returns it to the idle pool.
	 * 
	 * @param client
	 */
	protected void markClientIdle(FileTransferMechanism client) {
		synchronized (clientSetLock) {
			idleClients.add(client);
			activeClients.remove(client);
		}
		
	}
	
	/**
	 * Settles one finished attempt. Post-processing runs if the transfer succeeded or the process
	 * manager accepts its error codes. Then the client goes idle and, under the shared hook's
	 * lock, its hook moves to completed; a post-processing failure may requeue the job and return
	 * early, and files or a fail status are recorded unless a failed transfer will be retried.
	 * Failures go to the state, successes to onJobComplete.
	 */
	protected void handleJobCompletion(final TransferHook transferHook, final ClientJob clientJob) {
		FileTransferMechanism client = clientJob.getClient();
		TransferJob job = clientJob.getJob();

		boolean didSucceed = isHookSuccessful(transferHook);

		Set<ErrorCodes> errorCodes = transferHook.getErrorSet();
		boolean failedTransfer = !didSucceed;
		boolean doPostProcess = didSucceed || processManager.canPostProcess(errorCodes);
		boolean didFailPostProcess = false;
		if(doPostProcess) {
			Set<ErrorCodes> newErrorCodes = Sets.newHashSet();
			processManager.postProcess(job,client,newErrorCodes);
			// Only these two codes count as a post-processing failure; other codes collected here
			// leave the outcome unchanged.
			didFailPostProcess = newErrorCodes.contains(ErrorCodes.PROCESS_FAILURE) || newErrorCodes.contains(ErrorCodes.FAILED_INTEGRITY_CHECK);
			if(didFailPostProcess) { // the failed check fails the job: its hook shows why
				newErrorCodes.forEach(transferHook::addErrorMessage);
				didSucceed = false;
			}
		}
		markClientIdle(client);
		synchronized (this.transferHook) {
			Integer clientID = clientsByID.inverse().get(client);
			TransferHook snapShotHook = this.transferHook.moveHookToCompleted(clientID);
			if(didFailPostProcess) {
				// The client is released before the retry decision; when the job is requeued the
				// method returns here, so neither handleFailedTransfer nor onJobComplete runs for
				// this attempt.
				releaseClient(client);
				if(shouldRetryJob(job,transferHook,client)) {
					returnJobToQueue(job,transferHook);
					return;
				}
			}
			if(failedTransfer && canRetryJob(job)) { // the job will be retried, so record nothing yet
			}
			else {
				// When no snapshot comes back for the client, the job gets a fail status instead
				// of having its files collected.
				if (null != snapShotHook){
					this.transferHook.collectHookFiles(snapShotHook);
				}
				else 	{
					this.transferHook.addFailStatus(job);
				}
			}
		}

		// didSucceed may have been cleared by a post-processing failure, so such a job takes the
		// failure path even though its transfer completed.
		if(!didSucceed) {
			getCurrentState().handleFailedTransfer(transferHook,client,job);
		}
		else {
			onJobComplete(client,job,transferHook);
		}
	}

	protected void completeTransfer(TransferHook transferHook,FileTransferMechanism client, TransferJob job){
		onJobComplete(client,job,transferHook);

	}
	
	
	void endCancellation() {
		MultiClientState state = currentState;
		// Only a cancel-type state can be ended; in any other state this does nothing.
		if(state instanceof CancelTypeState) 
		{
			CancelTypeState ctstate = (CancelTypeState) state;
			if((activeClientCount() == 0) && getActiveJobs().isEmpty() && !isCancelled()) { // a client is idle before its job is finished: a cancelled job still finishing would end the next transfer
				jobTracker.reset(); // the cancelled jobs are no longer in hand: a new transfer sends their files again
				new CancelledState(ctstate);
			}
		}
	}

	/**
	 * A null or unsuccessful hook goes to handleTransferResult; if that requeued the job, the
	 * method returns at once and the job is not removed from the active set. Otherwise the
	 * completion check runs under jobPushLock, a report is written with the job's size and the
	 * client is released.
	 */
	protected void onJobComplete(final FileTransferMechanism client, final TransferJob job,TransferHook transferHook){
		boolean didComplete = (transferHook == null) ? false : isHookSuccessful(transferHook);

		if(!didComplete) {
			boolean continueTransfer = handleTransferResult(client, job, transferHook);
			if(continueTransfer) {
				return;
			}
		}
		else {
			jobSuccess(client,job,transferHook);
		}
		synchronized (jobPushLock) {
			finishJobForClient(client, job);
		}
		writeReport(client,job.size());
		releaseClient(client);

	}
 	
 	/**
 	 * The transfer counts as finished only when no client is active, the queue is empty and no
 	 * stream is open; the state is then told, with the client that finished last.
 	 */
 	private void finishJobForClient(final FileTransferMechanism client, final TransferJob job) {
 		boolean transferPendingAndUnservicable = false;
		removeActiveJob(job);
		transferPendingAndUnservicable = 		
			(activeClients.size() == 0) 			&&
			jobQueue.isEmpty() 					&&
			streams.isEmpty();
		
		if(transferPendingAndUnservicable )
		{
			getCurrentState().transferComplete(client);
		}
	}

	/**
	 * The client is disconnected first whatever the outcome. A cancelled transfer is reported as
	 * failed and not retried; otherwise the job is requeued when shouldRetryJob allows, returning
	 * true, or its cached entries are removed and a failure event is fired.
	 */
	private boolean handleTransferResult(final FileTransferMechanism client, final TransferJob job, TransferHook transferHook) {
		boolean continueTransfer = false;
		disconnectClient(client);
		if(transferHook != null && transferHook.isTransferCancelled())
		{
			fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent(this, job,snapshotHook(transferHook)));
		}
		else
		{
			boolean shouldRetry = shouldRetryJob(job, transferHook,client);
			if(shouldRetry)
			{
				returnJobToQueue(job,snapshotHook(transferHook));
				continueTransfer = true;
			}
			else
			{
				removeFromCache(client, job, transferHook);
			}
		}
		return continueTransfer;
	}
	/**
	 * Cache cleanup errors are ignored, and the failure event fires from the finally block whether
	 * or not cleanup worked.
	 */
	private void removeFromCache(FileTransferMechanism client,final TransferJob job, TransferHook transferHook) {
		try
		{
			job.getHandledBy(new TransferCacheFileRemover(fileCache), client);
		}
		catch(Exception e1)
		{
			//hide, it's only cache cleanup
		}
	
		finally
		{
			fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent(this, job,snapshotHook(transferHook)));
		}
	}

	/**
	 * Errors are ignored so one bad client does not stop a loop over the pool or the rest of the
	 * failure handling.
	 */
	private void disconnectClient(FileTransferMechanism client)
	{
		try
		{
			client.disconnect();
			
			
		}catch (Exception e2)
		{	
		}
	}

	/**
	 * Listeners receive a SnapShotHook wrapper of the hook rather than the live hook.
	 */
	private TransferHook snapshotHook(TransferHook transferHook){
		return new SnapShotHook(transferHook);
	}
	/**
	 * The state learns of the failure before listeners get the event; a null hook is passed on as
	 * null instead of being wrapped.
	 */
	public void jobFailure(final TransferJob job,TransferHook transferHook)  {
	
		getCurrentState().transferFailed(job);
		fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent(this, job,transferHook == null ? transferHook : snapshotHook(transferHook)));

	}
    
	/**
	 * Finished work goes into the file cache only when one was set through setFileCache; the
	 * success event fires either way.
	 */
	public void jobSuccess(FileTransferMechanism client, final TransferJob job,TransferHook transferHook)  {
		if ( fileCache  != null )
		{
			job.getHandledBy(new FileCacheJobHandler(this.fileCache), client);
		}
		fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent(this, job,
				transferHook == null ? transferHook : snapshotHook(transferHook)));
      	
	}
	
	/**
	 * An IOException from cleanup is logged and not thrown, so the completion path carries on.
	 */
	private final void releaseClient(FileTransferMechanism client) {
		try
		{
			cleanupClientIfNeeded(client);
				
		} 
		catch (IOException e){
			ErrorLogger.log(e);
		}
	}
	
	/**
	 * Does nothing when the client has no report. The data report writer gets it if one is set; in
	 * integration-test mode a record carrying the job size is added and flushed when ready, and
	 * any error there is logged and rethrown to the caller.
	 */
	@SuppressWarnings("rawtypes")
	private void writeReport(FileTransferMechanism client,int transferSize)
	{
		TransferReport serverReport = client.getReport();
		if(null != serverReport){
			if(dataReportWriter != null){
				try {
					dataReportWriter.write(serverReport);
				} catch (ReportException e) {
					ErrorLogger.log(e);
				}
			}
			if(runningIntegrationTest)	{
				
				try{
					getReportWriter().addRecord(ReportRecord.create(serverReport,transferSize));
					flushReportIfReady();
				}
				catch(Exception e) {
					ErrorLogger.log(e);
					throw e;
				}
			}
		}
	}
  
	public void setRunningIntegrationTest(boolean b)	{
        runningIntegrationTest = b;
    }
    
	/**
	 * Not a pure check: when a retry is allowed it calls job.retried before logging, passing true
	 * only if redundancyWithDeltas is on and the failed attempt moved bytes, so each call that
	 * answers yes counts as a retry. A fatal hook blocks the retry even when the count would allow
	 * it.
	 */
	private boolean shouldRetryJob(TransferJob job,TransferHook hook, FileTransferMechanism client)
	{	
		boolean shouldRetry = canRetryJob(job) && !hook.isFatal();
		
		ClientLogger logger = client.getLogger();
		if(shouldRetry)
		{
			job.retried(redundancyWithDeltas &&  hook.getBytesSoFarAllFiles() > 0);
			if(null != logger) {
				TransferJob.FileNameHandler handler = new TransferJob.FileNameHandler();
				job.getHandledBy(handler, null);
				logger.log(Level.INFO, "Retrying job, attempted "+job.getNumOfRetries()+" times for "+handler.getFiles());
			}
		}
		else if(null != logger)
		{
			TransferJob.FileNameHandler handler = new TransferJob.FileNameHandler();
			job.getHandledBy(handler, null);
			logger.log(Level.INFO,"Not retrying job, attempted "+job.getNumOfRetries()+" times for "+handler.getFiles());
		}

		return shouldRetry;
	}

	/**
	 * A terminal failure reason forbids retries outright; otherwise the count must be below the
	 * limit, so a limit of 2 allows retries at counts 0 and 1 but not at 2.
	 */
	private boolean canRetryJob(TransferJob job)
	{

		if(FCException.isTerminal(job.getFailureReason())){
			return false;
		}
		return getMaxWorkQueueRePush() > job.getNumOfRetries();
	}
	
	public int getMaxWorkQueueRePush() {
		return maxWorkQueueRePush;
	}

	public void setMaxWorkQueueuRePush(int maxWorkQueueRePush) {
		this.maxWorkQueueRePush = maxWorkQueueRePush;
	}

	/**
	 * Requeues with no hook from a failed attempt.
	 */
	protected void requeueJob(TransferJob job) {
		returnJobToQueue(job,null);
	}
	
	/**
	 * Requeues only while the worker pool says clients can still transfer: under jobPushLock the
	 * old failure reason is cleared, the job queued and the state told, and the returned event
	 * fires after the lock is released. Otherwise the job fails with an exhausted-retries reason.
	 */
	protected void returnJobToQueue(TransferJob job,TransferHook hook) {
		if(clientsCanStillTransfer())
		{
			synchronized (jobPushLock) {
				job.setFailureReason(null);
				jobQueue.enqueue(job);
				getCurrentState().jobPushed(job);
			}
			fireEvent(new MultiClientEvent.TransferJobEvent.TransferJobReturnedEvent(this, job, snapshotHook(hook)));
		}
		else
		{
			job.setFailureReason(FCException.create("exhausted retries"));
			jobFailure(job, hook);
		}
	}

	
	/**
	 * A null hook counts as unsuccessful; otherwise the transfer must be complete, free of error
	 * and not cancelled.
	 */
	private boolean isHookSuccessful(TransferHook transferHook) {
		
		boolean didComplete = transferHook != null;
		if(didComplete)
		{
			didComplete = 
				transferHook.isTransferComplete() 
				&& ! transferHook.isTransferError() 
				&&	! transferHook.isTransferCancelled();
		}
		return didComplete;
	}
	


	protected void cleanupClientIfNeeded(FileTransferMechanism client) throws FCException, IOException {
		getCurrentState().cleanupClientIfNeeded(client);
	}

	/**
	 * Work remains while the queue holds jobs or any stream is still open, even if the queue is
	 * empty at that moment.
	 */
	public boolean workRemaining() {
		boolean queueEmpty = jobQueue.isEmpty();
		boolean streamsClosed = streams.isEmpty();
		return  ! queueEmpty || ! streamsClosed;
	}

	
	public int getPendingWorkCount() {
		return jobQueue.pendingCount();
	}
	
	protected boolean synchClient(FileTransferMechanism client) {
		return getCurrentState().synchClient(client);
	}

	@Override
	public void setCompFileFilter(String compFileFilter) {
		getData().setCompFileFilter(compFileFilter);
		getCurrentState().setCompFileFilter(compFileFilter);
	}

	@Override
	public void setTransferEmptyDirectories(boolean b) {
		getData().setTransferEmptyDirectories(b);
		getCurrentState().setTransferEmptyDirectories(b);
		 
	   }
	
	@Override
	public void setPostURL(String url) {
	    getData().setPostURL(url);
	    getCurrentState().setPostURL(url);
	}

	@Override
	public void setMd5RateLimit(int md5RateLimit) {
	    getData().setMd5RateLimit(md5RateLimit);
	    getCurrentState().setMd5RateLimit(md5RateLimit);
	}

	@Override
	public void setRenameExtension(boolean b) {
		getData().setRenameExtension(b);
		getCurrentState().setRenameExtension(b);
	}


	@Override
	public boolean serverSupportsFSEvents() throws FCException, IOException {
		// Both the server type and its version must qualify; the version is read from the state's
		// serverVersion.
		return getCurrentState().isFileCatalystServer() && FCClient.isFSEventsVersion(getCurrentState().serverVersion());
	}

	@Override
	public List<FileSystemEvent> fileSystemEvents(long lastEventID) throws IOException , FCException
	{
		return getCurrentState().fileSystemEvents(lastEventID);
	}
	
	
	protected void markCancelled() {
		currentState.setCancelled();
	}
	
	
	
	/**
	 * Reads the pending jobs at call time; cancelTransfers clears the queue, so this has to run
	 * before it to record anything.
	 */
	protected void addUnattemptedJobs()
	{
		getTransferHook().addUnattemptedJobs(jobQueue.pendingJobs());
	}

	/**
	 * Workers are paused while streams close and the queue is cleared, and resumed afterwards.
	 * Outside a cancelling state the job tracker is reset at once; inside one, endCancellation
	 * runs now if every hook is cancelled and no pre-processor is active, otherwise the workers
	 * end the cancellation as their jobs finish.
	 */
	protected void cancelTransfers() {
		if(workerPool != null)
		{
			workerPool.pause();
		}
		
		processManager.shutdown(true);
		
		try
		{
			for(Streamer<?> stream : streams)	{
				stream.close();
			}
		}
		catch (Exception e)
		{
			ErrorLogger.log(e);
		}
		finally
		{
			streams.clear(); // a stream that failed to close still ends here, and no queued job is left to run
			jobQueue.clear();
			if(workerPool != null){
				workerPool.resume();
			}
		
		}

		if(!currentState.isCancelling())
		{
			this.jobTracker.reset();
		}
		else if (isCancellationComplete())
		{
			endCancellation();
		}
		else
		{
			System.out.println("Letting worker clients trigger the cancellation");
		}
	
		cancelPolling();
	}
	
	
	
     /**
      * True only if every current hook is cancelled and every pre-processor is inactive; with no
      * current hooks the first test passes on its own.
      */
     boolean isCancellationComplete(){
		synchronized (this) 
		{ 
			Vector<TransferHook> hooks = transferHook.getCurrentHooks();
			boolean successes = true;
			for(TransferHook hook : hooks)
			{
				successes &= hook.isTransferCancelled();
				
				if(!successes){
					break;
				}
			}
			
			if(!successes)
			{
				return false;
			}
				
			if(!allPreProcessorsInactive())
			{
				return false;
			}
				
			return true;
		}
	}


	private boolean allPreProcessorsInactive()
{
	// Only the first set of the pair returned by getPreProcessors is checked.
	TreeSet<PreProcessor> preProcessors = processManager.getPreProcessors().getFirst();
	for(PreProcessor processor: preProcessors){
		if(processor.isActive()){
			return false;
		}
	}
	
	return true;
}

	/**
	 * cancel(false) lets a run already under way finish; the field is cleared so a later
	 * startRateUpdater begins with no old task.
	 */
	void cancelPolling()	{
		if(null != pollingTask)
		{
			pollingTask.cancel(false);
			pollingTask = null;
		}
	}

	@Override
	public String[] prms(String path) throws FCException, IOException {		
		return getCurrentState().prms(path);
	}

	/**
	 * Any error from the queue yields an empty vector instead of an exception; getActiveJobs does
	 * the same.
	 */
	public Vector<TransferJob> getPendingJobs(){
		Vector<TransferJob> vec = new Vector<TransferJob>();
		try
		{
			vec= jobQueue.pendingJobs();
		} catch (Exception e) {
			//hide and go with empty vector
		}
		return vec;
	}
	
	public Vector<TransferJob> getActiveJobs(){
		Vector<TransferJob> vec = new Vector<TransferJob>();
		try
		{
			vec= jobQueue.activeJobs(); 
		} catch (Exception e) {
			//hide and go with empty vector
		}
		return vec;
	}
	
	@Override
	public int getTransferRate() {
		return getCurrentState().getTransferRate();
	}
	
	
	/**
	 * Never returns null: if the id is unknown or wrapping throws, a ReadOnlyClient over the
	 * client's data, or over blank data when there is no client, is returned with all three flags
	 * false.
	 */
	public FileTransferMechanism getReadOnlyClient(Integer index){
		FileTransferData data = new TransferMechanismData();
		FileTransferMechanism client = null;
		try{
			client = clientsByID.get(index);
			// A client is itself FileTransferData, so when one exists it becomes the fallback
			// data.
			if (null != client) data = client;
		}catch(Exception e){
		
		}
		
		try {
			return wrapReadOnly(client);
		} catch (Exception e) {
			return new ReadOnlyClient(data, false, false, false);
		}
	}
	
	
	/**
	 * The three flags are read from the client once, when the wrapper is built.
	 */
	FileTransferMechanism wrapReadOnly(FileTransferMechanism client) throws IOException, FCException{
		return new ReadOnlyClient(
				client, 
				client.isFileCatalystServer(), 
				client.isUDPSupported(), 
				client.isCurrentStateConnected());
	
	}

	@Override
	public int getBlastRate() {
		return getCurrentState().getBlastRate();
	}

	@Override
	public String getServerAgentID() {
		return getCurrentState().getServerAgentID();
	}

	@Override
	public String getSessionID() {
		return getData().getSessionID();
	}

	@Override
	public int getSessionCount() {
		return getCurrentState().getSessionCount();
	}

	@Override
	public String getCompFileFilter() {
		return getCurrentState().getCompFileFilter();
	}

	@Override
	public boolean getTransferEmptyDirectories() {
		return getCurrentState().getTransferEmptyDirectories();
	}

	@Override
	public String getPostURL() {
		return getCurrentState().getPostURL();
	}

	@Override
	public int getMd5RateLimit() {
		return getCurrentState().getMd5RateLimit();
	}

	@Override
	public boolean getRenameExtension() {
		return getCurrentState().getRenameExtension();
	}
	

	@Override
	public void get(String path, String destSubDir, int miniSegmentSize, long fileOffset,
			long messageId, int fileID, int connectNum, int oobPort, int transferSessionID) throws IOException,
			FCException, NoSuchAlgorithmException, FCException,
			IOException {
		
		getCurrentState().get(path,destSubDir,miniSegmentSize,fileOffset,messageId,fileID,connectNum,oobPort,transferSessionID);
	}



	/**
	 * True while the queue reports active jobs or any processor is still working.
	 */
	public boolean workInProgress() {
		return jobQueue.activeCount() > 0 || processManager.isProcessing() ;
	}

	public boolean isCancelled(){
		return currentState.isCancelled();
	}
	
	public boolean isBadState(){
		return currentState.isBadState();
	}

	@Override
	public void applyRemoteFileAttributesToLocalFile(Path localPath,
			String remotePath) throws IOException {
		getCurrentState().applyRemoteFileAttributesToLocalFile(localPath,remotePath);		
	}
	
	@Override
	public void sendEmail(String emailToSend,int type, String emailMessage) throws FCException, IOException
	{
		getCurrentState().sendEmail(emailToSend,type,emailMessage);
	}
	
	
	public MultiClientTransferHook getTransferHook()
	{
		return transferHook;
	}

	public ThreadSafeMultiHook getMultiHook()
	{
		return multiHook;
	}
	
	public FileTransferMechanism getSynchedClient() throws FCException{
			return createSynchedClient();
	}
	
	/**
	 * Builds a fresh client for the manager's server and port, gives it the shared logger, marks
	 * it synched and asks the state to synch it. On failure the client is closed and an
	 * FCException is thrown whose message names the state and, when they apply, the unreachable
	 * server and port and the user not logged in.
	 */
	FileTransferMechanism createSynchedClient() throws FCException{
		FCClient client  
			= new FCClient(
					getData().getRemoteServer(), 
					getData().getRemotePort());
		
		client.setLogLocation(this.getLogLocation());
		client.initializeNoUserLogs();
		client.setLogger(getLogger());
		client.setIsSynched(true);
		
		if(getCurrentState().synchClient(client))
		{
			return client;
		}
		else
		{
			boolean loggedIn = client.loggedIn();
			boolean connected = client.connected();
			StringBuilder sb = new StringBuilder();
			sb.append("Client synch failure current state: ");
			sb.append(getCurrentState().getHumanReadableName());
			if(!connected){
				sb.append(" -failed to connect to ");
				sb.append(client.getRemoteServer());
				sb.append(":");
				sb.append(client.getRemotePort());
			}
			if(!loggedIn){
				sb.append(" -client not logged in as user: "+client.getUsername());
			}
			try
			{
				client.close(); // the client is not handed out: its connection and logs end here
			}
			catch(Exception e)
			{
			}
			throw  FCException.create(sb.toString());
		}
	}
	

	/**
	 * With the maintain-single-connection property off, each call builds a new synched client;
	 * with it on, the session client's safeGet result is used.
	 */
	FileTransferMechanism getMechanism() throws FCException{
		if(!MultiClientManagerSystemProperties.isMaintainSingleConnection()){
			return createSynchedClient();
		}
	
		return sessionClient.safeGet();
	}

	/**
	 * Logs the manager in with its stored credentials if it is not logged in.
	 */
	protected void ensureConnected() throws FCException, IOException {
		if(!loggedIn()){
			login();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void rmdirRecursive(FileListDataItem fileListDataItem) throws Exception {
		currentState.rmdirRecursive(fileListDataItem);
	} 
	
	@Override
	public FileCatalystFileFilter getFileFilter() {
		return getCurrentState().getFileFilter();
	}

	@Override
	public boolean isTransferEmptyDirectories() {
		return getCurrentState().isTransferEmptyDirectories();
	}

	protected Integer getClientId(FileTransferMechanism client) {
		return clientsByID.inverse().get(client);
	}

	public int getPoolSize() {
		return getClientMap().size();
	}

	/**
	 * Clears the pool map, both client sets and the shared hook's transfer state without closing
	 * the pooled clients; only the session client is disconnected, and failures there are ignored.
	 */
	public void nullClients(){
		clientsByID.clear();
		idleClients.clear();
		activeClients.clear();
		transferHook.resetTransferState();
		try
		{
			sessionClient.disconnect();
		}
		catch(Exception e){
			/*
			 * we don't really care, this method
			 * is being used to revert to the uninit'd state.
			 */
		}
	}

	@Override
	public boolean loggedIn() {
		return getCurrentState().isLoggedIn();
	}
	
	@Override
	public boolean isInitialized()	{
		return getCurrentState().isInitialized();
	}

	/**
	 * Clone taken under clientSetLock, as with getIdleClients.
	 */
	public HashSet<FileTransferMechanism> getActiveClientsCopy() {
		
		HashSet<FileTransferMechanism> clientsClone = null;
		synchronized (clientSetLock) {
			clientsClone = (HashSet<FileTransferMechanism>)activeClients.clone();
		}
		return clientsClone;
	}

	/**
	 * Any earlier task is cancelled first, so only one updater runs; the new one starts at once
	 * and repeats every 500 ms.
	 */
	protected void startRateUpdater()
	{
		cancelPolling();
		pollingTask = 
		scheduler.scheduleAtFixedRate(
				createTargetRateUpdater(), 
				0, 500L, TimeUnit.MILLISECONDS);
	}

	/**
	 * Target rate divided by the active clients plus one, so 9000 with 2 active clients gives
	 * 3000.
	 */
	protected int getSharedRate()
	{
		int activeCount = activeClients.size();
		int sharedRate = getData().getTargetRate()/(activeCount + 1);
		return sharedRate;
	}

	/**
	 * Target rate divided by the pool size, with an empty pool counted as 1: 12000 over 4 clients
	 * gives 3000.
	 */
	protected int getPoolRate()
	{
		int availableWorkers = clientsByID.size();
		availableWorkers = availableWorkers == 0? 1 : availableWorkers;
		//currentBW/pool-size
		int poolRate = getData().getTargetRate()/availableWorkers;
		return poolRate;
	}

	protected int currentRateSlice(){
		return currentState.getTargetRateSlice();

	}

	@Override
	public void remoteSynchFile(FileListDataItem fileListItem)
			throws FCException {
		getCurrentState().remoteSynchFile(fileListItem);
		
	}

	/**
	 * Tracks pushed jobs until removeActiveJob untracks them; its monitor also keeps
	 * shutdownResources and removeActiveJob from running at the same time.
	 */
	final JobTracker jobTracker = new JobTracker(); 
	
	/**
	 * Removes the job from the queue's active set and from the tracker as one step under the
	 * tracker's lock.
	 */
	public void removeActiveJob(TransferJob transferJob)
	{
		 synchronized ( jobTracker )
		 {
			 jobQueue.removeActive(transferJob);
			 jobTracker.untrack(transferJob);

		 }
	}

	/**
	 * The tracker and the completion handlers work on the same cache object.
	 */
	public void setFileCache(CachedWork fileCache) {
		jobTracker.setFileCache(fileCache);
		this.fileCache = fileCache;
	}

	public long getFileSizeThreshHold() {
		return jobQueue.fileSizeThreshold();
	}

	public void setFileSizeThreshHold(long fileSizeThresHold) {
		jobQueue.setFileSizeThreshold(fileSizeThresHold);
	}

	@Override
	public void setPostTaskSentData(PostTaskSentData postTaskSentData) {
		getData().setPostTaskSentData(postTaskSentData);
		getCurrentState().setPostTaskSentData(postTaskSentData);
		ensurePostTaskListener();
	}
	
	private void ensurePostTaskListener(){
		if(null ==  postTaskSentListener){
			postTaskSentListener = new PostTaskSentListener(this);
			addMultiClientListener(postTaskSentListener);
		}
	}
	

	@Override
	public PostTaskSentData getPostTaskSentData() {
		return getData().getPostTaskSentData();
	}

	@Override
	public void setClientName(String name) {
		getData().setClientName(name);
		getCurrentState().setClientName(name);
	}

	@Override
	public void setClientWorkingPath(Path path)
	{
		getData().setClientWorkingPath(path);
		getCurrentState().setClientWorkingPath(path);
	}

	@Override
	public String getClientName() {
		return getCurrentState().getClientName();
	}

	@Override
	public void setClientAgentID(String value) { 
		getData().setClientAgentID(value);
		getCurrentState().setClientAgentID(value);
	}

	/**
	 * Null when the report writer could not be created.
	 */
	@Override
	public ReportData getReport() {
		return getReportWriter() != null ? getReportWriter().getReport() : null ;
	}

	/**
	 * Converts the report once and gives the same ReportData to both the writer and the state.
	 */
	@Override
	public void setReport(TransferReport report) {
		ReportData reportData = TransferReport.CONVERTER.convert(report);

		getReportWriter().setReport(reportData);
		getCurrentState().setReport(reportData);
	}
	
	/**
	 * Builds the id from a fixed prefix, the nanosecond clock, the JVM-wide session counter and
	 * the client agent id, then stores it through setSessionID and prints it to standard output.
	 */
	void initSessionID() {
		long time = System.nanoTime();
		int count =	nextSessionNumber();
		String id = PathUtils.concat(new Object[]{"M",time,"-", count,"-",getData().getClientAgentID()}); 
		this.setSessionID(id);
		System.out.println("SesssionID  = "+id);
	}
	
	@Override
	public void setSessionID(String sessionID) {
		getData().setSessionID(sessionID);
		getCurrentState().setSessionID(sessionID);
	}

	public void resetPooledClientIfNeeded(FileTransferMechanism client)	{
		workerPool.resetPooledClientIfNeeded(client);
	}

	 protected int currentClientIdentifier()
	 {
		 return getData().getClientIdentifier();
	 }
	 
	 protected int currentClientSubIdentifier()
	 {
		 return getData().getClientSubIdentifier();
	 }



	/**
	 * Concatenates pending, active and processing jobs in that order.
	 */
	public List<TransferJob> getAllWork() {
		ArrayList<TransferJob> jobs = new ArrayList<TransferJob>();
		jobs.addAll(getPendingJobs());
		jobs.addAll(getActiveJobs());
		jobs.addAll(getProcessingJobs());
		return jobs;
	}


	private Set<? extends TransferJob> getProcessingJobs() {
		return processManager.getProcessingJobs();
	}

	@Override
	public int getTempMode(){
		return getData().getTempMode();
	}

	public HashMap<String, ? extends HandlerData> getActivePreProcessorInfo(){
	return processorInfoCollector.collect();
	}

	/**
	 * Uses a temporary synched client, closed when the try ends, to check the remote directory.
	 * With nothing stored yet, the server's directory is stored; if the stored one differs, the
	 * client changes to it and the resolved path is stored. All errors are ignored, and a failed
	 * pwd leaves the empty string, which is stored if nothing was stored before.
	 */
	protected String resolveWorkingDirectory() throws FCException, IOException  {
		
		try (FileTransferMechanism client = createSynchedClient()){
			
			String pwd = "";;
			try
			{
				pwd = client.pwd();
			}
			catch(Exception e){
			
				//do nothing it doesn't matter
			}
			
			if(!getData().isWorkingDirectoryInitialized())
			{
				getData().initializeWorkingDirectory(pwd);
			}
			else if(!getData().pwd().equals(pwd))
			{
				try
				{
					client.cd(getData().pwd());
					getData().initializeWorkingDirectory(client.pwd());
				}
				catch(Exception e)
				{
					
				}
			}
		
		}
		catch(Exception e){
		}

		return getData().pwd();
	}

	/**
	 * Contacts the server only when no working directory is stored yet.
	 */
	protected String workingDirectory() throws FCException, IOException  {

		return getData().isWorkingDirectoryInitialized() ? 
				getData().pwd() : 
				resolveWorkingDirectory();
	}

	@Override
	public boolean isIdle() {
		return getCurrentState().isIdle();
	}

	/**
	 * If reading the stored directory throws, null is passed to the session client's resolvePath.
	 */
	public void refreshMaster() { 
		String workingDir = null;
		try {
			workingDir = getData().pwd();
		} catch (IOException e) { 
		}
		String resolved = sessionClient.resolvePath(workingDir);
		getData().initializeWorkingDirectory(resolved); 
	}

	public void addStream(Streamer<?> streamer) {
		streams.add(streamer); 
	}


	public void removeStream(Streamer<?> streamer){
		streams.remove(streamer);
	}

	@Deprecated
	@Override
	public void checkTimeout() throws FCException, IOException {
	}
	
	public void setDataReportWriter(DataReportWriter dataReportWriter){
		this.dataReportWriter = dataReportWriter;
	}

	public void login() throws FCException, IOException {
		login(getData().getUsername(), getData().getPassword());
	}

	/**
	 * Returns a clone of transferData whose zip flags come from their live sources: auto-zip from
	 * the job queue, auto-unzip from transferData.
	 */
	public TransferMechanismData getTransferData() {
		TransferMechanismData data = transferData.clone();
		data.setAutoZip(isAutoZip());
		data.setAutoUnzip(isAutoUnzip());
		return data;
	}

	/**
	 * The listener is added only if delete-after is enabled when this is called.
	 */
	public <T> void initDeleteAfterTransfer(Pair<LinkedList<T>,HashSet<T>> paths){
		if(isDeleteAfterTransfer()){
			addMultiClientListener(new DeleteAfterTransferListener<T>(this,paths));
		}	
	}


	/**
	 * Delegates to the worker pool, so it needs a started pool.
	 */
	public boolean clientsCanStillTransfer() {
		return workerPool.clientsCanStillTransfer();
	}

	/**
	 * Errors from finish are dropped, so close does not throw despite its signature.
	 */
	@Override
	public void close() throws Exception {
		try
		{
			finish();
		}
		catch(Exception e){
			//do nothing.  We don't care
		}
		
	}

	/**
	 * Both report helpers go through getReportWriter, which creates the writer on first use.
	 */
	protected void closeReportIfOpen()	{
		 if(getReportWriter().getReport() != null){
			 getReportWriter().close();
		 }
	}

	protected void flushReportIfReady()	{
		if(getReportWriter().isFlushReady()){
			getReportWriter().flush();
		}
	}

	public ReportWriter getReportWriter() {
		ensureReportWriter();
		return reportWriter;
	}

	public void requestCancel() {
		this.getTransferHook().setCancelled();
	}

	/**
	 * Refreshes the completion flag first; the result is true if the shared hook's flag is set or
	 * the state is a TransferCompleteState.
	 */
	public boolean isTransferComplete() {
		updateTransferComplete();
		return transferHook.completeFlag 
			|| currentState instanceof TransferCompleteState;
	}

	/**
	 * Sets the flag only when the state is a ReadyState but not a TransferringState and no work
	 * remains; this method never clears a flag once set.
	 */
	private void updateTransferComplete()
	{
		MultiClientState state = currentState;
		
		boolean isReady = state instanceof ReadyState;
		if(!transferHook.completeFlag)
		{
			boolean completing=  
				!(state instanceof TransferringState) 
				&& (isReady);
			
			if(completing)
			{
				transferHook.completeFlag =  !workRemaining();
			}
		}
	}

	public void handleCurrentState(StateHandler stateHandler){
		currentState.getHandledBy(stateHandler);
	}

	
	/**
	 * A static FCClient setting, so it is not tied to this manager's clients alone.
	 */
	public static void setDisableForceFlush(boolean disableForceFlush) {
		FCClient.setDisableForceFlush(disableForceFlush);
	}

	/**
	 * The handler data of the clients in the pool, keyed by client id.
	 */
	public HashMap<String, HandlerData> getHandlerMap(){
		HandlerMapGenerator generator = new HandlerMapGenerator(this);
		return generator.getHandlerMap();	
	}
	
	
	/**
	 * Returns null when the multi hook has no hook for the id; processor details are added when
	 * available, and errors while collecting them are ignored.
	 */
	public HandlerData  getHandlerData(Integer key)	{
		ThreadSafeMultiHook multiHook = getMultiHook();
		TransferHook hookForClient = multiHook.getHook(key);
		if(null != hookForClient)
		{
			HandlerData data = new HandlerData(hookForClient);
			try{
				FileTransferMechanism client = getClientMap().get(key);
				ProcessorData processorData = processorInfoCollector.collectFor(client); 
				if(null != processorData)
				{
					processorData.fill(data);
				}
			}catch(Exception e){}
			return data;
		}

		return null;
	}

	public void addPostprocess(PostProcessor<?> postProcessor) {
		processManager.addPostprocess(postProcessor);
	}


	public void addPreprocess(PreProcessor preProcessor) {
		processManager.addPreprocess(preProcessor);
	}
	
	public void addProcessEventListener(ProcessEventDispatch.ProcessEventListener listener){
		this.processManager.addProcessEventListener(listener);
	}


	public boolean isProcessing() {
		return processManager.isProcessing();
	}


	@Override
	public void importFile(Path path) throws IOException {
		TransferMechanismData.importFile(path, this);
	}
	

	@Override
	public void importProperties(Properties mechanismProperties)
			throws IOException {
		TransferMechanismData.importProperties(mechanismProperties, this);
	}

	@Override
	public void exportFile(Path path) throws IOException
	{
		TransferMechanismData.exportFile(path,this);
	}
	

	@Override
	public Properties exportProperties() throws IOException
	{
		return TransferMechanismData.exportProperties(this);
	}

	public FileTransferMechanism getReadOnlyFromMasterClient() throws FCException, IOException {
		// Wraps client 0, the same client whose logger and settings seed the manager.
		return wrapReadOnly(getClientMap().get(0));
	} 

	int activeClientCount() {
		return activeClients.size();
	}

	public boolean isAutoMode() {
		return autoMode;
	}

	public FileListData listNoParse(String path) throws FCException, IOException {
		return getCurrentState().listNoParse(path);
	}

	/**
	 * Strictly below capacity: with capacity 100, a count of 99 is accepted and 100 is not.
	 */
	public boolean canAccept(int count) 
	{
		return count < jobQueue.capacity();
	}

	/**
	 * Does not change the id; it only logs the request on client 0's logger at FINE level.
	 */
	@Override
	public void setServerAgentID(String agentID) {
		getClientMap().get(0).getLogger().log(Level.FINE,"Cannot set serverAgentID to "+agentID);
	}
	
	@Override 
	public void setRemoteFileFilter(FileCatalystFileFilter<?> fileFilter) throws FCException, IOException {
		setFileFilter(fileFilter);
	}
	
	/**
	 * A blank wildcard adds nothing; otherwise an include filter for the wildcard and the
	 * file-count, size and time limits from the quad configure a FocusedDeltaPostProcessor.
	 */
	public void addFocusedDelta(Quad<String, Integer, Long, Long> limitData) {
		String wildcardString = limitData.getFirst();
		if (PathUtils.isNotBlank(wildcardString)) {
			FileCatalystFileFilter filter = new FileCatalystFileFilter();
			filter.setFileFilterMode(FilterModes.FILTER_MODE_INCLUDE);
			filter.setFilterString(wildcardString);
			int maxFiles = limitData.getSecond();
			long maxSize = limitData.getThird();
			long maxTime = limitData.getFourth();
			addPostprocess(new unlimited.fc.client.api.multiclient.processor.builtin.post.FocusedDeltaPostProcessor(filter, this, maxFiles, maxSize, maxTime));
		}
	}

	/**
	 * As with addFocusedDelta, a blank wildcard adds nothing; otherwise the include filter and the
	 * retry delta configure a RetransferDeltaPostProcessor.
	 */
	public void addRetransferDelta(Pair<String, Integer> limitData) {
		String wildcardString = limitData.getFirst();
		if (PathUtils.isNotBlank(wildcardString)) {
			FileCatalystFileFilter filter = new FileCatalystFileFilter();
			filter.setFileFilterMode(FilterModes.FILTER_MODE_INCLUDE);
			filter.setFilterString(wildcardString);
			int transferRetryDelta = limitData.getSecond();
			addPostprocess(new unlimited.fc.client.api.multiclient.processor.builtin.post.RetransferDeltaPostProcessor(filter, this, transferRetryDelta));
		}
	}

	/**
	 * A blank wildcard adds nothing; otherwise the include filter and check interval configure a
	 * GrowthPreProcessor, which runs before transfer rather than after.
	 */
	public void addWaitForGrowth(Pair<String,Integer> wildCardAndCheckInterval) {
		String wildcardString = wildCardAndCheckInterval.getFirst();
		if (PathUtils.isNotBlank(wildcardString)) {
			FileCatalystFileFilter filter = new FileCatalystFileFilter();
			filter.setFileFilterMode(FilterModes.FILTER_MODE_INCLUDE);
			filter.setFilterString(wildcardString);
			int checkInterval = wildCardAndCheckInterval.getSecond();
			addPreprocess(new unlimited.fc.client.api.multiclient.processor.growth.GrowthPreProcessor(filter, this, checkInterval));
		}
	}


	@Override
	public boolean isWeblinkEnabledOnServer() throws IOException {
		return getCurrentState().isLinkEnabledOnServer();
		
	}


	@Override
	public String getServerConfigurationValue(String key) throws IOException {
		return getCurrentState().getServerConfigurationValue(key);
	}

	
	
	/**
	 * Only names are used and they are collected in a set, so a name that appears twice is sent
	 * once.
	 */
	@Override 
	public Weblink createWeblink(List<String> emailAddresses, String subject, String message, FileListData listData) throws FCException, IOException{
		Set<String> fileNames = new HashSet<String>();
		for (FileListDataItem item : listData) {
			fileNames.add(item.getName());
		}
		return createWeblink(emailAddresses, subject, message, fileNames);
	}
	
	@Override 
	public Weblink createWeblink(WeblinkOptions weblinkOptions) throws FCException, IOException { 
		return createWeblink(weblinkOptions.getEmails(), weblinkOptions.getSubject(), 
				weblinkOptions.getMessage(), weblinkOptions.getFileNames());
	}
	
	
	@Override
	public Weblink createWeblink(List<String> emails,String subject,String message,Set<String> fileNames) throws FCException, IOException {
		return getCurrentState().sendWeblink(emails, subject, message, fileNames);
	}
	
	@Override
	public UserPermissionsContainer getUserPermissions() throws FCException, IOException
	{
		return  getCurrentState().getUserPermissions();
	}


	@Override
	public String getUserFullName() throws IOException {
		return getCurrentState().getUserFullName();
	}


	@Override
	public String getUserEmailAddresss() throws IOException {
		return getCurrentState().getUserEmailAddress();
	}


	@Override
	public void setUserEmailAddress(String emailAddress) throws IOException {
		getCurrentState().setUserEmailAddress(emailAddress);
	}


	@Override
	public void setUserFullName(String fullName) throws IOException {
		getCurrentState().setUserFullName(fullName);
	}


	@Override
	public void informTransferStart() {
		getCurrentState().informTransferStart();
	}


	@Override
	public void informTransferFinished() {
		getCurrentState().informTransferFinished();
	}


	@Override
	public void uploadRange(Path localPath, String remotePath, long startOffset, long rangeLength)
			throws IOException {
		getCurrentState().uploadRange(localPath,remotePath,startOffset,rangeLength);
	}


	@Override
	public void downloadRange(Path localPath, String remotePath, long startOffset,long length)
			throws IOException {
		getCurrentState().downloadRange(localPath,remotePath,startOffset,length);
	}

	@Override
	public Streamer<FileListDataItem> streamWithInlineParse() throws FCException, IOException, StreamProducer.StreamClosedException {
		return streamWithInlineParse("");
	}


	@Override
	public Streamer<FileListDataItem> streamWithInlineParse(String remotePath) throws FCException, IOException, StreamProducer.StreamClosedException {
		return getCurrentState().streamWithInlineParse(remotePath);
	}

	@Override
    public ServerConfigList getAllAvailableServerConfigs() throws IOException {
        return getCurrentState().getAllAvailableServerConfigs();
    }

	@Override
	public void modtime(FileListDataItem fileListDataItem) throws IOException  {
		getCurrentState().modtime(fileListDataItem);
	}


	public void runSynchedClient(FileTransferMechanismHandler handler) throws Exception {
		getCurrentState().runSynchedClient(handler);
	}
	
	/**
	 * Listens to state-machine events and visits the new state: entering TransferCompleteState
	 * calls informTransferFinished and entering TransferringState calls informTransferStart.
	 */
	private void registerStateHandlers(){
		StateHandler handler = new StateHandler.Adapter() {
			@Override
			public void handleTransferCompleteState(TransferCompleteState state) 	{
			 	MultiClientManager.this.informTransferFinished();
			}
			@Override
			public void handleTransferringState(TransferringState state)	{
			 	MultiClientManager.this.informTransferStart();
			}
		};
		
		addMultiClientListener(new MultiClientListenerAdapter(){

			@Override
			public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent stateMachineEvent) {
				stateMachineEvent.getNewValue().getHandledBy(handler);
			}
			
		});
	}

	public boolean isCancelling() {
		return getCurrentState().isCancelling();
	}

	public boolean isUsingDeleteAfterPostProcessor()
	{
		return processManager.isDeleteAfterAdded();
	}
	void runSanityOnLostClients() {
		workerPool.runSanityOnLostClients();
	}

	@Override
	public int lastServerRestrictedRate() {
		return getData().lastServerRestrictedRate();
	}

	@Override
	public int getServerOverrideBandwidth() {
		return getData().getServerOverrideBandwidth();
	}
	
	@Override
	public boolean isServerOverridebandwidth() {
		return getData().isServerOverridebandwidth();
	}

	@Override
	public void setTransferToServerOverride(int bytesPerSecond) {
		getCurrentState().setTransferToServerOverride(bytesPerSecond);
	}

	@Override
	public void setUserRelativePriority(int userRelativePriority) {
		getData().setUserRelativePriority(userRelativePriority);
		getCurrentState().setUserRelativePriority(userRelativePriority);
	}
	
	@Override
	public int getUserRelativePriority() {
		return getData().getUserRelativePriority();
	}

	/**
	 * Returns those of the given classes that the current state is an instance of; with a
	 * TransferringState current, asking for TransferringState and CancelledState returns only
	 * TransferringState.
	 */
	public HashSet<Class<? extends MultiClientState>> getCurrentStateInstancesOf(Class<? extends MultiClientState>...theseStates) {
		HashSet<Class<? extends MultiClientState>> matchingStates = Sets.newHashSet();
		Class<? extends MultiClientState> currentStateClass = getCurrentState().getClass();
		for(Class<? extends MultiClientState> stateClass : theseStates) {
			if(stateClass.isAssignableFrom(currentStateClass) || currentStateClass.equals(stateClass)) {
				matchingStates.add(stateClass);
			}
		}
		return matchingStates;
	}
	
	private Future<?> submitTask(Runnable task)	{
		return scheduler.submit(task);
	}

	/**
	 * Runs the override update on the scheduler and waits at most one second; a timeout or any
	 * error is ignored and the task is not cancelled, and nothing is submitted once the scheduler
	 * has shut down.
	 */
	public void requestUpdateServerOverrides() {
        if (!scheduler.isShutdown()) {
        	try
			{
        		submitTask(new Runnable(){
	 				 @Override
	 				 public void run() {
	 					getCurrentState().updateServerOverrides();
	 				 }}).get(1,TimeUnit.SECONDS);
			} 
		    catch (Exception e)
			{
			}
        }
	}

	
	/**
	 * True while jobs are active or processing, or while the queue or open streams still hold
	 * work.
	 */
	public boolean hasWork(){
		return workInProgress() || workRemaining();
	}
}
