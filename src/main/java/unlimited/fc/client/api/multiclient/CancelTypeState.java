package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * A cancel is under way: the transfers still running wind down and report,
 * and once the last one is done the manager is Cancelled.
 **************************************************************************/
public abstract class CancelTypeState extends ReadyState {

	protected CancelTypeState(ReadyState previous) {
		super(previous);
	}

	@Override
	public boolean isIdle() {
		// Not idle even when no transfer runs, until the last one ends and endCancellation moves
		// the manager on.
		return false;
	}

	/** a job handed back while cancelling starts no new transfer */
	@Override
	protected void jobPushed(TransferJob job) {
	}

	/** the last transfer has ended */
	@Override
	protected void transferComplete(FileTransferMechanism mechanism) {
		parent.endCancellation();
	}
}
