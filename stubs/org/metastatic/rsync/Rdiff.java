package org.metastatic.rsync;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***************************************************************************
 * Stands in for Jarsync's org.metastatic.rsync.Rdiff (Jarsync is not served
 * by any registry here). Written from RsyncUtils' use of it: only the members
 * RsyncUtils calls.
 *
 * The rsync algorithm in rdiff's file formats (numbers big-endian):
 * signature = 0x72730136, block length, strong sum length, then for each
 * block of the basis file its weak rolling sum and the first bytes of its MD4;
 * delta = 0x72730236, then commands: 0x41/0x42/0x43 literal (1/2/4-byte length,
 * then the bytes), 0x4f copy from the basis (4-byte offset, 4-byte length),
 * 0x53 copy (8-byte offset, 4-byte length), and 0x00 at the end.
 **************************************************************************/
public class Rdiff {

	static final int SIGNATURE_MAGIC = 0x72730136;
	static final int DELTA_MAGIC = 0x72730236;
	static final int OP_END = 0x00;
	static final int OP_LITERAL_N1 = 0x41;
	static final int OP_LITERAL_N2 = 0x42;
	static final int OP_LITERAL_N4 = 0x43;
	static final int OP_COPY_N4_N4 = 0x4f;
	static final int OP_COPY_N8_N4 = 0x53;

	static final int DEFAULT_BLOCK_LENGTH = 2048;
	static final int DEFAULT_STRONG_SUM_LENGTH = 8;
	static final int CHAR_OFFSET = 31;
	private static final int BUFFER_SIZE = 1 << 18;

	private int blockLength = DEFAULT_BLOCK_LENGTH;
	private int strongSumLength = DEFAULT_STRONG_SUM_LENGTH;
	private volatile boolean cancelled;

	public Rdiff() {
	}

	/** Block length of the signatures made; 0 or less keeps the default. */
	public void setBlocklength(int blockLength) {
		this.blockLength = blockLength > 0 ? blockLength : DEFAULT_BLOCK_LENGTH;
	}

	/**
	 * Asks a running (or later) makeDeltas or rebuildFile to stop: it returns
	 * early and leaves its output incomplete (a delta without its end command).
	 */
	public void cancel() {
		cancelled = true;
	}

	/** Writes the signature of in to out, and flushes out. */
	public void makeSignatures(InputStream in, OutputStream out) throws IOException,
			NoSuchAlgorithmException {
		MessageDigest md4 = MessageDigest.getInstance("MD4");
		DataOutputStream sigs = new DataOutputStream(out);
		sigs.writeInt(SIGNATURE_MAGIC);
		sigs.writeInt(blockLength);
		sigs.writeInt(strongSumLength);
		byte[] block = new byte[blockLength];
		int n;
		while ((n = in.readNBytes(block, 0, blockLength)) > 0) {
			int a = 0, b = 0;
			for (int i = 0; i < n; i++) {
				a += (block[i] & 0xff) + CHAR_OFFSET;
				b += a;
			}
			sigs.writeInt(weak(a, b));
			md4.update(block, 0, n);
			sigs.write(md4.digest(), 0, strongSumLength);
		}
		sigs.flush();
	}

	/** Reads a signature; its block and strong sum lengths become this instance's. */
	public List<ChecksumPair> readSignatures(InputStream in) throws IOException {
		DataInputStream sigs = new DataInputStream(in);
		int header = sigs.readInt();
		if (header != SIGNATURE_MAGIC) {
			throw new IOException("Bad signature header: 0x" + Integer.toHexString(header));
		}
		blockLength = sigs.readInt();
		strongSumLength = sigs.readInt();
		List<ChecksumPair> sums = new ArrayList<>();
		byte[] pair = new byte[4 + strongSumLength];
		for (long offset = 0; sigs.readNBytes(pair, 0, pair.length) == pair.length; offset += blockLength) {
			sums.add(new ChecksumPair(ByteBuffer.wrap(pair).getInt(),
					Arrays.copyOfRange(pair, 4, pair.length), offset, blockLength));
		}
		return sums;
	}

