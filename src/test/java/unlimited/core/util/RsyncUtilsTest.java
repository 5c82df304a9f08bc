/*
 * Round-trips an rsync-style delta: signatures of OLD in fixed-size blocks, a delta of CHANGED
 * against them, then a rebuild of OLD that must equal CHANGED. The parameterized test sends this
 * flow through each makeDeltas and rebuildFile overload. The other tests check cancellation,
 * reading uncompressed signatures, and that failures throw without changing the old file.
 */
package unlimited.core.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.Deflater;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import unlimited.fc.client.api.CancelHandler;

class RsyncUtilsTest {

	/** The basis file, and a copy of it with bytes inserted, deleted and modified. */
	static final byte[] OLD = new byte[600_000]; // more than the matcher's buffer
	static final byte[] CHANGED;

	static {
		// A fixed seed makes OLD, the inserted bytes and so every delta size the same on each run.
		Random random = new Random(7);
		random.nextBytes(OLD);
		byte[] inserted = new byte[1000];
		random.nextBytes(inserted);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(OLD, 0, 50_000);
		out.write(inserted, 0, inserted.length);
		out.write(OLD, 50_000, 250_000);
		out.write(OLD, 303_000, 297_000); // 3000 bytes deleted
		// CHANGED is 50,000 old bytes, the 1,000 inserted, OLD from 50,000 to 300,000, then OLD
		// from 303,000 on: 598,000 bytes in all.
		CHANGED = out.toByteArray();
		// Ten bytes are flipped at CHANGED offset 500,000, which holds OLD offset 502,000.
		for (int i = 500_000; i < 500_010; i++) {
			CHANGED[i] ^= 0x5a;
		}
	}

	/**
	 * Cancel handler whose flag the tests set by hand; it never reports a cancel caused by an
	 * error.
	 */
	static final class Flag implements CancelHandler {
		volatile boolean cancelled;

		@Override
		public boolean isCancelled() {
			return cancelled;
		}

		@Override
		public boolean isCancelledDueToError() {
			return false;
		}
	}

	@ParameterizedTest
	@ValueSource(strings = { "plain", "compressed", "level", "strategy", "thread" })
	void changedFileIsRebuiltFromOldFileAndDelta(String form, @TempDir Path dir) throws Exception {
		Path old = Files.write(dir.resolve("data.bin"), OLD);
		Path changed = Files.write(dir.resolve("changed.bin"), CHANGED);
		Path sig = dir.resolve(RsyncUtils.signatureFileName("folder", "data.bin"));
		Path delta = dir.resolve(RsyncUtils.deltaFileName("folder", "data.bin"));
		// Every form must end with a file equal to CHANGED, so a delta written over this one must
		// not keep its longer tail.
		Files.write(delta, new byte[100_000]); // a longer one left by an earlier run
		RsyncUtils.writeSignatures(old, sig, 1024);
		// Most forms rebuild in place; only the strategy form points this at a separate file.
		Path rebuilt = old;
		switch (form) {
		case "plain":
			RsyncUtils.makeDeltas(changed, sig, delta);
			assertDeltaSmall(delta);
			RsyncUtils.rebuildFile(old, delta);
			break;
		case "compressed": // was written gzip, which the rebuild (zlib) could not read
			RsyncUtils.makeDeltas(changed, sig, delta, true);
			assertDeltaSmall(delta);
			RsyncUtils.rebuildFile(old, delta, true);
			break;
		case "level":
			RsyncUtils.makeDeltas(changed, sig, delta, 1024, true, 9);
			assertDeltaSmall(delta);
			RsyncUtils.rebuildFileInPlace(old, delta, 1024, true, 9);
			break;
		case "strategy": // rebuilt beside the old file, which is kept
			RsyncUtils.makeDeltas(changed, sig, delta, 1024, true, 1, Deflater.FILTERED);
			assertDeltaSmall(delta);
			// The returned path names a new file beside the old one, with _0 added before the
			// extension.
			rebuilt = Paths.get(RsyncUtils.rebuildFile(old, delta, 1024, true, true, new Flag()));
			assertEquals(dir.resolve("data_0.bin").toAbsolutePath(), rebuilt);
			assertArrayEquals(OLD, Files.readAllBytes(old));
			break;
		case "thread":
			// The async form, with compression off and level and strategy 0; the delta is checked
			// and used as soon as the call returns.
			RsyncUtils.makeDeltasAsync(changed, sig, delta, 1024, false, 0, 0, new Flag());
			assertDeltaSmall(delta);
			RsyncUtils.rebuildFile(old, delta, 1024);
			break;
		}
		assertArrayEquals(CHANGED, Files.readAllBytes(rebuilt));
		// No form leaves a delta behind once the rebuild succeeds.
		assertFalse(Files.exists(delta));
	}

