package unlimited.core.util.mapcache;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Serializer;

import unlimited.core.util.fileattr.CachedFiles;

/***************************************************************************
 * Owns the on-disk maps of the attribute cache. Each process gets a file of
 * its own in the folder named by the system property
 * unlimited.fc.fastio.attribute_cache_loc (default: the temp folder); the
 * file is deleted when the map is closed (deleteAll, or the JVM's end).
 **************************************************************************/
public class MapStorage<K, H> {

	/**
	 * Static, so deleteAll closes the maps of every MapStorage in the process; the copy-on-write
	 * list lets deleteAll remove handles while looping.
	 */
	private static final List<CacheMaps.MapHandle<?>> opened = new CopyOnWriteArrayList<>();

	/**
	 * 200,000 entries, each kept 10 minutes (600,000 ms).
	 */
	private final CacheSettings settings = new CacheSettings(200_000, TimeUnit.MINUTES.toMillis(10));

	public MapStorage() {
	}

	public CacheSettings settings() {
		return settings;
	}

	/** Opens a new, empty on-disk map. */
	@SuppressWarnings("unchecked")
	public <V> Map<K, V> openMap() throws IOException {
		String loc = System.getProperty(CachedFiles.ATTRIBUTE_CACHE_LOC_KEY, System.getProperty("java.io.tmpdir"));
		Path dir = Files.createDirectories(Paths.get(loc));
		// The pid keeps processes sharing the folder apart and the count keeps one process's maps
		// apart: attributes-4242-0.mapdb, then attributes-4242-1.mapdb.
		Path file = dir.resolve("attributes-" + ProcessHandle.current().pid() + "-" + opened.size() + ".mapdb");
		// A file left by an earlier process with the same pid is dropped, so the map starts empty.
		Files.deleteIfExists(file);
		// The file is also removed when the JVM ends, without deleteAll; memory mapping is used
		// only where the platform supports it.
		DB db = DBMaker.fileDB(file.toFile()).fileMmapEnableIfSupported().fileDeleteAfterClose()
				.closeOnJvmShutdown().make();
		opened.add(new CacheMaps.MapHandle<>(db, file));
		// counterEnable keeps a size counter, so the size() that MapStore checks on every put need
		// not walk the map.
		return db.hashMap("attributes", (Serializer<K>) Serializer.JAVA, (Serializer<V>) Serializer.JAVA)
				.counterEnable().createOrOpen();
	}

	/** Closes every opened map and deletes its file. */
	public static void deleteAll() throws IOException {
		// The loop runs over a snapshot of the list; each handle leaves the list before it is
		// closed, so a close that throws does not keep it there.
		for (CacheMaps.MapHandle<?> handle : opened) {
			opened.remove(handle);
			handle.close();
		}
	}
}
