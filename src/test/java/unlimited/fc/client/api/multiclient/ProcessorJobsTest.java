/*
 * Runs a MultiClientManager with a pool of PoolClient instances against a StandInServer started
 * fresh for each test, configures one pre- or post-processor, uploads files from a temporary
 * folder, and checks what reaches the server's home folder. It also checks the TransferJobEvents
 * the listener records, the strings Recorder hears, and what PoolClient's static sets recorded.
 * Those sets outlive a test, so startServer clears them before each one. stopServer finishes the
 * manager before closing the server. Most checks poll through eventually, because the manager
 * uploads and runs its processors on its own threads.
 */
package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.HashBiMap;

import fcserver.StandInServer;
import unlimited.core.util.tuple.Pair;
import unlimited.core.util.tuple.Quad;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.HandlerData;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.multiclient.processor.ProcessEventDispatch;
import unlimited.fc.client.api.multiclient.processor.Processor;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;
import unlimited.fc.report.TransferReport;

/***************************************************************************
 * The pre- and post-processors of a started MultiClientManager against the
 * server stand-in: wait for growth, delete after transfer, verify
 * integrity, focused and retransfer deltas, and the process events.
 **************************************************************************/
class ProcessorJobsTest {

	/**
	 * count uses these two classes to count successful transfers and jobs handed back to be tried
	 * again.
	 */
	private static final Class<?> SUCCESS = MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent.class;
	private static final Class<?> RETURNED = MultiClientEvent.TransferJobEvent.TransferJobReturnedEvent.class;

	private StandInServer server;
	private MultiClientManager manager;
	/**
	 * Filled from the manager's threads; count holds its lock while streaming, since a
	 * synchronized list's iteration is not guarded by itself.
	 */
	private final List<MultiClientEvent> events = Collections.synchronizedList(new ArrayList<MultiClientEvent>());

	@TempDir
	Path local;

	@BeforeEach
	void startServer() throws Exception {
		server = StandInServer.start();
		// Clears the failing, spoiled and delta-mode records that earlier tests may have left in
		// PoolClient's static fields.
		PoolClient.reset();
	}

	@AfterEach
	void stopServer() throws Exception {
		// Stays null in tests that never call pool, such as the repeated-work test.
		if (manager != null)
			manager.finish();
		server.close();
	}

