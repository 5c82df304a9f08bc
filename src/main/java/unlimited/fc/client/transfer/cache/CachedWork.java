package unlimited.fc.client.transfer.cache;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unlimited.fc.cache.entry.CacheEntry;

/***************************************************************************
 * The transfer cache: the files already sent, each with the size and
 * modification time it had then, so that a file unchanged since is not
 * sent again. Files are known by their absolute path.
 **************************************************************************/
public class CachedWork {

	private final Map<Path, CacheEntry> entries = new ConcurrentHashMap<Path, CacheEntry>();

	public CachedWork() {
	}

	/**
	 * Both relative and absolute paths, with or without "." or "..", map to one entry, so
	 * "dir/./a.txt" and the absolute "dir/a.txt" share a cache entry.
	 */
	private static Path key(Path file) {
		return file.toAbsolutePath().normalize();
	}

	/** Remembers that the file was sent with this modification time (ms) and size. */
	public void add(Path file, long lastModified, long size) {
		// Adding the same file again replaces what was remembered of it. The map lets transfer
		// threads add and look up at once.
		entries.put(key(file), new CacheEntry(lastModified, size));
	}

	public boolean hasEntry(Path file) {
		return entries.containsKey(key(file));
	}

	/** What is remembered of the file; null when it was not sent. */
	public CacheEntry getEntry(Path file) {
		return entries.get(key(file));
	}

	/** Forgets the file, so that it is sent again. */
	public void remove(Path file) {
		entries.remove(key(file));
	}
}
