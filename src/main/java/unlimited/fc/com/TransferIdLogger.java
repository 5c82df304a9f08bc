package unlimited.fc.com;

import java.util.logging.Level;

import unlimited.core.util.logging.ClientLogger;
import unlimited.fc.client.api.multiclient.TransferIDCallback;

/***************************************************************************
 * The logger of one client of a pool: each line is marked with the
 * client's id, and with the file it is transferring when there is one,
 * then passed on to the pool's logger.
 **************************************************************************/
public class TransferIdLogger extends ClientLogger {

	private final Integer transferId;
	private final ClientLogger delegate;
	private final TransferIDCallback callback;

	public TransferIdLogger(Integer transferId, ClientLogger delegate, TransferIDCallback callback) {
		this.transferId = transferId;
		this.delegate = delegate;
		this.callback = callback;
	}

	@Override
	protected void publish(Level level, String message, Throwable error) {
		// The callback is optional. Without it, or with no current file, the brackets are left
		// out.
		String file = callback == null ? null : callback.getCurrentFilename();
		// For client 3 sending "a.txt" this gives "Client 3 [a.txt]: started".
		String line = "Client " + transferId + (file == null ? "" : " [" + file + "]") + ": " + message;
		// With an error, the delegate's log(String, Throwable) is called in place of log(Level,
		// String).
		if (error == null) {
			delegate.log(level, line);
		} else {
			delegate.log(line, error);
		}
	}
}
