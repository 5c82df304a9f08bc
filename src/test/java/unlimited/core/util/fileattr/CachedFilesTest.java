/*
 * Each test sets the static cacheDisabled flag, builds a small tree in the JUnit temp folder, and
 * compares what CachedFiles and FileUtils report with fresh reads or known sizes, so many expected
 * values depend on whether the cache is off. A cached answer is shown by rewriting a file after
 * its attributes were stored and checking that the old size still comes back. The flag and the
 * cache are static and shared by all tests, so cacheOn() resets both after each test; the
 * reflection test also puts back the store field itself.
 */
package unlimited.core.util.fileattr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import unlimited.core.util.FileUtils;
import unlimited.core.util.mapcache.AttributeSnapshot;
import unlimited.fc.client.api.util.stream.PathStreamProducer;

/** CachedFiles and the FileUtils calls it backs, on a temp tree, with the attribute cache on and off. */
class CachedFilesTest {

	@TempDir
	Path tmp;

	/**
	 * Runs after every test, so a test that turns the cache off or fills it cannot change the next
	 * test's counts.
	 */
	@AfterEach
	void cacheOn() {
		CachedFiles.cacheDisabled = false;
		CachedFiles.clearCache();
	}

	private static Path write(Path file, int size) throws IOException {
		return Files.write(file, new byte[size]);
	}

	/**
	 * Sorted paths relative to root, so listings can be compared in any order.
	 */
	private static Set<String> relative(Path root, List<Path> paths) {
		Set<String> names = new TreeSet<>();
		for (Path p : paths)
			names.add(root.relativize(p).toString());
		return names;
	}

	@ParameterizedTest(name = "cache off: {0}")
	@ValueSource(booleans = { false, true })
	void cachedAndFreshAttributesAgree(boolean off) throws IOException {
		CachedFiles.cacheDisabled = off;
		Path file = write(tmp.resolve("a.txt"), 5);
		Files.setLastModifiedTime(file, FileTime.fromMillis(1_600_000_000_000L));
		Path dir = Files.createDirectory(tmp.resolve("sub"));
		Path link = Files.createSymbolicLink(tmp.resolve("ln"), Paths.get("sub"));
		// a walk caches what it visits
		CachedFiles.listPaths(tmp, null, true, false, null, null);
		// Three matches the three entries under tmp (a.txt, sub, ln); with the cache off nothing
		// is stored.
		assertEquals(off ? 0 : 3, CachedFiles.cacheSize());

		for (Path p : List.of(file, dir, link)) {
			BasicFileAttributes fresh = Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			// Compared field by field with a NOFOLLOW read, so for the link the cached entry must
			// describe the link itself, not the folder it points to.
			BasicFileAttributes got = CachedFiles.getAttributes(p);
			assertEquals(fresh.size(), got.size(), p.toString());
			assertEquals(fresh.lastModifiedTime().toMillis(), got.lastModifiedTime().toMillis(), p.toString());
			assertEquals(fresh.isDirectory(), got.isDirectory(), p.toString());
			assertEquals(fresh.isSymbolicLink(), got.isSymbolicLink(), p.toString());
		}
		assertEquals(5, FileUtils.length(file, true));
		assertEquals(5, FileUtils.length(file, false));
		assertEquals(1_600_000_000_000L, FileUtils.lastModified(file, true));
		assertEquals(1_600_000_000_000L, FileUtils.lastModified(file, false));
		assertTrue(FileUtils.isDirectory(dir));
		assertFalse(FileUtils.isDirectory(file));
		assertTrue(FileUtils.exists(file));
		assertFalse(FileUtils.exists(tmp.resolve("missing")));
		// a link is seen as a link; its relative target is taken from the link's folder
		assertTrue(CachedFiles.isSymlink(link));
		assertTrue(CachedFiles.isCachedSymlinkDirectory(link));
		// isDirectory does not follow the link while isDirectoryOrSymLinkDir does, so the same
		// path gives false, then true.
		assertFalse(FileUtils.isDirectory(link));
		assertTrue(FileUtils.isDirectoryOrSymLinkDir(link));

		// the shared EMPTY answer of a missing file is never filled with another file's values
		assertEquals(0, CachedFiles.getAttributes(tmp.resolve("missing")).size());
		assertEquals(0, AttributeSnapshot.EMPTY.size());
		assertFalse(AttributeSnapshot.EMPTY.isDirectory());
	}