	/** Unchanged blocks are copied from the old file, not sent again. */
	private static void assertDeltaSmall(Path delta) throws IOException {
		// CHANGED differs from OLD in only a few 1024-byte blocks, so a delta under 10,000 bytes
		// for a 598,000-byte file shows that matched blocks were referenced, not sent.
		assertTrue(Files.size(delta) < 10_000, "delta of " + Files.size(delta) + " bytes");
	}

	@Test
	void cancelledDeltaThreadStopsWithoutCompleteDelta(@TempDir Path dir) throws Exception {
		Path old = Files.write(dir.resolve("data.bin"), OLD);
		Path changed = Files.write(dir.resolve("changed.bin"), CHANGED);
		Path sig = dir.resolve("data.bin.fcsigs");
		Path delta = dir.resolve("data.bin.fcdeltas");
		RsyncUtils.writeSignatures(old, sig, 1024);
		Flag cancelled = new Flag();
		// Cancelled before the call, so the worker should stop without finishing the delta.
		cancelled.cancelled = true;

		RsyncUtils.makeDeltasAsync(changed, sig, delta, 1024, false, 0, 0, cancelled);
		// The worker is found by its thread name and joined for up to ten seconds; if it has
		// already ended, the loop finds nothing to wait for.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("Rsync.makeDeltas()")) {
				t.join(10_000);
				assertFalse(t.isAlive());
			}
		}
		// Whatever the cancelled run left is not a usable delta, and the failed in-place rebuild
		// must leave OLD as it was.
		assertThrows(IOException.class, () -> RsyncUtils.rebuildFileInPlace(old, delta, 1024, false, 0));
		assertArrayEquals(OLD, Files.readAllBytes(old));
	}

	@Test
	void uncompressedSignaturesAreRead(@TempDir Path dir) throws Exception {
		// A zeroed 20,000-byte file already sits where the signatures go, so writing them must
		// replace it completely for the reads below to succeed.
		Path sig = Files.write(dir.resolve("data.bin.fcsigs"), new byte[20_000]); // a longer one left before
		RsyncUtils.writeSignatures(Files.write(dir.resolve("data.bin"), OLD), sig, 1024);
		assertEquals(1024, RsyncUtils.readSignatureBlockLength(sig));
		// 600,000 bytes in 1024-byte blocks are 585 full blocks plus one of 960 bytes: 586
		// signatures.
		assertEquals((OLD.length + 1023) / 1024, RsyncUtils.readSignatures(sig, 1024, false).size());
	}

	/** A delta that cannot be made, or a rebuild that fails, is an error, not a result. */
	@Test
	void failedDeltaOrRebuildThrows(@TempDir Path dir) throws Exception {
		Path old = Files.write(dir.resolve("data.bin"), OLD);
		Path sig = dir.resolve("data.bin.fcsigs");
		Path delta = dir.resolve("data.bin.fcdeltas");
		RsyncUtils.writeSignatures(old, sig, 1024);
		// A missing source fails in the calling thread as an IOException, not later in the worker.
		assertThrows(IOException.class,
				() -> RsyncUtils.makeDeltasAsync(dir.resolve("gone.bin"), sig, delta, 1024, false, 0, 0, new Flag()));

		RsyncUtils.makeDeltas(Files.write(dir.resolve("changed.bin"), CHANGED), sig, delta);
		// Keeping only the first 100 bytes leaves a delta that ends too soon.
		Files.write(delta, Arrays.copyOf(Files.readAllBytes(delta), 100)); // cut short
		assertThrows(IOException.class, () -> RsyncUtils.rebuildFile(old, delta, 1024));
		assertArrayEquals(OLD, Files.readAllBytes(old));
	}
}
