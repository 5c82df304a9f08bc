/*
 * Tests real transfers through a three-client MultiClientManager: uploads and downloads of files,
 * folders, listings, streams and TransferJobUtil jobs, a server-to-server upload, rate shares,
 * cancel, retries and a failing post-processor. Each test gets a new StandInServer and a pool
 * logged in over TCP and started. Every TransferJobEvent the manager fires goes into events, which
 * clientsOf and count read under its lock. transfer registers a PostTransferIdleState signal
 * before pushing work, waits up to 60 seconds and returns the pool-wide hook. Trees are compared
 * with contents, a sorted map from relative path to text, so structure and data are checked
 * together.
 */
package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.HandlerData;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.multiclient.processor.PostProcessor;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJobUtil;
import unlimited.fc.client.api.util.stream.PathStreamProducer;

/***************************************************************************
 * A pool of three real FCClients transferring through a MultiClientManager
 * against the server stand-in: the jobs of each kind are split over the
 * clients, arrive whole, and the pool-wide hook sums them up.
 **************************************************************************/
@Timeout(120)
class MultiClientTransferTest {

	private StandInServer server;
	private MultiClientManager manager;
	/**
	 * Filled from listener threads; the synchronized list is iterated only inside synchronized
	 * blocks on it, as Collections.synchronizedList requires.
	 */
	private final List<MultiClientEvent.TransferJobEvent> events = Collections.synchronizedList(new ArrayList<>());

	@TempDir
	Path local;

