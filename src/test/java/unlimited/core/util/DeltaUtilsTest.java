/*
 * Runs the DeltaUtils path end to end on the OLD and CHANGED data shared with RsyncUtilsTest:
 * count the signatures, name the delta file, create the delta, then rebuild OLD in place.
 */
package unlimited.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DeltaUtilsTest {

	@Test
	void countsSignaturesNamesDeltaBesideFileAndCreatesDelta(@TempDir Path dir) throws Exception {
		Path old = Files.write(dir.resolve("data.bin"), RsyncUtilsTest.OLD);
		Path changed = Files.write(dir.resolve("changed.bin"), RsyncUtilsTest.CHANGED);
		Path sig = dir.resolve("changed.bin.fcsigs");
		RsyncUtils.writeSignatures(old, sig, 4096);
		int count = DeltaUtils.countSignatures(sig);
		// OLD's 600,000 bytes make 146 full 4096-byte blocks plus one of 1,984 bytes, so 147
		// signatures.
		assertEquals((RsyncUtilsTest.OLD.length + 4095) / 4096, count);

		// the remote folder's separators must not reach the local path
		Path delta = Paths.get(DeltaUtils.deltaFileName(changed.toAbsolutePath().toString(), "/remote/sub"));
		assertEquals(changed.toAbsolutePath().getParent(), delta.getParent());

		DeltaUtils.createDeltas(changed, sig, delta, count, true, 6, Deflater.DEFAULT_STRATEGY,
				new RsyncUtilsTest.Flag());
		// Compression on at level 6 matches the createDeltas call; after the rebuild the old file
		// must hold exactly CHANGED.
		RsyncUtils.rebuildFileInPlace(old, delta, 0, true, 6);
		assertArrayEquals(RsyncUtilsTest.CHANGED, Files.readAllBytes(old));
	}
}
