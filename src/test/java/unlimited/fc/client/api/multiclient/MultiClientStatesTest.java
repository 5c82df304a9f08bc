/*
 * Tests the MultiClientManager's state machine against a StandInServer: the states that login,
 * start, finish, a wrong password, an unreachable server and a transfer lead through, which calls
 * work in each state, and that the pool's threads end after finish. record attaches a listener
 * that collects the class of each new state, so a test can clear the list and compare what one
 * phase produced. Thread checks go by name: poolThreads gathers live worker threads and
 * startedSince leaves out those alive before the manager was built. The last test builds its pool
 * from TimedClient through a ClientFactory, so uploads take a set time and can be cancelled.
 */
package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBiMap;

import fcserver.FCServer;
import fcserver.StandInServer;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;
import unlimited.fc.report.TransferReport;

/***************************************************************************
 * The life cycle of a MultiClientManager's state machine against the
 * server stand-in.
 **************************************************************************/
class MultiClientStatesTest {

	private StandInServer server;
	private MultiClientManager manager;

	/**
	 * Only the server is shared; each test builds its own manager with the pool size or factory it
	 * needs.
	 */
	@BeforeEach
	void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		// Guarded because manager is assigned inside each test and stays null if a test fails
		// before that.
		if (manager != null)
			manager.finish();
		server.close();
	}

	/** the kinds of state the manager enters, in order */
	private static List<Class<?>> record(MultiClientManager manager) {
		// Synchronized because state events arrive on the manager's threads while the test thread
		// reads and clears the list.
		List<Class<?>> states = Collections.synchronizedList(new ArrayList<Class<?>>());
		manager.addMultiClientListener(new MultiClientListenerAdapter() {
			@Override
			public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
				// The class is recorded rather than the state, so each Transition inner class
				// shows up as its own entry just before the state it leads to.
				states.add(event.getNewValue().getClass());
			}
		});
		return states;
	}

	/** the live threads of the manager's pools, named "<class>-pool<n>-thread<m>" */
	private static Set<Thread> poolThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		// A name such as FCClientWorkerPool-pool1-thread2 matches; \w+ takes no hyphen, so the
		// part before -pool must be a single word.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.isAlive() && thread.getName().matches("\\w+-pool\\d+-thread\\d+"))
				threads.add(thread);
		return threads;
	}

	private static Set<Thread> startedSince(Set<Thread> before) {
		Set<Thread> threads = poolThreads();
		// Threads that were alive before are removed, so pools left by other code are not counted.
		threads.removeAll(before);
		return threads;
	}

	@Test
	void managerLogsInRunsCommandsStartsAndFinishes() throws Exception {
		Set<Thread> threadsBefore = poolThreads();
		manager = new MultiClientManager("127.0.0.1", server.port(), 3);
		// The read timeout set on the manager before login is passed on to every one of the three
		// clients in its map.
		manager.setReadTimeout(12345);
		assertEquals(3, manager.getClientMap().size());
		for (FileTransferMechanism client : manager.getClientMap().values())
			assertEquals(12345, client.getReadTimeout());
		List<Class<?>> states = record(manager);
		// Registered before login; await with zero seconds later returns the state at once because
		// the signal has already fired, and it is the current state object itself.
		StateSignal loggedIn = new StateSignal(LoggedInState.class);
		manager.registerStateSignal(loggedIn);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		// Login runs through every step before it returns: each state is preceded by its
		// Transition, six entries in all.
		assertEquals(List.of(InitializedState.Transition.class, InitializedState.class, ConnectedState.Transition.class,
				ConnectedState.class, LoggedInState.Transition.class, LoggedInState.class), states);
		assertSame(manager.getCurrentState(), loggedIn.await(0, TimeUnit.SECONDS));

		// Commands on a logged-in manager work before start; their effects are checked on the
		// server's files. f.txt holds the 5 bytes of hello, which size reports after the rename
		// into a.
		manager.mkdir("a");
		Files.writeString(server.home().resolve("f.txt"), "hello");
		manager.rename("f.txt", "a/g.txt");
		assertEquals(5, manager.size("a/g.txt"));
		assertEquals("g.txt", manager.list("a").get(0).getName());
		manager.delete("a/g.txt");
		assertFalse(Files.exists(server.home().resolve("a/g.txt")));

		states.clear();
		// start adds ReadyState's transition, ReadyState and IdleState, and opens one worker
		// thread per client, three in all.
		manager.start();
		assertEquals(List.of(ReadyState.Transition.class, ReadyState.class, IdleState.class), states);
		assertEquals("Idle", manager.getTransferHook().getStatusMessage());
		assertEquals(3, startedSince(threadsBefore).stream().filter(t -> t.getName().startsWith("FCClientWorkerPool-")).count());

		states.clear();
		manager.finish();
		assertEquals(List.of(FinishedState.Transition.class, FinishedState.class), states);
		// After finish, commands are refused with the state machine's exception instead of
		// reaching the server.
		assertThrows(MultiClientState.StateMachineException.class, () -> manager.list());
		// Pool threads end after finish returns, so the test polls for up to 5 seconds until none
		// started since the test began is alive.
		long end = System.currentTimeMillis() + 5000;
		while (!startedSince(threadsBefore).isEmpty() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertEquals(Set.of(), startedSince(threadsBefore));
	}

	/** the remote commands of a logged-in manager, each answered through its session */
	@Test
	void oneOffCommandsReachTheServer() throws Exception {
		Path home = server.home();
		Files.createDirectories(home.resolve("d/sub"));
		Files.writeString(home.resolve("d/f.txt"), "hello");
		// No start here: the one-off commands only need a logged-in manager.
		manager = new MultiClientManager("127.0.0.1", server.port(), 2);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);

		manager.cd("d");
		// pwd answers with the absolute path after the relative cd.
		assertEquals("/d", manager.pwd());
		// The expected list puts sub before f.txt, so the comparison depends on the order the
		// listing returns.
		assertEquals(List.of("sub", "f.txt"), names(manager.listWithInlineParse()));
		List<String> streamed = new ArrayList<String>();
		// The streaming form yields the same items one at a time through hasNext and next.
		Streamer<FileListDataItem> stream = manager.streamWithInlineParse();
		while (stream.hasNext())
			streamed.add(stream.next().getName());
		assertEquals(List.of("sub", "f.txt"), streamed);
		assertTrue(manager.exists("f.txt"));
		assertEquals("5D41402ABC4B2A76B9719D911017C592", manager.getMD5("f.txt"));
		// quote sends a raw command and returns the server's reply line, here starting with code
		// 200.
		assertTrue(manager.quote("NOOP").startsWith("200"));
		manager.noop();
		// sub is resolved against the working folder /d.
		manager.rmdir("sub");
		assertFalse(Files.exists(home.resolve("d/sub")));
		manager.cdup();
		assertEquals("/", manager.pwd());

		manager.setUserFullName("Ann User");
		assertEquals("Ann User", manager.getUserFullName());
		// The permission map holds strings, so write is compared with the text "true".
		assertEquals("true", manager.getUserPermissions().get("write"));
		assertEquals("true", manager.getServerConfigurationValue(FCServer.WEBLINKS_ENABLED));
		assertEquals(FCServer.VERSION, manager.serverVersion());

		// sub2 is made on disk directly; deleteAll on a fresh listing of d removes it and f.txt,
		// leaving d empty.
		Files.createDirectories(home.resolve("d/sub2"));
		manager.deleteAll(manager.list("d"));
		assertEquals(List.of(), names(manager.list("d")));
	}

	private static List<String> names(FileListData list) {
		List<String> names = new ArrayList<String>();
		for (FileListDataItem item : list)
			names.add(item.getName());
		return names;
	}

	@Test
	void wrongPasswordEndsInFailedLoginState() {
		manager = new MultiClientManager("127.0.0.1", server.port(), 2);
		List<Class<?>> states = record(manager);
		// A wrong password surfaces as FCException.Unrecoverable, which is an IOException since it
		// is assigned to one.
		IOException refused = assertThrows(FCException.Unrecoverable.class, () -> manager.login(StandInServer.USER, "wrong"));
		assertEquals(BadState.FailedLoginState.class, states.get(states.size() - 1));
		assertTrue(manager.getCurrentState() instanceof BadState.FailedLoginState);
		// The failed state keeps as its cause the very exception that login threw.
		assertSame(refused, ((BadState) manager.getCurrentState()).cause());
		// Once login has failed, further commands are refused by the state machine.
		assertThrows(MultiClientState.StateMachineException.class, () -> manager.mkdir("a"));
	}

	/** a server that cannot be reached fails the login too: a call before login ends with the state machine's error */
	@Test
	void unreachableServerEndsInFailedLoginState() throws Exception {
		int closedPort;
		// Binds a free port and closes it again, leaving a port with no listener for the manager
		// to try.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		manager = new MultiClientManager("127.0.0.1", closedPort, 2);
		// No login call: only the credentials are set, and serverVersion asked before login makes
		// the machine try to reach the server itself; the connection failure comes back as the
		// state machine's exception.
		manager.setUsername(StandInServer.USER);
		manager.setPassword(StandInServer.PASSWORD);
		assertThrows(MultiClientState.StateMachineException.class, () -> manager.serverVersion());
		assertTrue(manager.getCurrentState() instanceof BadState.FailedLoginState);
	}

	/**
	 * CreatedState answers a call by moving the machine on and asking the
	 * manager again: the state it moves to must answer it.
	 */
	@Test
	void callsBeforeLoginMoveTheMachineOnOnce() throws Exception {
		manager = new MultiClientManager("127.0.0.1", server.port(), 2);
		assertFalse(manager.isIncrementalSizeCheckOnly());
		manager.autoDetectConectionModeUploadAndDownload(true);
		// Neither call connected: the machine stands at InitializedState.
		assertTrue(manager.getCurrentState() instanceof InitializedState);
		manager.connect();
		// An explicit connect moves it one step, to ConnectedState.
		assertTrue(manager.getCurrentState() instanceof ConnectedState);
		manager.setUsername(StandInServer.USER);
		manager.setPassword(StandInServer.PASSWORD);
		// With credentials set, asking for the full name in ConnectedState logs in without a login
		// call; this user's full name is empty, and loggedIn then holds.
		assertEquals("", manager.getUserFullName());
		assertTrue(manager.loggedIn());
	}

	@Test
	void transferEndsIdleAndCancelEndsCancelled() throws Exception {
		manager = new MultiClientManager("127.0.0.1", server.port(), new ClientFactory() {
			@Override
			public HashBiMap<Integer, FileTransferMechanism> get(String host, int port) {
				// Three TimedClients keyed 0 to 2; only client 0 is slow to disconnect.
				HashBiMap<Integer, FileTransferMechanism> clients = HashBiMap.create();
				for (int id = 0; id < 3; id++)
					clients.put(id, new TimedClient(host, port, id == 0));
				return clients;
			}
		});
		List<Class<?>> states = record(manager);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		manager.start();
		List<Path> files = new ArrayList<Path>();
		// Four files, one more than there are clients, so one job has to wait; they lie in the
		// server's home only to have real paths, as TimedClient never reads them.
		for (int i = 0; i < 4; i++)
			files.add(Files.writeString(server.home().resolve("f" + i), "x"));

		states.clear();
		// Each upload now lasts 100 ms.
		TimedClient.millis = 100;
		StateSignal idle = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(idle);
		// The manager's upload returns the pool-wide hook, which this test keeps across all three
		// transfers.
		MultiClientTransferHook hook = (MultiClientTransferHook) manager.upload(files);
		assertTrue(idle.await(20, TimeUnit.SECONDS) != null);
		// Only the first four states are fixed; the list is copied before subList so later states
		// added on other threads don't disturb the view.
		assertEquals(List.of(ProcessingState.class, IdleState.class, TransferringState.class,
				TransferCompleteState.class), new ArrayList<Class<?>>(states).subList(0, 4));
		assertTrue(manager.getCurrentState() instanceof PostTransferIdleState);
		assertTrue(manager.isTransferComplete());
		assertEquals(4, hook.getCompletedJobCount());

		states.clear();
		// Uploads now last 20 seconds unless cancelled, and client 0 takes a second to disconnect,
		// so one cancelled job is still ending after the others.
		TimedClient.millis = 20000;
		TimedClient.slowQuitMillis = 1000;
		StateSignal cancelled = new StateSignal(CancelledState.class);
		manager.registerStateSignal(cancelled);
		manager.upload(files);
		// Waits until some client holds a job, so the cancel has a running transfer to stop.
		while (manager.getActiveClientIDs().isEmpty())
			Thread.sleep(10);
		manager.requestCancel();
		assertTrue(cancelled.await(20, TimeUnit.SECONDS) != null);
		// containsAll because the other states around the cancel and their order are not fixed.
		assertTrue(states.containsAll(List.of(CancellingState.Transition.class, CancellingState.class)));
		assertTrue(manager.isCancelled());
		// The hook returned by the first upload reports the cancel too, which shows the same pool
		// hook serves the later transfer.
		assertTrue(hook.isTransferCancelled());
		// the cancel ends only once every cancelled job is done: one still finishing would end the next transfer
		assertTrue(manager.getActiveJobs().isEmpty());

		TimedClient.millis = 10;
		TimedClient.slowQuitMillis = 0;
		StateSignal again = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(again);
		// A third, short upload still reaches PostTransferIdleState, so the pool can transfer
		// again after a cancel.
		manager.upload(files.get(0));
		assertTrue(again.await(20, TimeUnit.SECONDS) != null);

		// Before finish some client is still logged in; after it no client is connected.
		assertTrue(manager.getClientMap().values().stream().anyMatch(FileTransferMechanism::loggedIn));
		manager.finish();
		assertTrue(manager.getClientMap().values().stream().noneMatch(FileTransferMechanism::connected));
	}

	/**
	 * a pool client whose uploads take a set time (or until cancelled), and
	 * that keeps no report; a slow one takes a set time to disconnect, as the
	 * pool does before it ends a cancelled job
	 */
	static class TimedClient extends FCClient {

		/**
		 * Static and volatile: the test thread sets them and the pool's threads and the hook
		 * threads read them.
		 */
		static volatile long millis;
		static volatile long slowQuitMillis;
		private final boolean slow;

		TimedClient(String host, int port, boolean slow) {
			super(host, port);
			this.slow = slow;
		}

		@Override
		public void disconnect() throws FCException, IOException {
			// Only the slow client sleeps, and only while slowQuitMillis is above 0.
			if (slow && slowQuitMillis > 0) {
				try {
					Thread.sleep(slowQuitMillis);
				} catch (InterruptedException e) {
					// The interrupt flag is restored so the caller still sees it, and the
					// disconnect goes ahead.
					Thread.currentThread().interrupt();
				}
			}
			super.disconnect();
		}

		@Override
		public TransferReport getReport() {
			return null;
		}

		@Override
		public TransferHook uploadList(List<Path> files, String remoteDirectory, String baseFolder, boolean cd) {
			TimedHook hook = new TimedHook();
			new Thread(() -> hook.run(millis)).start();
			return hook;
		}
	}

	static class TimedHook extends TransferHook {

		void run(long millis) {
			// Checks every 5 ms until the time is up or the hook is cancelled; an interrupt
			// returns without marking the transfer complete.
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end && !isTransferCancelled()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
			// A run ended by cancel is marked complete too, and observers are told in both cases.
			transferComplete = true;
			updateObservers();
		}
	}
}