	@ParameterizedTest(name = "cache off: {0}")
	@ValueSource(booleans = { false, true })
	void changedFileIsSeenAfterInvalidation(boolean off) throws IOException {
		CachedFiles.cacheDisabled = off;
		Path file = write(tmp.resolve("f"), 5);
		Path deep = write(Files.createDirectories(tmp.resolve("d/e")).resolve("g"), 5);
		// Only f is stored directly; deep is cached by the walk of d, so the single-path and tree
		// forms of invalidate can each be tested.
		FileUtils.addToCacheDirect(file, Files.readAttributes(file, BasicFileAttributes.class));
		CachedFiles.listPaths(tmp.resolve("d"), null, true, false, null, null);
		// Both files grow from 5 to 10 bytes without the cache being told.
		write(file, 10);
		write(deep, 10);

		// a cached read keeps the old size until the path is invalidated
		assertEquals(off ? 10 : 5, FileUtils.length(file, true));
		// Passing false bypasses the cache, so it sees 10 even with the cache on.
		assertEquals(10, FileUtils.length(file, false));
		CachedFiles.invalidate(file);
		assertEquals(10, FileUtils.length(file, true));

		// a tree
		assertEquals(off ? 10 : 5, FileUtils.length(deep, true));
		// The recursive form also drops the entries under d, which is why deep, two levels down,
		// is then read fresh.
		CachedFiles.invalidate(tmp.resolve("d"), true);
		assertEquals(10, FileUtils.length(deep, true));

		// a file marked dirty (still being written) is read fresh, until it is marked clean
		FileUtils.markDirty(file, true);
		assertEquals(10, FileUtils.length(file, true));
		write(file, 20);
		assertEquals(20, FileUtils.length(file, true));
		FileUtils.markDirty(file, false);
		assertEquals(20, FileUtils.length(file, true));
		write(file, 30);
		// Once the file is marked clean, the 20-byte size read above is cached again, so the write
		// to 30 goes unseen while the cache is on.
		assertEquals(off ? 30 : 20, FileUtils.length(file, true));
	}

	@ParameterizedTest(name = "cache off: {0}, follow links: {1}")
	@CsvSource({ "false,false", "false,true", "true,false", "true,true" })
	void listingWithFilterReturnsTheRightPaths(boolean off, boolean follow) throws IOException {
		CachedFiles.cacheDisabled = off;
		Path root = Files.createDirectory(tmp.resolve("root"));
		write(root.resolve("a.txt"), 1);
		write(root.resolve("b.log"), 1);
		Path sub = Files.createDirectory(root.resolve("sub"));
		write(sub.resolve("c.txt"), 1);
		write(sub.resolve("d.log"), 1);
		write(Files.createDirectory(tmp.resolve("other")).resolve("e.txt"), 1);
		// The link points outside root, so e.txt can only be reached by following it.
		Files.createSymbolicLink(root.resolve("ln"), Paths.get("../other"));
		// Folders always pass so the walk can descend; Files.isDirectory follows links, so ln
		// passes too.
		DirectoryStream.Filter<Path> filter = p -> Files.isDirectory(p) || p.toString().endsWith(".txt");

		CachedFiles.clearCache();
		List<Path> found = new ArrayList<>();
		// With false as the cache flag, this listing must leave the cache empty, as checked below.
		int count = CachedFiles.listPaths(root, filter, false, follow, found, null);
		// b.log and sub/d.log are filtered out; sub is listed as an entry itself as well as being
		// descended into.
		Set<String> expected = new TreeSet<>(Set.of("a.txt", "sub", "sub/c.txt", "ln"));
		if (follow)
			expected.add("ln/e.txt");
		assertEquals(expected, relative(root, found));
		assertEquals(found.size(), count);
		assertEquals(0, CachedFiles.cacheSize(), "without the cache flag nothing is cached");
		// the cache flag decides the caching only, not whether the root is listed
		List<Path> cached = new ArrayList<>();
		CachedFiles.listPaths(root, filter, true, follow, cached, null);
		assertEquals(expected, relative(root, cached));
		// Six matches every entry under root, the filtered-out .log files included; following the
		// link adds ln/e.txt, making seven.
		assertEquals(off ? 0 : follow ? 7 : 6, CachedFiles.cacheSize());

		// one level only
		assertEquals(Set.of("a.txt", "b.log", "sub", "ln"), relative(root, FileUtils.listFiles(root)));
	}

	/** PathStreamProducer walks the tree and puts what it sees into the cache through FileUtils. */
	@ParameterizedTest(name = "cache off: {0}")
	@ValueSource(booleans = { false, true })
	@Timeout(10)
	void streamedTreeIsCached(boolean off) throws Exception {
		CachedFiles.cacheDisabled = off;
		Path file = write(tmp.resolve("a"), 5);
		write(Files.createDirectory(tmp.resolve("sub")).resolve("b"), 7);
		PathStreamProducer producer = new PathStreamProducer(tmp);
		List<Path> walked = new ArrayList<>();
		for (Path p = producer.next(); p != null; p = producer.next())
			walked.add(p);
		// The root itself is not among the walked paths.
		assertEquals(Set.of("a", "sub", "sub/b"), relative(tmp, walked));
		write(file, 6);
		// With the cache on, the walk stored a's 5-byte size, so the rewrite to 6 bytes goes
		// unseen.
		assertEquals(off ? 6 : 5, FileUtils.length(file));
	}

