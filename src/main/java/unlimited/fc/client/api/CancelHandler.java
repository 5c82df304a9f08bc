package unlimited.fc.client.api;

/***************************************************************************
 * Tells a long-running piece of work whether it should stop.
 **************************************************************************/
public interface CancelHandler {

	/**
	 * True once the work should stop; the work asks this while it runs.
	 */
	public boolean isCancelled();

	public boolean isCancelledDueToError();

}
