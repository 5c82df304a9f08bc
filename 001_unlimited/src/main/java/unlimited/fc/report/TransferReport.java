package unlimited.fc.report;

import com.google.common.base.Converter;

/***************************************************************************
 * The server's account of the transfers a client made.
 **************************************************************************/
public class TransferReport {

	/**
	 * A report as the pool's ReportData: a ReportData is itself, an Adapter
	 * the report it stands for, any other report starts a new ReportData.
	 */
	public static final Converter<TransferReport, ReportData> CONVERTER = new Converter<TransferReport, ReportData>() {
		@Override
		protected ReportData doForward(TransferReport report) {
			if (report instanceof Adapter) {
				return convert(((Adapter) report).report);
			}
			return report instanceof ReportData ? (ReportData) report : new ReportData();
		}

		@Override
		protected TransferReport doBackward(ReportData report) {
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
			return null == report || report instanceof Adapter ? report : new Adapter(report);
		}
	}
}
