package unlimited.core.util.zip;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import unlimited.core.util.FileUtils;
import unlimited.fc.client.transfer.AbstractTransfer;

/***************************************************************************
 * Packs files into a zip archive for a transfer to send as one file. An
 * archive may be cut into pieces of about a given size: the first piece
 * has the archive's name, the next ones ".1", ".2" ... after it, and each
 * piece is a whole zip archive of its own, so that each can be unpacked as
 * soon as it arrives. A piece is marked dirty (FileUtils.markDirty) while
 * it is written, so that it can be sent while it grows. unpack() unpacks
 * a piece received.
 **************************************************************************/
public final class ZipArchiver {

	/** the archive pieces made, and the transfer each was made for */
	private static final Map<Path, AbstractTransfer<?>> made = new ConcurrentHashMap<Path, AbstractTransfer<?>>();

	private ZipArchiver() {
	}

	/**
	 * Packs the files into zipFile.
	 *
	 * @param recurse a folder brings everything below it (else only its own entry)
	 * @param baseDir entries are named by their path below this folder (files
	 *            elsewhere by their path without its root)
	 * @param flatten entries are named by their file name only
	 * @param separator what separates the names in an entry's path
	 * @param level the deflate level (0-9, -1 the default)
	 * @param transfer the transfer the archive is for; when it is cancelled
	 *            packing stops
	 * @param pieceSize a new piece starts once a piece holds this many bytes
	 * @param keepTimes entries keep the modification times of their files
	 */
	public static void create(File zipFile, boolean recurse, String baseDir, List<Path> files, boolean flatten,
			String separator, int level, AbstractTransfer<?> transfer, long pieceSize, boolean keepTimes)
			throws IOException {
		// Base and entries are both absolute and normalized, so startsWith compares like paths:
		// "/a/./b" is the same base as "/a/b".
		Path base = (baseDir == null || baseDir.isEmpty()) ? null : FileUtils.toPath(baseDir).toAbsolutePath().normalize();
		Path piece = zipFile.toPath();
		ZipOutputStream zip = open(piece, level, transfer);
		try {
			for (Path file : files) {
				// A folder's entries are listed before any is added, so files made during packing
				// are not picked up.
				for (Path entry : entries(file, recurse)) {
					if (transfer.isCancelled()) {
						// The finally still closes the current piece, leaving it a whole archive
						// of the entries added so far.
						return;
					}
					// Only bytes already on disk count, and the check runs before each entry, so a
					// piece can pass pieceSize by one entry plus what the 64 KiB buffer and the
					// deflater still hold.
					if (Files.size(piece) >= pieceSize) {
						close(zip, piece);
						// Named from the absolute path, so the next piece lands beside the current
						// one: /t/a.fczip, then /t/a.fczip.1.
						piece = FileUtils.toPath(nextChunkName(piece.toAbsolutePath().toString()));
						zip = open(piece, level, transfer);
					}
					add(zip, entry, name(entry, base, flatten, separator), keepTimes, transfer);
				}
			}
		} finally {
			// Closing clears the dirty mark even when close fails, so no piece stays marked as
			// growing.
			close(zip, piece);
		}
	}

