package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.common.collect.HashBiMap;

import fcserver.StandInServer;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.report.TransferReport;

/***************************************************************************
 * The life cycle of a MultiClientManager's state machine against the
 * server stand-in.
 **************************************************************************/
class MultiClientStatesTest {

	private StandInServer server;
	private MultiClientManager manager;

	@BeforeEach
	void startServer() throws Exception {
		server = StandInServer.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		if (manager != null)
			manager.finish();
		server.close();
	}

	/** the kinds of state the manager enters, in order */
	private static List<Class<?>> record(MultiClientManager manager) {
		List<Class<?>> states = Collections.synchronizedList(new ArrayList<Class<?>>());
		manager.addMultiClientListener(new MultiClientListenerAdapter() {
			@Override
			public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
				states.add(event.getNewValue().getClass());
			}
		});
		return states;
	}

	@Test
	void managerLogsInRunsCommandsStartsAndFinishes() throws Exception {
		manager = new MultiClientManager("127.0.0.1", server.port(), 3);
		List<Class<?>> states = record(manager);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		assertEquals(List.of(InitializedState.Transition.class, InitializedState.class, ConnectedState.Transition.class,
				ConnectedState.class, LoggedInState.Transition.class, LoggedInState.class), states);

		manager.mkdir("a");
		Files.writeString(server.home().resolve("f.txt"), "hello");
		manager.rename("f.txt", "a/g.txt");
		assertEquals(5, manager.size("a/g.txt"));
		assertTrue(Files.exists(server.home().resolve("a/g.txt")));

		states.clear();
		manager.start();
		assertEquals(List.of(ReadyState.Transition.class, ReadyState.class, IdleState.class), states);
		assertEquals("Idle", manager.getTransferHook().getStatusMessage());

		states.clear();
		manager.finish();
		assertEquals(List.of(FinishedState.Transition.class, FinishedState.class), states);
		assertThrows(MultiClientState.StateMachineException.class, () -> manager.list());
	}

	@Test
	void wrongPasswordEndsInFailedLoginState() {
		manager = new MultiClientManager("127.0.0.1", server.port(), 2);
		IOException refused = assertThrows(IOException.class, () -> manager.login(StandInServer.USER, "wrong"));
		assertTrue(manager.getCurrentState() instanceof BadState.FailedLoginState);
		assertSame(refused, ((BadState) manager.getCurrentState()).cause());
		assertThrows(MultiClientState.StateMachineException.class, () -> manager.mkdir("a"));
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
		assertTrue(manager.getCurrentState() instanceof InitializedState);
		manager.connect();
		assertTrue(manager.getCurrentState() instanceof ConnectedState);
		manager.setUsername(StandInServer.USER);
		manager.setPassword(StandInServer.PASSWORD);
		manager.mkdir("made");
		assertTrue(manager.loggedIn());
		assertTrue(Files.isDirectory(server.home().resolve("made")));
	}

	@Test
	void transferEndsIdleAndCancelEndsCancelled() throws Exception {
		manager = new MultiClientManager("127.0.0.1", server.port(), new ClientFactory() {
			@Override
			public HashBiMap<Integer, FileTransferMechanism> get(String host, int port) {
				HashBiMap<Integer, FileTransferMechanism> clients = HashBiMap.create();
				for (int id = 0; id < 3; id++)
					clients.put(id, new TimedClient(host, port));
				return clients;
			}
		});
		List<Class<?>> states = record(manager);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		manager.start();
		List<Path> files = new ArrayList<Path>();
		for (int i = 0; i < 4; i++)
			files.add(Files.writeString(server.home().resolve("f" + i), "x"));

		states.clear();
		TimedClient.millis = 100;
		StateSignal idle = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(idle);
		MultiClientTransferHook hook = (MultiClientTransferHook) manager.upload(files);
		assertTrue(idle.await(20, TimeUnit.SECONDS) != null);
		assertEquals(List.of(ProcessingState.class, IdleState.class, TransferringState.class,
				TransferCompleteState.class), new ArrayList<Class<?>>(states).subList(0, 4));
		assertTrue(manager.getCurrentState() instanceof PostTransferIdleState);
		assertTrue(manager.isTransferComplete());
		assertEquals(4, hook.getCompletedJobCount());

		states.clear();
		TimedClient.millis = 20000;
		StateSignal cancelled = new StateSignal(CancelledState.class);
		manager.registerStateSignal(cancelled);
		manager.upload(files);
		while (manager.getActiveClientIDs().isEmpty())
			Thread.sleep(10);
		manager.requestCancel();
		assertTrue(cancelled.await(20, TimeUnit.SECONDS) != null);
		assertTrue(states.containsAll(List.of(CancellingState.Transition.class, CancellingState.class)));
		assertTrue(manager.isCancelled());
		assertTrue(hook.isTransferCancelled());

		TimedClient.millis = 10;
		StateSignal again = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(again);
		manager.upload(files.get(0));
		assertTrue(again.await(20, TimeUnit.SECONDS) != null);
	}

	/** a pool client whose uploads take a set time (or until cancelled), and that keeps no report */
	static class TimedClient extends FCClient {

		static volatile long millis;

		TimedClient(String host, int port) {
			super(host, port);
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
			long end = System.currentTimeMillis() + millis;
			while (System.currentTimeMillis() < end && !isTransferCancelled()) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
			}
			transferComplete = true;
			updateObservers();
		}
	}
}
