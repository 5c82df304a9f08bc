package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fcserver.FCServer;
import fcserver.StandInServer;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The manager's shared session against the server stand-in.
 **************************************************************************/
class SessionClientTest {

	@Test
	void reconnectsWhenTheServerComesBackButPassesOnAnUnrecoverableError(@TempDir Path home) throws Exception {
		Files.createDirectory(home.resolve("d"));
		FCServer server = new FCServer(StandInServer.USER, StandInServer.PASSWORD, home, 0);
		server.start();
		int port = server.getPort();
		MultiClientManager manager = new MultiClientManager("127.0.0.1", port, 1);
		AtomicInteger reconnects = new AtomicInteger();
		SessionClient session = new SessionClient("127.0.0.1", port, manager) {
			@Override
			protected boolean reconnect() {
				reconnects.incrementAndGet();
				return super.reconnect();
			}
		};
		try {
			manager.login(StandInServer.USER, StandInServer.PASSWORD);
			assertTrue(session.safeGet().exists("d"));
			assertEquals(1, reconnects.get());

			server.stop();
			server = new FCServer(StandInServer.USER, StandInServer.PASSWORD, home, port);
			server.start();
			assertTrue(session.exists("d"));
			assertEquals(2, reconnects.get());

			assertThrows(FCException.Unrecoverable.class, () -> session.size("missing"));
			assertEquals(2, reconnects.get());
			assertEquals("/d", session.resolvePath("d"));
		} finally {
			session.superClose();
			manager.finish();
			server.stop();
		}
	}
}
