package unlimited.fc.client.transfer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;
import unlimited.core.util.RsyncUtils;
import unlimited.fc.client.api.TransferMechanismData;
import unlimited.fc.client.transfer.cache.CachedWork;

/***************************************************************************
 * FileTransfer's delta steps on a session to the stand-in server.
 **************************************************************************/
class FileTransferTest {

	/**
	 * With cancelled set before transferFile, no delta thread is created and nothing reaches the
	 * server's home folder, even though the file's signatures already exist locally.
	 */
	@Test
	void aStoppedDeltaTransferMakesAndSendsNoDelta(@TempDir Path local) throws Exception {
		try (StandInServer server = StandInServer.start()) {
			FCClientSession session = logIn(server);
			byte[] data = new byte[100000];
			// The seed is fixed, so every run writes the same 100000 bytes.
			new Random(3).nextBytes(data);
			Path file = Files.write(local.resolve("f.bin"), data);
			// signatures made beforehand: none are fetched from the server
			RsyncUtils.writeSignatures(file, local.resolve("f.bin.fcsigs"));
			List<Path> files = new ArrayList<>(List.of(file));
			FileTransfer transfer = new FileTransfer(session, files, 1, 1, 1, 0, false, false, false, false);

			// The field is set before the call, so transferFile sees the cancellation from its
			// first step.
			transfer.cancelled = true;
			transfer.transferFile(file, "f.bin", false, 6, 0, "/");

			assertNull(transfer.deltaThread);
			try (Stream<Path> sent = Files.list(server.home())) {
				assertEquals(List.of(), sent.collect(Collectors.toList()));
			}
			session.quit();
		}
	}

	/**
	 * Opens a control connection to the server's port and logs in with its USER and PASSWORD;
	 * callers quit the session themselves before the server closes.
	 */
	private static FCClientSession logIn(StandInServer server) throws Exception {
		FCClientSession session = new FCClientSession("127.0.0.1", server.port());
		session.open();
		session.command("USER " + StandInServer.USER);
		session.sendCommand("PASS " + StandInServer.PASSWORD);
		return session;
	}

	/** A delta that cannot be made fails the file, also in progressive mode (which waited for it without end). */
	@Test
	@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void aDeltaThatCannotBeMadeFailsTheFile(@TempDir Path local) throws Exception {
		try (StandInServer server = StandInServer.start()) {
			FCClientSession session = logIn(server);
			byte[] data = new byte[100000];
			new Random(3).nextBytes(data);
			// Only the server holds f.bin, and the local path below is never written, so building
			// deltas from it fails.
			Files.write(server.home().resolve("f.bin"), data);
			Path gone = local.resolve("f.bin"); // the local file is gone when its deltas are made
			TransferMechanismData progressive = new TransferMechanismData();
			progressive.setProgressiveTransfers(true);
			// The same failure is checked first without and then with progressive transfers
			// configured, each time on a new FileTransfer that shares the one session.
			for (boolean partial : new boolean[] { false, true }) {
				FileTransfer transfer = new FileTransfer(session, new ArrayList<>(List.of(gone)), 1, 1, 1, 0, false, false, false, false);
				if (partial)
					transfer.configure(progressive);
				IOException e = assertThrows(IOException.class, () -> transfer.transferFile(gone, "f.bin", false, 6, 0, "/"));
				// The IOException wraps the NoSuchFileException raised for the missing local file.
				assertInstanceOf(NoSuchFileException.class, e.getCause());
			}
			// After both failures the server's copy still holds the original bytes.
			assertArrayEquals(data, Files.readAllBytes(server.home().resolve("f.bin")));
			session.quit();
		}
	}

	/** In directory mode with local deletion, the files queued for deletion go before their folders. */
	@Test
	void queuedFilesGoBeforeTheirFolders(@TempDir Path local) throws Exception {
		try (StandInServer server = StandInServer.start()) {
			FCClientSession session = logIn(server);
			Path dir = Files.createDirectories(local.resolve("dir"));
			Path known = Files.write(dir.resolve("known.txt"), new byte[10]);
			CachedWork cache = new CachedWork(); // known unchanged: not sent, so not moved to the sent folder
			cache.add(known, Files.getLastModifiedTime(known).toMillis(), 10);
			FileTransfer transfer = new FileTransfer(session, new ArrayList<>(List.of(dir)), 1, 1, 1, 0, false, false, false,
					false, true, cache, local.toString());
			// Sent files are moved into local/Sent, and keepLocalFiles false lets queued files be
			// deleted locally.
			transfer.setDestinationDir(true, local.resolve("Sent").toString());
			transfer.keepLocalFiles = false;
			transfer.queueForDeletion(known);
			transfer.doTransfer();
			assertFalse(transfer.isTransferError(), transfer.getErrorMessage());
			// dir can only be gone once known.txt, which was queued for deletion and never sent,
			// has been removed from it first.
			assertFalse(Files.exists(dir));
			session.quit();
		}
	}
}
