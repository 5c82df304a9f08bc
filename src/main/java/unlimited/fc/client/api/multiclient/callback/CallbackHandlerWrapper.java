package unlimited.fc.client.api.multiclient.callback;

import java.nio.file.Path;

import unlimited.fc.client.api.FileCatalystClientCallbackHandler;

/***************************************************************************
 * The user's callback handler as the clients of a pool share it: they ask
 * it one at a time, so it never answers two clients at once.
 **************************************************************************/
public class CallbackHandlerWrapper implements FileCatalystClientCallbackHandler {

	/**
	 * All three calls lock on this wrapper. While one client waits for an answer, any other client
	 * asking holds until it returns. The wrapped handler is never entered by two threads through
	 * this wrapper.
	 */
	private final FileCatalystClientCallbackHandler handler;

	public CallbackHandlerWrapper(FileCatalystClientCallbackHandler handler) {
		this.handler = handler;
	}

	@Override
	public synchronized void customPostFileUploadProcessing(Path file) {
		handler.customPostFileUploadProcessing(file);
	}

	@Override
	public synchronized int confirmResume(String filename) {
		// Passes the handler's answer through unchanged.
		return handler.confirmResume(filename);
	}

	@Override
	public synchronized int confirmOverwrite(String filename) {
		return handler.confirmOverwrite(filename);
	}
}
