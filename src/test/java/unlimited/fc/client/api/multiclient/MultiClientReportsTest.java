/*
 * Tests what a two-client MultiClientManager, logged in over TCP to a StandInServer, does around
 * each transfer job: the report passed to a writer and written to a report file, folder times kept
 * both ways, moving sent files and pruning old ones, deleting sources, and the user's callback
 * handler reaching every pool client. startPool and stop build and tear down a fresh server and
 * pool for each test. Transfers go through the transfer helper, which waits for
 * PostTransferIdleState. Effects that can land after idle are checked with eventually. The last
 * tests cover the hook's status list and the no-op mechanism's settings.
 */
package unlimited.fc.client.api.multiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;
import unlimited.fc.client.api.FileCatalystClientCallbackHandler;
import unlimited.fc.client.api.PostTaskSentData;
import unlimited.fc.client.api.TransferMechanismData;
import unlimited.fc.client.api.multiclient.callback.CallbackHandlerWrapper;
import unlimited.fc.client.api.multiclient.noop.NoOpFileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;
import unlimited.fc.report.ReportData;
import unlimited.fc.report.ReportWriter;
import unlimited.fc.report.TransferReport;

/***************************************************************************
 * What a MultiClientManager does around the jobs of its pool of real
 * clients against the server stand-in: the report of each job, folder
 * times, the Sent folder, delete after transfer, the user's callbacks;
 * and the no-op mechanism's settings.
 **************************************************************************/
class MultiClientReportsTest {

	private StandInServer server;
	private MultiClientManager manager;

	/**
	 * JUnit's per-test temporary folder: every local file, the report folder and the Sent folder
	 * live below it, so no test sees another's files.
	 */
	@TempDir
	Path local;

	@BeforeEach
	void startPool() throws Exception {
		// A new server for each test, so its home folder starts empty and no earlier test's files
		// are on it.
		server = StandInServer.start();
		// Two clients in the pool; the callback test relies on this count when it expects exactly
		// the questions f0 and f1.
		manager = new MultiClientManager("127.0.0.1", server.port(), 2);
		manager.setMode(FCClientSession.MODE_TCP);
		manager.login(StandInServer.USER, StandInServer.PASSWORD);
		// start follows login, moving the logged-in machine on to ready and idle so uploads can be
		// queued.
		manager.start();
	}

	@AfterEach
	void stop() throws Exception {
		// The pool is finished before the server closes, so its clients disconnect from a server
		// that still answers.
		manager.finish();
		server.close();
	}

	private Path file(String name) throws IOException {
		Path file = local.resolve(name);
		Files.createDirectories(file.getParent());
		// The file's own name is its content, so a.txt holds 5 bytes, the figure the report test
		// expects in every job.
		return Files.writeString(file, name);
	}

	/** runs the transfer and waits until the manager is idle after it */
	private void transfer(Transfer transfer) throws Exception {
		// Registered before the transfer starts so a quick transfer that reaches
		// PostTransferIdleState first is still caught; a null from await means the state was not
		// reached within 20 seconds.
		StateSignal idle = new StateSignal(PostTransferIdleState.class);
		manager.registerStateSignal(idle);
		transfer.run();
		assertNotNull(idle.await(20, TimeUnit.SECONDS));
	}

	private interface Transfer {
		void run() throws Exception;
	}

