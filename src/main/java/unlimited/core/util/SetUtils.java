package unlimited.core.util;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/***************************************************************************
 * Makes the work sets of transfer jobs; they keep the order in which their
 * items were added.
 **************************************************************************/
public final class SetUtils {

	private SetUtils() {
	}

	public static <T> Set<T> asSet(Collection<T> items) {
		// LinkedHashSet keeps first-insertion order and drops later duplicates; a null collection
		// throws NullPointerException.
		return new LinkedHashSet<T>(items);
	}

	public static <T> Set<T> newSet() {
		return new LinkedHashSet<T>();
	}

	/** A fresh copy, e.g. to compact a set that has grown and shrunk. */
	public static <T> Set<T> copyOf(Set<T> set) {
		return new LinkedHashSet<T>(set);
	}
}