	private static ZipOutputStream open(Path piece, int level, AbstractTransfer<?> transfer) throws IOException {
		// Recorded before the file is opened, so cleanup deletes the piece even when opening
		// fails.
		made.put(piece, transfer);
		// Marked dirty before any byte is written, so the piece is never seen as finished while it
		// grows.
		FileUtils.markDirty(piece, true);
		ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(piece), 64 * 1024));
		// Deflater levels are 0-9 or -1; any other value throws IllegalArgumentException.
		zip.setLevel(level);
		return zip;
	}

	private static void close(ZipOutputStream zip, Path piece) throws IOException {
		try {
			zip.close();
		} finally {
			FileUtils.markDirty(piece, false);
		}
	}

	/** The file itself, or for a folder (when recursing) the folder and everything below it. */
	private static List<Path> entries(Path file, boolean recurse) throws IOException {
		if (!recurse || !Files.isDirectory(file)) {
			List<Path> one = new ArrayList<Path>();
			one.add(file);
			return one;
		}
		try (Stream<Path> walk = Files.walk(file)) {
			// Sorted so a folder comes before what is inside it and the order is the same on every
			// run; the walk includes the folder itself.
			return walk.sorted().collect(Collectors.toList());
		}
	}

	private static String name(Path file, Path base, boolean flatten, String separator) {
		Path absolute = file.toAbsolutePath().normalize();
		Path relative;
		if (flatten) {
			// With file names only, two files of the same name in different folders give the same
			// entry name, and putNextEntry throws ZipException on the second.
			relative = absolute.getFileName();
		} else if (base != null && absolute.startsWith(base) && !absolute.equals(base)) {
			relative = base.relativize(absolute);
		} else {
			relative = absolute.getRoot().relativize(absolute);
		}
		List<String> names = new ArrayList<String>();
		for (Path name : relative) {
			names.add(name.toString());
		}
		// ZipEntry.isDirectory tests for a trailing "/", so unpack sees folder entries as folders
		// only when separator is "/".
		return String.join(separator, names) + (Files.isDirectory(file) ? separator : "");
	}

	private static void add(ZipOutputStream zip, Path file, String name, boolean keepTimes, AbstractTransfer<?> transfer)
			throws IOException {
		ZipEntry entry = new ZipEntry(name);
		if (keepTimes) {
			// Without keepTimes the entry gets the time it is written.
			entry.setTime(Files.getLastModifiedTime(file).toMillis());
		}
		zip.putNextEntry(entry);
		if (!Files.isDirectory(file)) {
			byte[] buffer = new byte[64 * 1024];
			try (InputStream in = Files.newInputStream(file)) {
				int n;
				// A cancelled transfer stops the copy mid-file; the entry is still closed, holding
				// only the part read.
				while ((n = in.read(buffer)) > 0 && !transfer.isCancelled()) {
					zip.write(buffer, 0, n);
				}
			}
		}
		zip.closeEntry();
	}

	/** Unpacks a zip archive into its folder, keeping the entries' times, then deletes it. */
	public static void unpack(Path archive) throws IOException {
		Path dir = archive.toAbsolutePath().getParent();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// normalize removes "..", so the check sees where an entry really lands: "../x"
				// resolves outside dir and is refused.
				Path out = dir.resolve(entry.getName()).normalize();
				if (!out.startsWith(dir)) {
					throw new IOException("entry outside the folder: " + entry.getName());
				}
				if (entry.isDirectory()) {
					Files.createDirectories(out);
					continue;
				}
				// Parents are made here too, since a piece need not hold entries for its folders
				// (without recurse, or with flatten off and single files).
				Files.createDirectories(out.getParent());
				// ZipInputStream ends at the current entry's end, so only this entry is copied;
				// REPLACE_EXISTING lets a later piece overwrite a file an earlier one unpacked.
				Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
				// -1 means the entry has no time.
				if (entry.getTime() != -1) {
					Files.setLastModifiedTime(out, FileTime.fromMillis(entry.getTime()));
				}
			}
		}
		// Reached only when every entry was unpacked; on an exception the archive stays.
		Files.delete(archive);
	}

	/** The name of the piece after this one: "a.fczip" → "a.fczip.1" → "a.fczip.2". */
	public static String nextChunkName(String piece) {
		int dot = piece.lastIndexOf('.');
		String tail = piece.substring(dot + 1);
		// Only an all-digit tail counts as a piece number: "a.fczip.9" gives "a.fczip.10", "a.v2"
		// gives "a.v2.1". A tail beyond int range makes parseInt throw NumberFormatException.
		if (dot > 0 && !tail.isEmpty() && tail.chars().allMatch(Character::isDigit)) {
			return piece.substring(0, dot + 1) + (Integer.parseInt(tail) + 1);
		}
		return piece + ".1";
	}

	/** Deletes the archive pieces of the transfers that have ended. */
	public static void cleanup() {
		// The map's iterator allows removing entries while other threads add pieces.
		Iterator<Map.Entry<Path, AbstractTransfer<?>>> i = made.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry<Path, AbstractTransfer<?>> piece = i.next();
			// Pieces stay while their transfer runs; only a complete transfer lets them go.
			if (piece.getValue().isTransferComplete()) {
				try {
					Files.deleteIfExists(piece.getKey());
					i.remove();
				} catch (IOException e) {
					// still open somewhere: the next clean-up tries again
				}
			}
		}
	}
}
