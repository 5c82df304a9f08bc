package unlimited.fc.cache.entry;

/***************************************************************************
 * What the transfer cache remembers of a file it sent: its size and its
 * modification time then.
 **************************************************************************/
public class CacheEntry {

	private final long lastModified;
	private final long size;

	public CacheEntry(long lastModified, long size) {
		this.lastModified = lastModified;
		this.size = size;
	}

	/**
	 * True when the time (ms) is the one remembered, to the second: servers
	 * and some file systems keep times in whole seconds.
	 */
	public boolean matchesLastModified(long time) {
		// floorDiv rounds down for negative times too: 1000 and 1999 match, and -1 lands in second
		// -1 with -1000, not in second 0.
		return Math.floorDiv(time, 1000) == Math.floorDiv(lastModified, 1000);
	}

	public long getSize() {
		return size;
	}
}
