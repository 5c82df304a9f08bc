/*
 * Runs a MultiClientManager pool against a new StandInServer in each test, with CopyingClient
 * workers whose uploads only copy files into the server's home, so the tests exercise the pool's
 * queueing rather than the transfer itself. startPool builds the clients through a ClientFactory,
 * records every transfer-job event, then logs in and starts the manager. uploadAndWait queues
 * files and blocks until the manager reaches PostTransferIdleState; eventually then waits for the
 * last job's events and report to arrive. The failures counter is static and shared by all
 * CopyingClient objects, so it is reset before each test.
 */
package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.common.collect.HashBiMap;

import fcserver.StandInServer;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.com.FCException;
import unlimited.fc.report.ReportWriter;
import unlimited.fc.report.TransferReport;

/***************************************************************************
 * A MultiClientManager's pool against the server stand-in: workers take
 * the queued jobs, failed ones come back, a client that cannot log in is
 * dropped, and what happens after each job (report).
 **************************************************************************/
class MultiClientPoolTest {

	/**
	 * Event kinds counted by count.
	 */
	private static final Class<?> SUCCESS = MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent.class;
	private static final Class<?> RETURNED = MultiClientEvent.TransferJobEvent.TransferJobReturnedEvent.class;

	private StandInServer server;
	private MultiClientManager manager;
	/**
	 * Listener threads add to it while tests read it; count also locks it because streaming a
	 * synchronized list is not guarded by the wrapper alone.
	 */
	private final List<MultiClientEvent> events = Collections.synchronizedList(new ArrayList<MultiClientEvent>());

	@TempDir
	Path local;

	@BeforeEach
	void startServer() throws Exception {
		server = StandInServer.start();
		CopyingClient.failures.set(0);
	}

	@AfterEach
	void stopServer() throws Exception {
		if (manager != null)
			manager.finish();
		server.close();
	}

	/** a started pool of n clients, the first brokenClients of which cannot connect */
	private MultiClientManager startPool(int n, int brokenClients) throws Exception {
		// The factory maps ids 0 to n−1 to clients, those below brokenClients failing to connect:
		// startPool(3, 1) gives one broken client, id 0.
		manager = new MultiClientManager("127.0.0.1", server.port(), new ClientFactory() {
			@Override
			public HashBiMap<Integer, FileTransferMechanism> get(String host, int port) {
				HashBiMap<Integer, FileTransferMechanism> clients = HashBiMap.create();
				for (int id = 0; id < n; id++)
					clients.put(id, new CopyingClient(host, port, server.home(), id < brokenClients));
				return clients;
			}
		});
		manager.addMultiClientListener(new MultiClientListenerAdapter() {
			@Override
			public void propertyChange(java.beans.PropertyChangeEvent event) {
				if (event instanceof MultiClientEvent.TransferJobEvent)
					events.add((MultiClientEvent) event);
			}
		});
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		manager.start();
		return manager;
	}

	private List<Path> files(String prefix, int count) throws IOException {
		List<Path> files = new ArrayList<Path>();
		for (int i = 0; i < count; i++)
			files.add(Files.writeString(local.resolve(prefix + i + ".txt"), "x" + i));
		return files;
	}

	private void uploadAndWait(List<Path> files) throws Exception {
		// Registered before the upload so the idle state cannot pass unseen; a null from await
		// after 20 seconds fails the test.
		StateSignal idle = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(idle);
		manager.upload(files);
		assertNotNull(idle.await(20, TimeUnit.SECONDS));
	}

	private int count(Class<?> kind) {
		synchronized (events) {
			return (int) events.stream().filter(kind::isInstance).count();
		}
	}

