package fcserver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import unlimited.fc.client.api.FCClient;

/***************************************************************************
 * The server stand-in for a test: a temp home folder, one user, a free
 * port on 127.0.0.1; close() stops it and deletes the home folder.
 **************************************************************************/
public final class StandInServer implements AutoCloseable {

	public static final String USER = "user";
	public static final String PASSWORD = "secret";

	private final FCServer server;

	private StandInServer(FCServer server) {
		this.server = server;
	}

	public static StandInServer start() throws Exception {
		return start(null, null);
	}

	/** With a keystore (file and password), the stand-in offers FTP over TLS too. */
	public static StandInServer start(Path keystore, String keystorePassword) throws Exception {
		// Port 0 lets the server take a free port, which port() reads back; with a null keystore
		// no TLS is offered.
		FCServer server = new FCServer(USER, PASSWORD, Files.createTempDirectory("fchome"), 0, keystore, keystorePassword);
		server.start();
		return new StandInServer(server);
	}

	public int port() {
		return server.getPort();
	}

	public Path home() {
		return server.getHome();
	}

	/** A client of this server, connected and logged in as the user. */
	public FCClient client() throws Exception {
		FCClient client = new FCClient("127.0.0.1", port());
		client.initializeNoUserLogs();
		client.connect();
		client.login(USER, PASSWORD);
		return client;
	}

	/** The server itself, to change its settings or read what it recorded. */
	public FCServer server() {
		return server;
	}

	@Override
	public void close() throws IOException {
		// The server is stopped first, so it no longer uses the home folder while that is deleted.
		server.stop();
		try (Stream<Path> all = Files.walk(home())) {
			// Reverse order puts every entry before the folder holding it, so each folder is
			// already empty when it is deleted.
			for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}
}