	@BeforeEach
	void start() throws Exception {
		server = StandInServer.start();
		manager = new MultiClientManager("127.0.0.1", server.port(), 3);
		manager.addMultiClientListener(new MultiClientListenerAdapter() {
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent event) {
				// Only job events are kept; the listener also receives other property changes,
				// such as state changes.
				if (event instanceof MultiClientEvent.TransferJobEvent)
					events.add((MultiClientEvent.TransferJobEvent) event);
			}
		});
		manager.setMode(FCClientSession.MODE_TCP);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		manager.start();
	}

	@AfterEach
	void stop() throws Exception {
		manager.finish();
		server.close();
	}

	/** count files of a few bytes each, a quarter of them in sub/ */
	private Path folder(String name, int count) throws IOException {
		// Makes name/sub first, then writes f0 onward; each index with i % 4 == 3 (3, 7, 11 and so
		// on) goes into sub, the rest beside it, so 20 files put 5 into sub. Returns the name
		// folder.
		Path dir = Files.createDirectories(local.resolve(name).resolve("sub"));
		for (int i = 0; i < count; i++)
			Files.writeString((i % 4 == 3 ? dir : dir.getParent()).resolve("f" + i + ".txt"), "file " + i + " of " + name);
		return dir.getParent();
	}

	private static List<Path> filesBelow(Path dir) throws IOException {
		try (Stream<Path> walk = Files.walk(dir)) {
			// Sorted so the list order does not depend on the order the file system reports.
			return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	/** every file and folder below dir: relative path to content (null for a folder) */
	private static TreeMap<String, String> contents(Path dir) throws IOException {
		TreeMap<String, String> all = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(dir)) {
			// The folder itself is left out and folders map to null, so empty folders are compared
			// too; both sides come from the same file system, so the separators in the keys match.
			for (Path p : walk.filter(p -> !p.equals(dir)).collect(Collectors.toList()))
				all.put(dir.relativize(p).toString(), Files.isDirectory(p) ? null : Files.readString(p));
		}
		return all;
	}

	private interface Push {
		void run() throws Exception;
	}

	/** runs the push and waits until the manager is idle again after the transfer */
	private MultiClientTransferHook transfer(Push push) throws Exception {
		StateSignal idle = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(idle);
		push.run();
		// The message names the state the manager is stuck in if it never turns idle.
		assertNotNull(idle.await(60, TimeUnit.SECONDS), "still " + manager.getCurrentState());
		return manager.getTransferHook();
	}

	private Set<Integer> clientsOf(Class<?> kind) {
		Set<Integer> clients = new HashSet<>();
		// Collects the client IDs named by events of one kind, under the list's lock because
		// listener threads may still be adding.
		synchronized (events) {
			for (MultiClientEvent.TransferJobEvent event : events)
				if (kind.isInstance(event))
					clients.add(event.getNewValue().getClientID());
		}
		return clients;
	}

	@Test
	void uploadOfManyFilesIsSplitOverTheClientsAndSummedInTheHook() throws Exception {
		Path dir = folder("dir", 20);
		List<Path> files = filesBelow(dir);
		// The sum of all file sizes, the figure the hook must reach for both bytes so far and
		// total size.
		long bytes = 0;
		for (Path file : files)
			bytes += Files.size(file);
		// The remote folder is made before the upload sends into it.
		manager.mkdir("up");
		List<String> seen = Collections.synchronizedList(new ArrayList<>());
		MultiClientTransferHook pool = manager.getTransferHook();
		// The observer records files, bytes and percent at every hook update; the test only needs
		// more than one record to show progress was reported during the run.
		pool.addObserver((o, arg) -> {
			TransferHook hook = pool;
			seen.add(hook.getFilesSoFar() + " " + hook.getBytesSoFarAllFiles() + " " + hook.getPercent());
		});
		MultiClientTransferHook hook = transfer(() -> manager.upload(files, "up", local.toString()));

		assertEquals(contents(local.resolve("dir")), contents(server.home().resolve("up/dir")));
		// All three clients each finished at least one job.
		assertEquals(Set.of(0, 1, 2), clientsOf(MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent.class));
		assertTrue(hook.isTransferComplete());
		assertFalse(hook.isTransferError());
		// Twenty files made twenty jobs, so file counts and completed jobs all reach 20 and the
		// percent reaches 100.
		assertEquals(20, hook.getTotalFiles());
		assertEquals(20, hook.getFilesSoFar());
		assertEquals(bytes, hook.getBytesSoFarAllFiles());
		assertEquals(bytes, hook.getSizeAllFiles());
		assertEquals(100, hook.getPercent());
		assertEquals(20, hook.getCompletedJobCount());
		assertTrue(seen.size() > 1, seen.toString());
		assertTrue(manager.isIdle());
		assertEquals("Idle", hook.getStatusMessage());
	}

	@Test
	void udpUploadOfAFolderAndItsFiles() throws Exception {
		manager.setMode(FCClientSession.MODE_UDP);
		Path dir = folder("dir", 4);
		// Paths relative to local under the root, so the tree lands at /dir.
		transfer(() -> manager.upload(filesBelow(dir), "/", local.toString()));
		assertEquals(contents(dir), contents(server.home().resolve("dir")));

		// the folder itself goes into the remote working folder, a local working folder set or not
		manager.setLocalWorkingDirectory(local.toString());
		manager.mkdir("whole");
		manager.cd("whole");
		// The folder is given whole, without a list of its files.
		transfer(() -> manager.upload(dir));
		assertEquals(contents(dir), contents(server.home().resolve("whole/dir")));
	}

	@Test
	void downloadsBringTheFilesBack() throws Exception {
		Path dir = folder("dir", 8);
		transfer(() -> manager.upload(filesBelow(dir), "/", local.toString()));
		manager.getTransferHook().clearOldTransferData();

		// the folder as one recursive item
		Path whole = Files.createDirectory(local.resolve("whole"));
		// The folder as one item arrives in whole as whole/dir.
		transfer(() -> manager.download("dir", whole.toString()));
		assertEquals(contents(dir), contents(whole.resolve("dir")));

		// the listing of the folder: one job an item
		Path listed = Files.createDirectory(local.resolve("listed"));
		FileListData listing = manager.list("/dir");
		// The listing's items go straight into listed, with /dir as their remote base, so no dir
		// level appears locally.
		transfer(() -> manager.download(listing, listed.toString(), "/dir"));
		assertEquals(contents(dir), contents(listed));

		// one file to another name
		Path as = local.resolve("as.txt");
		// One remote file saved under a different local name.
		transfer(() -> manager.downloadAs("dir/sub/f3.txt", as.toString()));
		assertEquals(Files.readString(dir.resolve("sub/f3.txt")), Files.readString(as));
	}

	@Test
	void jobsBuiltWithTransferJobUtil() throws Exception {
		Path dir = folder("dir", 6);
		List<Path> files = filesBelow(dir);
		manager.mkdir("arch");
		// The archive upload keeps the tree below local, so it lands under /arch/dir.
		transfer(() -> manager.pushJob(TransferJobUtil.uploadArchive(files, "/arch", local.toString())));
		assertEquals(contents(local.resolve("dir")), contents(server.home().resolve("arch/dir")));

		// One file uploaded under a new remote name.
		transfer(() -> manager.pushJob(TransferJobUtil.uploadAs(files.get(0), "/renamed.txt", null, false)));
		assertEquals(Files.readString(files.get(0)), Files.readString(server.home().resolve("renamed.txt")));

		Path back = Files.createDirectory(local.resolve("back"));
		FileListData listing = manager.list("/arch/dir");
		// The listing of /arch/dir comes back into back with the same tree as dir.
		transfer(() -> manager.pushJob(TransferJobUtil.downloadArchive(listing, back.toString(), "/arch/dir", true)));
		assertEquals(contents(dir), contents(back));

		FileListDataItem item = null;
		// Keeps the last plain file of the listing, copied to a final variable so the lambda can
		// use it.
		for (FileListDataItem i : listing)
			if (!i.isDirectory())
				item = i;
		FileListDataItem one = item;
		Path as = local.resolve("one.txt");
		transfer(() -> manager.pushJob(TransferJobUtil.downloadAs(one, as.toString(), null, false)));
		// The listing was of /arch/dir's top level, so the file has the same name directly in dir.
		assertEquals(Files.readString(dir.resolve(one.getName())), Files.readString(as));
	}

	@Test
	void remoteUploadGoesFromServerToServer() throws Exception {
		Path dir = folder("dir", 3);
		transfer(() -> manager.upload(filesBelow(dir), "/", local.toString()));
		// A second server closed by try-with-resources; the receiver is an FCClient logged into
		// it, apart from the pool.
		try (StandInServer other = StandInServer.start()) {
			FCClient receiver = new FCClient("127.0.0.1", other.port());
			receiver.initializeNoUserLogs();
			receiver.connect();
			receiver.login(StandInServer.USER, StandInServer.PASSWORD);
			try {
				// Moves /dir/f0.txt and /dir/f1.txt from the pool's server to /a.txt and /b.txt on
				// the other server.
				transfer(() -> manager.pushJob(TransferJobUtil.remoteUpload(receiver, Arrays.asList("/dir/f0.txt", "/dir/f1.txt"),
						Arrays.asList("/a.txt", "/b.txt"))));
			} finally {
				// The receiver is closed even if the transfer fails.
				receiver.close();
			}
			assertEquals(Files.readString(dir.resolve("f0.txt")), Files.readString(other.home().resolve("a.txt")));
			assertEquals(Files.readString(dir.resolve("f1.txt")), Files.readString(other.home().resolve("b.txt")));
		}
	}

	@Test
	void streamsOfPathsAndOfListings() throws Exception {
		Path dir = folder("dir", 6);
		manager.mkdir("flat");
		manager.cd("flat");
		// Only regular files are streamed, and each lands in the remote working folder by its file
		// name alone; the names f0 to f5 are unique, so none overwrites another.
		transfer(() -> manager.uploadStream(PathStreamProducer.build(dir).filter(Files::isRegularFile)));
		TreeMap<String, String> flat = new TreeMap<>();
		for (Path file : filesBelow(dir))
			flat.put(file.getFileName().toString(), Files.readString(file));
		assertEquals(flat, contents(server.home().resolve("flat")));

		Path back = Files.createDirectory(local.resolve("back"));
		// Downloads of the stream land in the local working folder, back.
		manager.setLocalWorkingDirectory(back.toString());
		transfer(() -> manager.downloadStream(manager.streamWithInlineParse("/flat")));
		assertEquals(flat, contents(back));
	}

	/** four files of 300 kB going up over UDP at 600 kbit/s for the pool: three clients busy for seconds, one file queued */
	private MultiClientTransferHook startSlowUpload() throws Exception {
		manager.setMode(FCClientSession.MODE_UDP);
		// Each file is 300,000 bytes, 2.4 Mbit; with 600 kbit/s split evenly over three clients,
		// about 200 each, a file takes around 12 seconds, long enough to inspect a running
		// transfer.
		manager.setTargetRate(600);
		List<Path> files = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			files.add(Files.write(local.resolve("big" + i), new byte[300000]));
		// All four files go to the root as one upload; the pool starts three and queues the
		// fourth.
		MultiClientTransferHook hook = (MultiClientTransferHook) manager.upload(files, "/");
		// Waits up to 20 seconds for all three clients to be sending.
		long end = System.currentTimeMillis() + 20000;
		while (!sending(hook) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(sending(hook));
		return hook;
	}

	/** whether every client is sending its file, and monitors see it (they see the hooks of a moment ago) */
	private boolean sending(MultiClientTransferHook hook) {
		// Clients 0 to 2 must each be active in the pool hook and have sent bytes in the monitored
		// copy of their hook; the first that fails returns false.
		for (int id = 0; id < 3; id++) {
			TransferHook seen = manager.getMultiHook().getHook(id);
			if (!hook.isIdActive(id) || seen == null || seen.getBytesSoFarAllFiles() == 0)
				return false;
		}
		return true;
	}

	@Test
	void eachClientShowsItsTransferAndGetsAShareOfTheRate() throws Exception {
		MultiClientTransferHook hook = startSlowUpload();
		// Three jobs running and the fourth waiting for a free client.
		assertEquals(3, manager.getActiveJobs().size());
		assertEquals(1, manager.getPendingJobs().size());
		// The handler map is keyed by client ID as text.
		assertEquals(Set.of("0", "1", "2"), manager.getHandlerMap().keySet());
		Set<String> sending = new HashSet<>();
		for (int id = 0; id < 3; id++) {
			HandlerData data = manager.getHandlerData(id);
			assertEquals(HandlerData.UPLOAD, data.getProperty(HandlerData.DIRECTION));
			sending.add(data.getProperty(HandlerData.LOCAL_FILENAME));
		}
		// Three distinct local file names: each client sends a different file.
		assertEquals(3, sending.size());

		// a client's read-only view answers at once, from what the client learnt at login, while its transfer holds the connection
		long asked = System.currentTimeMillis();
		FileTransferMechanism view = manager.getReadOnlyClient(0);
		assertTrue(view.isUDPSupported() && view.isFileCatalystServer());
		// The answer takes under a second although every client's connection is busy.
		assertTrue(System.currentTimeMillis() - asked < 1000);

		// before any client transfers no share is known: a job starting then gets the pool's share
		TransferringState.RateDistributer distributer = new TransferringState.RateDistributer();
		distributer.distribute(600, 0, 0);
		assertEquals(0, distributer.getRateSlice());

		// while a file goes over UDP its client is not idle: it gets its share
		manager.setTargetRate(900, BandwidthDistributionMode.RESPECT_SERVER_WITHIN_LIMITS);
		// 900 over three busy clients: 300 each.
		for (int id = 0; id < 3; id++)
			assertEquals(300, manager.getClientMap().get(id).getTargetRate());
		// Cancels the running transfer before the test ends.
		hook.setCancelled();
	}

	@Test
	void cancelStopsEveryClient() throws Exception {
		MultiClientTransferHook hook = startSlowUpload();
		StateSignal cancelled = new StateSignal(CancelledState.class);
		manager.registerStateSignal(cancelled);
		manager.requestCancel();
		assertNotNull(cancelled.await(20, TimeUnit.SECONDS));
		assertTrue(hook.isTransferCancelled());
		for (int id = 0; id < 3; id++)
			assertTrue(hook.getHook(id).isTransferCancelled());
		assertTrue(manager.getActiveClientIDs().isEmpty());
		assertTrue(manager.getPendingJobs().isEmpty());
		// big3, the fourth file, was never written on the server.
		assertFalse(Files.exists(server.home().resolve("big3")));

		// the pool transfers again: the same files, the one still queued at the cancel too, arrive whole
		manager.setMode(FCClientSession.MODE_TCP);
		List<Path> again = new ArrayList<>();
		for (int i = 0; i < 4; i++)
			again.add(local.resolve("big" + i));
		transfer(() -> manager.upload(again, "/"));
		for (int i = 0; i < 4; i++)
			assertEquals(300000, Files.size(server.home().resolve("big" + i)));
	}

	/**
	 * A file that has gone goes back to the queue until the redundancy
	 * level is reached; one the server refuses (551) fails at once. The two
	 * failed jobs are kept as one, with their destination.
	 */
	@Test
	void aFailingJobIsRetriedUpToTheRedundancyLevelThenFailed() throws Exception {
		// A folder named a.txt, with a subfolder, already stands on the server, so the upload of
		// a.txt is refused.
		Files.createDirectories(server.home().resolve("a.txt/x"));
		// gone.txt is named but never written.
		List<Path> files = List.of(Files.writeString(local.resolve("a.txt"), "a"), local.resolve("gone.txt"),
				Files.writeString(local.resolve("c.txt"), "c"));
		MultiClientTransferHook hook = transfer(() -> manager.upload(files, "/"));

		assertEquals("c", Files.readString(server.home().resolve("c.txt")));
		// c.txt arrives; three jobs went back to the queue, and two failed: gone.txt and a.txt.
		assertEquals(3, count(MultiClientEvent.TransferJobEvent.TransferJobReturnedEvent.class));
		assertEquals(2, count(MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent.class));
		assertEquals(2, hook.getFailedJobCount());
		// The two failures are counted twice but kept as one failed job of two files, still aimed
		// at the root.
		assertEquals(1, hook.getFailedJobs().size());
		TransferJob failed = hook.getFailedJobs().get(0);
		assertEquals("/", failed.getDestination());
		assertEquals(2, failed.size());
		// Read under the list's lock after the run, each returned event's job shows retries equal
		// to the redundancy level.
		synchronized (events) {
			for (MultiClientEvent.TransferJobEvent event : events)
				if (event instanceof MultiClientEvent.TransferJobEvent.TransferJobReturnedEvent)
					assertEquals(MultiClientManagerSystemProperties.getRedundancyLevel(), event.getNewValue().getNumOfRetries());
		}
	}

	/** a job sent whole whose post-processing fails, with no retry left, is reported failed, not done */
	@Test
	void aJobWhosePostProcessingFailsIsReportedFailed() throws Exception {
		// No re-push is allowed, so a failed post-processing step is not retried.
		manager.setMaxWorkQueueuRePush(0);
		// A post-processor that throws for every job.
		manager.addPostprocess(new PostProcessor<Path>() {
			@Override
			public void handleTransferJob(TransferJob job, FileTransferMechanism client) {
				throw new IllegalStateException("the step failed");
			}
		});
		Path file = Files.writeString(local.resolve("a.txt"), "a");
		MultiClientTransferHook hook = transfer(() -> manager.upload(List.of(file), "/"));
		// The file was sent, yet there is no success event: one failure, counted in the hook, with
		// PROCESS_FAILURE among its errors.
		assertEquals(0, count(MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent.class));
		assertEquals(1, count(MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent.class));
		assertEquals(1, hook.getFailedJobCount());
		assertTrue(hook.getErrorSet().contains(ErrorCodes.PROCESS_FAILURE));
	}

	private int count(Class<?> kind) {
		// Counted under the list's lock because listener threads may still be adding.
		synchronized (events) {
			return (int) events.stream().filter(kind::isInstance).count();
		}
	}
}
