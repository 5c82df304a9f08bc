package unlimited.fc.client.api;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import unlimited.core.util.PathUtils;
import unlimited.fc.files.filter.modes.FilterModes;

/***************************************************************************
 * Chooses files by name with wildcard patterns ("*.txt,*.log"): in include
 * mode it accepts the names that match, in exclude mode the others. A new
 * filter includes "*", i.e. everything. Only the last name of a path
 * counts. T is the kind of item the filter is meant for; each kind has
 * its own accept method.
 **************************************************************************/
public class FileCatalystFileFilter<T> {

	private static final String MODE_KEY = "fileFilter.mode";
	private static final String FILTER_KEY = "fileFilter.filterString";

	private int fileFilterMode = FilterModes.FILTER_MODE_INCLUDE;
	private String filterString = "*";

	/** @param mode FilterModes.FILTER_MODE_INCLUDE or FILTER_MODE_EXCLUDE */
	public void setFileFilterMode(int mode) {
		this.fileFilterMode = mode;
	}

	/** @param filter wildcard patterns separated by "," or ";" */
	public void setFilterString(String filter) {
		this.filterString = filter;
	}

	public String getFilterString() {
		return filterString;
	}

	public boolean accept(FileListDataItem item) {
		String name = item.getName();
		// Trailing separators are stripped so a directory such as "docs/" is matched as "docs";
		// the length check keeps a lone "/" from becoming empty.
		while (name.length() > 1 && (name.endsWith("/") || name.endsWith("\\")))
			name = name.substring(0, name.length() - 1);
		return acceptName(PathUtils.getFileName(name));
	}

	public boolean accept(File file) {
		return acceptName(file.getName());
	}

	public boolean acceptPath(Path path) {
		// A root path has no file name, so the whole path string is matched instead.
		Path name = path.getFileName();
		return acceptName((name == null) ? path.toString() : name.toString());
	}

	private boolean acceptName(String name) {
		// A pattern string may hold several patterns, separated by "," or ";".
		boolean matches = PathUtils.matchesWildcard(name, filterString);
		// Exclude mode inverts the match, so a name that matches no pattern is accepted.
		return (fileFilterMode == FilterModes.FILTER_MODE_EXCLUDE) ? !matches : matches;
	}

	/** The filter saved in the properties, or null when none was saved. */
	public static FileCatalystFileFilter<?> loadFromProperties(Properties properties) {
		String filter = properties.getProperty(FILTER_KEY);
		if (filter == null)
			return null;
		FileCatalystFileFilter<?> loaded = new FileCatalystFileFilter<Object>();
		loaded.setFilterString(filter);
		try {
			// A missing mode defaults to include. An unparsable mode leaves the include mode set
			// by the field initialiser.
			loaded.setFileFilterMode(Integer.parseInt(properties.getProperty(MODE_KEY, String.valueOf(FilterModes.FILTER_MODE_INCLUDE)).trim()));
		} catch (NumberFormatException e) {
			// keep the include mode
		}
		return loaded;
	}

	public void saveToProperties(Properties properties) {
		// These keys are the ones loadFromProperties reads back.
		properties.setProperty(MODE_KEY, String.valueOf(fileFilterMode));
		properties.setProperty(FILTER_KEY, filterString);
	}
}
