package unlimited.fc.report;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import unlimited.core.util.tuple.ReportRecord;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * Keeps the report of a pool's transfers and writes it to a text file,
 * one line per record (when the job ended, its number of files, the
 * server's report). Records are added to the current report (a new one if
 * there is none) and wait until flush() writes them; close() writes what
 * waits and ends the report. The file is made in the folder named by the
 * system property unlimited.fc.report.dir, else in the temp folder.
 **************************************************************************/
public class ReportWriter {

	public static final String REPORT_DIR_PROPERTY = "unlimited.fc.report.dir";

	/**
	 * Shared by every writer in the process, so two writers created in the same millisecond still
	 * get different file names.
	 */
	private static final AtomicInteger fileCount = new AtomicInteger();

	private final Path file;
	private ReportData report;
	private final List<ReportRecord> pending = new ArrayList<ReportRecord>();

	private ReportWriter(Path file) {
		this.file = file;
	}

	public static ReportWriter create() throws ReportException {
		Path folder = Paths.get(System.getProperty(REPORT_DIR_PROPERTY, System.getProperty("java.io.tmpdir")));
		try {
			Files.createDirectories(folder);
		} catch (IOException e) {
			throw new ReportException("Cannot make the report folder " + folder, e);
		}
		return new ReportWriter(folder.resolve("transfer-report-" + System.currentTimeMillis() + "-" + fileCount.incrementAndGet() + ".txt"));
	}

	public synchronized void addRecord(ReportRecord record) {
		// The first record after construction or after close() starts a new report.
		if (null == report) {
			report = new ReportData();
		}
		report.add(record);
		// Each record is kept twice: in the report for readers, and in pending until a flush
		// writes it.
		pending.add(record);
	}

	public synchronized ReportData getReport() {
		return report;
	}

	public synchronized void setReport(ReportData report) {
		this.report = report;
	}

	/** True when records wait to be written. */
	public synchronized boolean isFlushReady() {
		return !pending.isEmpty();
	}

	/** Writes the records that wait to the end of the file. */
	public synchronized void flush() {
		List<String> lines = new ArrayList<String>();
		for (ReportRecord record : pending) {
			// One tab-separated line per record: the end time as an ISO-8601 instant, the number
			// of files, then the server's report.
			lines.add(Instant.ofEpochMilli(record.getTime()) + "\t" + record.getSize() + "\t" + record.getReport());
		}
		try {
			// CREATE with APPEND makes the file on the first flush and adds to its end after that.
			Files.write(file, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			// Cleared only after the write succeeds; after an IOException the records stay pending
			// and the next flush writes them again.
			pending.clear();
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}

	/** Writes what waits and ends the current report. */
	public synchronized void close() {
		flush();
		// Records that a failed flush left behind stay pending and go out with a later flush.
		report = null;
	}
}
