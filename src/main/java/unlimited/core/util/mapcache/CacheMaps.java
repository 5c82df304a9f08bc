package unlimited.core.util.mapcache;

import java.io.IOError;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;

import org.mapdb.DB;
import org.mapdb.DBException;
import org.mapdb.Serializer;

/***************************************************************************
 * The maps behind the attribute cache: a handle on an opened on-disk map,
 * and the bounded, expiring store that the cache reads and writes.
 **************************************************************************/
public final class CacheMaps {

	private CacheMaps() {
	}

	/** One opened on-disk map: its database and the file that holds it. */
	public static class MapHandle<T> {
		final DB db;
		final Path file;

		MapHandle(DB db, Path file) {
			this.db = db;
			this.file = file;
		}

		/** Closes the database and deletes its file. */
		void close() throws IOException {
			// The file is deleted even when closing the database throws.
			try {
				db.close();
			} finally {
				Files.deleteIfExists(file);
			}
		}
	}

	/**
	 * A map of at most maxSize entries, each returned for at most ttl
	 * milliseconds after it was taken; entries can be marked stale (one key,
	 * or a key and every key under it).
	 */
	public static class MapStore<K, V extends AttributeSnapshot> {
		private final Map<K, V> map;
		private final long maxSize;
		private final long ttl;

		/**
		 * @param map the backing map, in memory or on disk
		 * @param serializer how map writes the values where it keeps them on
		 *            disk (the map was opened with it); this store keeps
		 *            the values as they are
		 */
		public MapStore(Map<K, V> map, long maxSize, long ttl, Serializer<V> serializer) {
			this.map = map;
			this.maxSize = maxSize;
			this.ttl = ttl;
		}

		/** @throws IOError when the on-disk map fails */
		public void put(K key, V value) {
			try {
				// When full, one entry is dropped before adding: whichever the key set's iterator
				// gives first, not necessarily the oldest. Replacing a key in a full map drops one
				// as well.
				if (map.size() >= maxSize) {
					Iterator<K> keys = map.keySet().iterator();
					if (keys.hasNext()) {
						keys.next();
						keys.remove();
					}
				}
				map.put(key, value);
			} catch (DBException e) {
				// DBException is unchecked; wrapped in IOError it reaches callers as an Error, not
				// an exception.
				throw new IOError(e);
			}
		}

		/** The entry of key, or null when there is none or it has expired. */
		public V get(K key) {
			V value = map.get(key);
			// Expired entries go only when read: with ttl 600000, an entry taken at t is returned
			// until t + 600000 ms, then removed on the next get.
			if (value != null && System.currentTimeMillis() - value.taken > ttl) {
				map.remove(key);
				return null;
			}
			return value;
		}

		public int size() {
			return map.size();
		}

		public void clear() {
			map.clear();
		}

		/**
		 * Drops the entry of key and, when recursive, those under it (keys
		 * are path URIs, so those under a folder start with its key and "/").
		 */
		public void markStale(K key, boolean recursive) {
			map.remove(key);
			if (recursive) {
				// The trailing slash spares siblings sharing a prefix: marking "file:/a/b" drops
				// "file:/a/b/c" but not "file:/a/bc".
				String folder = key.toString().endsWith("/") ? key.toString() : key + "/";
				map.keySet().removeIf(k -> k.toString().startsWith(folder));
			}
		}
	}
}
