package org.metastatic.rsync;

/***************************************************************************
 * Stands in for Jarsync's org.metastatic.rsync.ChecksumPair (Jarsync is not
 * served by any registry here). Written from RsyncUtils' use of it.
 *
 * The checksums of one block of the basis file: its weak rolling sum, its
 * (truncated) MD4 sum, where the block starts and the block length of the
 * signature it was read from.
 **************************************************************************/
public class ChecksumPair {

	final int weak;
	final byte[] strong;
	final long offset;
	final int length;

	ChecksumPair(int weak, byte[] strong, long offset, int length) {
		this.weak = weak;
		this.strong = strong;
		this.offset = offset;
		this.length = length;
	}
}
