package unlimited.fc.client.api.multiclient.listener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.logging.Level;

import unlimited.core.util.logging.ClientLogger;
import unlimited.fc.client.api.multiclient.MultiClientManager;

/***************************************************************************
 * A listener of a MultiClientManager: each event reaches the handleXxx
 * method of its kind, which does nothing until a subclass overrides it.
 **************************************************************************/
public class MultiClientListenerAdapter implements PropertyChangeListener {

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// The base adapter ignores every other PropertyChangeEvent; only MultiClientEvents are
		// dispatched to a handler.
		if (event instanceof MultiClientEvent) {
			((MultiClientEvent) event).getHandledBy(this);
		}
	}

	public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
	}

	public void handleJobAddedToQueueEvent(MultiClientEvent.TransferJobEvent.TransferJobAddedToJobQueueEvent event) {
	}

	public void handleJobTransferRejectionEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferRejectionEvent event) {
	}

	public void handleJobTransferringEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferringEvent event) {
	}

	public void handleFileTransferFailureEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent event) {
	}

	public void handleJobTransferSuccessEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent event) {
	}

	public void handleJobReturnedEvent(MultiClientEvent.TransferJobEvent.TransferJobReturnedEvent event) {
	}

	/** A listener that prints every event of the manager to System.out. */
	public static MultiClientListenerAdapter getPrinter() {
		return new MultiClientListenerAdapter() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				// Overriding propertyChange bypasses the dispatch, so no handleXxx method runs.
				// Every event is printed, of any type.
				System.out.println(event);
			}
		};
	}

	/***************************************************************************
	 * Writes every event of the manager to the manager's logger, at FINE.
	 **************************************************************************/
	public static class LoggerListener extends MultiClientListenerAdapter {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// Assumes the source is a MultiClientManager. An event from any other source throws
			// ClassCastException here.
			ClientLogger logger = ((MultiClientManager) event.getSource()).getLogger();
			// With no logger on the manager, the event is dropped silently.
			if (null != logger) {
				logger.log(Level.FINE, String.valueOf(event));
			}
		}
	}
}
