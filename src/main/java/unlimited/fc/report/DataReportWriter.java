package unlimited.fc.report;

/***************************************************************************
 * Where a MultiClientManager hands the server's report of each job that
 * ends; supplied by the user of the manager.
 **************************************************************************/
public interface DataReportWriter {

	/**
	 * A report that cannot be written is signalled by throwing ReportException.
	 */
	public void write(TransferReport report) throws ReportException;
}
