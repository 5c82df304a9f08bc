/*
 * Downloads a fixed remote folder tree from a StandInServer through FCClient and checks the local
 * result by content hash and modification time. startServer builds that tree once for the whole
 * class. Each test gets a freshly logged-in client from logIn, which logOut closes, and each test
 * writes under its own JUnit temporary folder. Transfers run in the background and report through
 * a TransferHook, and finish polls the hook until it reports completion. Several tests loop over
 * both TCP and UDP, with a separate local folder per mode so that one run never sees the other's
 * files.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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
 * Downloads through FCClient from the stand-in server, over TCP and UDP.
 **************************************************************************/
@Timeout(120)
class FCClientDownloadTest {

	/**
	 * Both transfer modes, in the order the looping tests run them; each mode's int value also
	 * names that run's local folder, as in "m" + mode.
	 */
	private static final int[] MODES = { FCClientSession.MODE_TCP, FCClientSession.MODE_UDP };

	/**
	 * Shared by all tests in the class: started once in startServer and closed in stopServer, so
	 * files that one test writes into its home stay visible to later tests.
	 */
	private static StandInServer server;
	private FCClient client;

	@TempDir
	Path local;

	@BeforeAll
	static void startServer() throws Exception {
		server = StandInServer.start();
		// a folder of a few files in two levels, one of them empty, one of several UDP blocks, each with its own time
		long time = 1_500_000_000_000L;
		// Each entry is path:size. The time advances one day (86,400,000 ms) before each file, so
		// a.txt gets 1,500,086,400,000 and each later file gets one more day; every file's time
		// therefore differs, and a mix-up of times would show in contents.
		for (String name : new String[] { "tree/a.txt:1000", "tree/empty.txt:0", "tree/sub/b.bin:2500000",
				"tree/sub/deeper/c.bin:70000" }) {
			String[] parts = name.split(":");
			Path file = remote(parts[0], Integer.parseInt(parts[1]));
			Files.setLastModifiedTime(file, FileTime.fromMillis(time += 86_400_000L));
		}
		// sub/none holds no files, and remote only creates folders as parents of a file, so this
		// empty folder is made directly.
		Files.createDirectories(server.home().resolve("tree/sub/none"));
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
	 * Seeding Random with the name's hash makes the bytes depend only on the name, so writing the
	 * same name again yields the same content.
	 */
	private static Path remote(String name, int size) throws IOException {
		Path file = server.home().resolve(name);
		Files.createDirectories(file.getParent());
		byte[] data = new byte[size];
		new Random(name.hashCode()).nextBytes(data);
		return Files.write(file, data);
	}

	/** Every file and folder below dir: relative path to content and time (folders: null). */
	private static TreeMap<String, String> contents(Path dir) throws IOException {
		// TreeMap keeps the keys sorted, so key lists compare in a fixed order. The folder itself
		// maps from the empty path "", which is why the key lists checked in the tests start with
		// "".
		TreeMap<String, String> all = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(dir)) {
			for (Path p : walk.collect(Collectors.toList())) {
				// The value joins Arrays.hashCode of the bytes with the time in milliseconds, so
				// two equal maps mean equal content and equal times for every file.
				all.put(dir.relativize(p).toString(), Files.isDirectory(p) ? null
						: Arrays.hashCode(Files.readAllBytes(p)) + " " + Files.getLastModifiedTime(p).toMillis());
			}
		}
		return all;
	}

	private static TransferHook finish(TransferHook hook) throws InterruptedException {
		while (!hook.isTransferComplete()) {
			Thread.sleep(20);
		}
		return hook;
	}

