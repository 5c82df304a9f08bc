package unlimited.fc.client.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import fcserver.StandInServer;
import unlimited.core.session.FCClientSession;
import unlimited.core.util.RsyncUtils;

/***************************************************************************
 * FileTransfer's delta steps on a session to the stand-in server.
 **************************************************************************/
class FileTransferTest {

	@Test
	void aStoppedDeltaTransferMakesAndSendsNoDelta(@TempDir Path local) throws Exception {
		try (StandInServer server = StandInServer.start()) {
			FCClientSession session = new FCClientSession("127.0.0.1", server.port());
			session.open();
			session.command("USER " + StandInServer.USER);
			session.sendCommand("PASS " + StandInServer.PASSWORD);
			byte[] data = new byte[100000];
			new Random(3).nextBytes(data);
			Path file = Files.write(local.resolve("f.bin"), data);
			// signatures made beforehand: none are fetched from the server
			RsyncUtils.writeSignatures(file, local.resolve("f.bin.fcsigs"));
			List<Path> files = new ArrayList<>(List.of(file));
			FileTransfer transfer = new FileTransfer(session, files, 1, 1, 1, 0, false, false, false, false);

			transfer.cancelled = true;
			transfer.transferFile(file, "f.bin", false, 6, 0, "/");

			assertNull(transfer.deltaThread);
			try (Stream<Path> sent = Files.list(server.home())) {
				assertEquals(List.of(), sent.collect(Collectors.toList()));
			}
			session.quit();
		}
	}
}
