package unlimited.core.util.threads;

/***************************************************************************
 * No thread could be had for a piece of work.
 **************************************************************************/
public class ThreadsExhaustedException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is fixed and there is never a cause.
	 */
	public ThreadsExhaustedException() {
		super("no thread available");
	}

	/**
	 * Always throws; it never returns normally.
	 */
	public static void raise() throws ThreadsExhaustedException {
		throw new ThreadsExhaustedException();
	}

}
