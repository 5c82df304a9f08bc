package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.CancelHandler;

/***************************************************************************
 * Tells work done for a MultiClientManager (a file comparison, say) to stop
 * once the manager is cancelling or cancelled, or has failed: it answers as
 * the canceller of the manager's ProcessManager does.
 **************************************************************************/
public class MultiClientCancelHandler implements CancelHandler {

	private final CancelHandler canceller;

	public MultiClientCancelHandler(MultiClientManager manager) {
		// The canceller is fetched once, when this handler is built. Every later answer comes from
		// that same canceller.
		this.canceller = manager.processManager.getCanceller();
	}

	@Override
	public boolean isCancelled() {
		return canceller.isCancelled();
	}

	@Override
	public boolean isCancelledDueToError() {
		return canceller.isCancelledDueToError();
	}
}