	/**
	 * Writes to out the delta that turns the basis described by sums into
	 * newData. The window is the block length of the sums. Does not close out.
	 */
	public void makeDeltas(List<ChecksumPair> sums, InputStream newData, OutputStream out)
			throws IOException, NoSuchAlgorithmException {
		MessageDigest md4 = MessageDigest.getInstance("MD4");
		Map<Integer, List<ChecksumPair>> byWeak = new HashMap<>();
		for (ChecksumPair sum : sums) {
			byWeak.computeIfAbsent(sum.weak, k -> new ArrayList<>()).add(sum);
		}
		int window = sums.isEmpty() ? blockLength : sums.get(0).length;
		DeltaWriter deltas = new DeltaWriter(new DataOutputStream(out));
		deltas.out.writeInt(DELTA_MAGIC);

		byte[] buf = new byte[Math.max(4 * window, BUFFER_SIZE)];
		int fill = 0;
		boolean eof = false;
		// buf[start, end) is the window, a and b its weak sum's halves;
		// buf[literal, start) is passed over and not written yet
		int literal = 0, start = 0, end = 0, a = 0, b = 0;
		while (true) {
			if (cancelled) {
				deltas.out.flush();
				return;
			}
			if (end == fill && !eof) {
				deltas.literal(buf, literal, start);
				System.arraycopy(buf, start, buf, 0, fill - start);
				fill -= start;
				end -= start;
				start = literal = 0;
				int n = newData.readNBytes(buf, fill, buf.length - fill);
				eof = fill + n < buf.length;
				fill += n;
			}
			if (end - start < window && end < fill) {
				a += (buf[end++] & 0xff) + CHAR_OFFSET;
				b += a;
				continue;
			}
			if (start == end) {
				break;
			}
			ChecksumPair match = null;
			List<ChecksumPair> candidates = byWeak.get(weak(a, b));
			if (candidates != null) {
				md4.update(buf, start, end - start);
				byte[] strong = md4.digest();
				for (ChecksumPair sum : candidates) {
					if (Arrays.equals(strong, 0, sum.strong.length, sum.strong, 0, sum.strong.length)) {
						match = sum;
						break;
					}
				}
			}
			if (match != null) {
				deltas.literal(buf, literal, start);
				deltas.copy(match.offset, end - start);
				start = literal = end;
				a = b = 0;
			} else {
				int x = (buf[start] & 0xff) + CHAR_OFFSET;
				a -= x;
				b -= (end - start) * x;
				start++;
			}
		}
		deltas.literal(buf, literal, start);
		deltas.end();
	}

	/** Writes newFile (created or truncated) from basis and the delta read from deltas. */
	public void rebuildFile(Path basis, InputStream deltas, Path newFile) throws IOException {
		DataInputStream in = new DataInputStream(deltas);
		int header = in.readInt();
		if (header != DELTA_MAGIC) {
			throw new IOException("Bad delta header: 0x" + Integer.toHexString(header));
		}
		byte[] buf = new byte[BUFFER_SIZE];
		try (FileChannel old = FileChannel.open(basis, StandardOpenOption.READ);
				OutputStream out = new BufferedOutputStream(Files.newOutputStream(newFile), BUFFER_SIZE)) {
			for (int op = in.readUnsignedByte(); op != OP_END; op = in.readUnsignedByte()) {
				boolean copy = op == OP_COPY_N4_N4 || op == OP_COPY_N8_N4;
				long offset = 0, length;
				switch (op) {
				case OP_LITERAL_N1: length = in.readUnsignedByte(); break;
				case OP_LITERAL_N2: length = in.readUnsignedShort(); break;
				case OP_LITERAL_N4: length = in.readInt() & 0xffffffffL; break;
				case OP_COPY_N4_N4: offset = in.readInt() & 0xffffffffL; length = in.readInt() & 0xffffffffL; break;
				case OP_COPY_N8_N4: offset = in.readLong(); length = in.readInt() & 0xffffffffL; break;
				default: throw new IOException("Bad delta command: 0x" + Integer.toHexString(op));
				}
				while (length > 0) {
					if (cancelled) {
						return;
					}
					int n = (int) Math.min(length, buf.length);
					if (copy) {
						ByteBuffer dst = ByteBuffer.wrap(buf, 0, n);
						while (dst.hasRemaining()) {
							if (old.read(dst, offset + dst.position()) < 0) {
								throw new EOFException("Delta copies past the end of " + basis);
							}
						}
						offset += n;
					} else {
						in.readFully(buf, 0, n);
					}
					out.write(buf, 0, n);
					length -= n;
				}
			}
		}
	}

	private static int weak(int a, int b) {
		return (b << 16) | (a & 0xffff);
	}

	/** Writes delta commands; runs of copies from consecutive blocks become one copy. */
	private static final class DeltaWriter {

		final DataOutputStream out;
		private long copyOffset;
		private long copyLength;

		DeltaWriter(DataOutputStream out) {
			this.out = out;
		}

		void literal(byte[] buf, int from, int to) throws IOException {
			int n = to - from;
			if (n == 0) {
				return;
			}
			flushCopy();
			if (n <= 0xff) {
				out.writeByte(OP_LITERAL_N1);
				out.writeByte(n);
			} else if (n <= 0xffff) {
				out.writeByte(OP_LITERAL_N2);
				out.writeShort(n);
			} else {
				out.writeByte(OP_LITERAL_N4);
				out.writeInt(n);
			}
			out.write(buf, from, n);
		}

		void copy(long offset, int length) throws IOException {
			if (copyLength > 0 && copyOffset + copyLength == offset && copyLength + length <= 0xffffffffL) {
				copyLength += length;
				return;
			}
			flushCopy();
			copyOffset = offset;
			copyLength = length;
		}

		void end() throws IOException {
			flushCopy();
			out.writeByte(OP_END);
			out.flush();
		}

		private void flushCopy() throws IOException {
			if (copyLength == 0) {
				return;
			}
			if (copyOffset <= 0xffffffffL) {
				out.writeByte(OP_COPY_N4_N4);
				out.writeInt((int) copyOffset);
			} else {
				out.writeByte(OP_COPY_N8_N4);
				out.writeLong(copyOffset);
			}
			out.writeInt((int) copyLength);
			copyLength = 0;
		}
	}
}
