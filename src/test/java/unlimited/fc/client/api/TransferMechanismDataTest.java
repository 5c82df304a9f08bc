/*
 * Checks that TransferMechanismData, the holder of a client's settings, survives saving to and
 * loading from properties files, copying between holders with synch, missing keys, and files that
 * cannot be read or written. customised sets a non-default value of each kind, including a long
 * past the int range, an int array and nested filter and post-task objects, so a lost field shows
 * up in the comparisons.
 */
package unlimited.fc.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Properties;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.files.filter.modes.FilterModes;

class TransferMechanismDataTest {

	@TempDir
	Path dir;

	/** A client's settings with a value off the default of every kind. */
	private static TransferMechanismData customised() {
		TransferMechanismData data = new TransferMechanismData();
		data.setAutoResume(true);
		data.setAutoUnzip(false);
		data.setBlockSize(65536);
		data.setTargetRate(5000);
		data.setWaitRetry(12345L);
		data.setZipFileSizeLimit(5_000_000_000L); // past the int range
		data.setRemoteServer("files.example.org");
		data.setPassword("s3cret");
		data.setClientName("hot folder");
		data.setIncomingDataPorts(new int[] { 8000, 8001, 8002 });
		data.setCompLevel(9);
		data.setCompStrategy(Deflater.HUFFMAN_ONLY);
		FileCatalystFileFilter<?> filter = new FileCatalystFileFilter<>();
		filter.setFileFilterMode(FilterModes.FILTER_MODE_EXCLUDE);
		filter.setFilterString("*.txt");
		data.setFileFilter(filter);
		data.setPostTaskSentData(new PostTaskSentData("Done", true, 7));
		return data;
	}

	@Test
	void settingsSavedToAFileComeBackInAFreshHolder() throws Exception {
		TransferMechanismData data = customised();
		Path file = dir.resolve("client.properties");
		data.saveToFile(file);

		TransferMechanismData loaded = new TransferMechanismData();
		loaded.loadFromFile(file);
		assertEquals(5_000_000_000L, loaded.getZipFileSizeLimit());
		assertArrayEquals(new int[] { 8000, 8001, 8002 }, loaded.getIncomingDataPorts());
		assertEquals(9, loaded.getCompLevel());
		assertEquals("*.txt", loaded.getFileFilter().getFilterString());
		assertEquals(new PostTaskSentData("Done", true, 7), loaded.getPostTaskSentData());
		loaded.saveToProperties(); // every field written back from what was loaded
		// Both holders are compared as maps, so every stored key counts, not just the getters
		// checked above.
		assertEquals(new HashMap<>(data), new HashMap<>(loaded));

		// fewer settings saved over the file: it holds exactly them, nothing of the longer file's tail
		TransferMechanismData plain = new TransferMechanismData();
		// A default holder saved over the same file must load back as exactly itself.
		plain.saveToFile(file);
		TransferMechanismData reloaded = new TransferMechanismData();
		reloaded.loadFromFile(file);
		reloaded.saveToProperties();
		assertEquals(new HashMap<>(plain), new HashMap<>(reloaded));

		// the static pair carries what synch copies
		Path exported = dir.resolve("exported.properties");
		TransferMechanismData.exportFile(exported, data);
		TransferMechanismData imported = new TransferMechanismData();
		TransferMechanismData.importFile(exported, imported);
		// Export and import are checked through exportProperties, plus the long zip limit read
		// back.
		assertEquals(TransferMechanismData.exportProperties(data), TransferMechanismData.exportProperties(imported));
		assertEquals(5_000_000_000L, imported.getZipFileSizeLimit());
	}

	@Test
	void synchCopiesSettingsAndSynchIgnoreTargetRateKeepsTheTargetsRate() {
		TransferMechanismData from = customised();
		TransferMechanismData to = new TransferMechanismData();
		TransferMechanismData.synch(to, from);
		assertEquals(5000, to.getTargetRate());
		assertEquals(65536, to.getBlockSize());
		assertEquals(Deflater.HUFFMAN_ONLY, to.getCompStrategy());
		assertEquals(5_000_000_000L, to.getZipFileSizeLimit());
		assertEquals("s3cret", to.getPassword());
		assertEquals(from.getPostTaskSentData(), to.getPostTaskSentData());
		to.setIncomingDataPort(9001); // the copy's port only
		// The test expects from to keep 8000, so changing the copy's port does not reach the
		// source.
		assertEquals(8000, from.getIncomingDataPort());
		assertEquals(9001, to.getIncomingDataPort());

		TransferMechanismData keeps = new TransferMechanismData();
		keeps.setTargetRate(777);
		// Copies like synch except the target rate: 777 stays while the block size still arrives.
		TransferMechanismData.synchIgnoreTargetRate(keeps, from);
		assertEquals(777, keeps.getTargetRate());
		assertEquals(65536, keeps.getBlockSize());
	}

	@Test
	void aFileThatCannotBeReadOrWrittenFailsTheCallAndLeavesTheSettings() {
		TransferMechanismData data = customised();
		// Importing a missing file throws and leaves the customised values as they were, the
		// target rate still 5000.
		assertThrows(IOException.class, () -> TransferMechanismData.importFile(dir.resolve("missing.properties"), data));
		assertEquals(5000, data.getTargetRate());
		assertThrows(IOException.class, () -> data.saveToFile(dir)); // a folder, not a file
	}

	@Test
	void propertiesMissingKeysLoadWithDefaults() throws Exception {
		Properties partial = new Properties();
		partial.setProperty("RemoteServer", "files.example.org");
		TransferMechanismData data = new TransferMechanismData();
		// Only RemoteServer is given; the test expects the rest at defaults: port 21, zip limit
		// Long.MAX_VALUE, the compression level of a new ArchiveSettings and an empty
		// PostTaskSentData.
		TransferMechanismData.importProperties(partial, data);

		assertEquals("files.example.org", data.getRemoteServer());
		assertEquals(21, data.getRemotePort());
		assertEquals(Long.MAX_VALUE, data.getZipFileSizeLimit());
		assertEquals(new ArchiveSettings().level, data.getCompLevel());
		assertEquals(new PostTaskSentData(), data.getPostTaskSentData());
		// A port can still be set though none came from the properties.
		data.setIncomingDataPort(9000);
		assertEquals(9000, data.getIncomingDataPort());
	}

}