	@Test
	void downloadsAFolderTreeOverTcpAndUdpKeepingTimes() throws Exception {
		// Needed for the comparison at the end, because contents includes each file's modification
		// time.
		client.setMaintainLastModified(true);
		for (int mode : MODES) {
			client.setMode(mode);
			// the empty folder sub/none comes only when empty folders are transferred: here over UDP
			client.setTransferEmptyDirectories(mode == FCClientSession.MODE_UDP);
			AtomicInteger updates = new AtomicInteger();
			// The remote folder keeps its own name below the target, which is why the result is
			// compared at m<mode>/tree.
			TransferHook hook = client.download("/tree", local.resolve("m" + mode).toString());
			// The observer is attached only after download has returned; the check below needs
			// just one notification to reach it.
			hook.addObserver((o, arg) -> updates.incrementAndGet());
			finish(hook);
			assertFalse(hook.isTransferError(), hook.getErrorMessage());
			assertFalse(hook.isTransferCancelled());
			assertEquals(10, hook.getStatusCode());
			assertEquals(51, hook.getDirection());
			assertEquals(mode, hook.getTransferMode());
			// The four files include the empty one. 2571000 is 1000 + 0 + 2500000 + 70000, and all
			// of it is sent because nothing existed locally.
			assertEquals(4, hook.getTotalFiles());
			assertEquals(4, hook.getFilesSoFar());
			assertEquals(2571000, hook.getSizeAllFiles());
			assertEquals(2571000, hook.getBytesSoFarAllFiles());
			assertEquals(100, hook.getPercent());
			assertTrue(updates.get() > 0);
			TreeMap<String, String> expected = contents(server.home().resolve("tree"));
			// Over TCP, empty folders are off, so the expected map drops sub/none; everything
			// else, times included, must match.
			if (mode == FCClientSession.MODE_TCP)
				expected.remove("sub/none");
			assertEquals(expected, contents(local.resolve("m" + mode + "/tree")));
		}
	}

	@Test
	void namesListsAndLocalNamesDecideWhereFilesGo() throws Exception {
		client.setMode(FCClientSession.MODE_TCP);
		client.cd("/tree");
		// names relative to a remote folder keep their paths below it; a folder comes with what it holds
		finish(client.download(Arrays.asList("a.txt", "sub/deeper"), local.resolve("list").toString(), "/tree"));
		assertEquals(Arrays.asList("", "a.txt", "sub", "sub/deeper", "sub/deeper/c.bin"),
				Arrays.asList(contents(local.resolve("list")).keySet().toArray()));
		// names alone go in by their own names, relative ones from the remote working directory
		finish(client.download(Arrays.asList("sub/b.bin", "/tree/a.txt"), local.resolve("names").toString()));
		assertEquals(Arrays.asList("", "a.txt", "b.bin"), Arrays.asList(contents(local.resolve("names")).keySet().toArray()));
		// a listing that holds the folders' contents already, as it is, its empty folder too
		client.setTransferEmptyDirectories(true);
		FileListData listing = client.listRecursiveFTPCompatible("/tree");
		// Only key sets are compared here, not contents or times, and sub/none is on both sides
		// because empty folders are now on.
		TransferHook hook = finish(client.download(listing, local.resolve("listing").toString(), "/tree", false));
		assertEquals(4, hook.getTotalFiles());
		assertEquals(contents(server.home().resolve("tree")).keySet(), contents(local.resolve("listing")).keySet());
		// another local name, relative to a local folder
		finish(client.downloadAs("sub/deeper/c.bin", "renamed.bin", local.toString()));
		assertArrayEquals(Files.readAllBytes(server.home().resolve("tree/sub/deeper/c.bin")),
				Files.readAllBytes(local.resolve("renamed.bin")));
		// None of the downloads moved the remote working directory.
		assertEquals("/tree", client.pwd());
	}

	@Test
	void resumesAPartialFileAndDownloadsRanges() throws Exception {
		byte[] whole = Files.readAllBytes(server.home().resolve("tree/sub/b.bin"));
		byte[] longer = Files.readAllBytes(remote("long.bin", 16_000_000));
		// With auto-resume on, an existing shorter local file is continued rather than replaced.
		client.setAutoResume(true);
		for (int mode : MODES) {
			client.setMode(mode);
			Path partial = local.resolve("b" + mode + "/b.bin");
			Files.createDirectories(partial.getParent());
			// The first 1,000,000 bytes are the true start of b.bin, so only the remaining
			// 1,500,000 must come over, and the joined file must equal the whole.
			Files.write(partial, Arrays.copyOf(whole, 1_000_000));
			TransferHook hook = finish(client.download("/tree/sub/b.bin", partial.getParent().toString()));
			assertFalse(hook.isTransferError(), hook.getErrorMessage());
			assertEquals(1_000_000, hook.getSizeTransferredAlreadyAllFiles());
			assertEquals(whole.length - 1_000_000, hook.getBytesSoFarAllFiles());
			assertArrayEquals(whole, Files.readAllBytes(partial));

			// a range lands at its offset in a new file, and ends long before the end of the remote file
			Path range = local.resolve("range" + mode);
			// Offset 1,100,000 plus length 300,000 gives the local size of 1,400,000 checked next;
			// only the bytes inside the range are compared, since those before the offset are not
			// part of it.
			client.downloadRange(range, "/long.bin", 1_100_000, 300_000);
			assertEquals(1_400_000, Files.size(range));
			assertArrayEquals(Arrays.copyOfRange(longer, 1_100_000, 1_400_000),
					Arrays.copyOfRange(Files.readAllBytes(range), 1_100_000, 1_400_000));
		}
		// a single-file get of a piece, checked piece by piece
		client.get("/tree/sub/b.bin", local.toString(), 1, 2000, 500_000, 0, 0, 0, 100_000);
		assertArrayEquals(Arrays.copyOfRange(whole, 2000, 502_000),
				Arrays.copyOfRange(Files.readAllBytes(local.resolve("b.bin")), 2000, 502_000));
	}

