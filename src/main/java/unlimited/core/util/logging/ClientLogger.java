package unlimited.core.util.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.ExceptionMessages;

/***************************************************************************
 * The transfer log of a client: plain lines, debug lines and errors, all
 * written to the java.util.logging logger "unlimited.fc.client". A
 * subclass can change where they go by overriding publish().
 **************************************************************************/
public class ClientLogger {

	/**
	 * Shared by every client that has no logger of its own; it holds no state beyond the logger.
	 */
	private static final ClientLogger DEFAULT = new ClientLogger();

	/**
	 * Logger.getLogger returns one logger per name, so every instance writes through the same
	 * logger, level and handlers.
	 */
	private final Logger logger = Logger.getLogger("unlimited.fc.client");

	/** The logger used when a client has none of its own. */
	public static ClientLogger getDefaultLogger() {
		return DEFAULT;
	}

	/** A line of the transfer log. */
	public void write(String line) {
		// Transfer lines go out at INFO, so a logger set to FINE or lower shows debug lines as
		// well.
		publish(Level.INFO, line, null);
	}

	public void log(Level level, String message) {
		publish(level, message, null);
	}

	public void debug(String message) {
		publish(Level.FINE, message, null);
	}

	public void error(String message, Throwable error) {
		publish(Level.SEVERE, message, error);
	}

	public void log(String message, Throwable error) {
		publish(Level.SEVERE, message, error);
	}

	/**
	 * Same as logException: the message is taken from the error itself.
	 */
	public void log(Throwable error) {
		logException(error);
	}

	public void logException(Throwable error) {
		publish(Level.SEVERE, ExceptionMessages.describe(error), error);
	}

	/** Where every message goes; error may be null. */
	protected void publish(Level level, String message, Throwable error) {
		logger.log(level, message, error);
	}
}
