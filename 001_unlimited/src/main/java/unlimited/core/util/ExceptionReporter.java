package unlimited.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/***************************************************************************
 * Reports an exception that a piece of work caught and could not hand on.
 **************************************************************************/
public class ExceptionReporter {

	private static final Logger LOGGER = Logger.getLogger(ExceptionReporter.class.getName());

	public static void report(Throwable t) {
		LOGGER.log(Level.SEVERE, "Unexpected exception: " + t, t);
	}
}
