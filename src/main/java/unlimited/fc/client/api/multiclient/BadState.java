package unlimited.fc.client.api.multiclient;

import unlimited.core.util.ExceptionMessages;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * Something went wrong that the manager cannot go on from: every call
 * fails with a StateMachineException, which prints the cause with its own
 * stack trace.
 **************************************************************************/
public class BadState extends MultiClientState {

	/**
	 * The cause is kept by MultiClientState and may be null.
	 */
	protected BadState(MultiClientState previous, Throwable cause) {
		super(previous, cause);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleBadState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "BadState" + describeCause();
	}

	protected String describeCause() {
		// With no cause the name stands alone, e.g. "BadState"; with a cause, ": " and its message
		// follow.
		return cause == null ? "" : ": " + ExceptionMessages.getMessage(cause);
	}

	@Override
	public boolean isBadState() {
		// True for every subclass too, FailedLoginState and FailedTransferState included.
		return true;
	}

	public Throwable cause() {
		return cause;
	}

	/**
	 * The state that the manager takes instead of this one; it is called
	 * while this state is being constructed, so it may use only what
	 * MultiClientState holds.
	 */
	MultiClientState handleBadState() {
		// Returning itself keeps the manager in this state; a subclass may return another.
		return this;
	}

	/***************************************************************************
	 * The login was refused or could not be made.
	 **************************************************************************/
	public static class FailedLoginState extends BadState {

		public FailedLoginState(MultiClientState previous, Throwable cause) {
			super(previous, cause);
		}

		@Override
		public String getHumanReadableName() {
			return "BadState.FailedLoginState" + describeCause();
		}
	}

	/***************************************************************************
	 * The transfer failed because no client of the pool can transfer any
	 * more. The transfers still running end and report as usual.
	 **************************************************************************/
	public static class FailedTransferState extends BadState {

		public FailedTransferState(MultiClientState previous, Throwable cause) {
			super(previous, cause);
		}

		@Override
		public String getHumanReadableName() {
			return "BadState.FailedTransferState" + describeCause();
		}

		@Override
		protected void handleFailedTransfer(TransferHook hook, FileTransferMechanism mechanism, TransferJob job) {
			// A failed transfer is completed as it stands rather than handled further, since no
			// client is left to take the job.
			parent.completeTransfer(hook, mechanism, job);
		}

		/**
		 * Left empty, like the overrides below, so that a failure, completion, cleanup or new job
		 * in this state sets off none of the base class's reactions.
		 */
		@Override
		protected void transferFailed(TransferJob job) {
		}

		@Override
		protected void transferComplete(FileTransferMechanism mechanism) {
		}

		@Override
		protected void cleanupClientIfNeeded(FileTransferMechanism mechanism) {
		}

		@Override
		protected void jobPushed(TransferJob newJob) {
		}
	}
}
