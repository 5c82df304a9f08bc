package unlimited.core.util;

/***************************************************************************
 * Reads on/off switches given as system properties.
 **************************************************************************/
public final class Flags {

	private Flags() {
	}

	/** The property's value as a boolean, or def when it is not set. */
	public static boolean getBoolean(String name, boolean def) {
		String value = System.getProperty(name);
		// "TRUE" and " true " give true. Any other text, including "" or "yes", gives false, not
		// def.
		return (value == null) ? def : Boolean.parseBoolean(value.trim());
	}
}
