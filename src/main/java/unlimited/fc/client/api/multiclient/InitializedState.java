package unlimited.fc.client.api.multiclient;

import java.io.IOException;
import java.util.logging.Handler;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The pool clients are initialized but not connected. Connecting goes
 * through ConnectedState.Transition; the calls that CreatedState answers by
 * initializing first and asking the manager again are done here on the
 * pool clients.
 **************************************************************************/
public class InitializedState extends CreatedState {

	protected InitializedState(CreatedState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleInitializedState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "InitializedState";
	}

	@Override
	protected boolean isInitialized() {
		return true;
	}

	/** already initialized */
	@Override
	protected void initialize() {
	}

	/** already initialized */
	@Override
	protected void initializeNoUserLogs() {
	}

	@Override
	protected void connect() throws FCException, IOException {
		// Connecting always passes through the transition state.
		new ConnectedState.Transition(this).connect();
	}

	@Override
	protected void addCustomLogHandler(Handler handler) {
		// Each loop holds the client map's lock, so no client is added or removed mid-loop.
		synchronized (parent.getClientMap()) {
			for (FileTransferMechanism ftm : parent.getClientMap().values()) {
				ftm.addCustomLogHandler(handler);
			}
		}
	}

	@Override
	protected void autoDetectConectionModeDownload(boolean restrictToKnownClients, boolean restrictToKnownServers)
			throws FCException, IOException {
		synchronized (parent.getClientMap()) {
			// A client that throws stops the loop, and the clients after it are not set up.
			for (FileTransferMechanism ftm : parent.getClientMap().values()) {
				ftm.autoDetectConectionModeDownload(restrictToKnownClients, restrictToKnownServers);
			}
		}
	}

	@Override
	protected void autoDetectConectionModeUpload(boolean restrictToKnownClients, boolean restrictToKnownServers)
			throws FCException, IOException {
		synchronized (parent.getClientMap()) {
			for (FileTransferMechanism ftm : parent.getClientMap().values()) {
				ftm.autoDetectConectionModeUpload(restrictToKnownClients, restrictToKnownServers);
			}
		}
	}

	@Override
	protected void autoDetectConectionModeUploadAndDownload(boolean updateRateInfo) throws FCException, IOException {
		synchronized (parent.getClientMap()) {
			for (FileTransferMechanism ftm : parent.getClientMap().values()) {
				ftm.autoDetectConectionModeUploadAndDownload(updateRateInfo);
			}
		}
	}

	/***************************************************************************
	 * "Initializing": initializes every pool client, then the manager is
	 * Initialized.
	 **************************************************************************/
	public static class Transition extends CreatedState {

		protected Transition(CreatedState previous) {
			super(previous);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleInitializingState(this);
		}

		@Override
		public String getHumanReadableName() {
			return "InitializedState.Transition";
		}

		@Override
		protected void initialize() {
			synchronized (parent.getClientMap()) {
				for (FileTransferMechanism ftm : parent.getClientMap().values()) {
					ftm.initialize();
				}
			}
			// The manager becomes Initialized only after every client initialize call has
			// returned.
			new InitializedState(this);
		}

		@Override
		protected void initializeNoUserLogs() {
			synchronized (parent.getClientMap()) {
				for (FileTransferMechanism ftm : parent.getClientMap().values()) {
					ftm.initializeNoUserLogs();
				}
			}
			new InitializedState(this);
		}
	}

	/***************************************************************************
	 * "Disconnecting": stops the workers and disconnects every pool client,
	 * leaving the manager Initialized.
	 **************************************************************************/
	public static class DisconnectingState extends CreatedState {

		protected DisconnectingState(CreatedState previous) {
			super(previous);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleDisconnectingState(this);
		}

		@Override
		public String getHumanReadableName() {
			return "InitializedState.DisconnectingState";
		}

		@Override
		protected void disconnect() throws FCException, IOException {
			// Workers are stopped first, so none picks up a client while it is being disconnected.
			parent.stopClients();
			parent.disconnectAllClients();
			// The manager ends up Initialized, so it can connect again.
			new InitializedState(this);
		}

		/** a job taken before the workers stopped is not run (nor the workers started again for it) */
		@Override
		protected void doJob(ClientJob job) {
			invalidState();
		}

		/** a job handed back while disconnecting does not start the workers again */
		@Override
		protected void jobPushed(TransferJob job) {
			invalidState();
		}
	}
}
