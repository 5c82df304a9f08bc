package unlimited.fc.report;

import com.google.common.base.Converter;

import unlimited.fc.client.api.TransferHook;

/***************************************************************************
 * The account of a transfer a client made, read from the transfer's hook
 * (so final once the transfer has ended): its direction, how it ended,
 * its files and bytes, its time, and the files transferred.
 **************************************************************************/
public class TransferReport {

	private final TransferHook hook;

	/** A report of no transfer. */
	public TransferReport() {
		this(null);
	}

	public TransferReport(TransferHook hook) {
		this.hook = hook;
	}

	/** The report on one line. */
	@Override
	public String toString() {
		// A report made without a hook, Adapters included, reads as "no transfer".
		if (null == hook) {
			return "no transfer";
		}
		// The checks run in this order, so a cancelled transfer reads as cancelled even when an
		// error is also set. Newlines in the error message become ';' to keep the report on one
		// line.
		String outcome = hook.isTransferCancelled() ? "cancelled" : hook.isTransferError() ? "failed: " + hook.getErrorMessage().replace('\n', ';')
				: hook.isTransferComplete() ? "complete" : "running";
		// Any direction code other than the two listed reads as "transfer".
		return (hook.getDirection() == 50 ? "upload " : hook.getDirection() == 51 ? "download " : "transfer ") + outcome + ", "
				+ hook.getFilesSoFar() + " of " + hook.getTotalFiles() + " files, " + hook.getBytesSoFarAllFiles() + " bytes in "
				+ hook.getTransferTime() + " ms: " + hook.getFilesTransferredLocal() + " -> " + hook.getFilesTransferredRemote();
	}

	/**
	 * A report as the pool's ReportData: a ReportData is itself, an Adapter
	 * the report it stands for, any other report starts a new ReportData.
	 */
	public static final Converter<TransferReport, ReportData> CONVERTER = new Converter<TransferReport, ReportData>() {
		@Override
		protected ReportData doForward(TransferReport report) {
			if (report instanceof Adapter) {
				// Unwraps to the report the Adapter stands for. Adapter.wrap never nests Adapters,
				// so this goes down one level.
				return convert(((Adapter) report).report);
			}
			// Any other report, including one with a hook, maps to a new empty ReportData; none of
			// its content is carried over.
			return report instanceof ReportData ? (ReportData) report : new ReportData();
		}

		@Override
		protected TransferReport doBackward(ReportData report) {
			// A ReportData already is a TransferReport, so the backward direction returns it
			// unchanged.
			return report;
		}
	};

	/***************************************************************************
	 * A client's own report standing for another one: each client of a
	 * pool gets one, so that none of them holds the pool's report itself.
	 **************************************************************************/
	public static class Adapter extends TransferReport {

		private final TransferReport report;

		private Adapter(TransferReport report) {
			this.report = report;
		}

		public static TransferReport wrap(TransferReport report) {
			// Passes null and existing Adapters through unchanged, so wrapping twice gives the
			// same result as wrapping once.
			return null == report || report instanceof Adapter ? report : new Adapter(report);
		}
	}
}
