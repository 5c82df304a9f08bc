package unlimited.core.util;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/***************************************************************************
 * Ids for temporary names: each newId() differs from the others this
 * process gave, and starts from a random value so that two processes
 * writing to the same folder are unlikely to meet.
 **************************************************************************/
public final class IdGenerator {

	/**
	 * The random start lies in [0, 2^30), which leaves at least 2^30 ids before the counter passes
	 * Integer.MAX_VALUE.
	 */
	private static final AtomicInteger next = new AtomicInteger(ThreadLocalRandom.current().nextInt(1 << 30));

	/** The id given to each object, for as long as it lives. */
	private static final Map<Object, Integer> ids = new WeakHashMap<Object, Integer>();

	private IdGenerator() {
	}

	/** A new positive id. */
	public static int newId() {
		// The mask clears the sign bit once the counter wraps, so ids are never negative.
		return next.getAndIncrement() & Integer.MAX_VALUE;
	}

	/** The id of an object: the same one each time it is asked for. */
	public static synchronized int idFor(Object owner) {
		// The map is weak and not synchronized, hence the lock. Owners are compared with equals(),
		// so equal objects share one id, and an entry goes once its owner is collected.
		return ids.computeIfAbsent(owner, o -> newId());
	}
}
