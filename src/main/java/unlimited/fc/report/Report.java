package unlimited.fc.report;

import java.util.List;

import unlimited.core.util.tuple.ReportRecord;

/***************************************************************************
 * The report of a pool's transfers: one record per job that ended.
 **************************************************************************/
public interface Report {

	/**
	 * ReportData returns a copy, so changing the list leaves the report as it is.
	 */
	public List<ReportRecord> getRecords();
}
