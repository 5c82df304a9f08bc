package unlimited.core.util.mapcache;

import java.io.Serializable;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;

/***************************************************************************
 * A copy of a file's basic attributes taken at one moment, so that they can
 * be kept (in memory or in the on-disk store) after the file has changed.
 **************************************************************************/
public class AttributeSnapshot implements BasicFileAttributes, Serializable {

	private static final long serialVersionUID = 1L;

	/** The attributes of a file that could not be read: nothing, size 0. */
	public static final AttributeSnapshot EMPTY = new AttributeSnapshot();

	/**
	 * Times are kept as epoch milliseconds, so anything finer is lost: a FileTime of 1.5 ms comes
	 * back as 1 ms.
	 */
	long lastModified, lastAccess, creation, size;
	boolean regular, directory, symlink, other, hidden;
	/** When the snapshot was taken, to let a store expire it. */
	long taken;

	/**
	 * Only for EMPTY: every field keeps its default, so times are the epoch (0 ms), size 0, every
	 * flag false and taken 0.
	 */
	private AttributeSnapshot() {
	}

	/** Copies the values of attrs into this snapshot. */
	public AttributeSnapshot(BasicFileAttributes attrs) {
		lastModified = attrs.lastModifiedTime().toMillis();
		lastAccess = attrs.lastAccessTime().toMillis();
		creation = attrs.creationTime().toMillis();
		size = attrs.size();
		regular = attrs.isRegularFile();
		directory = attrs.isDirectory();
		symlink = attrs.isSymbolicLink();
		other = attrs.isOther();
		// Only DOS attributes carry a hidden flag; for any other attribute view it stays false.
		hidden = attrs instanceof DosFileAttributes && ((DosFileAttributes) attrs).isHidden();
		// Wall-clock time, compared with System.currentTimeMillis() when the entry is read, so
		// moving the clock back makes entries live longer.
		taken = System.currentTimeMillis();
	}

	/** The DOS hidden flag, where the file system has one. */
	public boolean isHidden() {
		return hidden;
	}

	@Override
	public FileTime lastModifiedTime() {
		return FileTime.fromMillis(lastModified);
	}

	@Override
	public FileTime lastAccessTime() {
		return FileTime.fromMillis(lastAccess);
	}

	@Override
	public FileTime creationTime() {
		return FileTime.fromMillis(creation);
	}

	@Override
	public boolean isRegularFile() {
		return regular;
	}

	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isSymbolicLink() {
		return symlink;
	}

	@Override
	public boolean isOther() {
		return other;
	}

	@Override
	public long size() {
		return size;
	}

	/** Not kept: a file key is not serializable in general. */
	@Override
	public Object fileKey() {
		return null;
	}
}
