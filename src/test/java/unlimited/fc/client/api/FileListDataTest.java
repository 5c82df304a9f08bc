/*
 * Checks that FileListData keeps the directories and files of its FileListDataItem entries apart
 * through adds, sorts, removals and replacements, and how a FileListDataItem derives its name and
 * relative path. The first test runs twice, with diskBacked false and true.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FileListDataTest {

	private static FileListDataItem file(String name, long size) {
		return new FileListDataItem(name, size, 0, FileListDataItem.FILE);
	}

	private static FileListDataItem dir(String name) {
		return new FileListDataItem(name, 0, 0, FileListDataItem.DIR);
	}

	private static List<String> names(List<FileListDataItem> items) {
		List<String> names = new ArrayList<>();
		for (FileListDataItem item : items)
			names.add(item.getName());
		return names;
	}

	@ParameterizedTest(name = "disk backed: {0}")
	@ValueSource(booleans = { false, true })
	void keepsDirectoriesFirstSortsAndClears(boolean diskBacked) {
		FileListData list = new FileListData(diskBacked);
		list.addAll(Arrays.asList(file("b", 30), dir("x"), file("a", 10), dir("y")));
		assertEquals(Arrays.asList("x", "y"), names(list.getDirectories()));
		assertEquals(Arrays.asList("b", "a"), names(list.getFiles()));

		list.sortSize(false);
		assertEquals(Arrays.asList("x", "y", "b", "a"), names(list));
		list.sortName(true);
		assertEquals(Arrays.asList("x", "y", "a", "b"), names(list));
		list.sortDate(false);
		list.add(dir("w"));
		assertEquals(Arrays.asList("x", "y", "w"), names(list.getDirectories()));

		list.clear();
		list.add(dir("z"));
		list.add(file("c", 1));
		assertEquals(Arrays.asList("z"), names(list.getDirectories()));
		assertEquals(Arrays.asList("c"), names(list.getFiles()));
		list.cleanup();
	}

	@Test
	void directoryCountFollowsRemoveAndSet() {
		FileListData list = new FileListData(false);
		list.addAll(Arrays.asList(dir("d1"), dir("d2"), dir("d3"), file("f1", 1), file("f2", 2)));

		// A new item equal to d1 removes it, so removal goes by equality rather than identity.
		list.remove((Object) dir("d1"));
		list.removeItemsWithName("d2");
		assertEquals(Arrays.asList("d3"), names(list.getDirectories()));
		assertEquals(Arrays.asList("f1", "f2"), names(list.getFiles()));

		// The list is d3, f1, f2 here; after both set calls d4 is the only directory and remove(0)
		// is expected to take it, so directories stay at the front after set.
		list.set(2, dir("d4")); // in place of f2
		list.set(0, file("f3", 3)); // in place of d3
		assertEquals(Arrays.asList("d4"), names(list.getDirectories()));
		assertEquals(Arrays.asList("f3", "f1"), names(list.getFiles()));

		list.remove(0);
		assertTrue(list.getDirectories().isEmpty());
		assertEquals(Arrays.asList("f3", "f1"), names(list.getFiles()));

		list.addAll(Arrays.asList(dir("d5"), dir("d6")));
		// Items are matched by equality: d5 and f1 go, then retainAll keeps only f3 and drops d6
		// as well.
		list.removeAll(Arrays.asList(dir("d5"), file("f1", 1)));
		assertEquals(Arrays.asList("d6"), names(list.getDirectories()));
		assertEquals(Arrays.asList("f3"), names(list.getFiles()));
		list.retainAll(Arrays.asList(file("f3", 3)));
		assertTrue(list.getDirectories().isEmpty());
		assertEquals(Arrays.asList("f3"), names(list.getFiles()));
	}

	@Test
	void itemFromPathOrFileIsRelativeToItsFolderAndItsCloneEqualsIt(@TempDir Path dir) throws Exception {
		Path file = Files.write(Files.createDirectories(dir.resolve("sub")).resolve("f.txt"), new byte[3]);
		FileListDataItem item = new FileListDataItem(file);
		// The relative path is taken from the given folder, with "/" between parts.
		assertEquals("sub/f.txt", item.getRelativePath(dir));
		FileListDataItem fromFile = new FileListDataItem(file.toFile());
		assertEquals("f.txt", fromFile.getName());
		assertEquals("sub/f.txt", fromFile.getRelativePath(dir));

		// The clone must equal the item and point at the same real path.
		FileListDataItem copy = item.clone();
		assertEquals(item, copy);
		assertEquals(item.getRealPath(), copy.getRealPath());
	}
}
