package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fcserver.FCServer;
import fcserver.StandInServer;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The manager's shared session against the server stand-in: a dropped
 * connection is made again by itself, a refused one is not retried.
 **************************************************************************/
class SessionClientTest {

	@TempDir
	Path home;

	private FCServer server;
	private int port;
	private MultiClientManager manager;
	private SessionClient session;
	/**
	 * The session's first connect also goes through reconnect(), so the count is already 1 after
	 * the first call.
	 */
	private final AtomicInteger reconnects = new AtomicInteger();

	@BeforeEach
	void logIn() throws Exception {
		Files.createDirectory(home.resolve("d"));
		Files.writeString(home.resolve("d/f"), "abc");
		server = new FCServer(StandInServer.USER, StandInServer.PASSWORD, home, 0);
		server.start();
		// The port the server actually got is kept so that restartServer can bring it back on the
		// same one.
		port = server.getPort();
		manager = new MultiClientManager("127.0.0.1", port, 1);
		session = new SessionClient("127.0.0.1", port, manager) {
			@Override
			protected boolean reconnect() {
				reconnects.incrementAndGet();
				return super.reconnect();
			}
		};
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
	}

	@AfterEach
	void stop() throws Exception {
		session.superClose();
		manager.finish();
		server.stop();
	}

	/** the stand-in stopped and started again on the same port, with that password */
	private void restartServer(String password) throws Exception {
		server.stop();
		server = new FCServer(StandInServer.USER, password, home, port);
		server.start();
	}

	@Test
	void reconnectsWhenTheServerComesBackButPassesOnAnUnrecoverableError() throws Exception {
		assertTrue(session.safeGet().exists("d"));
		assertEquals(1, reconnects.get());

		restartServer(StandInServer.PASSWORD);
		assertTrue(session.exists("d"));
		assertEquals(2, reconnects.get());

		// A missing file is an Unrecoverable error. It is passed on with no reconnect, so the
		// count stays at 2.
		assertThrows(FCException.Unrecoverable.class, () -> session.size("missing"));
		assertEquals(2, reconnects.get());
		// The session still answers after that error.
		assertEquals("/d", session.resolvePath("d"));
	}

	/** the password no longer fits: each call tries the login once, and the server's refusal is passed on */
	@Test
	void aRefusedLoginIsNotRetried() throws Exception {
		assertTrue(session.safeGet().exists("d"));
		restartServer("changed");
		for (int call = 1; call <= 2; call++) {
			assertThrows(FCException.Unrecoverable.class, () -> session.safeGet().exists("d"));
			// Each call makes exactly one login attempt, so the count goes 2, then 3.
			assertEquals(1 + call, reconnects.get());
		}
	}

	/** a relative listing works its path out (pwd, which reconnects) before it takes the session: one reconnect */
	@Test
	void aRelativeListingAfterTheConnectionIsDroppedReconnectsOnce() throws Exception {
		assertTrue(session.safeGet().exists("d"));
		server.dropConnections();
		assertEquals("f", session.list("d").get(0).getName());
		assertEquals(2, reconnects.get());
		server.dropConnections();
		// The streaming listing also pays exactly one reconnect for its drop.
		assertEquals("f", session.streamWithInlineParse("d").asList().get(0).getName());
		assertEquals(3, reconnects.get());
	}

	/** an upload started after the connection was cut goes over a new one, into the folder asked for */
	@Test
	void anUploadAfterTheConnectionIsDroppedReconnectsFirst(@TempDir Path local) throws Exception {
		Path file = Files.writeString(local.resolve("u.txt"), "upload me");
		assertTrue(session.safeGet().exists("d"));
		server.dropConnections();
		TransferHook hook = session.upload(file, "d");
		while (!hook.isTransferComplete())
			Thread.sleep(20);
		assertFalse(hook.isTransferError());
		assertEquals("upload me", Files.readString(home.resolve("d/u.txt")));
		assertEquals(2, reconnects.get());
	}

	/** the manager's own commands go through its session: each answers after the connection is cut under it */
	@Test
	void theManagersCommandsAnswerAfterTheConnectionIsDropped() throws Exception {
		// The working folder is set before any drop. The mkdir below landing in d/e shows that it
		// survives each new connection.
		manager.cd("d");
		server.dropConnections();
		assertEquals("f", manager.list().get(0).getName());
		server.dropConnections();
		// The file "f" holds "abc", which is 3 bytes.
		assertEquals(3, manager.size("f"));
		server.dropConnections();
		assertTrue(manager.exists("f"));
		server.dropConnections();
		manager.mkdir("e");
		assertTrue(Files.isDirectory(home.resolve("d/e")));
	}
}
