/*
 * Handles every client operation while a multi-client session is still in its created state,
 * before its clients have logged in or started. Remote commands first log every client in with the
 * stored credentials, transfers first call the parent's start, and purely local setup first runs
 * the parent's no-user-logs initialization; each then hands the same call to the parent. Setters
 * push the new value to each FileTransferMechanism in the parent's client map, mostly while
 * holding that map's monitor and ignoring a failure from any single client, while getters read the
 * parent's shared TransferMechanismData. Lifecycle calls build transition objects from
 * InitializedState or FinishedState, and job notifications go through the parent's current state
 * so they reach whichever state is active after login or start.
 */
package unlimited.fc.client.api.multiclient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Set;
import java.util.logging.Handler;

import unlimited.core.util.logging.ClientLogger;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.PathUtils;
import unlimited.core.util.weblink.Weblink;
import unlimited.fc.config.ServerConfigList;
import unlimited.fc.logging.ErrorLogger;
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
import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.util.stream.StreamFilter;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;
import unlimited.fc.com.TransferIdLogger;

/**
 * Declares no fields of its own: every answer comes from the inherited parent, its data object or
 * its client map, so any state worth keeping lives in the parent.
 */
public class CreatedState extends MultiClientState
{
	protected CreatedState(MultiClientState previous)
	{
		super(previous);
	}

	/**
	 * Logs in before starting, so the parent's start runs on clients that have already been sent
	 * the credentials; if login throws, start is never reached and the exception goes to the
	 * caller.
	 */
	@Override
	protected void start() throws FCException, IOException
	{
		logInAllClients();
		parent.start();
	}

	@Override
	protected void preProcess(TransferJob job) throws FCException, IOException
	{
		// Fetching the current state twice matters: if it is still this state, jobPushed starts
		// the parent, and the second lookup then sends preProcess to whatever state is current
		// after that start rather than back here.
		parent.getCurrentState().jobPushed(job);
		parent.getCurrentState().preProcess(job);
	}

	@Override
	protected MultiClientTransferHook pushJobNoProcessing(TransferJob job) throws FCException, IOException
	{
		// Same two-step pattern as preProcess: announce the job, then fetch the current state
		// again so the returned hook comes from the state that is active after the announcement.
		parent.getCurrentState().jobPushed(job);
		return parent.getCurrentState().pushJobNoProcessing(job);
	}

	@Override
	public void getHandledBy(StateHandler handler)
	{
		// Visitor-style double dispatch: the handler reaches its created-state branch through this
		// call instead of testing the runtime type.
		handler.handleCreatedState(this);
	}

	/**
	 * Logs in all clients with the stored credentials.
	 */
	private void logInAllClients() throws FCException, IOException
	{
		// Credentials come from the parent on each call and nothing records a successful login
		// here, so every remote command below runs this again; an FCException or IOException from
		// it reaches the calling method.
		parent.login(parent.getUsername(), parent.getPassword());
	}

	@Override
	protected void cd(String remoteDir) throws FCException, IOException
	{
		// The login comes first so that a failed login throws before any directory change is sent;
		// the cd request itself is left to the parent.
		logInAllClients();
		parent.cd(remoteDir);
	}

	@Override
	protected void remoteSynchFile(FileListDataItem remoteFile) throws FCException
	{
		try
		{
			// This override may only throw FCException, so an IOException from login is wrapped
			// with FCException.wrap instead of escaping; an FCException passes through unchanged.
			logInAllClients();
		}
		catch (IOException e)
		{
			throw FCException.wrap(e);
		}
		parent.remoteSynchFile(remoteFile);
	}

	@Override
	protected void cdup() throws FCException, IOException
	{
		// Moving up a directory is a remote command, so it gets the same login-then-forward
		// treatment as cd.
		logInAllClients();
		parent.cdup();
	}

	@Override
	protected void doJob(ClientJob job) throws FCException, IOException
	{
		// A client job gets more than a login: the parent is started first, then runs the job; an
		// exception from start means the job never runs.
		parent.start();
		parent.runJob(job);
	}

	@Override
	protected void jobPushed(TransferJob job)
	{
		try
		{
			// Start comes before forwarding so getCurrentState is read after start has run;
			// because both sit in one try, an IOException from start drops the job without
			// forwarding it and without telling the caller.
			parent.start();
			parent.getCurrentState().jobPushed(job);
			
		}
		catch (IOException e)
		{
			//fail silently
		}
	}

