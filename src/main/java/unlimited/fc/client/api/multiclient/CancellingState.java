package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * The transfers have been told to cancel and are winding down.
 **************************************************************************/
public class CancellingState extends CancelTypeState {

	protected CancellingState(ReadyState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleCancellingState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "CancellingState";
	}

	@Override
	protected boolean isCancelling() {
		// Only the settled state answers true; its Transition does not override this.
		return true;
	}

	/***************************************************************************
	 * "Cancelling": records the jobs still queued as not attempted, before
	 * the manager empties the queue, then the manager is Cancelling.
	 **************************************************************************/
	public static class Transition extends CancelTypeState {

		protected Transition(ReadyState previous) {
			super(previous);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleCancellingStateTransition(this);
		}

		@Override
		public String getHumanReadableName() {
			return "CancellingState.Transition";
		}

		@Override
		protected void setCancelled() {
			// Recorded first, while the queue still holds the jobs; the new state is entered only
			// afterwards.
			parent.addUnattemptedJobs();
			// The instance is not kept, because constructing it is what makes it the manager's
			// state.
			new CancellingState(this);
		}
	}
}
