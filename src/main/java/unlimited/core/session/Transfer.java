package unlimited.core.session;

import java.util.Observable;
import java.util.logging.Logger;

import unlimited.fc.client.api.UDPTransferMetricsContainer;

/***************************************************************************
 * Sending transfers: the rate modes and the base class of a transfer that
 * sends a file (the UDPTransmitter).
 **************************************************************************/
public final class Transfer {

	private Transfer() {
	}

	/** How a transfer's rate is limited. */
	public enum RateMode {
		/** the rate is held under a maximum rate */
		LIMIT_MAXRATE
	}

	/**
	 * A transfer that sends a file; run() executes it on the calling thread.
	 * Observers are told of its progress.
	 */
	public abstract static class Base extends Observable implements Runnable {

		/**
		 * One logger named after Transfer serves every transfer; the messages carry the subclass
		 * name.
		 */
		private static final Logger logger = Logger.getLogger(Transfer.class.getName());

		/**
		 * Each transfer gets a metrics container of its own.
		 */
		protected UDPTransferMetricsContainer metrics = new UDPTransferMetricsContainer();

		/** true when the bandwidth override was set here, not by the server */
		protected boolean localBandwidthOverride;

		/**
		 * This flag makes the end be logged once. A call to onTransferEnd() without
		 * onTransferStart() does nothing.
		 */
		private volatile boolean inProgress;

		@Override
		public void run() {
			// run() only delegates, so a transfer can be handed to a Thread or an executor.
			execute();
		}

		/** Runs the whole transfer on the calling thread. */
		public abstract void execute();

		protected abstract boolean isCancelled();

		public abstract void cancel(boolean force);

		public abstract boolean isComplete();

		public abstract void setComplete(boolean complete);

		public abstract boolean hasError();

		/** @return progress, 0..100 */
		public abstract int getProgress();

		public abstract long getFileLength();

		public abstract long getBytesTransferred();

		public abstract long getTotalSent();

		/** @return ms since the transfer started */
		public abstract long getTotalRunTime();

		/** @return share of the sent packets reported missing, in percent */
		public abstract double getAckPercent();

		/** @return kbit/s since the start */
		public abstract int getCopyRate();

		/** @return kbit/s */
		public abstract int getByteRate();

		/** @return kbit/s */
		public abstract int getCurrentByteRate();

		/** Stops the helper threads of the transfer. */
		public abstract void releaseThreads();

		/** Called as sending starts. */
		protected void onTransferStart() {
			inProgress = true;
			logger.fine(getClass().getSimpleName() + ": transfer started");
		}

		/** Called when sending ends; a second call does nothing. */
		protected void onTransferEnd() {
			if (inProgress) {
				inProgress = false;
				logger.fine(getClass().getSimpleName() + ": transfer ended");
			}
		}

	}

}
