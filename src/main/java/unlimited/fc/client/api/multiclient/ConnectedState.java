package unlimited.fc.client.api.multiclient;

import java.io.IOException;

import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.com.FCException;

/***************************************************************************
 * The server has been reached but nobody is logged in. Logging in goes
 * through LoggedInState.Transition; a fresh client is synched by
 * connecting it.
 **************************************************************************/
public class ConnectedState extends InitializedState {

	protected ConnectedState(InitializedState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleConnectedState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "ConnectedState";
	}

	@Override
	protected boolean connected() {
		return true;
	}

	/** already connected */
	@Override
	protected void connect() throws FCException, IOException {
	}

	@Override
	protected void login(String username, String password) throws FCException, IOException {
		new LoggedInState.Transition(this).login(username, password);
	}

	/**
	 * gives the client the manager's settings and connects it
	 */
	@Override
	protected boolean synchClient(FileTransferMechanism client) {
		// Settings come first, so the connection is made with the manager's configuration.
		synchClients(parent, client);
		try {
			if (!client.connected()) {
				client.connect();
			}
		} catch (Exception ex) {
			// A failed connect is only logged; the caller learns of it from the returned
			// connected().
			ErrorLogger.log(ex);
		}
		return client.connected();
	}

	/***************************************************************************
	 * "Connecting": reaches the server with a synched client. The manager is
	 * Connected when that works; when it does not, the login cannot be made
	 * (FailedLoginState), so that a call made before login, which
	 * CreatedState answers by logging in and asking again, does not go round.
	 **************************************************************************/
	public static class Transition extends InitializedState {

		protected Transition(InitializedState previous) {
			super(previous);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleConnectingState(this);
		}

		@Override
		public String getHumanReadableName() {
			return "ConnectedState.Transition";
		}

		@Override
		protected void connect() throws FCException, IOException {
			boolean reached = false;
			// Try-with-resources closes the client when the block ends, whether or not it
			// connected.
			try (FileTransferMechanism client = parent.getMechanism()) {
				if (!client.connected()) {
					client.connect();
				}
				reached = client.connected();
			} catch (IOException ex) {
				// reached is still false when connect itself threw: the failed login is recorded
				// and the exception rethrown. An IOException from close after the server was
				// reached leaves reached true and is dropped.
				if (!reached) {
					new BadState.FailedLoginState(this, ex);
					throw ex;
				}
			} catch (Exception ex) {
				// Any other exception is only logged, and reached decides below.
				ErrorLogger.log(ex);
			}
			// Also taken when connect returned without connecting, or threw an exception other
			// than IOException. The message names the host and port.
			if (!reached) {
				FCException ex = FCException.create("Could not connect to " + getRemoteServer() + ":" + getRemotePort());
				new BadState.FailedLoginState(this, ex);
				throw ex;
			}
			// Reached only when the server was reached, since both failures above throw.
			new ConnectedState(this);
		}
	}
}
