package unlimited.core.util;

/***************************************************************************
 * Makes the cached readers of system properties.
 **************************************************************************/
public final class PropertyReader {

	private PropertyReader() {
	}

	/** a boolean property, "true" in any case being true */
	public static Property.Cached<Boolean> read(String key, boolean defaultValue, long refreshMillis) {
		// Boolean.valueOf turns any text other than "true" in some case into false, including
		// "yes" and "1".
		return new Property.Cached<Boolean>(key, defaultValue, refreshMillis, Boolean::valueOf);
	}
}
