package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * Gives the manager's state as a TransferHook status code: 7 while
 * initializing, connecting, logging in or starting the workers, 4 while
 * transferring, 2 while cancelling or cancelled, 3 in a bad state, 10
 * when the transfer is complete, 0 otherwise.
 **************************************************************************/
public class StatusCodeHandler extends StateHandler.Adapter {

	/**
	 * Written on each change of state, read by other threads.
	 */
	private volatile int statusCode = 0;

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public void handleMultiClientState(MultiClientState state) {
		// Also the code for every state that has no override. InitializedState, ConnectedState,
		// LoggedInState and ReadyState give 0.
		statusCode = 0;
	}

	@Override
	public void handleInitializingState(InitializedState.Transition state) {
		statusCode = 7;
	}

	@Override
	public void handleConnectingState(ConnectedState.Transition state) {
		statusCode = 7;
	}

	@Override
	public void handleLoggingInState(LoggedInState.Transition state) {
		statusCode = 7;
	}

	@Override
	public void handleCreatingWorkerThreadsState(ReadyState.Transition state) {
		statusCode = 7;
	}

	@Override
	public void handleIdleState(IdleState state) {
		// Also covers ProcessingState, PostTransferIdleState and MonitoringState, which the
		// Adapter hands on to this method.
		statusCode = state.isCancelled() ? 2 : 0;
	}

	@Override
	public void handleTransferCompleteState(TransferCompleteState state) {
		statusCode = 10;
	}

	@Override
	public void handleTransferringState(TransferringState state) {
		statusCode = 4;
	}

	@Override
	public void handleTransferringWithNoPendingWorkState(TransferringState.TransferringWithNoPendingWorkState state) {
		// Needed because the Adapter does not hand this state on to handleTransferringState.
		statusCode = 4;
	}

	@Override
	public void handleCancellingStateTransition(CancellingState.Transition state) {
		statusCode = 2;
	}

	@Override
	public void handleCancellingState(CancellingState state) {
		statusCode = 2;
	}

	@Override
	public void handleBadState(BadState state) {
		statusCode = 3;
	}
}
