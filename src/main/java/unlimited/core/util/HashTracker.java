package unlimited.core.util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/***************************************************************************
 * The MD5 of each block a transmitter sends, so that the receiver can be
 * told it and check what it got.
 **************************************************************************/
public class HashTracker {

	private final byte[][] hashes;

	public HashTracker(int blockCount) {
		// Slots start null. block must lie in [0, blockCount), or the array access throws.
		hashes = new byte[blockCount][];
	}

	/** Hashes buf[0, length) as the given block; buf itself is not moved. */
	public void update(ByteBuffer buf, int length, int block) {
		// Hashed outside the lock, so only the store is serialized and blocks can be hashed in
		// parallel.
		byte[] hash = md5(buf, length);
		synchronized (hashes) {
			hashes[block] = hash;
		}
	}

	/** @return the block's MD5 in hex, null if it was not hashed */
	public String getHash(int block) {
		byte[] hash = getHashBytes(block);
		return hash == null ? null : HexFormat.of().formatHex(hash);
	}

	/** @return the block's 16 MD5 bytes, null if it was not hashed */
	public byte[] getHashBytes(int block) {
		synchronized (hashes) {
			return hashes[block];
		}
	}

	/** The MD5 of buf[0, length); buf itself is not moved. */
	static byte[] md5(ByteBuffer buf, int length) {
		// A duplicate has its own position and limit, so the caller's are left alone. Hashing
		// starts at index 0 whatever buf's position is, and length must not exceed its capacity.
		ByteBuffer data = buf.duplicate();
		data.position(0);
		data.limit(length);
		try {
			// A new MessageDigest is made per call, since one instance cannot be shared between
			// threads.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(data);
			return md5.digest();
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException("MD5 is not available", ex);
		}
	}

}
