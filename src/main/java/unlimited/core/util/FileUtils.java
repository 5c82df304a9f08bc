package unlimited.core.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import unlimited.core.util.fileattr.CachedFiles;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * File helpers for local files. The attribute reads (size, modification
 * time, directory) never throw: a file that cannot be read counts as
 * empty, old and not a directory.
 **************************************************************************/
public final class FileUtils {

	/** Ends a stream of walked paths; a walk never yields the empty path. */
	public static final Path END_MARKER = Paths.get("");

	private FileUtils() {
	}

	public static Path toPath(String path) {
		return Paths.get(path);
	}

	public static Path getPath(String path) {
		return toPath(path);
	}

	public static Path getPath(URI uri) {
		return Paths.get(uri);
	}

	public static boolean exists(Path path) {
		return CachedFiles.exists(path);
	}

	/** True for a root folder ("/", "C:\"), and for the missing parent of a bare name (null). */
	public static boolean isRoot(Path path) {
		// A relative path is made absolute against the working folder first, so only a real root
		// has no parent.
		return path == null || path.toAbsolutePath().getParent() == null;
	}

	/** True when child lies somewhere below parent. */
	public static boolean isChildOfPath(Path parent, Path child) {
		// Both sides are normalized, so "/a/b/../c" counts as below "/a". startsWith compares
		// whole name elements, so "/ab" is not below "/a".
		Path dir = parent.toAbsolutePath().normalize();
		Path item = child.toAbsolutePath().normalize();
		// A folder is not its own child.
		return !item.equals(dir) && item.startsWith(dir);
	}

	/** Whether a work item is a directory: a Path, File or local path String on disk, or a FileListDataItem. */
	public static boolean isDirectory(Object item) {
		if (item instanceof Path)
			try {
				// A path that cannot be read counts as not a directory.
				return CachedFiles.isDirectory((Path) item);
			} catch (IOException e) {
				return false;
			}
		if (item instanceof File)
			return isDirectory(((File) item).toPath());
		if (item instanceof String)
			return isDirectory(toPath((String) item));
		if (item instanceof FileListDataItem)
			return ((FileListDataItem) item).isDirectory();
		return false;
	}

	/** A directory, or a symbolic link to one. */
	public static boolean isDirectoryOrSymLinkDir(Path path) {
		return Files.isDirectory(path);
	}

	public static boolean isSymlink(Path path) {
		return Files.isSymbolicLink(path);
	}

	/** Makes dest a symbolic link to the same target as link. */
	public static void copySymlink(Path link, Path dest) throws IOException {
		Files.createSymbolicLink(dest, Files.readSymbolicLink(link));
	}

	public static long length(Path path) {
		return length(path, true);
	}

	public static long length(File file) {
		return length(file.toPath());
	}

	/** Modification time in ms. */
	public static long lastModified(Path path) {
		return lastModified(path, true);
	}

	/** The size of a work item: a Path, File or local path String on disk, or a FileListDataItem. */
	public static long getFileSize(Object item) {
		if (item instanceof Path)
			return length((Path) item);
		if (item instanceof File)
			return length((File) item);
		if (item instanceof String)
			return length(toPath((String) item));
		if (item instanceof FileListDataItem)
			return ((FileListDataItem) item).getSize();
		return 0;
	}

	/** The entries directly inside dir. */
	public static List<Path> listFiles(Path dir) throws IOException {
		List<Path> entries = new ArrayList<Path>();
		CachedFiles.listRecursive(dir, entries, null, null, false);
		return entries;
	}

	/** The files among paths, with each directory replaced by all the files below it. */
	public static List<Path> getRecursiveFileArrayListPath(List<Path> paths) {
		List<Path> files = new ArrayList<Path>();
		for (Path path : paths) {
			if (!isDirectory(path)) {
				files.add(path);
				continue;
			}
			try (Stream<Path> walk = Files.walk(path)) {
				// Files.walk does not follow links but Files.isDirectory does, so a link to a
				// folder is neither walked nor listed.
				walk.filter(p -> !Files.isDirectory(p)).forEach(files::add);
			} catch (IOException | RuntimeException e) {
				// A failed walk is logged. Files already found stay in the list, and the next path
				// is still handled.
				ErrorLogger.log(e);
			}
		}
		return files;
	}

	/** The deepest folder that holds all the paths, e.g. "/a" for "/a/b/c.txt" and "/a/d.txt". */
	public static String determineCommonPath(List<Path> paths) {
		Path common = null;
		for (Path path : paths) {
			// The folder holding each path: "/a/b/c.txt" gives "/a/b".
			Path dir = path.toAbsolutePath().normalize().getParent();
			if (dir == null)
				dir = path.toAbsolutePath().getRoot();
			if (common == null)
				common = dir;
			// Climbs from the common folder until it holds dir: "/a/b" and "/a/d" give "/a". An
			// empty list gives "".
			while (!dir.startsWith(common)) {
				common = common.getParent();
				if (common == null)
					return ""; // on different drives
			}
		}
		return (common == null) ? "" : common.toString();
	}

