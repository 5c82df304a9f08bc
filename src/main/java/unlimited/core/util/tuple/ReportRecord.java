package unlimited.core.util.tuple;

import unlimited.fc.report.TransferReport;

/***************************************************************************
 * One line of a pool's report: the server's report of a job, the number
 * of files in the job, and when the job ended.
 **************************************************************************/
public class ReportRecord {

	private final TransferReport report;
	/**
	 * A count of files in the job, not of bytes.
	 */
	private final int size;
	private final long time;

	private ReportRecord(TransferReport report, int size, long time) {
		this.report = report;
		this.size = size;
		this.time = time;
	}

	public static ReportRecord create(TransferReport report, int size) {
		// Stamped with the wall-clock time at creation, so the record must be made when the job
		// ends.
		return new ReportRecord(report, size, System.currentTimeMillis());
	}

	public TransferReport getReport() {
		return report;
	}

	public int getSize() {
		return size;
	}

	public long getTime() {
		return time;
	}
}