	/** the last job may still be wrapping up (events, report) when the manager turns idle */
	private static void eventually(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 5 seconds, then asserts once more, so a condition that never
		// holds fails as a plain assertion.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void eachJobIsReportedToTheWriterAndTheReportFile() throws Exception {
		Path reports = Files.createDirectory(local.resolve("reports"));
		List<TransferReport> written = Collections.synchronizedList(new ArrayList<TransferReport>());
		// Jobs finish on pool threads, so each TransferReport handed to the writer goes into a
		// synchronized list.
		manager.setDataReportWriter(written::add);
		manager.setRunningIntegrationTest(true);
		ReportData report = new ReportData();
		// The report folder is taken from this system property while setReport builds the writer;
		// clearing it in finally keeps it from reaching later tests even if setReport throws.
		System.setProperty(ReportWriter.REPORT_DIR_PROPERTY, reports.toString());
		try {
			manager.setReport(report); // its writer, with its file in reports, is made now
		} finally {
			System.clearProperty(ReportWriter.REPORT_DIR_PROPERTY);
		}
		// Three files of one file each, so the pool makes three jobs and three reports.
		List<Path> files = List.of(file("a.txt"), file("b.txt"), file("c.txt"));
		transfer(() -> manager.upload(files));
		// Both the ReportData records and the lines of the report file must reach three, since the
		// last job's report can be written after the manager turns idle.
		eventually(() -> report.getRecords().size() == 3 && lines(reports).size() == 3);
		assertSame(report, manager.getReport());
		assertEquals(3, written.size());
		for (TransferReport job : written) {
			// Each report text starts with one file of 5 bytes and names one of the uploaded paths
			// followed by a closing bracket.
			assertTrue(job.toString().startsWith("upload complete, 1 of 1 files, 5 bytes"), job.toString());
			assertTrue(files.stream().anyMatch(f -> job.toString().contains(f + "]")), job.toString());
		}
		// The first line of the report file holds a tab-separated 1 before the upload status text.
		assertTrue(lines(reports).get(0).contains("\t1\tupload complete"), lines(reports).get(0));
	}

	/** the lines of the report file in the folder, none while there is no file */
	private static List<String> lines(Path folder) {
		// Only the first entry is read; the folder is expected to hold the single report file and
		// nothing else.
		try (var files = Files.list(folder)) {
			Path file = files.findFirst().orElse(null);
			return (file == null) ? List.of() : Files.readAllLines(file);
		} catch (IOException e) {
			// Rethrown unchecked so lines can be called inside the BooleanSupplier given to
			// eventually.
			throw new java.io.UncheckedIOException(e);
		}
	}

	@Test
	void foldersKeepTheirTimesUpAndDown() throws Exception {
		manager.setMaintainLastModified(true);
		file("d/sub/a.txt");
		file("d/b.txt");
		// A fixed millisecond time for sub, and one second later for d, so the two folders' times
		// differ and a swap between them would show.
		long time = 1100000000000L;
		Files.setLastModifiedTime(local.resolve("d/sub"), FileTime.fromMillis(time));
		Files.setLastModifiedTime(local.resolve("d"), FileTime.fromMillis(time + 1000));
		transfer(() -> manager.upload(local.resolve("d")));
		assertTrue(Files.exists(server.home().resolve("d/sub/a.txt")));
		// The times are checked after idle; writing the files into the server's folders changes
		// the folders' times, so the kept times must be set after the files are in place.
		assertEquals(time, Files.getLastModifiedTime(server.home().resolve("d/sub")).toMillis());
		assertEquals(time + 1000, Files.getLastModifiedTime(server.home().resolve("d")).toMillis());

		Path down = Files.createDirectory(local.resolve("down"));
		// The folder goes back down into down, arriving as down/d with the same tree.
		transfer(() -> manager.download("d", down.toString()));
		assertTrue(Files.exists(down.resolve("d/sub/a.txt")));
		assertEquals(time, Files.getLastModifiedTime(down.resolve("d/sub")).toMillis());
		assertEquals(time + 1000, Files.getLastModifiedTime(down.resolve("d")).toMillis());
	}

