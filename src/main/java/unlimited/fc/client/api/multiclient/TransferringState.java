package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * Jobs are queued or being transferred. The target rate is split over the
 * clients that are transferring; a cancel goes through the cancelling
 * states; when the queue and the workers are done the transfer is
 * complete and the manager idle again.
 **************************************************************************/
public class TransferringState extends ReadyState {

	// made on first use, and without initializers: the state is current, and
	// the rate updater may use it, before its own fields are set
	private MultiClientTransferringBandwidthManager bandwidthManager;
	private RateDistributer rateDistributer;

	protected TransferringState(ReadyState previous) {
		super(previous);
	}

	@Override
	public void getHandledBy(StateHandler handler) {
		handler.handleTransferringState(this);
	}

	@Override
	public String getHumanReadableName() {
		return "TransferringState";
	}

	@Override
	public boolean isIdle() {
		// Idle is false even while nothing is queued, until the transfer is complete.
		return false;
	}

	/** already transferring */
	@Override
	protected void jobPushed(TransferJob job) {
	}

	@Override
	protected void setTargetRate(int rate, BandwidthDistributionMode bandwidthDistributionMode) {
		// Made on first use, so it also works before the rate updater has touched this state.
		getBandwidthManager().setTargetRate(rate, bandwidthDistributionMode);
	}

	/**
	 * the share of a client as last distributed, the pool's share before
	 */
	@Override
	protected int getTargetRateSlice() {
		int slice = getRateDistributer().getRateSlice();
		// The share is 0 until the rate is first split. Until then, a job gets the pool's share.
		return slice > 0 ? slice : super.getTargetRateSlice();
	}

	@Override
	protected void setCancelled() {
		// A cancel always goes through the cancelling transition, which ends the transfer.
		new CancellingState.Transition(this).setCancelled();
	}

	/**
	 * No client is transferring and the queue was empty; a job that a worker
	 * has taken but not yet started is still to come, and ends the transfer
	 * when it is done. So does a job pushed since: the worker that ended a
	 * job looks at the queue before it gets the state, which an upload or
	 * download call holds while it pushes.
	 */
	@Override
	protected void transferComplete(FileTransferMechanism mechanism) {
		// Only when nothing is queued and no job is held. Otherwise the last job to finish calls
		// this again.
		if (!parent.workRemaining() && parent.getActiveJobs().isEmpty()) {
			// Built in this order, the manager passes through the complete state, which tells the
			// server, before it settles idle.
			new PostTransferIdleState(new TransferCompleteState(this));
		}
	}

	/**
	 * Synchronized so that the rate updater and the workers get the same distributer.
	 */
	protected synchronized RateDistributer getRateDistributer() {
		if (rateDistributer == null) {
			rateDistributer = new RateDistributer();
		}
		return rateDistributer;
	}

	private synchronized MultiClientTransferringBandwidthManager getBandwidthManager() {
		if (bandwidthManager == null) {
			bandwidthManager = new MultiClientTransferringBandwidthManager(this);
		}
		return bandwidthManager;
	}

	/***************************************************************************
	 * Keeps the share of the target rate that each transferring client got
	 * when the rate was last split: idle clients keep the minimum, the rest
	 * is divided over the others. Before any client transfers there is no
	 * share (0): a job that starts then gets the pool's share.
	 **************************************************************************/
	public static class RateDistributer {

		/**
		 * Written by the rate updater, read by workers when they start a job.
		 */
		private volatile int rateSlice;

		public void distribute(int totalBandwidth, int totalClientCount, int idleClientCount) {
			int minimum = MultiClientTransferringBandwidthManager.MINIMUM_BANDWIDTH;
			// More idle than total clients also gives no busy clients, and a share of 0 rather
			// than a division by zero.
			int busyClients = totalClientCount - idleClientCount;
			// Integer division rounds down: 1000 over 3 busy and 0 idle clients gives 333 each,
			// and 1 is left unused. When the idle minimums use up the total, each busy client
			// still gets MINIMUM_BANDWIDTH, so the sum goes over the total.
			rateSlice = busyClients <= 0 ? 0 : Math.max(minimum, (totalBandwidth - idleClientCount * minimum) / busyClients);
		}

		public int getRateSlice() {
			return rateSlice;
		}
	}

	/***************************************************************************
	 * "Waiting for work": transferring with nothing left in the queue.
	 **************************************************************************/
	public static class TransferringWithNoPendingWorkState extends TransferringState {

		/**
		 * Still transferring, so status and rate handling stay those of TransferringState.
		 */
		protected TransferringWithNoPendingWorkState(ReadyState previous) {
			super(previous);
		}

		@Override
		public void getHandledBy(StateHandler handler) {
			handler.handleTransferringWithNoPendingWorkState(this);
		}

		@Override
		public String getHumanReadableName() {
			return "TransferringState.TransferringWithNoPendingWorkState";
		}
	}
}
