package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.multiclient.noop.ClientJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * The manager is finished: its clients are stopped and disconnected, and
 * every call but finish() fails with a StateMachineException. The state
 * machine does not leave it.
 **************************************************************************/
public class FinishedState extends MultiClientState {

	protected FinishedState(Transition previous) {
		super(previous);
	}

	@Override
	public String getHumanReadableName() {
		return "FinishedState";
	}

	/** finishing again does nothing */
	@Override
	protected void finish() {
	}

	/***************************************************************************
	 * "Finishing": stops the workers and disconnects every pool client, then
	 * the manager is Finished.
	 **************************************************************************/
	public static class Transition extends CreatedState {

		protected Transition(CreatedState previous) {
			super(previous);
		}

		@Override
		public String getHumanReadableName() {
			return "FinishedState.Transition";
		}

		@Override
		protected void finish() {
			// Workers are stopped before their clients are disconnected, so no worker starts a job
			// on a client being dropped.
			parent.stopClients();
			parent.disconnectAllClients();
			// The FinishedState exists only after every client has been disconnected.
			new FinishedState(this);
		}

		/** a job taken before the workers stopped is not run (nor the manager started again for it) */
		@Override
		protected void doJob(ClientJob job) {
			invalidState();
		}

		/** a job handed back while finishing does not start the manager again */
		@Override
		protected void jobPushed(TransferJob job) {
			invalidState();
		}
	}
}
