package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * A cancel has ended: nothing is transferring. A new job starts a new
 * transfer.
 **************************************************************************/
public class CancelledState extends IdleState {

	/**
	 * The constructor takes only a CancelTypeState, so this state always follows a cancel.
	 */
	protected CancelledState(CancelTypeState previous) {
		super(previous);
	}

	@Override
	public String getHumanReadableName() {
		return "CancelledState";
	}

	@Override
	protected boolean isCancelled() {
		return true;
	}
}
