/*
 * Two buffers of different sizes go back to a BufferPool built with 1 << 20, then two 1000-byte
 * buffers are taken; they must be different objects.
 */
package unlimited.core.util;

import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class BufferPoolTest {

	@Test
	void aPooledBufferIsGivenToOneTakerAtATime() {
		BufferPool pool = new BufferPool(1 << 20);
		ByteBuffer small = pool.allocate(100);
		ByteBuffer large = pool.allocate(1000);
		// written out to the end, as the receiver's writers leave them
		small.position(small.limit());
		large.position(large.limit());
		// Both are released at their limit, the way the writers leave them.
		pool.release(small);
		pool.release(large);
		ByteBuffer first = pool.allocate(1000);
		ByteBuffer second = pool.allocate(1000);
		assertNotSame(first, second);
	}
}
