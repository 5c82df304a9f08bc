package unlimited.core.util;

/***************************************************************************
 * Ends a piece of work early: Abort.Signal.raise() unwinds to whoever
 * catches the Signal.
 **************************************************************************/
public final class Abort {

	private Abort() {
	}

	/** Thrown to end a piece of work; it carries no stack trace. */
	public static class Signal extends Exception {

		private static final long serialVersionUID = 1L;

		public Signal() {
			// With no cause, no suppression and no writable stack trace, throwing is cheap and
			// getStackTrace() is empty.
			super("abort", null, false, false);
		}

		public static void raise() throws Signal {
			throw new Signal();
		}

	}

}
