/*
 * An IdleState variant, built on a ReadyState, that sends StateHandler visitors to their own
 * handleMonitoringState method.
 */
package unlimited.fc.client.api.multiclient;

/***************************************************************************
 * Idle while the manager watches for work to come ("Monitoring").
 **************************************************************************/
public class MonitoringState extends IdleState {

	protected MonitoringState(ReadyState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		// Handlers built on the Adapter that don't override this treat it as any IdleState.
		handler.handleMonitoringState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "MonitoringState";
	}
}
