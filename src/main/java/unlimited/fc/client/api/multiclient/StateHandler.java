package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * A visitor over the states of a MultiClientManager: each state calls, in
 * getHandledBy, the one method below that names it.
 *
 * The Adapter does nothing for the base state and hands every other state
 * on to the method of the state it extends, so that a handler answers for
 * a whole branch of states by overriding the method at its root (a
 * ProcessingState is handled as an IdleState unless
 * handleProcessingState is overridden). The one exception is the
 * transferring state that has no pending work: it is not handed on to
 * handleTransferringState, whose handlers announce the start of a
 * transfer.
 **************************************************************************/
public interface StateHandler {

	/**
	 * The root of every branch. The Adapter ends each chain of calls here.
	 */
	public void handleMultiClientState(MultiClientState state);

	public void handleCreatedState(CreatedState state);

	public void handleInitializingState(InitializedState.Transition state);

	public void handleInitializedState(InitializedState state);

	public void handleDisconnectingState(InitializedState.DisconnectingState state);

	public void handleConnectingState(ConnectedState.Transition state);

	public void handleConnectedState(ConnectedState state);

	public void handleLoggingInState(LoggedInState.Transition state);

	public void handleLoggedInState(LoggedInState state);

	public void handleCreatingWorkerThreadsState(ReadyState.Transition state);

	public void handleReadyState(ReadyState state);

	public void handleIdleState(IdleState state);

	public void handleProcessingState(ProcessingState state);

	public void handlePostTransferIdleState(PostTransferIdleState state);

	public void handleTransferCompleteState(TransferCompleteState state);

	public void handleMonitoringState(MonitoringState state);

	public void handleTransferringState(TransferringState state);

	public void handleTransferringWithNoPendingWorkState(TransferringState.TransferringWithNoPendingWorkState state);

	public void handleCancellingStateTransition(CancellingState.Transition state);

	public void handleCancellingState(CancellingState state);

	public void handleBadState(BadState state);

	/**
	 * Every handler that extends this gets the chaining described above.
	 */
	public static class Adapter implements StateHandler {

		@Override
		public void handleMultiClientState(MultiClientState state) {
		}

		@Override
		public void handleCreatedState(CreatedState state) {
			handleMultiClientState(state);
		}

		@Override
		public void handleInitializingState(InitializedState.Transition state) {
			// A Transition is handed on to the state it starts from, not the one it leads to.
			// handleInitializedState is not called while initializing.
			handleCreatedState(state);
		}

		@Override
		public void handleInitializedState(InitializedState state) {
			handleCreatedState(state);
		}

		@Override
		public void handleDisconnectingState(InitializedState.DisconnectingState state) {
			handleCreatedState(state);
		}

		@Override
		public void handleConnectingState(ConnectedState.Transition state) {
			handleInitializedState(state);
		}

		@Override
		public void handleConnectedState(ConnectedState state) {
			handleInitializedState(state);
		}

		@Override
		public void handleLoggingInState(LoggedInState.Transition state) {
			// While logging in, the manager counts as connected.
			handleConnectedState(state);
		}

		@Override
		public void handleLoggedInState(LoggedInState state) {
			handleConnectedState(state);
		}

		@Override
		public void handleCreatingWorkerThreadsState(ReadyState.Transition state) {
			// While the workers are being started, the manager counts as logged in.
			handleLoggedInState(state);
		}

		@Override
		public void handleReadyState(ReadyState state) {
			handleLoggedInState(state);
		}

		@Override
		public void handleIdleState(IdleState state) {
			// The idle states count as ready, as do the transferring and cancelling ones.
			handleReadyState(state);
		}

		@Override
		public void handleProcessingState(ProcessingState state) {
			handleIdleState(state);
		}

		@Override
		public void handlePostTransferIdleState(PostTransferIdleState state) {
			handleIdleState(state);
		}

		@Override
		public void handleTransferCompleteState(TransferCompleteState state) {
			handleIdleState(state);
		}

		@Override
		public void handleMonitoringState(MonitoringState state) {
			handleIdleState(state);
		}

		@Override
		public void handleTransferringState(TransferringState state) {
			handleReadyState(state);
		}

		@Override
		public void handleTransferringWithNoPendingWorkState(TransferringState.TransferringWithNoPendingWorkState state) {
		}

		@Override
		public void handleCancellingStateTransition(CancellingState.Transition state) {
			// Cancelling is handed on to ready, not to transferring, so a handler for transferring
			// only is not called while a transfer is cancelled.
			handleReadyState(state);
		}

		@Override
		public void handleCancellingState(CancellingState state) {
			handleReadyState(state);
		}

		@Override
		public void handleBadState(BadState state) {
			// A bad state skips every branch and goes straight to the root.
			handleMultiClientState(state);
		}
	}
}
