package unlimited.core.util.mapcache;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.ConcurrentHashMap;

import org.mapdb.Serializer;

/***************************************************************************
 * The attributes of one file as the attribute cache keeps them: a snapshot
 * that also knows the file's name, so that it can tell whether the file is
 * hidden (a leading dot, or the DOS flag on Windows).
 **************************************************************************/
public class CachedAttributes extends AttributeSnapshot {

	private static final long serialVersionUID = 1L;

	/** Whether the file lives on Windows, where hidden is the DOS flag. */
	public boolean windows;
	/**
	 * The last path element, or "" for a path without one (a root), which is never hidden by the
	 * dot rule.
	 */
	private final String name;

	public CachedAttributes(Path path, String cacheKey, BasicFileAttributes attrs) {
		super(attrs);
		Path fileName = path.getFileName();
		this.name = fileName == null ? "" : fileName.toString();
	}

	@Override
	public boolean isHidden() {
		// Outside Windows a leading dot hides the file: ".profile" is hidden, "a.txt" is not.
		// windows starts false, so this rule applies until it is set.
		return windows ? super.isHidden() : name.startsWith(".");
	}

	/** How the entries are written to the on-disk store (Java serialization). */
	@SuppressWarnings("unchecked")
	public static Serializer<CachedAttributes> createSerializer() {
		// Serializer.JAVA is typed for Object; the unchecked cast narrows it to this class.
		return (Serializer<CachedAttributes>) Serializer.JAVA;
	}

	/** An attribute store kept in memory only. */
	public static CacheMaps.MapStore<String, CachedAttributes> createHeap(long maxSize, long ttl) {
		// ConcurrentHashMap takes no null keys or values, so this store needs non-null keys and
		// entries.
		return new CacheMaps.MapStore<>(new ConcurrentHashMap<>(), maxSize, ttl, createSerializer());
	}
}
