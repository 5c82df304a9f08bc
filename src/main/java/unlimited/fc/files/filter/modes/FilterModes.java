package unlimited.fc.files.filter.modes;

/***************************************************************************
 * What a file filter does with the names its patterns match: keep only
 * them, or keep all others.
 **************************************************************************/
public final class FilterModes {

	/**
	 * The values are plain ints, so anything other than these two is not rejected here.
	 */
	public static final int FILTER_MODE_INCLUDE = 0;

	public static final int FILTER_MODE_EXCLUDE = 1;

	private FilterModes() {
	}
}
