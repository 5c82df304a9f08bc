/*
 * Runs FCClient with setUseSSL(true) against a StandInServer. One test makes a self-signed key
 * pair with keytool, trusts it through JVM system properties, then logs in, uploads, lists and
 * downloads over TLS, and checks that every server session was secure. The other test shows
 * connect failing against a server started without a keystore. Each test starts its own server, so
 * nothing is shared between them.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;
import unlimited.fc.com.FCException;

/***************************************************************************
 * useSSL: FTP over TLS (AUTH TLS, PBSZ 0, PROT P) to the stand-in started
 * with a self-signed keystore, which the client trusts through
 * javax.net.ssl.trustStore.
 **************************************************************************/
@Timeout(60)
class FCClientTLSTest {

	private static final String STORE_PASSWORD = "changeit";

	@TempDir
	Path local;

	/**
	 * Unlike the finish helpers in the other test classes, this one also fails the test if the
	 * transfer ended with an error.
	 */
	private static TransferHook finish(TransferHook hook) throws InterruptedException {
		while (!hook.isTransferComplete())
			Thread.sleep(20);
		assertFalse(hook.isTransferError(), hook.getErrorMessage());
		return hook;
	}

	@Test
	void logsInListsUploadsAndDownloadsOverTLS() throws Exception {
		Path keystore = local.resolve("fc.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "fc", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", STORE_PASSWORD).redirectErrorStream(true).start();
		String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read to its end before waitFor, and becomes the failure message if keytool
		// exits with a non-zero code.
		assertEquals(0, keytool.waitFor(), said);
		// the JDK reads its default trust once, at the first TLS use
		System.setProperty("javax.net.ssl.trustStore", keystore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
		try (StandInServer server = StandInServer.start(keystore, STORE_PASSWORD)) {
			FCClient client = new FCClient("127.0.0.1", server.port());
			client.initializeNoUserLogs();
			client.setUseSSL(true);
			client.connect();
			client.login(StandInServer.USER, StandInServer.PASSWORD);
			client.setMode(FCClientSession.MODE_TCP);
			Files.writeString(server.home().resolve("there.txt"), "from the server");
			Path up = Files.writeString(local.resolve("up.txt"), "to the server");

			finish(client.upload(up));
			assertEquals("to the server", Files.readString(server.home().resolve("up.txt")));
			List<String> names = new ArrayList<>();
			for (FileListDataItem item : client.list("/"))
				names.add(item.getName());
			names.sort(null);
			assertEquals(List.of("there.txt", "up.txt"), names);
			finish(client.download("/there.txt", local.resolve("down").toString()));
			assertArrayEquals(Files.readAllBytes(server.home().resolve("there.txt")),
					Files.readAllBytes(local.resolve("down/there.txt")));
			assertTrue(server.server().allSessionsSecure());
			client.close();
		} finally {
			// Cleared in finally so that later tests in the same JVM do not inherit this trust
			// store.
			System.clearProperty("javax.net.ssl.trustStore");
			System.clearProperty("javax.net.ssl.trustStorePassword");
		}
	}

	@Test
	void aServerWithoutTLSRefusesAndConnectFails() throws Exception {
		try (StandInServer server = StandInServer.start()) {
			FCClient client = new FCClient("127.0.0.1", server.port());
			client.initializeNoUserLogs();
			client.setUseSSL(true);
			// connect fails with FCException and leaves the client unconnected.
			assertThrows(FCException.class, client::connect);
			assertFalse(client.connected());
		}
	}
}
