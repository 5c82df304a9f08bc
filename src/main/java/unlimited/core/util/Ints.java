package unlimited.core.util;

/***************************************************************************
 * Helpers for int arrays.
 **************************************************************************/
public final class Ints {

	private Ints() {
	}

	/** @return the values separated by commas, as "1,2,3" */
	public static String join(int[] values) {
		// An empty array gives "", and {1, -2} gives "1,-2".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(',');
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}

}
