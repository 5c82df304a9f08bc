package unlimited.fc.com;

import java.io.IOException;

/***************************************************************************
 * An error talking to the file-transfer server or carrying out its
 * commands. An Unrecoverable one (a refused login, a permanent error
 * reply) cannot be cured by reconnecting and trying again.
 **************************************************************************/
public class FCException extends IOException {

	private static final long serialVersionUID = 1L;

	public FCException(String message) {
		super(message);
	}

	public FCException(String message, Throwable cause) {
		super(message, cause);
	}

	public static FCException create(String message) {
		return new FCException(message);
	}

	/** The error itself when it is an FCException, else an FCException caused by it. */
	public static FCException wrap(Throwable error) {
		// An existing FCException, an Unrecoverable one included, is returned as it is, so
		// isTerminal still sees its kind.
		if (error instanceof FCException)
			return (FCException) error;
		return new FCException(String.valueOf(error), error);
	}

	/** True when the error, or one of its causes, is Unrecoverable. */
	public static boolean isTerminal(Throwable error) {
		// Walks the cause chain and stops at a cause that is its own cause. A null error gives
		// false.
		for (Throwable t = error; t != null; t = (t.getCause() == t) ? null : t.getCause()) {
			if (t instanceof Unrecoverable)
				return true;
		}
		return false;
	}

	/***************************************************************************
	 * An error that trying again cannot cure.
	 **************************************************************************/
	public static class Unrecoverable extends FCException {

		private static final long serialVersionUID = 1L;

		/**
		 * Only this type, found anywhere in the cause chain, makes isTerminal return true.
		 */
		public Unrecoverable(String message) {
			super(message);
		}

		public Unrecoverable(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
