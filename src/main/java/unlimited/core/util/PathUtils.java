package unlimited.core.util;

import java.util.Locale;
import java.util.regex.Pattern;

/***************************************************************************
 * Small helpers for the text the client handles: remote paths, wildcard
 * patterns, sizes, durations and values read back from properties.
 **************************************************************************/
public final class PathUtils {

	private static final Pattern PATTERN_SEPARATOR = Pattern.compile("[,;]");

	private PathUtils() {
	}

	/** Joins two parts of a remote path with exactly one "/" between them. */
	public static String join(String base, String part) {
		// An empty side returns the other unchanged, so join("", "/a") keeps its leading slash.
		if (base == null || base.isEmpty())
			return part;
		if (part == null || part.isEmpty())
			return base;
		int end = base.length();
		while (end > 0 && base.charAt(end - 1) == '/')
			end--;
		int start = 0;
		while (start < part.length() && part.charAt(start) == '/')
			start++;
		// e.g. join("a//", "/b") gives "a/b"; a base made only of slashes gives "/b".
		return base.substring(0, end) + "/" + part.substring(start);
	}

	/** The path with a trailing separator, as directories are written. */
	public static String toDirectoryPath(String path) {
		// Either separator counts as already trailing; null and empty come back as given.
		if (path == null || path.isEmpty() || path.endsWith("/") || path.endsWith("\\"))
			return path;
		return path + "/";
	}

	public static String ensureTrailingSlash(String path) {
		return toDirectoryPath(path);
	}

	/** The path with "/" separators, no repeated separators and no trailing one. */
	public static String normalizePath(String path) {
		if (path == null)
			return null;
		// Backslashes are turned into "/" first, so mixed runs such as "a\/b" also collapse to one
		// separator.
		String normal = path.replace('\\', '/').replaceAll("/{2,}", "/");
		// A lone "/" is kept as the root instead of being trimmed to empty.
		if (normal.length() > 1 && normal.endsWith("/"))
			normal = normal.substring(0, normal.length() - 1);
		return normal;
	}

	/** The last name of a path written with "/" or "\" separators. */
	public static String getFileName(String path) {
		// With neither separator lastIndexOf gives -1 and the whole path is returned; a trailing
		// separator gives an empty name; path must not be null.
		int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(slash + 1);
	}

	/**
	 * True when the name matches one of the patterns in filter, which are
	 * separated by "," or ";"; in a pattern "*" stands for any run of
	 * characters and "?" for one character.
	 */
	public static boolean matchesWildcard(String name, String filter) {
		if (name == null || filter == null)
			return false;
		// Blank entries, as left by ",," or a trailing ";", are skipped; matching is
		// case-sensitive.
		for (String pattern : PATTERN_SEPARATOR.split(filter)) {
			pattern = pattern.trim();
			if (!pattern.isEmpty() && matches(name, pattern))
				return true;
		}
		return false;
	}

	private static boolean matches(String name, String pattern) {
		// Backtracking match: star is the pattern index of the last "*" seen, resume the name
		// index up to which that star has absorbed characters.
		int n = 0, p = 0, star = -1, resume = 0;
		while (n < name.length()) {
			// When the pattern is used up c is 0; the checks on p keep that from matching a NUL in
			// the name.
			char c = (p < pattern.length()) ? pattern.charAt(p) : 0;
			if (p < pattern.length() && (c == '?' || (c != '*' && c == name.charAt(n)))) {
				n++;
				p++;
			} else if (c == '*' && p < pattern.length()) {
				star = p++;
				resume = n;
			} else if (star >= 0) {
				// let the last "*" take one more character
				p = star + 1;
				n = ++resume;
			} else {
				return false;
			}
		}
		// Stars left at the end match the empty rest, so "abc" matches "abc*".
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}

	/** Concatenates the text of each value; null is left out. */
	public static String concat(Object... values) {
		StringBuilder text = new StringBuilder();
		for (Object value : values) {
			if (value != null)
				text.append(value);
		}
		return text.toString();
	}

	public static String asString(Object value) {
		return (value == null) ? "" : value.toString();
	}

	public static boolean isNotEmpty(String s) {
		return s != null && !s.isEmpty();
	}

	public static boolean isNotBlank(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/** Parses text as the given type (String, Integer, Long, Float, Double or Boolean); null stays null. */
	public static <T> T convert(String value, Class<T> type) {
		if (value == null)
			return null;
		String v = value.trim();
		Object result;
		// String keeps the untrimmed text; the numbers parse the trimmed text and throw
		// NumberFormatException on bad input, while Boolean reads anything but "true" in any case
		// as false.
		if (type == String.class)
			result = value;
		else if (type == Integer.class)
			result = Integer.valueOf(v);
		else if (type == Long.class)
			result = Long.valueOf(v);
		else if (type == Float.class)
			result = Float.valueOf(v);
		else if (type == Double.class)
			result = Double.valueOf(v);
		else if (type == Boolean.class)
			result = Boolean.valueOf(v);
		else
			throw new IllegalArgumentException("cannot convert text to " + type.getName());
		return type.cast(result);
	}

	public static <T> T parse(String value, Class<T> type) {
		return convert(value, type);
	}

	/** A byte count in the largest fitting unit, e.g. "1.5 MB". */
	public static String formatSize(long bytes) {
		String[] units = { "B", "KB", "MB", "GB", "TB", "PB" };
		double size = bytes;
		int unit = 0;
		// Math.abs lets negative counts scale too; e.g. 1572864 bytes divides twice to "1.5 MB".
		while (Math.abs(size) >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// Plain bytes stay an integer; Locale.ROOT keeps "." as the decimal point in every locale.
		return (unit == 0) ? bytes + " B" : String.format(Locale.ROOT, "%.1f %s", size, units[unit]);
	}

	/** A duration as hours:minutes:seconds.milliseconds, e.g. "00:01:05.250". */
	public static String toTimecode(long millis) {
		// Negative durations show as zero; hours don't wrap, so 90000000 ms gives "25:00:00.000".
		long ms = Math.max(0, millis);
		return String.format(Locale.ROOT, "%02d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
	}

	/** A duration as hours:minutes:seconds, e.g. "01:02:03". */
	public static String formatElapsedTime(long millis) {
		long s = Math.max(0, millis) / 1000;
		return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/** A remaining time in its two largest units, e.g. "2h 05m", "4m 12s" or "9s". */
	public static String formatTimeRemaining(long millis) {
		long s = Math.max(0, millis) / 1000;
		// Lower units are cut off, not rounded; e.g. 7500000 ms is 7500 s, giving "2h 05m".
		if (s >= 3600)
			return String.format(Locale.ROOT, "%dh %02dm", s / 3600, s / 60 % 60);
		if (s >= 60)
			return String.format(Locale.ROOT, "%dm %02ds", s / 60, s % 60);
		return s + "s";
	}

	/***************************************************************************
	 * Keeps a text shown for at least a second, so that a value refreshed
	 * many times a second (a remaining time) does not flicker.
	 **************************************************************************/
	public static class TextSmoother {

		private static final long HOLD_MILLIS = 1000;

		private String shown;
		private long shownAt;

		public synchronized String smooth(String text) {
			long now = System.currentTimeMillis();
			// A changed text is taken only once the current one has shown for HOLD_MILLIS; the
			// first call, or any call after a null was shown, takes its text at once.
			if (shown == null || (now - shownAt >= HOLD_MILLIS && !shown.equals(text))) {
				shown = text;
				shownAt = now;
			}
			return shown;
		}
	}
}
