/*
 * Exercises FCClient's calls beyond plain transfers against a StandInServer: server settings and
 * weblinks, user details and permissions, mail and transfer notices, file system events, version
 * checks, speed tests, checksum comparison, transfer mode detection and server-to-server copies.
 * One server serves the whole class, and each test gets a new logged-in client. Files and notices
 * written by one test stay on that server, so checks filter by their own folders or count from a
 * baseline. mails reads the mail files the server writes, and under narrows event lists to one
 * path prefix.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fcserver.FCServer;
import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.core.util.weblink.Weblink;
import unlimited.core.util.weblink.WeblinkOptions;
import unlimited.fc.com.FCException;
import unlimited.fc.config.ServerConfigList;

/** The server's extras through FCClient, against the stand-in. */
class FCClientExtrasTest {

	/**
	 * Shared by all tests, so a setting changed on it must be put back, as
	 * readsServerSettingsAndMakesWeblinks does in its finally.
	 */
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

	/**
	 * Writes straight into the server's home, not through the client, to set up remote files.
	 */
	private static Path write(StandInServer on, String name, byte[] data) throws Exception {
		Path file = on.home().resolve(name);
		Files.createDirectories(file.getParent());
		return Files.write(file, data);
	}

	private static String mails() throws Exception {
		// Every file in .fcmail is read, and a newline follows each one; Files.list gives no
		// order, so callers only check that the text contains a given mail.
		Path folder = server.home().resolve(".fcmail");
		try (Stream<Path> all = Files.list(folder)) {
			StringBuilder text = new StringBuilder();
			for (Path mail : (Iterable<Path>) all::iterator)
				text.append(Files.readString(mail)).append('\n');
			return text.toString();
		}
	}

	@Test
	void readsServerSettingsAndMakesWeblinks() throws Exception {
		assertEquals("true", client.getServerConfigurationValue(FCServer.WEBLINKS_ENABLED));
		ServerConfigList all = client.getAllAvailableServerConfigs();
		assertEquals("v3.0.0", all.get("ServerVersion"));
		assertEquals("true", all.get(FCServer.WEBLINKS_ENABLED));
		// An unknown setting is an error, not a null or empty value.
		assertThrows(FCException.Unrecoverable.class, () -> client.getServerConfigurationValue("NoSuchSetting"));

		write(server, "shared/a.txt", "a".getBytes(StandardCharsets.UTF_8));
		write(server, "shared/b.txt", "b".getBytes(StandardCharsets.UTF_8));
		assertTrue(client.isWeblinkEnabledOnServer());
		// The recipients, subject, body and a set of relative paths. The mail checked below lays
		// out a To line, the subject, a blank line, the body, then the weblink's id.
		Weblink link = client.createWeblink(new WeblinkOptions(List.of("ann@example.com"), "Files for you", "Line one\nline two",
				new LinkedHashSet<>(List.of("shared/a.txt"))));
		// A relative name comes back as an absolute path.
		assertEquals(List.of("/shared/a.txt"), link.getFiles());
		String mail = mails();
		assertTrue(mail.contains("To: ann@example.com\nSubject: Files for you\n\nLine one\nline two\n\nWeblink " + link.getId()), mail);

		// the listing's items name the files by their real paths, whatever the working folder
		client.cd("/");
		// Here a listing is passed instead of names; its files are compared as a set, since the
		// listing's order is not fixed, and this link must get a new id.
		Weblink fromListing = client.createWeblink(List.of(), "", "", client.list("shared"));
		assertEquals(Set.of("/shared/a.txt", "/shared/b.txt"), new LinkedHashSet<>(fromListing.getFiles()));
		assertFalse(fromListing.getId().equals(link.getId()));
		assertThrows(FCException.Unrecoverable.class, () -> client.createWeblink(List.of(), "", "", Set.of("shared/none.txt")));

		// Turned off on the shared server; the finally turns it back on even when an assertion
		// fails, so later tests still find weblinks enabled.
		server.server().setConfig(FCServer.WEBLINKS_ENABLED, "false");
		try {
			assertFalse(client.isWeblinkEnabledOnServer());
			assertThrows(FCException.Unrecoverable.class, () -> client.createWeblink(List.of(), "", "", Set.of("shared/a.txt")));
		} finally {
			server.server().setConfig(FCServer.WEBLINKS_ENABLED, "true");
		}
	}

