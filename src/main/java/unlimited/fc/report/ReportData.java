package unlimited.fc.report;

import java.util.ArrayList;
import java.util.List;

import unlimited.core.util.tuple.ReportRecord;

/***************************************************************************
 * The report a MultiClientManager keeps of its pool's transfers: the
 * records of the jobs that ended, in order.
 **************************************************************************/
public class ReportData extends TransferReport implements Report {

	private final List<ReportRecord> records = new ArrayList<ReportRecord>();

	public synchronized void add(ReportRecord record) {
		records.add(record);
	}

	@Override
	public synchronized List<ReportRecord> getRecords() {
		// The copy is taken under the lock, so callers can iterate it while add runs on other
		// threads.
		return new ArrayList<ReportRecord>(records);
	}
}