	/**
	 * Waits until the condition holds: the last job of a transfer may still
	 * be wrapping up (event, report) when the manager turns idle.
	 */
	private static void eventually(BooleanSupplier condition) throws InterruptedException {
		// A 5-second deadline; the condition is checked once more after the loop so a timeout
		// fails the assertion.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void jobsSpreadOverThePoolAndEachIsReported() throws Exception {
		Path reports = Files.createDirectory(local.resolve("reports"));
		// Set before the pool starts and cleared in finally, so only this test writes reports into
		// the temp folder.
		System.setProperty(ReportWriter.REPORT_DIR_PROPERTY, reports.toString());
		try {
			startPool(3, 0).setRunningIntegrationTest(true);
			uploadAndWait(files("f", 12));
		} finally {
			System.clearProperty(ReportWriter.REPORT_DIR_PROPERTY);
		}
		// Waits for both 12 success events and 12 report records.
		eventually(() -> count(SUCCESS) == 12 && manager.getReport().getRecords().size() == 12);
		for (int i = 0; i < 12; i++)
			assertTrue(Files.exists(server.home().resolve("f" + i + ".txt")));
		Set<Integer> clients = new HashSet<Integer>();
		synchronized (events) {
			for (MultiClientEvent event : events)
				if (event instanceof MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent)
					clients.add(((MultiClientEvent.TransferJobEvent) event).getNewValue().getClientID());
		}
		// More than one client id among the successes shows the jobs spread over the pool.
		assertTrue(clients.size() > 1);

		manager.flushReportIfReady();
		try (var written = Files.list(reports)) {
			// The first report file holds one line per job.
			assertEquals(12, Files.readAllLines(written.findFirst().get()).size());
		}
	}

	@Test
	void aFailedTransferGoesBackToTheQueue() throws Exception {
		startPool(2, 0);
		// Only the first upload attempt fails, so the job returns to the queue once and then
		// succeeds: one returned event, one success and no failure event.
		CopyingClient.failures.set(1);
		uploadAndWait(files("f", 1));
		eventually(() -> count(SUCCESS) == 1);
		assertTrue(Files.exists(server.home().resolve("f0.txt")));
		assertEquals(1, count(RETURNED));
		assertEquals(0, count(MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent.class));
	}

	@Test
	void aClientThatCannotLogInIsLostAndTheOthersTakeItsJobs() throws Exception {
		startPool(3, 1);
		uploadAndWait(files("f", 6));
		eventually(() -> count(SUCCESS) == 6);
		for (int i = 0; i < 6; i++)
			assertTrue(Files.exists(server.home().resolve("f" + i + ".txt")));
		// With client 0 unable to connect, the test expects exactly FCClientWorker.LOST_AFTER
		// returned jobs, and the two other clients still able to transfer.
		assertEquals(FCClientWorker.LOST_AFTER, count(RETURNED));
		assertTrue(manager.clientsCanStillTransfer());
	}

	@Test
	void thePoolKeepsItsTargetRateAndShowsClientsReadOnly() throws Exception {
		manager = new MultiClientManager("127.0.0.1", server.port(), 4);
		FileTransferMechanism client = new FCClient("127.0.0.1", server.port());
		// The pool's target rate matches that of a new FCClient.
		assertEquals(client.getTargetRate(), manager.getTargetRate());

		FileTransferMechanism readOnly = manager.getReadOnlyClient(1);
		assertEquals(server.port(), readOnly.getRemotePort());
		// The view ignores the change and still shows the server's port.
		readOnly.setRemotePort(1);
		assertEquals(server.port(), readOnly.getRemotePort());
		// a client the pool does not have: the view shows the default settings
		assertEquals(21, manager.getReadOnlyClient(99).getRemotePort());
	}

	/** a pool client whose uploads copy the files into the server's home; connect fails when broken */
	static class CopyingClient extends FCClient {

		/** how many of the next uploads fail */
		static final AtomicInteger failures = new AtomicInteger();

		private final Path home;
		private final boolean broken;

		CopyingClient(String host, int port, Path home, boolean broken) {
			super(host, port);
			this.home = home;
			this.broken = broken;
		}

		@Override
		public void connect() throws FCException, IOException {
			if (broken)
				throw new IOException("cannot reach the server");
			super.connect();
		}

		@Override
		public TransferHook uploadList(List<Path> files, String remoteDirectory, String baseFolder, boolean cd) throws IOException {
			// getAndUpdate returns the count before lowering it and never lets it drop below zero:
			// at 1 the first call sees 1 and fails, later calls see 0 and copy.
			if (failures.getAndUpdate(n -> Math.max(0, n - 1)) > 0)
				return new EndedHook(false);
			try {
				// The pause keeps each job running long enough for other workers to take the next
				// ones.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return new EndedHook(false);
			}
			for (Path file : files)
				Files.copy(file, home.resolve(file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			return new EndedHook(true);
		}

		@Override
		public TransferReport getReport() {
			// Returns a new, empty TransferReport on each call.
			return new TransferReport();
		}
	}

	/** the hook of an upload that has ended, well or in error */
	static class EndedHook extends TransferHook {

		EndedHook(boolean complete) {
			// With complete false the hook reports an error and transferComplete stays false.
			transferComplete = complete;
			transferError = !complete;
		}
	}
}
