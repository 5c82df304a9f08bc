/*
 * Checks FCClient's session and file commands against one StandInServer shared by the class: login
 * and logout, logging, folder creation, listing with and without filters, rename, size, checksum
 * and time commands, deletes of files and trees, and working-directory moves. Remote files are set
 * up by writing straight into the server's home, and each test logs in a fresh client and closes
 * it afterwards. names, sorted and sortedFilesAfterDirs turn listings into name lists in a fixed
 * order, so the checks do not rely on the server's order.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;
import unlimited.fc.files.filter.modes.FilterModes;

class FCClientTest {

	private static StandInServer server;
	private FCClient client;

	@BeforeAll
	static void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@BeforeEach
	void logIn() throws Exception {
		client = server.client();
	}

	@AfterEach
	void logOut() throws Exception {
		client.close();
	}

	private static List<String> names(List<FileListDataItem> items) {
		List<String> names = new ArrayList<>();
		for (FileListDataItem item : items)
			names.add(item.getName());
		return names;
	}

	private Path write(String name, String text) throws Exception {
		Path file = server.home().resolve(name);
		Files.createDirectories(file.getParent());
		return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void logsInProbesTheServerAndLogsOut() throws Exception {
		assertTrue(client.connected() && client.loggedIn());
		assertTrue(client.isFileCatalystServer());
		assertEquals("v3.0.0", client.serverVersion());
		assertTrue(client.isUDPSupported());
		assertTrue(client.quote("NOOP").startsWith("200 "));
		// checkTimeout passes on a live session and throws once the client has disconnected.
		client.checkTimeout();
		client.disconnect();
		assertFalse(client.connected() || client.loggedIn());
		assertThrows(FCException.class, client::checkTimeout);

		// A client made by hand, with a log handler that collects messages, to show that the
		// refused login is logged with the prefix.
		FCClient stranger = new FCClient("127.0.0.1", server.port());
		List<String> logged = new ArrayList<>();
		stranger.addCustomLogHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// The prefix is put before each logged message, as the final check on "[pool 1] Login of
		// user refused" shows.
		stranger.setLogPrefix("[pool 1] ");
		stranger.connect();
		assertThrows(FCException.Unrecoverable.class, () -> stranger.login(StandInServer.USER, "wrong"));
		assertFalse(stranger.loggedIn());
		stranger.close();
		assertTrue(logged.stream().anyMatch(m -> m.startsWith("[pool 1] Login of user refused")), logged.toString());
	}

	@Test
	void initializeKeepsALogForTheUser(@TempDir Path logs) throws Exception {
		FCClient logged = new FCClient("127.0.0.1", server.port());
		// Set before initialize, which then logs this client's session to user.log under that
		// folder.
		logged.setLogLocation(logs.toString());
		logged.initialize();
		assertTrue(logged.isInitialized());
		logged.connect();
		logged.login(StandInServer.USER, StandInServer.PASSWORD);
		logged.close();
		assertTrue(Files.readString(logs.resolve("user.log")).contains("Logged in as user"));
	}

	@Test
	void makesAndListsAFolderTreeFoldersFirst() throws Exception {
		client.mkdir("tree");
		client.mkdir("tree/sub");
		write("tree/a.txt", "a");
		write("tree/b.log", "bb");
		write("tree/sub/c.txt", "ccc");

		FileListData listed = client.list("tree");
		assertTrue(listed.get(0).isDirectory());
		// Folders come first in a listing, and a folder's real path is absolute with a trailing
		// slash.
		assertEquals(List.of("sub", "a.txt", "b.log"), sortedFilesAfterDirs(listed));
		assertEquals("/tree/sub/", listed.get(0).getRealPath());
		// An inline-parsed listing of the absolute path with a trailing slash equals the plain
		// listing of the relative one.
		assertEquals(listed, client.listWithInlineParse("/tree/"));
		// a folder that does not exist is an error, not an empty listing
		assertThrows(FCException.class, () -> client.list("no-such-folder"));

		// The recursive listing gives file names relative to tree, such as sub/c.txt, while
		// folders keep their own names.
		FileListData all = client.listRecursiveFTPCompatible("tree");
		assertEquals(List.of("sub"), names(all.getDirectories()));
		assertEquals(List.of("a.txt", "b.log", "sub/c.txt"), sorted(all.getFiles()));
		// With true, the size adds up every file below: 1 + 2 + 3 = 6.
		assertEquals(6, client.size("tree", true));

		FileCatalystFileFilter<Object> onlyText = new FileCatalystFileFilter<>();
		onlyText.setFilterString("*.txt");
		onlyText.setFileFilterMode(FilterModes.FILTER_MODE_INCLUDE);
		// The include filter *.txt drops b.log, yet sub is still listed, so folders pass the
		// filter.
		client.setRemoteFileFilter(onlyText);
		client.cd("tree");
		assertEquals(List.of("sub", "a.txt"), sortedFilesAfterDirs(client.list()));
		// The stream returns files and folders in one list, hence a single sort.
		try (Streamer<FileListDataItem> stream = client.streamWithInlineParse()) {
			assertEquals(List.of("a.txt", "sub"), sorted(stream.asList()));
		}
		// the session goes on after a listing left unread
		client.streamWithInlineParse("sub").close();
		assertEquals("/tree", client.pwd());
	}

	private static List<String> sorted(List<FileListDataItem> items) {
		List<String> names = names(items);
		names.sort(null);
		return names;
	}

	/**
	 * Folders first, then files, each group sorted, to match the folders-first order of a listing.
	 */
	private static List<String> sortedFilesAfterDirs(FileListData data) {
		List<String> names = sorted(data.getDirectories());
		names.addAll(sorted(data.getFiles()));
		return names;
	}

	@Test
	void renamesMeasuresChecksumsAndDeletesFiles() throws Exception {
		// Returns the path of the file in the server home, used later to read its time directly.
		Path local = write("files/one.bin", "hello world");
		client.rename("files/one.bin", "files/two.bin");
		assertFalse(client.exists("files/one.bin"));
		assertTrue(client.exists("files/two.bin"));
		assertEquals(11, client.size("files/two.bin"));
		assertThrows(FCException.Unrecoverable.class, () -> client.size("files/one.bin"));

		// Compared ignoring case, since the hex digits may come back in either case.
		String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("hello world".getBytes(StandardCharsets.UTF_8)));
		assertTrue(md5.equalsIgnoreCase(client.getMD5("files/two.bin")));
		assertTrue(md5.equalsIgnoreCase(client.getMD5Checksum("/files/two.bin")));

		FileListDataItem item = new FileListDataItem("files/two.bin", 0, 1_000_000_000_000L, FileListDataItem.FILE);
		// Sets the remote file's time from the item's modified value, 1,000,000,000,000 ms, which
		// the file on disk then shows as well.
		client.modtime(item);
		assertEquals(1_000_000_000_000L, client.lastModified("files/two.bin", false));
		// local still points at one.bin, so resolveSibling reaches the renamed file.
		assertEquals(1_000_000_000_000L, Files.getLastModifiedTime(local.resolveSibling("two.bin")).toMillis());
		// Cleared first so that the values checked below must come from the server: size 11 and
		// the time set above.
		item.setModified(0);
		client.remoteSynchFile(item);
		assertEquals(11, item.getSize());
		assertEquals(1_000_000_000_000L, item.getModified());
		assertEquals(3, client.prms("files/two.bin").length);

		client.delete("files/two.bin");
		assertFalse(client.exists("files/two.bin"));
		// A second delete of the same file throws.
		assertThrows(FCException.class, () -> client.delete("files/two.bin"));
	}

	@Test
	void removesTrees() throws Exception {
		write("gone/x/y/z.txt", "z");
		write("gone/w.txt", "w");
		// A DIR item is enough to remove the folder together with its nested subfolders and files.
		client.rmdirRecursive(new FileListDataItem("gone", 0, 0, FileListDataItem.DIR));
		assertFalse(client.exists("gone"));

		write("many/d/e.txt", "e");
		write("many/f.txt", "f");
		FileListData everything = client.listRecursiveFTPCompatible("many");
		// Deletes everything the recursive listing named but keeps the many folder itself, which
		// then lists empty.
		client.deleteAll(everything);
		assertTrue(client.list("many").isEmpty());

		client.mkdir("empty");
		client.rmdir("empty");
		assertFalse(client.exists("empty"));
	}

	@Test
	void walksWithCdCdupAndPwd() throws Exception {
		client.mkdir("walk");
		client.mkdir("walk/deeper");
		assertEquals("/", client.pwd());
		client.cd("walk/deeper");
		assertEquals("/walk/deeper", client.pwd());
		// Resolves against the working directory without changing it.
		assertEquals("/walk/other", client.resolvePath("../other"));
		client.cdup();
		assertEquals("/walk", client.pwd());
		// A failed cd leaves the working directory as it was.
		assertThrows(FCException.Unrecoverable.class, () -> client.cd("nowhere"));
		assertEquals("/walk", client.pwd());
		client.disconnect();
		// without a session the directory last known stays
		assertEquals("/walk", client.pwd());
	}
}
