package unlimited.fc.logging;

import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.ExceptionMessages;

/***************************************************************************
 * Reports unexpected errors to the log "unlimited.fc.errors". It is also a
 * Thread whose uncaught errors are reported the same way, for the client's
 * background jobs (zip, DMG and delta creation, receiver stats). Its
 * dumpStack() is Thread's: it prints the current stack.
 **************************************************************************/
public class ErrorLogger extends Thread {

	private static final Logger LOG = Logger.getLogger("unlimited.fc.errors");

	public ErrorLogger(String name) {
		super(name);
		// Errors that escape run() are logged the same way as those passed to log.
		setUncaughtExceptionHandler((thread, error) -> log(error));
	}

	public static void log(Throwable error) {
		LOG.log(Level.SEVERE, ExceptionMessages.describe(error), error);
	}

	/** Reports at a level of importance: 2 or more is severe, 1 a warning, less only information. */
	public static void report(Throwable error, int level) {
		// 3 gives SEVERE, 1 WARNING, and 0 or a negative level INFO.
		Level logLevel = (level >= 2) ? Level.SEVERE : (level == 1) ? Level.WARNING : Level.INFO;
		LOG.log(logLevel, ExceptionMessages.describe(error), error);
	}

	/** Prints the error and its stack trace to out. */
	public static void logTo(Throwable error, PrintStream out) {
		// This goes to out only and bypasses the "unlimited.fc.errors" log.
		error.printStackTrace(out);
	}
}