	@Override
	protected void setPostTaskSentData(PostTaskSentData postTaskSentData)
	{
		// Holding the client map's monitor keeps this loop from running alongside any other block
		// that locks the same map, such as the other setters in this class.
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setPostTaskSentData(postTaskSentData);
					// Post-processor overrides are reapplied per client right after the new data
					// is set; if setPostTaskSentData throws for a client, its overrides are
					// skipped too and the loop moves on to the next client.
					setPostProcessorOverrides(parent, ftm);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void initialize()
	{
		// Initialization is handed to a transition object built from this state rather than done
		// here; a new transition is made on every call.
		new InitializedState.Transition(this).initialize();
	}

	@Override
	protected void initializeNoUserLogs()
	{
		// Same hand-off as initialize, through the no-user-logs variant of the transition.
		new InitializedState.Transition(this).initializeNoUserLogs();
	}

	@Override
	protected void disconnect() throws FCException, IOException
	{
		// Disconnecting goes through a DisconnectingState built from this one; its FCException or
		// IOException propagates to the caller.
		new InitializedState.DisconnectingState(this).disconnect(); 
	}

	@Override
	protected void finish()
	{
		// Finishing is delegated to a FinishedState transition created on each call.
		new FinishedState.Transition(this).finish();
		
	}

	@Override
	protected boolean exists(String path) throws FCException, IOException
	{
		// Existence is checked on the server, so login runs first; the boolean is the parent's
		// answer unchanged.
		logInAllClients();
		return parent.exists(path);
	}

	@Override
	protected long size(String path, boolean recursive) throws FCException, IOException
	{
		// The recursive flag is passed through untouched; the long total is whatever the parent
		// computes once login succeeds.
		logInAllClients();
		return parent.size(path, recursive);
	}

	@Override
	protected TransferHook download(String remotePath) throws IOException, FCException
	{
		// Transfers start the parent rather than only logging in; the TransferHook the parent
		// returns is passed back as is, so the caller tracks progress through it.
		parent.start();
		return parent.download(remotePath);
	}

	@Override
	protected TransferHook download(String remotePath, String localPath) throws FCException, IOException
	{
		parent.start();
		// localPath is handed over unchanged; any resolution of it happens in the parent.
		return parent.download(remotePath, localPath);
	}


	@Override
	protected TransferHook download(List<String> remotePaths) throws IOException, FCException
	{
		parent.start();
		return parent.download(remotePaths);
	}

	@Override
	protected TransferHook download(FileListData remoteFiles) throws IOException, FCException
	{
		parent.start();
		return parent.download(remoteFiles);
	}

	@Override
	protected TransferHook download(FileListData remoteFiles, String localPath, String remotePath, boolean recursive)
			throws IOException, FCException
	{
		parent.start();
		// All four arguments go to the parent unchanged; the recursive flag is not checked here.
		return parent.download(remoteFiles, localPath, remotePath, recursive);
	}

	@Override
	protected TransferHook download(List<String> remoteFiles, String localPath) throws IOException, FCException
	{
		parent.start();		
		return parent.download(remoteFiles, localPath);
	}

	@Override
	protected TransferHook download(List<String> remoteFiles, String localPath, String remotePath, boolean recursive)
			throws IOException, FCException
	{
		parent.start();
		return parent.download(remoteFiles, localPath, remotePath, recursive);
	}

	@Override
	protected void uploadStream(Streamer<Path> localFiles)
			throws	StreamProducer.StreamClosedException, FCException, IOException
	{
		// The streamer is consumed by the parent after start; a StreamClosedException is not
		// caught here and reaches the caller.
		parent.start();
		parent.uploadStream(localFiles);
	}

	@Override
	protected void downloadStream(Streamer<FileListDataItem> remoteFiles)
			throws StreamProducer.StreamClosedException, FCException, IOException
	{
		parent.start();
		parent.downloadStream(remoteFiles);
	}

	@Override
	protected <FileType> void transferJobStream(Streamer<TransferJob.FileTypeJob<FileType>> jobStream)
			throws StreamProducer.StreamClosedException, FCException, IOException
	{
		// The generic FileType is only carried through to the parent; this state reads nothing
		// from it.
		parent.start();
		parent.transferJobStream(jobStream);
	}
	
	@Override
	protected TransferHook uploadList(List localFiles, String remoteFilePath, String remoteDirOffsetPrefix,
			boolean recursive) throws IOException, FCException
	{

		// Takes a raw List, so element types are not checked here; the parent receives the list as
		// given.
		parent.start();
		return parent.uploadList(localFiles, remoteFilePath, remoteDirOffsetPrefix, recursive);
	}

	@Override
	protected TransferHook upload(String localPath) throws IOException, FCException
	{
		parent.start();
		return parent.upload(localPath);
	}

	@Override
	protected TransferHook upload(Path localPath) throws IOException, FCException
	{
		parent.start();
		return parent.upload(localPath);
	}

	@Override
	protected TransferHook upload(Path localPath, String remoteFilePath) throws FCException, IOException
	{
		parent.start();
		return parent.upload(localPath, remoteFilePath);
	}

	
	@Override
	protected TransferHook upload(Path localPath, String remoteFilePath, String remoteDirOffsetPrefix)
			throws FCException, IOException
	{
		parent.start();
		return parent.upload(localPath, remoteFilePath, remoteDirOffsetPrefix);
	}


	@Override
	protected TransferHook uploadAs(Path localPath, String remoteFilePath) throws FCException, IOException
	{
		// Same start-then-forward as upload; the difference between upload and uploadAs is left
		// entirely to the parent.
		parent.start();
		return parent.uploadAs(localPath, remoteFilePath);
	}

	@Override
	protected TransferHook uploadAs(Path localPath, String remoteFilePath, String remoteDirOffsetPrefix)
			throws FCException, IOException
	{
		parent.start();
		return parent.uploadAs(localPath, remoteFilePath, remoteDirOffsetPrefix);
	}

	@Override
	protected TransferHook upload(List<Path> localFiles) throws IOException, FCException
	{
		parent.start();
		return parent.upload(localFiles);
	}

	@Override
	protected TransferHook upload(List<Path> localFiles, String remoteFilePath) throws IOException, FCException
	{
		parent.start();
		return parent.upload(localFiles, remoteFilePath);
	}

	@Override
	protected TransferHook upload(List<Path> localFiles, String remoteFilePath, String remoteDirOffsetPrefix)
			throws IOException, FCException
	{
		parent.start();
		return parent.upload(localFiles, remoteFilePath, remoteDirOffsetPrefix);
	}

	@Override
	protected void addCustomLogHandler(Handler handler)
	{
		// Adding a log handler is local setup, so only the no-user-logs initialization runs first;
		// no login or start happens before the handler is attached.
		parent.initializeNoUserLogs();
		parent.addCustomLogHandler(handler);
	}

	@Override
	protected String quote(String command) throws IOException, FCException
	{
			// Raw server commands go out only after login; the server's reply text is returned
			// unchanged.
			logInAllClients();
			return parent.quote(command);

	}

	@Override
	protected void noop() throws IOException, FCException
	{
		logInAllClients();
		parent.noop();
	}

	@Override
	protected String pwd() throws FCException, IOException
	{
		logInAllClients();
		return parent.pwd();
	}

	@Override
	protected void fsEvents() throws FCException, IOException
	{
		logInAllClients();
		parent.fsEvents();
	}
	
	@Override
	protected void delete(String remoteFileName) throws FCException, IOException
	{
		// A failed login throws before the delete request is sent, so nothing is removed in that
		// case.
		logInAllClients();
		parent.delete(remoteFileName);
	}

	@Override
	protected void deleteAll(List paths) throws FCException, IOException
	{
		// Raw List of paths, passed on without checking element types.
		logInAllClients();
		parent.deleteAll(paths);
	}

	@Override
	protected void deleteAll(FileListData files) throws IOException, FCException
	{
			logInAllClients();
			parent.deleteAll(files);
	}

	@Override
	protected void deleteAll(FileListDataItem[] files) throws IOException, FCException
	{
			logInAllClients();
			parent.deleteAll(files);
	}

	@Override
	protected void flushCaches()
	{
		// Each client is flushed independently: an exception from one is ignored so the rest still
		// get flushed.
		for(FileTransferMechanism ftm : parent.getClientMap().values())
		{
			try
			{
				ftm.flushCaches();
			}
			catch(Exception e)
			{

			}
		}
		
	}

	@Override
	protected void mkdir(String remoteDir) throws FCException, IOException
	{
		logInAllClients();
		parent.mkdir(remoteDir);	
	}

	@Override
	protected void rmdir(String remoteDir) throws FCException, IOException
	{
		logInAllClients();
		parent.rmdir(remoteDir);
	}
	
	@Override
	protected void rmdirRecursive(FileListDataItem directory) throws Exception
	{
		// Declared to throw Exception, so any failure from login or the parent's recursive removal
		// reaches the caller.
		logInAllClients();
		parent.rmdirRecursive(directory);
	}

	@Override
	protected void rename(String from, String to) throws FCException, IOException
	{
		logInAllClients();
		parent.rename(from, to);
	}

	/**
	 * This gets the list of files in your account home on the server
	 */
	@Override
	protected FileListData list() throws FCException, IOException
	{
		// Passes null as the directory and, unlike list(String) below, does no login of its own
		// before handing off to the parent.
		return parent.list(null);
	}
	
	@Override
	protected FileListData listWithInlineParse() throws FCException, IOException
	{		
		logInAllClients();
		return parent.listWithInlineParse();
	}
	
	@Override
	protected Streamer<FileListDataItem> streamWithInlineParse(String directory)
			throws FCException, IOException, StreamProducer.StreamClosedException
	{		
		// The returned Streamer comes straight from the parent after login; StreamClosedException
		// is left to the caller.
		logInAllClients();
		return parent.streamWithInlineParse(directory);
	}
	
	@Override
	protected FileListData listWithInlineParse(String directory) throws FCException, IOException
	{		
		logInAllClients();
		return parent.listWithInlineParse(directory);
	}

	@Override
	public FileListData listNoParse(String remoteDir) throws FCException, IOException
	{
		logInAllClients();
		return parent.listNoParse(remoteDir);
	}

	@Override
	protected FileListData list(String remoteDir) throws FCException, IOException
	{
		logInAllClients();
		return parent.list(remoteDir);
	}

	@Override
	protected FileListData listRecursiveFTPCompatible(String directory) throws FCException, IOException
	{
		logInAllClients();
		return parent.listRecursiveFTPCompatible(directory);
	}

	@Override
	protected String getRemoteServer()
	{
		// Getters read the parent's shared data object rather than asking any client;
		// setRemoteServer below writes only to the clients, not to this object.
		return parent.getData().getRemoteServer();
	}

	@Override
	protected void setRemoteServer(String aRemoteServer)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setRemoteServer(aRemoteServer);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected int getRemotePort()
	{
		return parent.getData().getRemotePort();
	}

	@Override
	protected void setRemotePort(int aRemotePort)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// An exception from one client is ignored for that client only; the remaining
					// clients still receive the new port.
					ftm.setRemotePort(aRemotePort);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getMode()
	{
		return parent.getData().getMode();
	}

	@Override
	protected void setMode(int mode)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setMode(mode);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	/**
	 * Splits the target rate evenly across all clients.
	 */
	@Override
	protected void setTargetRate(int rate, BandwidthDistributionMode mode)
	{
		synchronized(parent.getClientMap())
		{
			// The size is read under the same lock as the loop below, so the divisor matches the
			// clients that actually receive a slice.
			int numClients=parent.getClientMap().values().size();
		
			// An empty map would divide by zero; using 1 avoids the ArithmeticException, and the
			// loop then has no clients to update.
			if(numClients==0)
			{
				numClients =1;
			}
			// Integer division drops the remainder: a rate of 1000 over 3 clients gives each 333,
			// so 999 is handed out in total; the BandwidthDistributionMode argument does not
			// change the split.
			int rateSlice=rate/numClients;
			
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setTargetRate(rateSlice);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected void setTransferToServerOverride(int rate)
	{
		// Tracks the bandwidth still to hand out; it shrinks as each client takes its share.
		int currentRate = rate;
		// The whole loop runs under the client map lock; a StreamClosedException from the stream
		// calls is swallowed, ending the loop and leaving clients not yet reached with their
		// previous override.
		synchronized(parent.getClientMap())
		{
			//Do in descending order of lastRestrictedRate
			try
			{
				// Only clients flagged for server-override bandwidth enter the stream, so
				// unflagged clients get no new override from this call; the comparator swaps o1
				// and o2 to reverse Integer.compare.
				for(Iterator iterator = Streamer.buildCollectionStream(parent.getClientMap().values())
						.filter(new StreamFilter<FileTransferMechanism>()
						{
							@Override
							public boolean accept(FileTransferMechanism obj)
							{
								return obj.isServerOverridebandwidth();
							}
						}).sort(new Comparator<FileTransferMechanism>()
						{
							@Override
							public int compare(FileTransferMechanism o1, FileTransferMechanism o2)
							{
								return Integer.compare(o2.lastServerRestrictedRate(), o1.lastServerRestrictedRate());
							}
						}).iterator(); iterator.hasNext();)
				{
					// The iterator is raw, so each element is cast back to FileTransferMechanism.
					FileTransferMechanism ftm = (FileTransferMechanism) iterator.next();
					// Each client gets the smaller of its own override limit and what remains.
					// Example: 1000 to share, client A (limit 600, last rate 500) then client B
					// (limit 700, last rate 300): A gets 600, leaving 400; B gets min(700, 400) =
					// 400, leaving 0.
					int setRate = Math.min(ftm.getServerOverrideBandwidth(),currentRate);
					ftm.setTransferToServerOverride(setRate);
					currentRate -= setRate;
					// the remaining clients always get at least 56
					if(currentRate < MultiClientTransferringBandwidthManager.MINIMUM_BANDWIDTH)
					{
						// Because of this floor the total handed out can pass the requested rate:
						// after the example above a third client would still get the smaller of
						// its limit and MINIMUM_BANDWIDTH.
						currentRate = MultiClientTransferringBandwidthManager.MINIMUM_BANDWIDTH;
					}
				}
			}
			catch(StreamProducer.StreamClosedException sce)
			{
			}
		}
	}

	@Override
	protected void updateServerOverrides()
	{
		synchronized(parent.getClientMap())
		{
			// Three running totals over every client: how many are flagged for server override,
			// the restricted rate summed over flagged clients only, and the restricted rate summed
			// over all clients.
			int numServerOverrideChannels=0;
			int serverOverrideBandwidth=0;
			int lastServerRestrictedRate = 0;
			
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				
				int rate = ftm.lastServerRestrictedRate();
				// Every client's last restricted rate counts toward the overall total, flagged or
				// not; example: rates 300 (flagged) and 200 (not) give 500 here and 300 for the
				// override sum.
				lastServerRestrictedRate+=rate;
				if(ftm.isServerOverridebandwidth())
				{
					numServerOverrideChannels++;
					serverOverrideBandwidth+=rate;	
				}
			}
			// The aggregate is marked as overriding when at least one client is, so one flagged
			// client among many is enough.
			parent.getData().setIsServerOverrideBandwidth(numServerOverrideChannels>0);
			parent.getData().setLastServerRestrictedRate(lastServerRestrictedRate);
			parent.getData().setServerOverrideBandwidth(serverOverrideBandwidth);
		}
	}

	@Override
	protected int getBlockSize()
	{
		return parent.getData().getBlockSize();
	}

	@Override
	protected void setBlockSize(int blockSize)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setBlockSize(blockSize);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected int getPacketSize()
	{
		return parent.getData().getPacketSize();
	}

	@Override
	protected void setPacketSize(int packetSize)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setPacketSize(packetSize);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected void setTransactionID(String transactionID)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// Every client gets the same transaction id unchanged, unlike setSessionID and
					// setClientString, which add the client's id.
					ftm.setTransactionID(transactionID);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected boolean isAutoResume()
	{
		return parent.getData().isAutoResume();
	}

	@Override
	protected void setAutoResume(boolean autoResume)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setAutoResume(autoResume);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected boolean isVerifyIntegrity()
	{
		return parent.getData().isVerifyIntegrity();
	}

	@Override
	protected void setVerifyIntegrity(boolean verifyUploadIntegrity)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setVerifyIntegrity(verifyUploadIntegrity);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected boolean isMaintainPermissions()
	{
		return parent.getData().isMaintainPermissions();
	}

	@Override
	protected void setMaintainPermissions(boolean maintainPermissions)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setMaintainPermissions(maintainPermissions);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected boolean isMaintainLastModified()
	{
		return parent.getData().isMaintainLastModified();
	}

	@Override
	protected void setMaintainLastModified(boolean maintainLastModified)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setMaintainLastModified(maintainLastModified);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected boolean isOptimizeBlockSize()
	{
		return parent.getData().isOptimizeBlockSize();
	}

	@Override
	protected void setOptimizeBlockSize(boolean optimizeBlockSize)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setOptimizeBlockSize(optimizeBlockSize);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected String getUsername()
	{
		return parent.getData().getUsername();
	}
		
	@Override
	protected void setUsername(String username)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				// No per-client catch here: an exception from one client ends the loop and
				// propagates, so clients later in the map keep the old username.
				ftm.setUsername(username);
			}
		}
	}

	@Override
	protected String getPassword()
	{
		return parent.getData().getPassword();
	}
		
	@Override
	protected void setPassword(String password)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				// As with setUsername, a throwing client stops the loop and the remaining clients
				// keep the previous password.
				ftm.setPassword(password);
			}
		}
	}

	@Override
	protected boolean isUseSSL()
	{
		return parent.getData().isUseSSL();
	}

	@Override
	protected void setUseSSL(boolean useSSL)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				// No try block, so the first client that throws leaves the rest with their earlier
				// SSL setting and the exception reaches the caller.
				ftm.setUseSSL(useSSL);			
			}
		}
	}

	@Override
	protected String getLogLocation()
	{
		return parent.getData().getLogLocation();
	}

	@Override
	protected void setLogLocation(String logLocation)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setLogLocation(logLocation);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	public void setLogPrefix(String logPrefix)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setLogPrefix(logPrefix);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected ClientLogger getLogger()
	{
		return parent.getData().getLogger();
	}

	@Override
	protected void setLogger(ClientLogger logger)
	{
		// The Throwable from setLoggerAttempt is discarded, so callers of setLogger learn nothing
		// about clients whose logger could not be set.
		setLoggerAttempt(logger);
	}

	/**
	 * Returns the last exception thrown while setting a client's logger, or null.
	 */
	protected Throwable setLoggerAttempt(ClientLogger logger)
	{
		Throwable lastThrown=null;
		// The shared data gets the logger first, before any client, so it holds the new logger
		// even if every client then throws.
		parent.transferData.setLogger(logger);
		for(FileTransferMechanism ftm : parent.getClientMap().values())
		{
			try
			{
				// The client's id from the parent tags both the wrapping TransferIdLogger and the
				// TransferIDCallback, and the callback is tied to the parent's multi hook.
				Integer transferId = parent.getClientId(ftm);
				// A null logger is passed to the clients as null rather than being wrapped.
				ftm.setLogger((logger==null)?null:new TransferIdLogger(transferId,logger, new TransferIDCallback(transferId, parent.getMultiHook())));
			}
			catch(Exception e)
			{
				// Only the most recent failure survives: an earlier client's exception is
				// overwritten by a later one, and failing clients do not stop the loop.
				lastThrown = e;
			}
		}
		return lastThrown;
	}

	@Override
	protected int getStartRate()
	{
		return parent.getData().getStartRate();
	}

	@Override
	protected void setStartRate(int startRate)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setStartRate(startRate);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getConnectTimeout()
	{
		return parent.getData().getConnectTimeout();
	}

	@Override
	protected void setConnectTimeout(int connectTimeout)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setConnectTimeout(connectTimeout);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected boolean isShowConsoleLog()
	{
		return parent.getData().isShowConsoleLog();
	}

	@Override
	protected void setShowConsoleLog(boolean showConsoleLog)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setShowConsoleLog(showConsoleLog);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected boolean isDebug()
	{
		return parent.getData().isDebug();
	}

	@Override
	protected void setDebug(boolean debug)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setDebug(debug);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getNumFTPStreams()
	{
		return parent.getData().getNumFTPStreams();
	}

	@Override
	protected int getIncrementalMode()
	{
		return parent.getData().getIncrementalMode();
	}

	@Override
	protected boolean isTransferWithTempName()
	{
		return parent.getData().isTransferWithTempName();
	}

	@Override
	protected int getReadTimeout()
	{
		return parent.getData().getReadTimeout();
		
	}

	@Override
	protected int getExtendedReadTimeout()
	{
		return parent.getData().getExtendedReadTimeout();
	}

	@Override
	protected int getVerifyMode()
	{
		return parent.getData().getVerifyMode();
	}

	@Override
	protected String getServletLocation()
	{
		return parent.getData().getServletLocation();
	}

	@Override
	protected String getLocalWorkingDirectory()
	{
		return parent.getData().getLocalWorkingDirectory();
	}

	@Override
	protected boolean isDeleteAfterTransfer()
	{
		return parent.getData().isDeleteAfterTransfer();
	}

	@Override
	protected boolean isProgressiveTransfers()
	{
		return parent.getData().isProgressiveTransfers();
	}

	@Override
	protected int getProgressiveTimeout()
	{
		return parent.getData().getProgressiveTimeout();
	}

	@Override
	protected String getProgressiveTimeoutFilter()
	{
		return parent.getData().getProgressiveTimeoutFilter();
	}

	@Override
	protected int getIncomingDataPort()
	{
		return parent.getData().getIncomingDataPort();
	}

	@Override
	protected int[] getIncomingDataPorts()
	{
		return parent.getData().getIncomingDataPorts();
	}

	@Override
	protected int getServletMultiplier()
	{
		return parent.getData().getServletMultiplier();
	}

	@Override
	protected String getClientConnectKey()
	{
		return parent.getData().getClientConnectKey();
	}

	@Override
	protected void setNumFTPStreams(int numFTPStreams)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumFTPStreams(numFTPStreams);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	protected void setIncrementalMode(int mode) throws Exception
	{
		// Although declared to throw Exception, each client's failure is swallowed inside the
		// loop, so none of them escapes from here.
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setIncrementalMode(mode);
				}
				catch(Exception e)
				{

				}
			}
		}
		
	}

	@Override
	public void setIncrementalSizeCheckOnly(boolean incrementalSizeCheckOnly)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setIncrementalSizeCheckOnly(incrementalSizeCheckOnly);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected boolean isIncrementalSizeCheckOnly()
	{
		// Reads through this class's getData helper, which returns the parent's data object, so it
		// sees the same values as the other getters.
		return getData().isIncrementalSizeCheckOnly();
	}

	@Override
	protected void setTransferWithTempName(boolean transferWithTempName)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setTransferWithTempName(transferWithTempName);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setReadTimeout(int readTimeout)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setReadTimeout(readTimeout);
				}
				catch(Exception e)
				{

				}
			}
		}	
	}

	@Override
	protected void setExtendedReadTimeout(int extendedReadTimeout)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setExtendedReadTimeout(extendedReadTimeout);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setVerifyMode(int verifyMode)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setVerifyMode(verifyMode);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setServletLocation(String servletLocation)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setServletLocation(servletLocation);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setServletLocation(String servletLocation, String username, String password)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// The servlet location and its credentials are passed to each client together
					// in one call.
					ftm.setServletLocation(servletLocation,username,password);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setLocalWorkingDirectory(String directory)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setLocalWorkingDirectory(directory);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setDeleteAfterTransfer(boolean delete)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setDeleteAfterTransfer(delete);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setProgressiveTransfers(boolean progressiveTransfers)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setProgressiveTransfers(progressiveTransfers);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setProgressiveTimeout(int timeout)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setProgressiveTimeout(timeout);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setProgressiveTimeoutFilter(String timeoutFilter)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setProgressiveTimeoutFilter(timeoutFilter);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setIncomingDataPort(int incomingDataPort)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setIncomingDataPort(incomingDataPort);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setIncomingDataPorts(int[] incomingDataPorts)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setIncomingDataPorts(incomingDataPorts);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setServletMultiplier(int servletMultiplier)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setServletMultiplier(servletMultiplier);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setClientConnectKey(String clientConnectKey)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setClientConnectKey(clientConnectKey);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setClientIdentifier(int identifier)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// All clients get the same identifier; per-client distinction comes from the
					// ids added in setSessionID and setClientString, not from here.
					ftm.setClientIdentifier(identifier);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setCongestionControlAggression(int congestionControlAggression)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setCongestionControlAggression(congestionControlAggression);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setTransferWithTempName(boolean transferWithTempName, int tmpFilePrefixLength)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// The temp-name flag and prefix length travel together to each client through
					// the two-argument client setter.
					ftm.setTransferWithTempName(transferWithTempName,tmpFilePrefixLength);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int testWriteSpeed() throws FileNotFoundException, IOException
	{
		// Login precedes this speed test as well; the returned int is the parent's measurement as
		// is.
		logInAllClients();
		return parent.testWriteSpeed();
	}

	@Override
	protected int testWriteSpeed(Path dir, int megaBytesToWrite, int loops) throws FileNotFoundException, IOException
	{
		// Directory, megabytes per write and loop count go to the parent untouched.
		logInAllClients();
		return parent.testWriteSpeed(dir, megaBytesToWrite, loops);
	}

	@Override
	protected int testMaximumUploadSpeed() throws FCException, IOException
	{
		logInAllClients();
		return parent.testMaximumUploadSpeed();
	}

	@Override
	protected int testMaximumDownloadSpeed() throws FCException, IOException
	{
		logInAllClients();
		return parent.testMaximumDownloadSpeed();
	}

	@Override
	protected void stopSpeedTesting()
	{
		// Stopping a speed test only runs the no-user-logs initialization first, not a login.
		parent.initializeNoUserLogs();
		parent.stopSpeedTesting();
	}

	@Override
	protected boolean filesMatch(Path localFile, String remoteFile, int mode, CancelHandler cancelHandler) throws FCException, IOException, Exception
	{
		// The compare mode and cancel handler go to the parent unchanged; login must succeed
		// before any comparison starts.
		logInAllClients();		
		return parent.filesMatch(localFile, remoteFile, mode, cancelHandler);
	}

	@Override
	protected String getMD5Checksum(String remoteFile) throws FCException, IOException
	{
		logInAllClients();
		return parent.getMD5Checksum(remoteFile);
	}
	
	@Override
	protected String getMD5(String file) throws FCException, IOException
	{
		logInAllClients();
		return parent.getMD5(file);
	}

	@Override
	protected String serverVersion() throws FCException
	{
		try
		{
			// A failed login is only logged through ErrorLogger, not thrown, so the version
			// request still goes to the parent even when login failed; this method can only throw
			// FCException.
			logInAllClients();
		}
		catch (IOException e)
		{
			ErrorLogger.log(e);
		}
		return parent.serverVersion();
	}

	@Override
	protected boolean isFileCatalystServer() throws IOException, FCException
	{
		logInAllClients();
		return parent.isFileCatalystServer();
	}

	@Override
	protected boolean isUDPSupported() throws IOException, FCException
	{
		logInAllClients();
		return parent.isUDPSupported();
	}

	@Override
	protected int getMaxRetries()
	{
		return parent.getData().getMaxRetries();
	}

	@Override
	protected void setMaxRetries(int maxRetries)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setMaxRetries(maxRetries);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected long getWaitRetry()
	{
		return parent.getData().getWaitRetry();
	}

	@Override
	protected boolean isForceTCPmodeACKs()
	{
		return parent.getData().isForceTCPmodeACKs();
	}

	@Override
	protected void setForceTCPmodeACKs(boolean forceTCPmodeACKs)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setForceTCPmodeACKs(forceTCPmodeACKs);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setWaitRetry(long waitRetry)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setWaitRetry(waitRetry);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void testUDPACKs() throws FCException, IOException
	{
		logInAllClients();
		parent.testUDPACKs();		
	}

	@Override
	protected boolean isUseCongestionControl()
	{
		return parent.getData().isUseCongestionControl();
	}

	@Override
	protected void setUseCongestionControl(boolean useCongestionControl)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setUseCongestionControl(useCongestionControl);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getUnitSize()
	{
		return parent.getData().getUnitSize();
	}

	@Override
	protected void setUnitSize(int unitSize)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setUnitSize(unitSize);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getNumUDPSockets()
	{
		return parent.getData().getNumUDPSockets();
	}

	@Override
	protected void setNumUDPSockets(int numUDPSockets)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumUDPSockets(numUDPSockets);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getNumThreads()
	{
		return parent.getData().getNumThreads();
	}

	@Override
	protected void setNumThreads(int numThreads)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumThreads(numThreads);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setFileFilter(FileCatalystFileFilter fileFilter)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setFileFilter(fileFilter);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	public void setReport(TransferReport transferReport)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// TransferReport.Adapter.wrap is called once per client, inside the loop, and
					// each client receives the result of its own call.
					ftm.setReport((TransferReport.Adapter.wrap(transferReport)));
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected TransferHook remoteUpload(FCClient client, String remoteFile,
			String localFile) throws FCException, IOException, Exception
	{
		// Starts the parent before a client-to-client upload; the other FCClient is passed through
		// untouched.
		parent.start();
		return parent.remoteUpload(client, remoteFile, localFile);
	}

	@Override
	protected TransferHook remoteUpload(FCClient uploadClient, List<String> remoteFileNames,
			List<String> localFileNames) throws FCException, IOException, Exception
	{
		parent.start();
		return parent.remoteUpload(uploadClient, remoteFileNames, localFileNames);
	}

	@Override
	protected TransferHook downloadAs(FileListDataItem remoteFile, String localFile, String remotePath) throws FCException, IOException
	{
		parent.start();
		return parent.downloadAs(remoteFile,localFile,remotePath);
	}
	
	@Override
	protected int testApproximateUploadSpeed() throws FCException, IOException
	{
		logInAllClients();
		return parent.testApproximateUploadSpeed();
	}

	@Override
	public String getHumanReadableName()
	{
		// Fixed label for this state, used where the state is shown by name.
		return "Created State";
	}

	@Override
	protected int testApproximateDownloadSpeed() throws FCException, IOException
	{
		logInAllClients();
		return parent.testApproximateDownloadSpeed();
	}

	@Override
	protected void setCompFileFilter(String compFileFilter)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setCompFileFilter(compFileFilter);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setPostURL(String postURL)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setPostURL(postURL);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setMd5RateLimit(int md5RateLimit)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setMd5RateLimit(md5RateLimit);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected void setRenameExtension(boolean renameExtension)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setRenameExtension(renameExtension);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected List<FileSystemEvent> fileSystemEvents(long afterTimeStamp) throws FCException, IOException
	{
		logInAllClients();
		// Only events after the given timestamp are requested; the list the parent returns is
		// handed back unchanged.
		return parent.fileSystemEvents(afterTimeStamp);
	}

	@Override
	protected void setTransferEmptyDirectories(boolean transferEmptyDirectories)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setTransferEmptyDirectories(transferEmptyDirectories);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected String[] prms(String remoteDir) throws FCException, IOException
	{
		logInAllClients();
		return parent.prms(remoteDir);

	}

	@Override
	protected void get(String localFile, String remoteFile, int filemode, long localSize, long remoteSize,
			int cd, int compressMode, int localAttach, int identifier)
			throws FCException, IOException, NoSuchAlgorithmException
	{
		// Start runs first, then all nine arguments go to the parent's get unchanged.
		parent.start();
		parent.get(localFile, remoteFile, filemode, localSize, remoteSize, cd, compressMode, localAttach, identifier);
	}

	/**
	 * Cancelling has no effect in this state and no flag is kept, which is why isCancelled below
	 * always returns false.
	 */
	@Override
	protected void setCancelled()
	{
		//nothing to do
	}

	@Override
	protected boolean isCancelled()
	{
		return false;
	}
	
	protected TransferMechanismData getData()
	{
		// Shortcut to the parent's shared data object, used by several getters here.
		return parent.getData();
	}

	@Override
	protected void applyRemoteFileAttributesToLocalFile(Path file, String remoteFile) throws FCException, IOException
	{
		logInAllClients();
		parent.applyRemoteFileAttributesToLocalFile(file, remoteFile);

	}

	@Override
	protected int getTransferRate()
	{
		// The rate comes from the mean effective rate of the parent's transfer hook, not from the
		// data object like the other getters.
		return parent.getTransferHook().getMeanEffectiveRate();
	}

	@Override
	protected int getBlastRate()
	{
		return this.getData().getBlastRate();
	}

	@Override
	protected String getServerAgentID()
	{
		return this.getData().getServerAgentID();
	}

	@Override
	protected void setSessionID(String sessionID)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// Each client gets its own session id built by PathUtils.concat from the given
					// id, the text _client and that client's id from the parent, so one shared id
					// becomes one id per client.
					ftm.setSessionID(PathUtils.concat(sessionID,"_client",parent.getClientId(ftm)));
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected int getSessionCount()
	{
		return this.getData().getSessionCount();
	}

	@Override
	protected String getCompFileFilter()
	{
		return this.getData().getCompFileFilter();
	}

	@Override
	protected boolean getTransferEmptyDirectories()
	{
		return this.getData().getTransferEmptyDirectories();
	}

	@Override
	protected String getPostURL()
	{
		return this.getData().getPostURL();
	}

	@Override
	protected int getMd5RateLimit()
	{
		return this.getData().getMd5RateLimit();
	}

	@Override
	protected boolean getRenameExtension()
	{
		return this.getData().getRenameExtension();
	}

	@Override
	protected void setClientWorkingPath(Path workingPath)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setClientWorkingPath(workingPath);
				}
				catch(Exception e)
				{

				}
			}
		}
	}


	@Override
	protected void setClientName(String clientName)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setClientName(clientName);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected String getClientName()
	{
		return this.getData().getClientName();
	}

	@Override
	protected void setClientAgentID(String clientAgentID)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setClientAgentID(clientAgentID);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	/**
	 * Applies the parent's user relative priority to every client.
	 */
	@Override
	public void setUserRelativePriority(int relativePriority)
	{
		// The value is read from the parent once, before the lock is taken, so every client in the
		// loop gets the same number.
		int value = parent.getUserRelativePriority();
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setUserRelativePriority(value);
				}
				catch(Exception e)
				{

				}
			}
		}
	}

	@Override
	protected boolean isTransferEmptyDirectories()
	{
		return parent.getData().isTransferEmptyDirectories();
	}

	@Override
	protected FileCatalystFileFilter getFileFilter()
	{
		return parent.getData().getFileFilter();

	}

	protected void setTransferMode()
	{
		// Auto-detection runs only when the parent is in auto mode; otherwise this method does
		// nothing.
		if(parent.isAutoMode())
		{

			try
			{
				// Goes through the no-argument overload, which passes true for updateRateInfo; any
				// exception is logged through the parent's logger instead of reaching the caller.
				autoDetectConectionModeUploadAndDownload();
			}
			catch (Exception e)
			{
				parent.getLogger().log(e);

			}
		}

	}

	@Override
	protected void autoDetectConectionModeDownload(boolean restrictToKnownClients, boolean restrictToKnownServers)
			throws FCException, IOException
	{
		// Only the no-user-logs initialization runs before the parent probes; no login is done
		// first.
		parent.initializeNoUserLogs();
		parent.autoDetectConectionModeDownload( restrictToKnownClients, restrictToKnownServers);

	}

	@Override
	protected void autoDetectConectionModeUpload(boolean restrictToKnownClients, boolean restrictToKnownServers)
			throws FCException, IOException
	{
		parent.initializeNoUserLogs();
		parent.autoDetectConectionModeUpload( restrictToKnownClients, restrictToKnownServers);
		
	}

	@Override
	protected void autoDetectConectionModeUploadAndDownload(boolean updateRateInfo)
			throws FCException, IOException
	{

		parent.initializeNoUserLogs();
		parent.autoDetectConectionModeUploadAndDownload( updateRateInfo);
	}

	@Override
	protected void autoDetectConectionModeDownload() throws FCException, IOException
	{
		// The no-argument form restricts detection to both known clients and known servers.
		autoDetectConectionModeDownload(true,true);
	}
	
	@Override
	protected void autoDetectConectionModeUpload() throws FCException, IOException
	{
		autoDetectConectionModeUpload(true,true);
	}
	
	@Override
	protected void autoDetectConectionModeUploadAndDownload() throws FCException, IOException
	{
		// Defaults updateRateInfo to true.
		autoDetectConectionModeUploadAndDownload(true);
	}
	
	@Override
	protected void autoDetectConectionMode() throws FCException, IOException
	{
		// The general auto-detect only probes the upload direction, using the upload defaults
		// above.
		autoDetectConectionModeUpload();
	}

	@Override
	protected void resetAutoDetectInfo()
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// Each client's auto-detect info is reset on its own; a client that throws is
					// skipped without affecting the others.
					ftm.resetAutoDetectInfo();
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
		
	}

	@Override
	protected boolean willTransferWork()
	{
		// In the created state a transfer is always reported as not workable, whatever the
		// settings.
		return false;
	}

	@Override
	protected void login(String username, String password) throws FCException, IOException
	{
		// Connect first, then log in; a connect failure throws before the credentials are sent.
		parent.connect();
		parent.login(username, password);		
	}

	@Override
	protected void connect() throws FCException, IOException
	{
		// The no-user-logs initialization runs before the parent connects.
		parent.initializeNoUserLogs();
		parent.connect();
	}

	@Override
	protected boolean isDowngradeModeOnReConnect()
	{
		return getData().isDowngradeModeOnReConnect();
	}

	@Override
	protected void setDowngradeModeOnReConnect(boolean downgradeModeOnReConnect)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setDowngradeModeOnReConnect(downgradeModeOnReConnect);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected void setClientSubIdentifier(int clientSubIdentifier)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setClientSubIdentifier(clientSubIdentifier);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected void setClientString(String clientString)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					// Each client gets the shared string plus an underscore and its own id, e.g.
					// clientString job and client id 2 give job_2.
					ftm.setClientString(clientString+"_"+parent.getClientId(ftm));
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected Observer getObserver()
	{
		Observer anObserver = null;
		try
		{
			// Reading the observer can fail; any exception is swallowed and null is returned
			// instead.
			anObserver = getData().getObserver();
		}
		catch(Exception e)
		{}
		return anObserver;
	}

	@Override
	protected void setObserver(Observer observer)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setObserver(observer);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected FileCatalystClientCallbackHandler getCallbackHandler()
	{
		FileCatalystClientCallbackHandler handler = null;
		try
		{
			// Same fallback as getObserver: a failed read yields a null handler rather than an
			// exception.
			handler = getData().getCallbackHandler();
		}
		catch(Exception e)
		{}
		return handler;
	}

	@Override
	protected void setCallbackHandler(FileCatalystClientCallbackHandler clientCallbackHandler)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setCallbackHandler(clientCallbackHandler);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected boolean synchClient(FileTransferMechanism ftm)
	{
		// Delegates to synchClients with the parent and the given client, and returns true
		// whatever happened inside.
		synchClients(parent,ftm);
		return true;
	}

	@Override
	protected String getWriteFileMode()
	{
		String writeMode = "";
		try
		{
			// Falls back to an empty string when the data object throws.
			writeMode = getData().getWriteFileMode();
		}
		catch(Exception e)
		{}
		return writeMode;
	}

	@Override
	protected void setWriteFileMode(String writeFileMode)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setWriteFileMode(writeFileMode);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getWriteBufferSizeKB()
	{
		int writeBufferSizeKB = 0;
		try
		{
			// Defaults to 0 when reading fails, so a 0 here can mean either a stored 0 or a failed
			// read; the buffer, thread, socket and queue getters below follow the same rule.
			writeBufferSizeKB = getData().getWriteBufferSizeKB();
		}
		catch(Exception e)
		{}
		return writeBufferSizeKB;
	}

	@Override
	protected void setWriteBufferSizeKB(int writeBufferSizeKB)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setWriteBufferSizeKB(writeBufferSizeKB);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getReadBufferSizeKB()
	{
		int readBufferSizeKB = 0;
		try
		{
			readBufferSizeKB = getData().getReadBufferSizeKB();
		}
		catch(Exception e)
		{}
		return readBufferSizeKB;
	}

	@Override
	protected void setReadBufferSizeKB(int readBufferSizeKB)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setReadBufferSizeKB(readBufferSizeKB);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getNumBlockReaders()
	{
		int numBlockReaders = 0;
		try
		{
			numBlockReaders = getData().getNumBlockReaders();
		}
		catch(Exception e)
		{}
		return numBlockReaders;
	}

	@Override
	protected void setNumBlockReaders(int numBlockReaders)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumBlockReaders(numBlockReaders);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getNumBlockWriters()
	{
		int numBlockWriters = 0;
		try
		{
			numBlockWriters = getData().getNumBlockWriters();
		}
		catch(Exception e)
		{}
		return numBlockWriters;
	}

	@Override
	protected void setNumBlockWriters(int numBlockWriters)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumBlockWriters(numBlockWriters);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getNumSenderThreads()
	{
		int numSenderThreads = 0;
		try
		{
			numSenderThreads = getData().getNumSenderThreads();
		}
		catch(Exception e)
		{}
		return numSenderThreads;
	}

	@Override
	protected void setNumSenderThreads(int numSenderThreads)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumSenderThreads(numSenderThreads);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getNumReceiveSockets()
	{
		int numReceiveSockets = 0;
		try
		{
			numReceiveSockets = getData().getNumReceiveSockets();
		}
		catch(Exception e)
		{}
		return numReceiveSockets;
	}

	@Override
	protected void setNumReceiveSockets(int numReceiveSockets)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumReceiveSockets(numReceiveSockets);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getNumSenderSockets()
	{
		int numSenderSockets = 0;
		try
		{
			numSenderSockets = getData().getNumSenderSockets();
		}
		catch(Exception e)
		{}
		return numSenderSockets;
	}

	@Override
	protected void setNumSenderSockets(int numSenderSockets)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumSenderSockets(numSenderSockets);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getPacketQueueDepth()
	{
		int packetQueueDepth = 0;
		try
		{
			packetQueueDepth = getData().getPacketQueueDepth();
		}
		catch(Exception e)
		{}
		return packetQueueDepth;
	}

	@Override
	protected void setPacketQueueDepth(int packetQueueDepth)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setPacketQueueDepth(packetQueueDepth);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getNumPacketProcessors()
	{
		int numPacketProcessors = 0;
		try
		{
			numPacketProcessors = getData().getNumPacketProcessors();
		}
		catch(Exception e)
		{}
		return numPacketProcessors;
	}

	@Override
	protected void setNumPacketProcessors(int numPacketProcessors)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setNumPacketProcessors(numPacketProcessors);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected boolean isCongestionControlEnabled()
	{
		// false is returned both when congestion control is off and when the read throws.
		boolean congestionControlEnabled = false;
		try
		{
			congestionControlEnabled = getData().isCongestionControlEnabled();
		}
		catch(Exception e)
		{}
		return congestionControlEnabled;
	}

	@Override
	protected int getCongestionControlAggression()
	{
		int congestionControlAggression = 0;
		try
		{
			congestionControlAggression = getData().getCongestionControlAggression();
		}
		catch(Exception e)
		{}
		return congestionControlAggression;
	}

	@Override
	protected void setCongestionControlEnabled(boolean congestionControlledEnabled)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setCongestionControlEnabled(congestionControlledEnabled);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}

	@Override
	protected int getCongCtrlStrategy()
	{
		int congCtrlStrategy = 0;
		try
		{
			congCtrlStrategy = getData().getCongCtrlStrategy();
		}
		catch(Exception e)
		{}
		return congCtrlStrategy;
	}

	@Override
	protected void setCongCtrlStrategy(int congCtrlStrategy)
	{
		synchronized(parent.getClientMap())
		{
			for(FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setCongCtrlStrategy(congCtrlStrategy);
				}
				catch(Exception e)
				{
					//fail silently
				}
			}
		}
	}
	
	@Override
	protected String getUserEmailAddress() throws IOException
	{
		// Logs in with this state's getUsername and getPassword, which read the parent's data
		// object, unlike logInAllClients, which asks the parent directly; an IOException from
		// login propagates.
		parent.login(getUsername(), getPassword());
		return parent.getUserEmailAddresss();
	}
	
	@Override
	protected String getUserFullName() throws IOException
	{
		parent.login(getUsername(), getPassword());
		return parent.getUserFullName();
	}

	@Override
	protected Weblink sendWeblink(List<String> emailAddresses, String subject, String message, Set<String> fileNames) throws FCException, IOException
	{
		// A weblink is created only after login succeeds; the email list, subject, message and
		// file names go to the parent unchanged.
		parent.login(getUsername(), getPassword());
		return parent.createWeblink(emailAddresses,subject,message,fileNames);
	}
	
	@Override
	protected UserPermissionsContainer getUserPermissions() throws FCException, IOException
	{
		parent.login(getUsername(), getPassword());
		return parent.getUserPermissions();
	}

	@Override
	public boolean isLinkEnabledOnServer() throws FCException, IOException
	{
		parent.login(getUsername(), getPassword());
		return parent.isWeblinkEnabledOnServer();
	}

	@Override
	protected void uploadRange(Path file, String remoteFile, long localOffset, long length) throws IOException
	{
		parent.login(getUsername(), getPassword());
		// The byte range is given by local offset and length; login must succeed before the parent
		// sends it.
		parent.uploadRange(file, remoteFile, localOffset, length);
	}

	@Override
	protected void downloadRange(Path localFile, String remoteFile, long offset, long numBytes) throws IOException
	{
		parent.login(getUsername(), getPassword());
		// Mirror of uploadRange for the download direction: login, then the offset and byte count
		// go to the parent unchanged.
		parent.downloadRange(localFile, remoteFile, offset, numBytes);
	}
	
	@Override
	public String getServerConfigurationValue(String key) throws IOException
	{
		// Configuration values are fetched by key only after a login; a failed login throws before
		// the lookup.
		parent.login(getUsername(), getPassword());
		return parent.getServerConfigurationValue(key);
	}
	
	@Override
	public ServerConfigList getAllAvailableServerConfigs() throws IOException
	{
		parent.login(getUsername(), getPassword());
		return parent.getAllAvailableServerConfigs();
	}

	@Override
	protected void modtime(FileListDataItem remoteFile) throws IOException
	{
		parent.login(getUsername(), getPassword());
		parent.modtime(remoteFile);		
	}

	@Override
	public void runSynchedClient(FileTransferMechanismHandler handler) throws Exception
	{
		// The handler is run by the parent once the login has completed.
		parent.login(getUsername(), getPassword());
		parent.runSynchedClient(handler);
	}
	
	@Override
	protected boolean isAutoUnzip()
	{
		// Read from the parent itself, not from its data object as most getters here do.
		return parent.isAutoUnzip();
	}

	@Override
	protected void setAutoUnzip(boolean autoUnzip)
	{
		synchronized(parent.getClientMap())
		{
			for (FileTransferMechanism ftm : parent.getClientMap().values())
			{
				try
				{
					ftm.setAutoUnzip(autoUnzip);
				} catch (Exception e)
				{
					// fail silently
				}
			}
		}
	}
}
