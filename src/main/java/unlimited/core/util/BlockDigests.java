package unlimited.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.logging.Level;
import java.util.logging.Logger;

/***************************************************************************
 * The MD5 the transmitter announced for each block, checked against the
 * block the receiver assembled.
 **************************************************************************/
public class BlockDigests {

	private final byte[][] digests;

	public BlockDigests(int blockCount) {
		digests = new byte[blockCount][];
	}

	public void store(byte[] md5, int block) {
		// The digest is copied, so a caller that reuses its array does not change it.
		byte[] copy = md5.clone();
		synchronized (digests) {
			digests[block] = copy;
		}
	}

	/**
	 * @return true when the MD5 of buf[0, size) is the one stored for the
	 *         block; buf itself is not moved
	 */
	public boolean verify(ByteBuffer buf, int size, int block, Logger log) {
		byte[] expected;
		synchronized (digests) {
			expected = digests[block];
		}
		// A block with no stored digest always fails verification.
		if (expected == null) {
			log.log(Level.FINE, "no MD5 stored for block {0}", block);
			return false;
		}
		// An index out of range throws ArrayIndexOutOfBoundsException in the lookup above.
		boolean same = MessageDigest.isEqual(expected, HashTracker.md5(buf, size));
		if (!same) {
			log.log(Level.FINE, "MD5 of block {0} differs", block);
		}
		return same;
	}

}
