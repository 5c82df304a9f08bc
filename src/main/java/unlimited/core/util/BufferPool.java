package unlimited.core.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/***************************************************************************
 * Block buffers shared by the transfers of the process, reused once given
 * back. The buffers in use and pooled together stay within a quarter of the
 * heap; past that, allocate() answers null.
 **************************************************************************/
public class BufferPool {

	/**
	 * The budget is a quarter of the maximum heap, fixed when the class loads.
	 */
	private static final BufferPool instance = new BufferPool(Runtime.getRuntime().maxMemory() / 4);

	private final long budget;
	private long allocatedBytes;
	private final List<ByteBuffer> free = new ArrayList<ByteBuffer>();

	BufferPool(long budget) {
		this.budget = budget;
	}

	public static BufferPool getInstance() {
		return instance;
	}

	/**
	 * @return a cleared buffer of at least the given capacity, or null when
	 *         the memory budget is used up
	 */
	public synchronized ByteBuffer allocate(int size) {
		// Best fit picks the smallest pooled buffer that is big enough. With 64K and 1M pooled, a
		// 100K request gets the 1M buffer, and a 2M request gets none.
		int best = -1;
		for (int i = 0; i < free.size(); i++) {
			ByteBuffer buf = free.get(i);
			if (buf.capacity() >= size && (best < 0 || buf.capacity() < free.get(best).capacity())) {
				best = i;
			}
		}
		if (best >= 0) {
			// by position: ByteBuffer.equals compares contents, and all drained buffers are equal
			ByteBuffer buf = free.remove(best);
			buf.clear();
			return buf;
		}
		// allocatedBytes counts every buffer made and not yet dropped, in use or pooled. release()
		// does not lower it.
		if (allocatedBytes + size > budget) {
			// drop pooled buffers of other sizes to make room
			while (!free.isEmpty() && allocatedBytes + size > budget) {
				// The most recently given-back buffers are dropped first.
				allocatedBytes -= free.remove(free.size() - 1).capacity();
			}
			if (allocatedBytes + size > budget) {
				return null;
			}
		}
		allocatedBytes += size;
		// A new buffer has exactly the asked capacity; a reused one may be larger.
		return ByteBuffer.allocate(size);
	}

	/** Gives a buffer back for reuse; null and buffers given back already are ignored. */
	public synchronized void release(ByteBuffer buf) {
		if (buf == null) {
			return;
		}
		// Buffers are compared by identity, because equals() compares contents.
		for (ByteBuffer pooled : free) {
			if (pooled == buf) {
				return;
			}
		}
		free.add(buf);
	}

}
