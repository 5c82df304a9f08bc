package unlimited.fc.client.api.multiclient.listener;

import java.beans.PropertyChangeEvent;

import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.MultiClientState;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * Something that happened in a MultiClientManager: a change of its state,
 * or a step of a transfer job through its queue and pool. Its source is
 * the manager; a listener receives it through handleXxx methods of
 * MultiClientListenerAdapter.
 **************************************************************************/
public abstract class MultiClientEvent extends PropertyChangeEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * The manager becomes the event source. EventObject rejects a null source with
	 * IllegalArgumentException, and keeps the source transient, so a deserialized event has none.
	 */
	protected MultiClientEvent(MultiClientManager manager, String name, Object oldValue, Object newValue) {
		super(manager, name, oldValue, newValue);
	}

	/** Passes the event to the listener's method for its kind. */
	public abstract void getHandledBy(MultiClientListenerAdapter listener);

	/** The kind of the event and its values; the manager itself is left out. */
	@Override
	public String toString() {
		// Shows only the old and new values, so printing or logging an event never prints the
		// whole manager.
		return getClass().getSimpleName() + "[" + getOldValue() + " -> " + getNewValue() + "]";
	}

	/***************************************************************************
	 * The manager moved from one state to another.
	 **************************************************************************/
	public static class StateMachineEvent extends MultiClientEvent {

		private static final long serialVersionUID = 1L;

		/**
		 * If a state equals itself and the event is fired through PropertyChangeSupport, it is not
		 * delivered, because equal non-null old and new values are dropped there.
		 */
		public StateMachineEvent(MultiClientManager manager, MultiClientState oldState, MultiClientState newState) {
			super(manager, "state", oldState, newState);
		}

		@Override
		public MultiClientState getOldValue() {
			// The cast cannot fail: the constructor accepts only MultiClientState values.
			return (MultiClientState) super.getOldValue();
		}

		@Override
		public MultiClientState getNewValue() {
			return (MultiClientState) super.getNewValue();
		}

		@Override
		public void getHandledBy(MultiClientListenerAdapter listener) {
			listener.handleStateMachineEvent(this);
		}
	}

	/***************************************************************************
	 * A step of one transfer job; its new value is the job, and its hook
	 * (a snapshot, or null) the transfer that ran it.
	 **************************************************************************/
	public static abstract class TransferJobEvent extends MultiClientEvent {

		private static final long serialVersionUID = 1L;

		/**
		 * Transient, so a serialized event comes back with a null hook, like the events built
		 * without one.
		 */
		private final transient TransferHook hook;

		protected TransferJobEvent(MultiClientManager manager, String name, TransferJob job, TransferHook hook) {
			// The old value is always null. Through PropertyChangeSupport, a job event is
			// therefore never dropped as a non-change.
			super(manager, name, null, job);
			this.hook = hook;
		}

		@Override
		public TransferJob getNewValue() {
			return (TransferJob) super.getNewValue();
		}

		public TransferHook getHook() {
			return hook;
		}

		/** The job entered the queue. */
		public static class TransferJobAddedToJobQueueEvent extends TransferJobEvent {

			private static final long serialVersionUID = 1L;

			public TransferJobAddedToJobQueueEvent(MultiClientManager manager, TransferJob job) {
				// The job has not run yet, so there is no hook.
				super(manager, "jobAddedToQueue", job, null);
			}

			/** The number of files of the job. */
			public int getSizeOfJob() {
				// Throws NullPointerException if the event was built with a null job.
				return getNewValue().size();
			}

			@Override
			public void getHandledBy(MultiClientListenerAdapter listener) {
				listener.handleJobAddedToQueueEvent(this);
			}
		}

		/** The queue had no room for the job. */
		public static class TransferJobTransferRejectionEvent extends TransferJobEvent {

			private static final long serialVersionUID = 1L;

			public TransferJobTransferRejectionEvent(MultiClientManager manager, TransferJob job) {
				// Rejected before any client took it, so there is no hook.
				super(manager, "jobRejected", job, null);
			}

			@Override
			public void getHandledBy(MultiClientListenerAdapter listener) {
				listener.handleJobTransferRejectionEvent(this);
			}
		}

		/** A client of the pool started the job. */
		public static class TransferJobTransferringEvent extends TransferJobEvent {

			private static final long serialVersionUID = 1L;

			public TransferJobTransferringEvent(MultiClientManager manager, TransferJob job, TransferHook hook) {
				super(manager, "jobTransferring", job, hook);
			}

			@Override
			public void getHandledBy(MultiClientListenerAdapter listener) {
				listener.handleJobTransferringEvent(this);
			}
		}

		/** The job failed for good, or was cancelled. */
		public static class TransferJobTransferFailureEvent extends TransferJobEvent {

			private static final long serialVersionUID = 1L;

			public TransferJobTransferFailureEvent(MultiClientManager manager, TransferJob job, TransferHook hook) {
				super(manager, "jobFailed", job, hook);
			}

			@Override
			public void getHandledBy(MultiClientListenerAdapter listener) {
				// This kind reaches handleFileTransferFailureEvent, not a handleJob method.
				listener.handleFileTransferFailureEvent(this);
			}
		}

		/** The job was transferred. */
		public static class TransferJobTransferSuccessEvent extends TransferJobEvent {

			private static final long serialVersionUID = 1L;

			public TransferJobTransferSuccessEvent(MultiClientManager manager, TransferJob job, TransferHook hook) {
				super(manager, "jobSucceeded", job, hook);
			}

			@Override
			public void getHandledBy(MultiClientListenerAdapter listener) {
				listener.handleJobTransferSuccessEvent(this);
			}
		}

		/** The job went back into the queue to be tried again. */
		public static class TransferJobReturnedEvent extends TransferJobEvent {

			private static final long serialVersionUID = 1L;

			public TransferJobReturnedEvent(MultiClientManager manager, TransferJob job, TransferHook hook) {
				super(manager, "jobReturned", job, hook);
			}

			@Override
			public void getHandledBy(MultiClientListenerAdapter listener) {
				listener.handleJobReturnedEvent(this);
			}
		}
	}
}