	@Test
	void keepsTheUsersDetailsAndTellsItsPermissions() throws Exception {
		// Set through one session and read through a second session of the same user, so the
		// details are kept on the server and not only in this client.
		client.setUserEmailAddress("user@example.com");
		client.setUserFullName("Ann User");
		FCClient other = server.client();
		try {
			assertEquals("user@example.com", other.getUserEmailAddresss());
			assertEquals("Ann User", other.getUserFullName());
		} finally {
			other.close();
		}
		// Permission values come back as strings, such as "true" and "0".
		UserPermissionsContainer permissions = client.getUserPermissions();
		assertEquals("true", permissions.get("write"));
		assertEquals("0", permissions.get("maxUploadRate"));
	}

	@Test
	void sendsMailAndTransferNotices() throws Exception {
		// The number 2 appears in the mail as its Type line, and the multi-line text follows after
		// a blank line.
		client.sendEmail("ops@example.com", 2, "Transfer done\nall 3 files");
		assertTrue(mails().contains("To: ops@example.com\nType: 2\n\nTransfer done\nall 3 files\n"));

		// Counted first because the shared server keeps notices from earlier tests; the new ones
		// must be the next two, start before finish, each beginning with the user's name.
		int before = server.server().getTransferNotices().size();
		client.informTransferStart();
		client.informTransferFinished();
		List<String> notices = server.server().getTransferNotices();
		assertEquals(before + 2, notices.size());
		assertTrue(notices.get(before).startsWith("user START "), notices.toString());
		assertTrue(notices.get(before + 1).startsWith("user FINISH "), notices.toString());
	}

	/**
	 * Keeps only events whose name starts with the prefix, as "name size" strings, so events on
	 * other tests' files do not disturb the checks.
	 */
	private static List<String> under(String prefix, List<FileSystemEvent> events) {
		return events.stream().filter(e -> e.getName().startsWith(prefix)).map(e -> e.getName() + " " + e.getSize())
				.collect(Collectors.toList());
	}

	@Test
	void listsTheChangesTheServerSaw() throws Exception {
		assertTrue(client.serverSupportsFSEvents());
		write(server, "watched/a.txt", "abc".getBytes(StandardCharsets.UTF_8));
		write(server, "watched/b.txt", "b".getBytes(StandardCharsets.UTF_8));
		client.fsEvents();
		// From 0, every kept event is returned: the folder appears with a trailing slash and size
		// 0, and the files with their byte counts, 3 for abc and 1 for b.
		List<FileSystemEvent> created = client.fileSystemEvents(0);
		assertEquals(Set.of("/watched/ 0", "/watched/a.txt 3", "/watched/b.txt 1"), new LinkedHashSet<>(under("/watched", created)));

		long seen = System.currentTimeMillis();
		// The 5 ms pause puts the changes below strictly after seen at millisecond resolution, so
		// only those changes come back.
		Thread.sleep(5);
		write(server, "watched/a.txt", "abcdef".getBytes(StandardCharsets.UTF_8));
		Files.delete(server.home().resolve("watched/b.txt"));
		List<FileSystemEvent> later = client.fileSystemEvents(seen);
		// A deleted file is reported with size -1, and a.txt shows its new size of 6.
		assertEquals(Set.of("/watched/a.txt 6", "/watched/b.txt -1"), new LinkedHashSet<>(under("/watched", later)));
		long deleted = later.stream().filter(e -> e.getSize() == -1).findFirst().get().getModified();
		// Asking from the deletion's own time returns nothing, so the start time is exclusive: an
		// event at exactly that moment is left out.
		assertTrue(under("/watched", client.fileSystemEvents(deleted)).isEmpty());
	}