	@Test
	void uploadedFilesMoveToSentWhereOldFilesAreDeleted() throws Exception {
		Path old = file("Sent/old.txt");
		// Ten days old, beyond the 7 passed to PostTaskSentData below, so the test expects it to
		// be removed.
		Files.setLastModifiedTime(old, FileTime.fromMillis(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10)));
		// Sent is resolved in the files' local folder, which is where the assertions look for the
		// moved files.
		manager.setPostTaskSentData(new PostTaskSentData("Sent", true, 7));
		List<Path> files = List.of(file("a.txt"), file("b.txt"));
		transfer(() -> manager.upload(files));
		eventually(() -> Files.exists(local.resolve("Sent/a.txt")) && Files.exists(local.resolve("Sent/b.txt")));
		assertTrue(Files.exists(server.home().resolve("b.txt")));
		// The source is moved rather than copied: it no longer exists where it was written.
		assertFalse(Files.exists(local.resolve("b.txt")));
		assertFalse(Files.exists(old));
	}

	@Test
	void deleteAfterTransferRemovesTheFilesThenTheirFolders() throws Exception {
		manager.setDeleteAfterTransfer(true);
		manager.setTransferEmptyDirectories(true); // the pool's clients make the empty folder too
		file("d/sub/a.txt");
		file("d/b.txt");
		// This folder holds nothing, so it reaches the server only because empty folders are
		// transferred.
		Files.createDirectories(local.resolve("d/empty"));
		transfer(() -> manager.upload(local.resolve("d")));
		assertTrue(Files.exists(server.home().resolve("d/sub/a.txt")));
		assertTrue(Files.isDirectory(server.home().resolve("d/empty")));
		// The whole local tree, folders included, is gone once the last job has been cleaned up.
		eventually(() -> !Files.exists(local.resolve("d")));
	}

	@Test
	void theUsersCallbackHandlerServesEveryPoolClient() throws Exception {
		List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		List<Path> uploaded = Collections.synchronizedList(new ArrayList<Path>());
		// Answers resume with 0 and overwrite with 1 and records each overwrite question, so its
		// answers can be told apart from any default handler.
		manager.setCallbackHandler(new FileCatalystClientCallbackHandler() {
			@Override
			public void customPostFileUploadProcessing(Path file) {
				uploaded.add(file);
			}

			@Override
			public int confirmResume(String filename) {
				return 0;
			}

			@Override
			public int confirmOverwrite(String filename) {
				asked.add(filename);
				return 1;
			}
		});
		// Each pool client holds a CallbackHandlerWrapper, not the handler itself; a question
		// asked through it still reaches the user's handler, as the recorded names show.
		for (int i = 0; i < manager.getPoolSize(); i++) {
			FileCatalystClientCallbackHandler handler = manager.getReadOnlyClient(i).getCallbackHandler();
			assertTrue(handler instanceof CallbackHandlerWrapper);
			assertEquals(1, handler.confirmOverwrite("f" + i));
		}
		// One question per client, in client order 0 then 1.
		assertEquals(List.of("f0", "f1"), asked);

		// each file uploaded is handed to it
		List<Path> files = List.of(file("a.txt"), file("b.txt"), file("c.txt"));
		transfer(() -> manager.upload(files));
		eventually(() -> uploaded.size() == 3);
		// Compared as sets, since the pool's clients finish their jobs in any order.
		assertEquals(new HashSet<>(files), new HashSet<>(uploaded));
	}

	@Test
	void aFailStatusAfterTheUnattemptedJobsIsTheStatusKept() throws Exception {
		MultiClientTransferHook hook = manager.getTransferHook();
		// One hand-built upload job of a.txt to the root folder, never given to a client.
		UploadJob job = new UploadJob(List.of(file("a.txt")), "/", null, false, false);
		hook.addUnattemptedJobs(new Vector<TransferJob>(List.of(job)));
		hook.addFailStatus(job);
		Thread.sleep(200); // time for a zero status written late
		// After the sleep the hook holds one status, the 3 from addFailStatus, so a status the
		// unattempted job gets later does not replace or join it.
		assertEquals(List.of(3), hook.getTransferStatus());
	}

	@Test
	void theNoOpMechanismExportsNeutralSettingsAndTakesNone() throws Exception {
		NoOpFileTransferMechanism noOp = new NoOpFileTransferMechanism();
		// A rate of 5000 on the manager, exported both to a file and as Properties; the no-op
		// mechanism imports both yet keeps a target rate of 0.
		manager.setTargetRate(5000);
		Path managers = local.resolve("manager.properties");
		manager.exportFile(managers);
		noOp.importFile(managers);
		noOp.importProperties(manager.exportProperties());
		assertEquals(0, noOp.getTargetRate());

		Path noOps = local.resolve("noop.properties");
		// What the no-op mechanism exports reads back into TransferMechanismData as rate 0,
		// relative priority 5 and auto-unzip on.
		noOp.exportFile(noOps);
		TransferMechanismData data = new TransferMechanismData();
		TransferMechanismData.importFile(noOps, data);
		assertEquals(0, data.getTargetRate());
		assertEquals(5, data.getUserRelativePriority());
		assertTrue(data.isAutoUnzip());
		// Its Properties hold the rate as the string "0".
		assertEquals("0", noOp.exportProperties().getProperty("TargetRate"));
		// Its upload returns no hook.
		assertNull(noOp.upload(managers));
	}
}
