/*
 * Appends ints to an array that doubles whenever it is full, with every method locked on the list
 * so that the array and the count are always read together.
 */
package unlimited.core.util;

import java.util.Arrays;

/***************************************************************************
 * A growing list of ints, safe to use from several threads.
 **************************************************************************/
public class IntList {

	private int[] values = new int[16];
	private int size;

	public synchronized void add(int value) {
		if (size == values.length) {
			values = Arrays.copyOf(values, size * 2);
		}
		values[size++] = value;
	}

	public synchronized int get(int index) {
		// The check is against size, not values.length: the slots past size hold zeros left by the
		// growth, e.g. index 20 after 17 adds of a 32-slot array.
		if (index >= size) {
			throw new IndexOutOfBoundsException(index);
		}
		return values[index];
	}

	public synchronized int size() {
		return size;
	}

}
