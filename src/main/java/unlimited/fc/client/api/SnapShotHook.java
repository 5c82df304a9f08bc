package unlimited.fc.client.api;

/***************************************************************************
 * The figures of a hook at one moment: a copy that later changes of the
 * hook leave alone. A snapshot of no hook (null) holds zeros.
 **************************************************************************/
public class SnapShotHook extends TransferHook {

	public SnapShotHook(TransferHook hook) {
		// A null hook leaves the declared initial values, so strings are empty rather than null.
		if (hook != null) {
			copy(hook);
		}
	}
}