	/** a manager with a pool of n clients, not yet logged in */
	private MultiClientManager pool(int n) {
		// Every id from 0 to n-1 gets its own PoolClient, and all of them share server.home(), so
		// each can spoil the server's copy of a file after uploading it.
		manager = new MultiClientManager("127.0.0.1", server.port(), new ClientFactory() {
			@Override
			public HashBiMap<Integer, FileTransferMechanism> get(String host, int port) {
				HashBiMap<Integer, FileTransferMechanism> clients = HashBiMap.create();
				for (int id = 0; id < n; id++)
					clients.put(id, new PoolClient(host, port, server.home()));
				return clients;
			}
		});
		manager.addMultiClientListener(new MultiClientListenerAdapter() {
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent event) {
				// Keeps only job events, so SUCCESS and RETURNED counts are not mixed with other
				// manager events.
				if (event instanceof MultiClientEvent.TransferJobEvent)
					events.add((MultiClientEvent) event);
			}
		});
		return manager;
	}

	private void start() throws Exception {
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		manager.start();
	}

	private void uploadAndWait(Path... files) throws Exception {
		// The signal is registered before the upload, so a transfer that finishes quickly still
		// leaves it reachable; await must return non-null within 20 seconds.
		StateSignal idle = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(idle);
		manager.upload(List.of(files));
		assertNotNull(idle.await(20, TimeUnit.SECONDS));
	}

	private int count(Class<?> kind) {
		synchronized (events) {
			return (int) events.stream().filter(kind::isInstance).count();
		}
	}

	private Path file(String name, String content) throws IOException {
		return Files.writeString(local.resolve(name), content);
	}

	private Path remote(String name) {
		return server.home().resolve(name);
	}

	private static boolean sameContent(Path a, Path b) {
		try {
			// The existence check comes first because mismatch would throw on a missing file, and
			// an IOException counts as not the same, so eventually keeps polling.
			return Files.exists(b) && Files.mismatch(a, b) == -1;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Polls every 10 ms for up to 10 s; the closing assert evaluates the condition once more, so a
	 * condition that turns true at the deadline still passes.
	 */
	private static void eventually(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void aGrowingFileIsHeldUntilItsSizeIsStableAndOthersPassStraightThrough() throws Exception {
		// Only a.log matches *.log, so b.txt should be uploaded without waiting.
		pool(2).addWaitForGrowth(Pair.create("*.log", 300));
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		manager.addProcessEventListener(new Recorder(heard));
		start();
		Path growing = file("a.log", "line 0\n");
		Path plain = file("b.txt", "bbb");
		AtomicBoolean writing = new AtomicBoolean(true);
		// Appends a numbered line every 20 ms, so a.log's size keeps changing while the writer
		// runs.
		Thread writer = new Thread(() -> {
			for (int i = 1; writing.get(); i++) {
				try {
					Files.writeString(growing, "line " + i + "\n", StandardOpenOption.APPEND);
					Thread.sleep(20);
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		});
		writer.start();
		try {
			manager.upload(List.of(growing, plain));
			// b.txt arrives while a.log is still growing, which shows that unmatched files are not
			// held back.
			eventually(() -> Files.exists(remote("b.txt")));
			// Ten checks about 50 ms apart: a.log is still absent, and a pre-processor is still
			// active. next() would throw on an empty map, so this also fails the test if none is
			// active.
			for (int i = 0; i < 10; i++) {
				assertFalse(Files.exists(remote("a.log")));
				HandlerData info = manager.getActivePreProcessorInfo().values().iterator().next();
				assertEquals("Transfer Files After Growth", info.getProperty(HandlerData.PROCESS_NAME));
				Thread.sleep(50);
			}
		} finally {
			// Stopping the writer in finally keeps a failed assertion from leaving it appending to
			// the file.
			writing.set(false);
			writer.join();
		}
		// Once appends stop, the size settles and the full content must be uploaded.
		eventually(() -> sameContent(growing, remote("a.log")));
		eventually(() -> manager.getActivePreProcessorInfo().isEmpty());
		assertTrue(heard.contains("status 1 files being transferred ..."));
	}

	@Test
	void deleteAfterTransferDeletesTheFilesOfSuccessfulUploadsOnly() throws Exception {
		pool(1).setDeleteAfterTransfer(true);
		// b.txt is in failing, so every upload of it ends in error without sending anything, and
		// its local file must survive.
		manager.setMaxWorkQueueuRePush(0);
		start();
		Path sent = file("a.txt", "aaa");
		Path failed = file("b.txt", "bbb");
		PoolClient.failing.add("b.txt");
		uploadAndWait(sent, failed);
		// Deletion runs after the idle signal may already have fired, so the test polls for it.
		eventually(() -> !Files.exists(sent));
		assertEquals("aaa", Files.readString(remote("a.txt")));
		assertTrue(Files.exists(failed));
	}

	@Test
	void aVerifiedUploadIsReportedToProcessEventListeners() throws Exception {
		pool(1).setVerifyMode(4);
		manager.setVerifyIntegrity(true);
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		manager.addProcessEventListener(new Recorder(heard));
		start();
		uploadAndWait(file("a.txt", "aaa"));
		eventually(() -> heard.contains("finished Verify Integrity"));
		// The status line carries the manager's session ID, and RETURNED staying at 0 shows that a
		// matching check sends nothing back.
		assertEquals(List.of("started Verify Integrity", "active Verify Integrity",
				"status Verify Integrity processing Being worked on by Session ID: " + manager.getSessionID() + ": Upload of size 1 files.",
				"status Verify Integrity: 1 files match.", "idle Verify Integrity", "finished Verify Integrity"), heard);
		assertEquals(0, count(RETURNED));
	}

	@Test
	void aFailedIntegrityCheckIsAnErrorAndTheJobIsRetried() throws Exception {
		pool(1).setVerifyMode(5);
		manager.setVerifyIntegrity(true);
		manager.setDeleteAfterTransfer(true);
		List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		manager.addProcessEventListener(new Recorder(heard));
		start();
		Path upload = file("a.txt", "aaa");
		// spoiled appends a byte to the server copy after the first upload only. The first check
		// fails, the job is returned once, and the second upload matches. Delete After Transfer
		// starts only once, after that retry, and removes the local file.
		PoolClient.spoiled.add("a.txt");
		uploadAndWait(upload);
		eventually(() -> count(SUCCESS) == 1);
		assertEquals(1, count(RETURNED));
		assertTrue(heard.contains("error Verify Integrity"));
		assertTrue(heard.contains("status Verify Integrity: 1 files match."));
		assertEquals(1, heard.stream().filter("started Delete After Transfer"::equals).count());
		assertEquals("aaa", Files.readString(remote("a.txt")));
		assertFalse(Files.exists(upload));
	}

	@Test
	void focusedDeltaSendsTheDifferingFilesWithinItsLimitsAgainAsDeltas() throws Exception {
		// All three files are spoiled once. small.dat (5 bytes) is sent again in delta mode,
		// giving [false, true]. big.dat (200 bytes) lies outside the quad's limits, and other.txt
		// does not match *.dat, so each of them is sent once.
		pool(1).addFocusedDelta(new Quad<String, Integer, Long, Long>("*.dat", 10, 100L, 10000L));
		start();
		Path small = file("small.dat", "small");
		Path big = file("big.dat", "b".repeat(200));
		Path other = file("other.txt", "other");
		PoolClient.spoiled.addAll(List.of("small.dat", "big.dat", "other.txt"));
		uploadAndWait(small, big, other);
		eventually(() -> sameContent(small, remote("small.dat")));
		assertEquals(List.of(false, true), PoolClient.deltaModes.get("small.dat"));
		assertEquals(List.of(false), PoolClient.deltaModes.get("big.dat"));
		assertEquals(List.of(false), PoolClient.deltaModes.get("other.txt"));
	}

	@Test
	void retransferDeltaResendsAChangingFileAsOftenAsItIsAllowed() throws Exception {
		// spoiledAlways changes the server copy after every upload, so the one allowed retransfer
		// is used: two successes, the second in delta mode.
		pool(1).addRetransferDelta(Pair.create("*.dat", 1));
		start();
		Path changing = file("a.dat", "aaa");
		PoolClient.spoiledAlways.add("a.dat");
		uploadAndWait(changing);
		eventually(() -> count(SUCCESS) == 2);
		assertEquals(List.of(false, true), PoolClient.deltaModes.get("a.dat"));
	}

	@Test
	void anInterruptWhileWaitingForThePreProcessorsIsKept() throws Exception {
		pool(1).addWaitForGrowth(Pair.create("*", 300));
		start();
		// The interrupt is set before the blocking call; Thread.interrupted both checks that the
		// flag survived and clears it for later tests.
		Thread.currentThread().interrupt();
		manager.processManager.preProcessWaitForCompletion(new UploadJob(List.of(file("a.txt", "a")), "/", null, false, false));
		assertTrue(Thread.interrupted());
	}

	@Test
	void removingRepeatedWorkTakesTheRepeatedFoldersOutOfTheCounts() throws Exception {
		Path dir = Files.createDirectory(local.resolve("d"));
		Path a = file("a.txt", "a"), b = file("b.txt", "b");
		// sent holds the folder and a.txt, and other holds both of them plus b.txt. After removal
		// only b.txt is left, and size counts one entry.
		UploadJob sent = new UploadJob(List.of(dir, a), "/", null, true, false);
		UploadJob other = new UploadJob(List.of(dir, a, b), "/", null, true, false);
		sent.removeRepeatWorkFrom(other);
		assertEquals(List.of(b), other.getFiles());
		assertEquals(1, other.size());
		assertTrue(other.hasFiles());
	}

	/** what the processors tell a listener, as "kind name[ detail]" */
	private static class Recorder implements ProcessEventDispatch.ProcessEventListener {

		/**
		 * Shared with the test, which asserts on the exact order of these strings.
		 */
		private final List<String> heard;

		Recorder(List<String> heard) {
			this.heard = heard;
		}

		@Override
		public void processorStarted(Processor processor, TransferJob job) {
			heard.add("started " + processor.getDisplayName());
		}

		@Override
		public void processorFinished(Processor processor, TransferJob job) {
			heard.add("finished " + processor.getDisplayName());
		}

		@Override
		public void statusChanged(Processor processor, String statusMsg) {
			// Only the message is recorded; the processor's name appears in it where the processor
			// puts it there.
			heard.add("status " + statusMsg);
		}

		@Override
		public void processorActivity(Processor processor, boolean active) {
			heard.add((active ? "active " : "idle ") + processor.getDisplayName());
		}

		@Override
		public void unhandledProcessException(Processor processor, TransferJob job, FileTransferMechanism mech, Exception exception) {
			heard.add("error " + processor.getDisplayName());
		}
	}

	/**
	 * A pool client that keeps no transfer report. An upload of a file named
	 * in failing ends in error without sending anything; after an upload of a
	 * file named in spoiled (once) or spoiledAlways, a byte is added to the
	 * server's copy. It records whether each upload of a file was sent in
	 * delta mode.
	 */
	static class PoolClient extends FCClient {

		/**
		 * Keyed by file name only, and shared by every PoolClient of every test, hence reset.
		 */
		static final Set<String> failing = ConcurrentHashMap.newKeySet(), spoiled = ConcurrentHashMap.newKeySet(),
				spoiledAlways = ConcurrentHashMap.newKeySet();
		/**
		 * One entry is added per upload call and file, holding isUseIncremental at that moment.
		 */
		static final ConcurrentHashMap<String, List<Boolean>> deltaModes = new ConcurrentHashMap<String, List<Boolean>>();

		private final Path home;

		PoolClient(String host, int port, Path home) {
			super(host, port);
			this.home = home;
		}

		static void reset() {
			failing.clear();
			spoiled.clear();
			spoiledAlways.clear();
			deltaModes.clear();
		}

		@Override
		public TransferReport getReport() {
			return null;
		}

		@Override
		public TransferHook uploadList(List<Path> files, String remoteDirectory, String baseFolder, boolean cd) throws IOException {
			// Delta modes are recorded before the failing check, so failed uploads also appear in
			// deltaModes.
			for (Path file : files)
				deltaModes.computeIfAbsent(file.getFileName().toString(), k -> Collections.synchronizedList(new ArrayList<Boolean>()))
						.add(isUseIncremental());
			for (Path file : files) {
				// One failing name fails the whole batch, and nothing from the batch is sent. The
				// instance initializer sets the hook's transferError field directly.
				if (failing.contains(file.getFileName().toString())) {
					return new TransferHook() {
						{
							transferError = true;
						}
					};
				}
			}
			TransferHook hook = super.uploadList(files, remoteDirectory, baseFolder, cd);
			try {
				// Waits in 10 ms steps for the real upload to complete or fail, so the spoiling
				// byte lands after the server has written its copy. An interrupt ends the wait
				// with the flag restored.
				while (!hook.isTransferComplete() && !hook.isTransferError())
					Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			for (Path file : files) {
				String name = file.getFileName().toString();
				// remove returns true only while the name is still present, so a name in spoiled
				// spoils one upload, while spoiledAlways spoils every one.
				if (spoiled.remove(name) || spoiledAlways.contains(name))
					Files.writeString(home.resolve(name), "!", StandardOpenOption.APPEND);
			}
			return hook;
		}
	}
}
