package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.AutoRecoverClient;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * The one long-lived control connection of a MultiClientManager, used for
 * its commands when it keeps a single connection. When the connection is
 * lost it connects and logs in again with the manager's settings, back in
 * the manager's remote folder.
 **************************************************************************/
public class SessionClient extends AutoRecoverClient {

	/** A close() from a user of the session only really closes it once this long has passed since the last. */
	static final long IDLE_TIMEOUT_MILLIS = 5 * 60 * 1000L;

	private final MultiClientManager manager;

	public SessionClient(String host, int port, MultiClientManager manager) {
		// For example, with this timeout a session closed by a user stays open until 300000 ms
		// have passed since the last close.
		super(host, port, IDLE_TIMEOUT_MILLIS);
		this.manager = manager;
	}

	/** Connects, logs in and goes to the manager's folder, through the manager's current state. */
	@Override
	protected boolean reconnect() {
		try {
			// Whether this works depends on the manager's current state.
			return manager.synchClient(this);
		} catch (RuntimeException e) {
			// the manager's state cannot synch a client (not logged in, finished)
			reportError(e);
			return false;
		}
	}

	@Override
	protected boolean isAlive() {
		// A connection that is up but no longer logged in also counts as lost, and is recovered.
		return connected() && loggedIn();
	}

	@Override
	protected void reportError(Exception e) {
		ErrorLogger.log(e);
	}

	/** The remote folder path names, as the server writes it; path itself when it cannot be reached. */
	public String resolvePath(String path) {
		try {
			AutoRecoverClient session = safeGet();
			session.cd(path);
			return session.pwd();
		} catch (Exception e) {
			reportError(e);
			// When the server cannot be reached, callers get the name as they gave it.
			return path;
		}
	}
}