	/** True when dir has any entry; also when it cannot be read, so that it is never taken for empty. */
	public static boolean directoryContainsFiles(Path dir) {
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
			return stream.iterator().hasNext();
		} catch (IOException e) {
			// Because of this, recursiveDelete leaves an unreadable folder in place.
			return true;
		}
	}

	/** Whether new files can be written in dir (the working folder when dir is null). */
	public static boolean canCreateFilesInDirectory(Path dir) {
		// The empty path made absolute is the working folder.
		Path folder = (dir == null) ? Paths.get("").toAbsolutePath() : dir;
		return Files.isDirectory(folder) && Files.isWritable(folder);
	}

	/** The permission bits in octal as chmod takes them, e.g. "644"; null without POSIX permissions. */
	public static String getFilePermissions(Path path) {
		try {
			Set<PosixFilePermission> granted = Files.getPosixFilePermissions(path);
			int bits = 0;
			// PosixFilePermission lists owner, group, others from read to execute
			for (PosixFilePermission permission : EnumSet.allOf(PosixFilePermission.class))
				bits = (bits << 1) | (granted.contains(permission) ? 1 : 0);
			return Integer.toOctalString(bits);
		} catch (IOException | UnsupportedOperationException e) {
			return null;
		}
	}

	/** "owner:group" as chown takes it, or just the owner without POSIX groups; null when unknown. */
	public static String getFileOwnership(Path path) {
		try {
			PosixFileAttributes attributes = Files.readAttributes(path, PosixFileAttributes.class);
			return attributes.owner().getName() + ":" + attributes.group().getName();
		} catch (UnsupportedOperationException e) {
			try {
				return Files.getOwner(path).getName();
			} catch (IOException | UnsupportedOperationException e2) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Deletes the files below dir last modified before olderThan (ms) whose
	 * names match one of the wildcards.
	 *
	 * @param recurse
	 *            also look in the folders below dir
	 * @param deleteDirectories
	 *            also delete the folders below dir that are left empty
	 */
	public static void recursiveDelete(Path dir, final long olderThan, final boolean recurse,
			final boolean deleteDirectories, final String[] wildcards) {
		try {
			// Depth 1 visits only the entries of dir, and any folders among them reach visitFile,
			// which skips them. So folders are deleted only when recurse is set. Links are not
			// followed.
			Files.walkFileTree(dir, EnumSet.noneOf(FileVisitOption.class), recurse ? Integer.MAX_VALUE : 1,
					new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
							// olderThan is an absolute time in ms since the epoch, not an age. An
							// empty wildcards array matches nothing, so nothing is deleted.
							if (!attrs.isDirectory() && attrs.lastModifiedTime().toMillis() < olderThan
									&& matchesAny(file.getFileName().toString(), wildcards))
								Files.deleteIfExists(file);
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult visitFileFailed(Path file, IOException e) {
							// An unreadable entry is logged and the walk goes on.
							ErrorLogger.log(e);
							return FileVisitResult.CONTINUE;
						}

						@Override
						public FileVisitResult postVisitDirectory(Path folder, IOException e) throws IOException {
							// dir itself is always kept. A folder still holding any entry,
							// including a file that did not match, stays too.
							if (deleteDirectories && !folder.equals(dir) && !directoryContainsFiles(folder))
								Files.deleteIfExists(folder);
							return FileVisitResult.CONTINUE;
						}
					});
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}

	private static boolean matchesAny(String name, String[] wildcards) {
		for (String wildcard : wildcards) {
			if (PathUtils.matchesWildcard(name, wildcard))
				return true;
		}
		return false;
	}

	/** Files still being written: their attributes are always read fresh. */
	private static final Set<Path> dirtyFiles = ConcurrentHashMap.newKeySet();

	/** Puts attributes just read (e.g. by a walk) into the attribute cache. */
	public static void addToCacheDirect(Path path, BasicFileAttributes attributes) {
		CachedFiles.cacheAttributes(path, attributes);
	}

	/** Marks file as still being written (dirty) or done; either way its cached attributes are dropped. */
	public static void markDirty(Path file, Boolean dirty) {
		// dirty must not be null, since it is unboxed. The cached entry is dropped after the set
		// changes, so the next read goes to disk.
		if (dirty)
			dirtyFiles.add(file);
		else
			dirtyFiles.remove(file);
		try {
			CachedFiles.invalidate(file);
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}

	/** True while file is marked as still being written. */
	public static boolean isDirty(Path file) {
		return dirtyFiles.contains(file);
	}

	/** The size of path, from the attribute cache when cachedRead (unless it is dirty); 0 when it cannot be read. */
	public static long length(Path path, boolean cachedRead) {
		try {
			// A dirty file always bypasses the cache because its size keeps changing. 0 on failure
			// means a missing file looks empty.
			return CachedFiles.getSize(path, cachedRead && !dirtyFiles.contains(path));
		} catch (IOException e) {
			return 0;
		}
	}

	/** Modification time in ms, from the attribute cache when cachedRead (unless it is dirty); 0 when it cannot be read. */
	public static long lastModified(Path path, boolean cachedRead) {
		try {
			return CachedFiles.getLastModified(path, cachedRead && !dirtyFiles.contains(path));
		} catch (IOException e) {
			return 0;
		}
	}
}