	@Test
	void longListingLines() throws IOException {
		Path file = write(tmp.resolve("a.txt"), 5);
		// Fixed permissions and a fixed local date make the expected line for a.txt exact.
		Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
		Files.setLastModifiedTime(file, FileTime.from(LocalDateTime.of(2020, 1, 5, 10, 30)
				.atZone(ZoneId.systemDefault()).toInstant()));
		Files.createDirectory(tmp.resolve("sub"));
		Files.createSymbolicLink(tmp.resolve("ln"), Paths.get("a.txt"));
		PosixFileAttributes attrs = Files.readAttributes(file, PosixFileAttributes.class);

		List<String> lines = CachedFiles.listDetailed(tmp, false);
		assertEquals(3, lines.size());
		// The a.txt line: permissions, a zero field, the owner, the group after a tab and a space,
		// the size right-aligned in 13 characters, then a date with the year instead of a time,
		// and the name.
		assertTrue(lines.contains("-rw-r-----\t0\t" + attrs.owner().getName() + "\t " + attrs.group().getName()
				+ "\t            5 Jan 05  2020 a.txt"), lines.toString());
		// Only the type letter and the name are checked for the folder and the link, since their
		// sizes and dates vary.
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("drwx") && l.endsWith(" sub")), lines.toString());
		assertTrue(lines.stream().anyMatch(l -> l.startsWith("l") && l.endsWith(" ln")), lines.toString());
	}

	@ParameterizedTest(name = "cache off: {0}")
	@ValueSource(booleans = { false, true })
	void folderSize(boolean off) throws IOException {
		CachedFiles.cacheDisabled = off;
		write(tmp.resolve("a"), 5);
		Path sub = Files.createDirectories(tmp.resolve("sub/deeper"));
		write(sub.resolve("b"), 7);
		write(sub.getParent().resolve("c"), 11);
		// 5 + 7 + 11 = 23 bytes across three levels; the folders add nothing to the sum.
		assertEquals(23, CachedFiles.recursiveSize(tmp));
		// With the cache on, three entries are stored, as many as there are files.
		assertEquals(off ? 0 : 3, CachedFiles.cacheSize());
	}

	@Test
	void symlinkCopyKeepsItsTarget() throws IOException {
		Files.createDirectory(tmp.resolve("other"));
		Path link = Files.createSymbolicLink(Files.createDirectory(tmp.resolve("a")).resolve("ln"),
				Paths.get("../other"));
		Path copy = Files.createDirectory(tmp.resolve("b")).resolve("ln");
		// The copy keeps the relative ../other as written; taken from b it still resolves to
		// tmp/other, so the copy counts as a link to a folder.
		CachedFiles.createSymlink(link, copy);
		assertEquals(Paths.get("../other"), Files.readSymbolicLink(copy));
		assertTrue(FileUtils.isDirectoryOrSymLinkDir(copy));

		Path copy2 = tmp.resolve("b/ln2");
		FileUtils.copySymlink(link, copy2);
		assertEquals(Paths.get("../other"), Files.readSymbolicLink(copy2));
	}

	/** Started with unlimited.fc.fastio.disable_attribute_cache=true, CachedFiles has no store at all. */
	@Test
	void cacheOffFromTheStartHasNoStoreToFail() throws Exception {
		// The static store field is read by reflection and set to null, as at a start with the
		// cache off, then restored in finally so later tests keep their store.
		Field field = CachedFiles.class.getDeclaredField("attributeCache");
		field.setAccessible(true);
		Object store = field.get(null);
		CachedFiles.cacheDisabled = true;
		field.set(null, null);
		try {
			Path file = write(tmp.resolve("f"), 5);
			CachedFiles.cacheAttributes(file, Files.readAttributes(file, BasicFileAttributes.class));
			assertEquals(0, CachedFiles.cacheSize());
			CachedFiles.clearCache();
			CachedFiles.invalidate(file, true);
			// With no store, a cached read falls back to the file and sees its 5 bytes.
			assertEquals(5, FileUtils.length(file, true));
		} finally {
			field.set(null, store);
		}
	}

	/** A store that fails is dropped with its file; the cache goes on in memory. */
	@Test
	void resetCacheFallsBackToMemory() throws IOException {
		// Store files are looked for in the configured cache folder, or else the JVM temp folder,
		// by a glob that holds this process's id.
		String dir = System.getProperty(CachedFiles.ATTRIBUTE_CACHE_LOC_KEY, System.getProperty("java.io.tmpdir"));
		String glob = "attributes-" + ProcessHandle.current().pid() + "-*.mapdb";
		long generation = CachedFiles.getGeneration();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir), glob)) {
			assertTrue(files.iterator().hasNext(), "the on-disk store is open");
		}
		// resetCache raises the generation by one and deletes the store file, as the checks on
		// either side show.
		CachedFiles.resetCache();
		assertEquals(generation + 1, CachedFiles.getGeneration());
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(dir), glob)) {
			assertFalse(files.iterator().hasNext());
		}
		Path file = write(tmp.resolve("f"), 5);
		FileUtils.addToCacheDirect(file, Files.readAttributes(file, BasicFileAttributes.class));
		write(file, 6);
		// The entry added after the reset is still served, 5 bytes against the file's 6, so
		// caching goes on in memory.
		assertEquals(5, FileUtils.length(file, true));
		assertEquals(1, CachedFiles.cacheSize());
	}
}
