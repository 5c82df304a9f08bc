/*
 * Each getVal overload reads the raw text via getProperty and parses it by the default's type,
 * which selects the overload; setVal writes String.valueOf, which the matching getVal reads back.
 */
package unlimited.core.util;

import java.util.Properties;

/***************************************************************************
 * A Properties whose values are read and written as booleans, ints, longs and strings; a value that is missing or
 * can't be parsed reads as the given default.
 **************************************************************************/
public class PropertyBase extends Properties {

	private static final long serialVersionUID = 5203180734652718469L;

	public PropertyBase() {
	}

	public PropertyBase(Properties properties) {
		// stringPropertyNames also takes keys from the source's defaults and skips any non-String
		// key or value.
		for (String key : properties.stringPropertyNames())
			setProperty(key, properties.getProperty(key));
	}

	public boolean getVal(String key, boolean def) {
		String value = getProperty(key);
		if (value == null)
			return def;
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		// Text other than true or false in any case, such as "yes" or "1", gives def.
		return def;
	}

	public int getVal(String key, int def) {
		String value = getProperty(key);
		try {
			// " 42 " reads as 42, while "4.2" or an int overflow like "3000000000" fails to parse
			// and gives def.
			return value == null ? def : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public long getVal(String key, long def) {
		String value = getProperty(key);
		try {
			return value == null ? def : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public String getVal(String key, String def) {
		return getProperty(key, def);
	}

	public void setVal(String key, boolean value) {
		setProperty(key, String.valueOf(value));
	}

	public void setVal(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	public void setVal(String key, long value) {
		setProperty(key, String.valueOf(value));
	}

	/** A null value removes the key. */
	public void setVal(String key, String value) {
		// Properties rejects null values, hence the removal.
		if (value == null)
			remove(key);
		else
			setProperty(key, value);
	}

}