	@Test
	void aMissingRemoteFileFailsInTheHook() throws Exception {
		for (int mode : MODES) {
			client.setMode(mode);
			// An existing file comes before a missing one in the list; the whole transfer fails
			// fatally, yet the existing file must still arrive, as the last check shows.
			TransferHook hook = finish(client.download(Arrays.asList("/tree/a.txt", "/tree/gone.txt"),
					local.resolve("m" + mode).toString()));
			assertTrue(hook.isTransferError());
			assertTrue(hook.isFatal());
			assertTrue(hook.getErrorMessage().contains("/tree/gone.txt"), hook.getErrorMessage());
			assertEquals(3, hook.getStatusCode());
			assertEquals(Arrays.asList(1, 3), hook.getTransferStatus());
			assertTrue(Files.exists(local.resolve("m" + mode + "/a.txt")));
		}
	}

	@Test
	void aCancelledDownloadStops() throws Exception {
		client.setMode(FCClientSession.MODE_TCP);
		// The rate limit keeps the 4,000,000-byte transfer running long enough for the cancel
		// below to land part way through.
		client.setTransferRate(8000);
		Path big = remote("big.bin", 4_000_000);
		TransferHook hook = client.download("/big.bin", local.toString());
		// Waiting for the first bytes makes sure the cancel hits a transfer in progress, not one
		// that is still starting.
		while (hook.getBytesSoFarAllFiles() == 0) {
			Thread.sleep(20);
		}
		hook.setCancelled();
		finish(hook);
		assertTrue(hook.isTransferCancelled());
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertEquals(2, hook.getStatusCode());
		assertEquals(Arrays.asList(2), hook.getTransferStatus());
		// The cancel leaves the partly written local file in place, shorter than the remote one.
		assertTrue(Files.size(local.resolve("big.bin")) < Files.size(big));
		// The control connection still answers after the cancel.
		assertTrue(client.quote("NOOP").startsWith("200"));
	}

	@Test
	void checksUsesATempNameAndUnpacksArchives() throws Exception {
		// UDP, integrity checks, a temporary local name and unpacking of archives are all on at
		// once; the key list checked below shows no temp-named file and no archive left, only what
		// the archive held.
		client.setMode(FCClientSession.MODE_UDP);
		client.setVerifyIntegrity(true);
		client.setTransferWithTempName(true);
		client.setAutoUnzip(true);
		Path archive = server.home().resolve("pack.fczip");
		// The archive is written straight into the server home with one entry in a subfolder and a
		// fixed entry time, and that time must reach the unpacked file.
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive))) {
			ZipEntry entry = new ZipEntry("inside/x.txt");
			entry.setTime(1_400_000_000_000L);
			zip.putNextEntry(entry);
			zip.write("packed".getBytes());
			zip.closeEntry();
		}
		TransferHook hook = finish(client.download(Arrays.asList("/tree/a.txt", "/pack.fczip"), local.toString()));
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		assertEquals(Arrays.asList("", "a.txt", "inside", "inside/x.txt"), Arrays.asList(contents(local).keySet().toArray()));
		assertEquals("packed", Files.readString(local.resolve("inside/x.txt")));
		assertEquals(1_400_000_000_000L, Files.getLastModifiedTime(local.resolve("inside/x.txt")).toMillis());

		// the remote time, and the permissions, of a file taken afterwards
		Files.setPosixFilePermissions(server.home().resolve("tree/a.txt"), PosixFilePermissions.fromString("rw-r-----"));
		// Applied after the transfer: the local a.txt takes the remote modification time and the
		// permissions just changed on the server.
		client.applyRemoteFileAttributesToLocalFile(local.resolve("a.txt").toFile(), "/tree/a.txt");
		assertEquals(Files.getLastModifiedTime(server.home().resolve("tree/a.txt")), Files.getLastModifiedTime(local.resolve("a.txt")));
		assertEquals(Files.getPosixFilePermissions(server.home().resolve("tree/a.txt")), Files.getPosixFilePermissions(local.resolve("a.txt")));
	}
}
