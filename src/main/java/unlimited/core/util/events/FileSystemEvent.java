package unlimited.core.util.events;

/***************************************************************************
 * A change the server reports in its file system: the entry's name (a
 * trailing "/" marks a directory), its size and its modification time.
 **************************************************************************/
public class FileSystemEvent {

	private final String name;
	private final long size;
	private final long modified;

	/**
	 * Fields are fixed here; size and modified are stored unchecked, and modified is in
	 * milliseconds.
	 */
	public FileSystemEvent(String name, long size, long modified) {
		this.name = name;
		this.size = size;
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	public long getSize() {
		return size;
	}

	/** Modification time in ms. */
	public long getModified() {
		return modified;
	}
}
