package unlimited.core.session;

import java.util.Observable;
import java.util.logging.Logger;

import unlimited.fc.client.api.UDPTransferMetricsContainer;

/***************************************************************************
 * Receiving tasks: the base class of a task that receives a file (the
 * UDPReceiver).
 **************************************************************************/
public final class Tasks {

	private Tasks() {
	}

	/**
	 * A task that receives a file; run() runs it on the calling thread, and
	 * observers are told when it ends.
	 */
	public abstract static class ObservableTask extends Observable implements Runnable {

		/**
		 * One logger named after Tasks serves every task; the messages carry the subclass name.
		 */
		private static final Logger logger = Logger.getLogger(Tasks.class.getName());

		/**
		 * Each task gets a metrics container of its own.
		 */
		protected UDPTransferMetricsContainer metrics = new UDPTransferMetricsContainer();

		/** true when the bandwidth override is set here and the sender's is ignored */
		protected boolean bandwidthOverrideLocked;

		@Override
		public void run() {
			// run() only delegates, so a task can be handed to a Thread or an executor.
			runTask();
		}

		/** Runs the whole task on the calling thread. */
		public abstract void runTask();

		public abstract void setAborted(boolean aborted);

		public abstract boolean isAbortedAtEnd();

		public abstract boolean isFailedAtEnd();

		/** @return true when the task ended with all of the file received */
		public abstract boolean getPendingCompleteAtEnd();

		public abstract void setPendingComplete(boolean pendingComplete);

		public abstract long getFileSize();

		public abstract long getCompletedBytes();

		public abstract long getTotalBytesReceived();

		/** @return progress, 0..100 */
		public abstract int getPercentComplete();

		/** @return kbit/s */
		public abstract int getReceiveSpeed();

		/** @return kbit/s */
		public abstract int getWriteSpeed();

		/** @return kbit/s */
		public abstract int getBlockRate();

		/** @return kbit/s */
		public abstract int getAverageBlockRate();

		/** @return ms since the task started */
		public abstract long getElapsedTime();

		/** @return share of the packets that were reported missing, in percent */
		public abstract double getLossPercent();

		/** Interrupts the threads of the task. */
		public abstract void interruptThreads();

		/** Called as receiving starts. */
		protected void onStart() {
			// Logged at FINE, so it shows only when that level is on.
			logger.fine(getClass().getSimpleName() + ": task started");
		}

		/** Called when the task ends. */
		protected void onFinish() {
			// This logs on every call.
			logger.fine(getClass().getSimpleName() + ": task finished");
		}

	}

}
