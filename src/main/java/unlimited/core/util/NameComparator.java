/*
 * Compares by the String order of the names, negated when descending, so one comparator sorts
 * either way.
 */
package unlimited.core.util;

import java.util.Comparator;

import unlimited.fc.client.api.FileListDataItem;

/***************************************************************************
 * Orders file list items by name, ascending or descending.
 **************************************************************************/
public class NameComparator implements Comparator<FileListDataItem> {

	private final boolean ascending;

	public NameComparator(boolean ascending) {
		this.ascending = ascending;
	}

	@Override
	public int compare(FileListDataItem a, FileListDataItem b) {
		int order = a.getName().compareTo(b.getName());
		// Negating is exact here, since String.compareTo never returns Integer.MIN_VALUE.
		return ascending ? order : -order;
	}
}