	/** v2.10.0 is later than v2.8.1: the version's numbers are compared, not its text */
	@Test
	void aServerOfVersion2_10HasFSEvents() throws Exception {
		// A one-element array lets the test change what the overriding serverVersion returns after
		// the client is built, since the anonymous class can only read an effectively final
		// variable.
		String[] version = { "v2.10.0" };
		FCClient versioned = new FCClient("127.0.0.1", server.port()) {
			@Override
			public String serverVersion() {
				return version[0];
			}
		};
		// Built by hand rather than through server.client() so that the override is in place;
		// logging is set up first, then connect, then login.
		versioned.initializeNoUserLogs();
		versioned.connect();
		versioned.login(StandInServer.USER, StandInServer.PASSWORD);
		try {
			assertTrue(versioned.serverSupportsFSEvents());
			version[0] = "v2.7.9";
			// With v2.7.9 the same session now reports no support, so the answer is worked out
			// from serverVersion on each call.
			assertFalse(versioned.serverSupportsFSEvents());
		} finally {
			versioned.close();
		}
	}

	@Test
	void measuresDiskAndNetworkSpeeds(@TempDir Path folder) throws Exception {
		// Each measure only has to come out positive; the final check makes sure the write test
		// left no files behind.
		assertTrue(client.testWriteSpeed(folder, 2, 2) > 0);
		assertTrue(client.testApproximateUploadSpeed() > 0);
		assertTrue(client.testApproximateDownloadSpeed() > 0);
		assertTrue(client.testMaximumUploadSpeed() > 0);
		assertTrue(client.testMaximumDownloadSpeed() > 0);
		// the session goes on
		assertTrue(client.quote("NOOP").startsWith("200 "));
		try (Stream<Path> left = Files.list(folder)) {
			assertEquals(0, left.count());
		}
	}

