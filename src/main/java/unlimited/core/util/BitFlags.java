package unlimited.core.util;

import java.util.BitSet;

/***************************************************************************
 * A fixed number of flags, safe to use from several threads.
 **************************************************************************/
public class BitFlags {

	private final BitSet bits;

	public BitFlags(int size) {
		// The size only hints at the first capacity. BitSet grows, so larger indexes work, and a
		// negative index throws IndexOutOfBoundsException.
		bits = new BitSet(size);
	}

	public synchronized void set(int index) {
		bits.set(index);
	}

	public synchronized boolean isSet(int index) {
		return bits.get(index);
	}

	/** Clears every flag. */
	public synchronized void reset() {
		bits.clear();
	}

}
