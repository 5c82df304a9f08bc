package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.CancelHandler;

/***************************************************************************
 * Tells work done for a MultiClientManager (a file comparison, say) to stop
 * once the manager is cancelling or cancelled, or has failed.
 **************************************************************************/
public class MultiClientCancelHandler implements CancelHandler {

	private final MultiClientManager manager;

	public MultiClientCancelHandler(MultiClientManager manager) {
		this.manager = manager;
	}

	@Override
	public boolean isCancelled() {
		return manager.isCancelled() || manager.isCancelling();
	}

	@Override
	public boolean isCancelledDueToError() {
		return isCancelled() || manager.isBadState();
	}
}
