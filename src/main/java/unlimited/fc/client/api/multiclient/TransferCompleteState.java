package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * The queue and the workers are done: the manager tells the server the
 * transfer is finished while it passes through this state on its way to
 * the PostTransferIdleState.
 **************************************************************************/
public class TransferCompleteState extends IdleState {

	/**
	 * Built by TransferringState.transferComplete and wrapped at once in a PostTransferIdleState.
	 */
	protected TransferCompleteState(ReadyState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleTransferCompleteState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "TransferCompleteState";
	}
}