	@Test
	void stopSpeedTestingEndsTheTestRunning(@TempDir Path folder) throws Exception {
		// The write test runs on the common pool; its checked exceptions are wrapped because a
		// Supplier cannot throw them.
		CompletableFuture<Integer> speed = CompletableFuture.supplyAsync(() -> {
			try {
				return client.testWriteSpeed(folder, 1024, 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Polls every millisecond until a file exists in the folder and holds data, so
		// stopSpeedTesting is sent while the test is writing and not before it has started.
		while (true) {
			try (Stream<Path> files = Files.list(folder)) {
				List<Path> found = files.collect(Collectors.toList());
				if (!found.isEmpty() && Files.size(found.get(0)) > 0)
					break;
			}
			Thread.sleep(1);
		}
		client.stopSpeedTesting();
		// A stopped test still returns a positive measure within 20 seconds and removes what it
		// wrote.
		assertTrue(speed.get(20, TimeUnit.SECONDS) > 0);
		try (Stream<Path> left = Files.list(folder)) {
			assertEquals(0, left.count());
		}
	}

	@Test
	void comparesLocalAndRemoteFilesByChecksums(@TempDir Path folder) throws Exception {
		byte[] data = new byte[200_000];
		// Each byte is the low eight bits of i * 31; for example, i = 9 gives 279, stored as 23.
		// The content is therefore not uniform.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 31);
		write(server, "match/same.bin", data);
		Path local = Files.write(folder.resolve("same.bin"), data);
		// A relative and an absolute remote name for the same file both match, with and without
		// the 65536 argument.
		assertTrue(client.filesMatch(local, "match/same.bin"));
		assertTrue(client.filesMatch(local.toFile(), "/match/same.bin", 65536));

		// the same size, the last chunk differs
		data[data.length - 1]++;
		Path changed = Files.write(folder.resolve("changed.bin"), data);
		assertFalse(client.filesMatch(changed, "match/same.bin"));
		assertFalse(client.filesMatch(changed, "match/same.bin", 65536));
		// A 10-byte file already differs in size from the 200,000-byte remote one.
		assertFalse(client.filesMatch(Files.write(folder.resolve("short.bin"), new byte[10]), "match/same.bin"));

		// Always reports cancelled and never an error; filesMatch then answers false even for the
		// identical file.
		CancelHandler cancelled = new CancelHandler() {
			@Override
			public boolean isCancelled() {
				return true;
			}

			@Override
			public boolean isCancelledDueToError() {
				return false;
			}
		};
		assertFalse(client.filesMatch(local, "match/same.bin", cancelled));
		assertFalse(client.filesMatch(local, "match/same.bin", 65536, cancelled));
		// A missing remote file throws rather than answering false.
		assertThrows(FCException.Unrecoverable.class, () -> client.filesMatch(local, "match/none.bin"));
	}

	@Test
	void choosesUdpWhenItsAcksComeBackElseTcp() throws Exception {
		// Starting from TCP shows that the switch to UDP comes from the detection, not from an
		// earlier setting.
		client.setMode(FCClientSession.MODE_TCP);
		client.autoDetectConectionModeUploadAndDownload();
		assertEquals(FCClientSession.MODE_UDP, client.getMode());
		assertTrue(client.willTransferWork());
		// The acks come back, so TCP acks are not forced.
		client.testUDPACKs();
		assertFalse(client.isForceTCPmodeACKs());
		// the trials leave nothing behind
		try (Stream<Path> left = Files.list(server.home())) {
			assertTrue(left.noneMatch(p -> p.getFileName().toString().startsWith(".fcudptrial")));
		}

		// acks that do not come back in time: no UDP; TCP only where allowed
		client.setConnectTimeout(1);
		// The two calls differ only in their boolean flags: with the first no mode works, with the
		// second the client ends in TCP.
		client.autoDetectConectionModeUpload(false, true);
		assertFalse(client.willTransferWork());
		client.autoDetectConectionModeUpload(true, false);
		assertEquals(FCClientSession.MODE_TCP, client.getMode());
		assertTrue(client.willTransferWork());

		// the failed trial is forgotten: tried again, in time
		client.setConnectTimeout(30000);
		client.resetAutoDetectInfo();
		client.autoDetectConectionModeUpload(false, false);
		assertEquals(FCClientSession.MODE_UDP, client.getMode());
		assertTrue(client.willTransferWork());
	}

	/**
	 * Polls every 10 ms for up to 10 seconds and returns the hook either way, so callers must
	 * check isTransferComplete themselves, as each one does.
	 */
	private static TransferHook finished(TransferHook hook) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		while (!hook.isTransferComplete() && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		return hook;
	}

	@Test
	void copiesFilesToAnotherServer() throws Exception {
		byte[] data = new byte[300_000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i % 7 == 0 ? '\n' : i % 5 == 0 ? '\r' : i);
		write(server, "from/one.bin", data);
		write(server, "from/tree/sub/two.txt", "two".getBytes(StandardCharsets.UTF_8));
		write(server, "from/tree/three.txt", "three".getBytes(StandardCharsets.UTF_8));

		// A second server is the destination and is closed by its try block; the destination
		// client is closed first, in the inner finally.
		try (StandInServer other = StandInServer.start()) {
			FCClient destination = other.client();
			try {
				destination.mkdir("in");
				// A relative source name resolves on the source session, and the file keeps its
				// name under /in, made by the mkdir above.
				TransferHook hook = finished(client.remoteUpload(destination, "from/one.bin", "/in"));
				assertTrue(hook.isTransferComplete(), hook.getErrorMessage());
				assertEquals(data.length, hook.getBytesSoFarAllFiles());
				assertArrayEquals(data, Files.readAllBytes(other.home().resolve("in/one.bin")));

				// Copying a folder keeps its name and layout under /in: two files, one of them two
				// levels down.
				hook = finished(client.remoteUpload(destination, "/from/tree", "/in"));
				assertTrue(hook.isTransferComplete(), hook.getErrorMessage());
				assertEquals(2, hook.getFilesSoFar());
				assertEquals("two", Files.readString(other.home().resolve("in/tree/sub/two.txt")));
				assertEquals("three", Files.readString(other.home().resolve("in/tree/three.txt")));

				// Source and destination lists pair by position: three.txt becomes /copy.txt, and
				// one.bin goes to /no/folder.bin, whose folder is never created on the
				// destination.
				hook = finished(client.remoteUpload(destination, List.of("from/tree/three.txt", "from/one.bin"), List.of("/copy.txt", "/no/folder.bin")));
				// a copy that fails ends complete too, with its error
				assertTrue(hook.isTransferComplete() && hook.isTransferError());
				// Only the first pair was copied.
				assertEquals(1, hook.getFilesSoFar());
				assertEquals("three", Files.readString(other.home().resolve("copy.txt")));
				// the destination refused the second file: both sessions go on
				assertTrue(client.exists("from/one.bin"));
				assertTrue(destination.exists("copy.txt"));
			} finally {
				destination.close();
			}
		}
	}
}
