package unlimited.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/***************************************************************************
 * Turns exceptions into the one-line texts that status messages, error
 * codes and transfer logs show.
 **************************************************************************/
public final class ExceptionMessages {

	private static final Logger LOG = Logger.getLogger(ExceptionMessages.class.getName());

	/** How many causes summarize() follows at most. */
	private static final int MAX_CAUSES = 8;

	private ExceptionMessages() {
	}

	/** The exception's own message, or its class name when it has none. */
	public static String getMessage(Throwable t) {
		if (t == null)
			return "";
		String msg = t.getLocalizedMessage();
		// An empty message counts as none: new IOException("") gives "IOException".
		return (msg == null || msg.isEmpty()) ? t.getClass().getSimpleName() : msg;
	}

	public static String toMessage(Throwable t) {
		return getMessage(t);
	}

	/** Class name and message, e.g. "NoSuchFileException: /tmp/a". */
	public static String describe(Throwable t) {
		if (t == null)
			return "";
		String msg = t.getLocalizedMessage();
		String name = t.getClass().getSimpleName();
		return (msg == null || msg.isEmpty()) ? name : name + ": " + msg;
	}

	public static String format(Throwable t) {
		return describe(t);
	}

	/** describe() of the exception followed by that of each of its causes. */
	public static String summarize(Throwable t) {
		StringBuilder text = new StringBuilder(describe(t));
		// Null gives "". An IOException("x") caused by an EOFException without a message gives
		// "IOException: x (caused by EOFException)".
		Throwable cause = (t == null) ? null : t.getCause();
		for (int i = 0; cause != null && i < MAX_CAUSES; i++) {
			text.append(" (caused by ").append(describe(cause)).append(')');
			cause = cause.getCause();
		}
		return text.toString();
	}

	/** Writes the exception and its stack trace to the log. */
	public static void record(Throwable t) {
		LOG.log(Level.WARNING, describe(t), t);
	}
}
