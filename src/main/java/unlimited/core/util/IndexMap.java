package unlimited.core.util;

import java.util.Iterator;
import java.util.concurrent.ConcurrentSkipListMap;

/***************************************************************************
 * A map kept in key order, safe to use from several threads; iterating it
 * gives its keys in order.
 **************************************************************************/
public class IndexMap<K, V> implements Iterable<K> {

	/**
	 * Keys are kept in their natural order, so they must be Comparable. Null keys and null values
	 * throw NullPointerException.
	 */
	private final ConcurrentSkipListMap<K, V> map = new ConcurrentSkipListMap<K, V>();

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V remove(Object key) {
		return map.remove(key);
	}

	public int size() {
		return map.size();
	}

	@Override
	public Iterator<K> iterator() {
		// The iterator never throws ConcurrentModificationException, and it may or may not see
		// changes made while iterating.
		return map.keySet().iterator();
	}

}
