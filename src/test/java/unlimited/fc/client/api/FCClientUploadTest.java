/*
 * Drives real uploads through an FCClient against a StandInServer started once for the whole
 * class, then compares the server's home folder with the local files written under a JUnit temp
 * folder. Before each test a new client is obtained and set to TCP, and it is closed afterwards;
 * several tests loop over TCP and then UDP on that same client. An upload returns a TransferHook
 * at once and runs on, so tests poll it with finish before checking its counters and the copied
 * files. Local files hold seeded random bytes, so every run writes the same data.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;

/***************************************************************************
 * Uploads through FCClient to the stand-in server, over TCP and UDP.
 **************************************************************************/
@Timeout(120)
class FCClientUploadTest {

	/**
	 * Shared by every test of the class, so each test uses its own file and folder names in the
	 * server's home.
	 */
	private static StandInServer server;
	private FCClient client;

	@TempDir
	Path local;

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
		client.setMode(FCClientSession.MODE_TCP);
	}

	@AfterEach
	void logOut() throws Exception {
		client.close();
	}

	/**
	 * A seeded Random makes the content repeatable: the same size and seed give the same bytes on
	 * every run.
	 */
	private static byte[] bytes(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/**
	 * Seeds with the name's hashCode, so files of equal size but different names get different
	 * bytes; createDirectories lets a name carry sub-folders such as "sub/b.bin".
	 */
	private Path file(String name, int size) throws IOException {
		Path file = local.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.write(file, bytes(size, name.hashCode()));
	}

	/** A folder of a few files in two levels, one of them empty, one of several UDP blocks. */
	private Path tree(String name) throws IOException {
		// The sizes add up to 1000 + 0 + 2500000 + 70000 = 2571000 bytes over four files, the
		// totals the folder uploads assert.
		file(name + "/a.txt", 1000);
		file(name + "/empty.txt", 0);
		file(name + "/sub/b.bin", 2500000);
		file(name + "/sub/deeper/c.bin", 70000);
		return local.resolve(name);
	}

	/** Every file below dir (relative path to content), folders included as null. */
	private static TreeMap<String, String> contents(Path dir) throws IOException {
		// A TreeMap sorted by path makes two results equal whenever the same paths hold the same
		// digests, whatever order the walk gave; the folder walked is itself one of the entries.
		TreeMap<String, String> all = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : walk.collect(Collectors.toList())) {
				// The digest goes through Arrays.toString because arrays compare by identity,
				// which would make no two maps equal.
				all.put(dir.relativize(p).toString(), Files.isDirectory(p) ? null : Arrays.toString(md5(p)));
			}
		}
		return all;
	}

	private static byte[] md5(Path p) throws IOException {
		try {
			return java.security.MessageDigest.getInstance("MD5").digest(Files.readAllBytes(p));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static TransferHook finish(TransferHook hook) throws InterruptedException {
		while (!hook.isTransferComplete()) {
			Thread.sleep(20);
		}
		return hook;
	}

	@Test
	void uploadsAFolderTreeOverTcpAndUdp() throws Exception {
		Path tree = tree("tree");
		// An empty folder the tree helper does not make, used to check the empty-folder setting.
		Files.createDirectories(tree.resolve("sub/none"));
		for (int mode : new int[] { FCClientSession.MODE_TCP, FCClientSession.MODE_UDP }) {
			client.setMode(mode);
			// the empty folder sub/none goes only when empty folders are transferred: here over UDP
			client.setTransferEmptyDirectories(mode == FCClientSession.MODE_UDP);
			client.mkdir("m" + mode);
			AtomicInteger updates = new AtomicInteger();
			TransferHook hook = client.upload(tree, "m" + mode);
			// The observer is added after the upload has started, so early updates may go unseen;
			// the test needs only one.
			hook.addObserver((o, arg) -> updates.incrementAndGet());
			finish(hook);
			assertFalse(hook.isTransferError(), hook.getErrorMessage());
			assertFalse(hook.isTransferCancelled());
			assertEquals(10, hook.getStatusCode());
			assertEquals(50, hook.getDirection());
			assertEquals(mode, hook.getTransferMode());
			// Four files and 2571000 bytes, as built by tree; folders are not counted as files.
			assertEquals(4, hook.getTotalFiles());
			assertEquals(4, hook.getFilesSoFar());
			assertEquals(2571000, hook.getSizeAllFiles());
			assertEquals(2571000, hook.getBytesSoFarAllFiles());
			assertEquals(100, hook.getPercent());
			assertTrue(hook.getRateAverage() > 0);
			assertTrue(updates.get() > 0);
			TreeMap<String, String> expected = contents(tree);
			// Over TCP empty folders are off, so sub/none is not expected on the server.
			if (mode == FCClientSession.MODE_TCP)
				expected.remove("sub/none");
			assertEquals(expected, contents(server.home().resolve("m" + mode + "/tree")), "mode " + mode);
			// The upload is expected to leave the session's working folder at the root.
			assertEquals("/", client.pwd());

			HandlerData data = new HandlerData(hook);
			assertEquals(HandlerData.UPLOAD, data.getProperty(HandlerData.DIRECTION));
			assertEquals("2571000", data.getProperty(HandlerData.BYTES_SO_FAR_ALL_FILES));
			assertEquals("4", data.getProperty(HandlerData.FILES_SO_FAR));
			assertEquals("100", data.getPercent());
			assertTrue(data.isTransferComplete() && !data.isTransferError());
			// The handler's total for the current file is the bytes sent in this transfer plus
			// those already there before it.
			assertEquals(hook.getBytesSoFarCurrentFile() + hook.getSizeTransferredAlreadyCurrentFile(),
					data.getTotalBytesSoFarCurrentFile());
		}
	}

	@Test
	void uploadsAZipInPiecesThatTheServerUnpacks() throws Exception {
		Path tree = tree("zipped");
		client.setAutoZip(true);
		// With a 1000000-byte limit the 2571000-byte tree cannot go as one archive, so more than
		// one piece is expected; the z folder must then hold only the unpacked tree, with no
		// pieces left.
		client.setZipFileSizeLimit(1000000);
		client.mkdir("z");
		TransferHook hook = finish(client.upload(tree, "z"));
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertTrue(hook.getTotalFiles() > 1, "pieces sent: " + hook.getTotalFiles());
		assertEquals(contents(tree), contents(server.home().resolve("z/zipped")));
		assertEquals(List.of("zipped"), names(server.home().resolve("z")));

		// the same from a file list kept on disk
		System.setProperty("unlimited.fc.direct.disk_backed", "true");
		try {
			client.mkdir("zd");
			hook = finish(client.upload(tree, "zd"));
		} finally {
			// Cleared in finally so later tests in the same JVM do not run with the disk_backed
			// setting.
			System.clearProperty("unlimited.fc.direct.disk_backed");
		}
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertEquals(contents(tree), contents(server.home().resolve("zd/zipped")));
	}

	private static List<String> names(Path dir) throws IOException {
		try (Stream<Path> list = Files.list(dir)) {
			return list.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	@Test
	void uploadsOnlyTheChangesOfAFileAsDeltas() throws Exception {
		// The server gets the 3000000-byte old copy; the local file is 100000 bytes longer and has
		// 100 bytes flipped from offset 1000000, so a delta upload should send well under the
		// 3100000 bytes of the file, here below 300000.
		byte[] old = bytes(3000000, 1);
		byte[] changed = Arrays.copyOf(old, 3100000);
		for (int i = 1000000; i < 1000100; i++) {
			changed[i] ^= 1;
		}
		Path file = Files.write(local.resolve("d.bin"), changed);
		client.setUseIncremental(true);
		for (int mode : new int[] { FCClientSession.MODE_TCP, FCClientSession.MODE_UDP }) {
			client.setMode(mode);
			// Reset before each mode so both modes start from the same old copy.
			Files.write(server.home().resolve("d.bin"), old);
			TransferHook hook = finish(client.upload(file));
			assertFalse(hook.isTransferError(), hook.getErrorMessage());
			assertArrayEquals(changed, Files.readAllBytes(server.home().resolve("d.bin")));
			assertTrue(hook.getBytesSoFarAllFiles() < 300000, "sent " + hook.getBytesSoFarAllFiles());
			// No other file starting with "d." may be left on the server, and nothing but d.bin in
			// the local folder.
			assertEquals(List.of("d.bin"), names(server.home()).stream().filter(n -> n.startsWith("d.")).collect(Collectors.toList()));
			assertEquals(List.of("d.bin"), names(local));
		}
	}

	@Test
	void checksEachCopyAndFailsOnOneThatDiffers() throws Exception {
		client.setVerifyIntegrity(true);
		client.setAutoResume(true);
		// 0: after each file, 2: in the background, 3: pieces of each file
		for (int verifyMode : new int[] { 0, 2, 3 }) {
			client.setVerifyMode(verifyMode);
			// A plain upload must pass the check in each verify mode.
			TransferHook hook = finish(client.upload(file("good" + verifyMode + ".bin", 300000)));
			assertFalse(hook.isTransferError(), hook.getErrorMessage());

			// resumed onto a first part that is not the file's: only the rest is sent, and the copy differs
			Path bad = file("bad" + verifyMode + ".bin", 300000);
			byte[] first = bytes(100000, 99);
			// 100000 bytes from another seed are put on the server first; auto-resume counts them
			// as already sent (100000) and sends only the remaining 200000, so the copy mixes
			// foreign and real bytes and the check must report FAILED_INTEGRITY_CHECK.
			Files.write(server.home().resolve("bad" + verifyMode + ".bin"), first);
			hook = finish(client.upload(bad));
			assertEquals(100000, hook.getSizeTransferredAlreadyAllFiles());
			assertEquals(200000, hook.getBytesSoFarAllFiles());
			byte[] copy = Files.readAllBytes(server.home().resolve("bad" + verifyMode + ".bin"));
			assertArrayEquals(first, Arrays.copyOf(copy, 100000));
			assertArrayEquals(Arrays.copyOfRange(Files.readAllBytes(bad), 100000, 300000), Arrays.copyOfRange(copy, 100000, 300000));
			assertTrue(hook.isTransferError());
			assertTrue(hook.getErrorSet().contains(ErrorCodes.FAILED_INTEGRITY_CHECK), hook.getErrorMessage());
		}
	}

	@Test
	void aCancelledUploadStopsAndSaysSo() throws Exception {
		// Low rates keep a 4000000-byte file in progress long enough for the cancel to reach a
		// running transfer.
		client.setTransferRate(4000);
		client.setTargetRate(4000);
		for (int mode : new int[] { FCClientSession.MODE_TCP, FCClientSession.MODE_UDP }) {
			client.setMode(mode);
			TransferHook hook = client.upload(file("big" + mode + ".bin", 4000000));
			// Cancels only once bytes have moved, so the transfer is stopped mid-way rather than
			// before it starts.
			while (hook.getBytesSoFarAllFiles() == 0) {
				Thread.sleep(20);
			}
			hook.setCancelled();
			finish(hook);
			assertTrue(hook.isTransferCancelled());
			assertFalse(hook.isTransferError(), hook.getErrorMessage());
			// The test expects status code 2 together with the cancelled message, and a status
			// list holding only 2.
			assertEquals(2, hook.getStatusCode());
			assertEquals("Transfer cancelled...", hook.getStatusMessage());
			assertEquals(List.of(2), hook.getTransferStatus());
			// Only part of the file reaches the server.
			assertTrue(Files.size(server.home().resolve("big" + mode + ".bin")) < 4000000);
			assertEquals("/", client.pwd(), "the session answers as before");
		}
	}

	@Test
	void writesUnderATempNameAndKeepsTimeAndPermissions() throws Exception {
		client.setTransferWithTempName(true);
		client.setMaintainLastModified(true);
		client.setMaintainPermissions(true);
		// The low rate keeps the transfer going long enough for the 20 ms polling to see the
		// temporary name.
		client.setTransferRate(4000);
		Path file = file("kept.bin", 600000);
		Files.setLastModifiedTime(file, java.nio.file.attribute.FileTime.fromMillis(1577880000000L));
		Files.setPosixFilePermissions(file, java.nio.file.attribute.PosixFilePermissions.fromString("rw-r-----"));
		TransferHook hook = client.upload(file);
		boolean sawTempName = false;
		while (!hook.isTransferComplete()) {
			// The temporary name is expected to start with ".fctmp." and end with the real name.
			sawTempName |= names(server.home()).stream().anyMatch(n -> n.startsWith(".fctmp.") && n.endsWith(".kept.bin"));
			Thread.sleep(20);
		}
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertTrue(sawTempName);
		Path copy = server.home().resolve("kept.bin");
		assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(copy));
		// Once done, no temporary name is left on the server.
		assertTrue(names(server.home()).stream().noneMatch(n -> n.startsWith(".fctmp.")));
		assertEquals(1577880000000L, Files.getLastModifiedTime(copy).toMillis());
		assertEquals("rw-r-----", java.nio.file.attribute.PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
		assertEquals(List.of("kept.bin"), hook.getFilesTransferredRemote());
	}

	@Test
	void skipsTheFilesTheTransferCacheKnowsUnchanged() throws Exception {
		Path tree = tree("cached");
		// CachedWork remembers what the first upload sent.
		client.setFileCache(new unlimited.fc.client.transfer.cache.CachedWork());
		finish(client.upload(tree));
		// The server copy is removed, so any file found there later had to be sent again.
		deleteAll(server.home().resolve("cached"));
		Files.setLastModifiedTime(tree.resolve("a.txt"), java.nio.file.attribute.FileTime.fromMillis(1577880000000L));
		TransferHook hook = finish(client.upload(tree));
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		// All four files count as done, but only a.txt's 1000 changed bytes are sent; the other
		// 2571000 − 1000 = 2570000 are reported as already transferred, and b.bin stays absent on
		// the server.
		assertEquals(4, hook.getFilesSoFar());
		assertEquals(1000, hook.getBytesSoFarAllFiles());
		assertEquals(2570000, hook.getSizeTransferredAlreadyAllFiles());
		assertTrue(Files.exists(server.home().resolve("cached/a.txt")));
		assertFalse(Files.exists(server.home().resolve("cached/sub/b.bin")));
	}

	private static void deleteAll(Path dir) throws IOException {
		try (Stream<Path> walk = Files.walk(dir)) {
			// Reverse order deletes children before their folders, since Files.delete fails on a
			// folder that is not empty.
			for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).collect(Collectors.toList())) {
				Files.delete(p);
			}
		}
	}

	@Test
	void movesTheFilesSentIntoTheSentFolderOrDeletesThem() throws Exception {
		Path tree = tree("moved");
		Map<String, String> sent = contents(tree);
		Path sentFolder = local.resolve("Sent");
		// The test expects the tree to be moved into Sent/moved after the upload and gone from its
		// own place.
		client.setPostTaskSentData(new PostTaskSentData(sentFolder.toString(), true, 0));
		TransferHook hook = finish(client.upload(tree));
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertEquals(sent, contents(server.home().resolve("moved")));
		assertFalse(Files.exists(tree));
		assertEquals(sent, contents(sentFolder.resolve("moved")));

		// deleted once sent, up to the local base folder, given with a trailing separator
		client.setPostTaskSentData(new PostTaskSentData());
		client.setDeleteAfterTransfer(true);
		Path base = local.resolve("outer/base");
		Path f = file("outer/base/sub/f.txt", 10);
		client.mkdir("r");
		// With base given as the local base folder, f.txt lands at r/sub/f.txt on the server.
		hook = finish(client.upload(List.of(f), base + "/", "r"));
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertTrue(Files.exists(server.home().resolve("r/sub/f.txt")));
		// The emptied sub folder is deleted too, but base itself is kept.
		assertFalse(Files.exists(base.resolve("sub")));
		assertTrue(Files.isDirectory(base));
	}

	@Test
	void sendsAGrowingFileUntilItStopsGrowing() throws Exception {
		client.setProgressiveTransfers(true);
		client.setProgressiveTimeout(1);
		Path file = local.resolve("growing.bin");
		byte[] all = bytes(1000000, 5);
		Files.write(file, Arrays.copyOf(all, 100000));
		// Appends nine 100000-byte pieces, 100 ms apart, to the first 100000, so the file grows to
		// 1000000; the upload must keep reading until it stops growing.
		Thread writer = new Thread(() -> {
			try (java.io.OutputStream out = Files.newOutputStream(file, java.nio.file.StandardOpenOption.APPEND)) {
				for (int i = 1; i < 10; i++) {
					Thread.sleep(100);
					out.write(all, i * 100000, 100000);
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		writer.start();
		TransferHook hook = finish(client.upload(file));
		// Joined so the writer has finished before the copy is compared with all.
		writer.join();
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertArrayEquals(all, Files.readAllBytes(server.home().resolve("growing.bin")));
	}

	@Test
	void uploadsARangeOfAFile() throws Exception {
		Path file = file("range.bin", 300000);
		for (int mode : new int[] { FCClientSession.MODE_TCP, FCClientSession.MODE_UDP }) {
			client.setMode(mode);
			// The last two arguments are start and length: 0 and 120000 give a 120000-byte copy,
			// then 120000 and 180000 fill it to 300000 and it equals the source.
			client.uploadRange(file, "range" + mode + ".bin", 0, 120000);
			assertEquals(120000, Files.size(server.home().resolve("range" + mode + ".bin")));
			client.uploadRange(file, "range" + mode + ".bin", 120000, 180000);
			assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(server.home().resolve("range" + mode + ".bin")));
		}
	}
}
