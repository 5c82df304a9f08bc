package unlimited.core.util.errors;

/***************************************************************************
 * Thrown to abandon the rest of a run of steps, e.g. when the processors
 * are shut down while a job goes through them.
 **************************************************************************/
public class AbortException extends Exception {

	private static final long serialVersionUID = 1L;

	public AbortException() {
		super("aborted");
	}

	/**
	 * Always throws, so callers can use it as a statement; it never returns normally.
	 */
	public static void abort() throws AbortException {
		throw new AbortException();
	}
}
