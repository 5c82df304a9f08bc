package unlimited.core.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.AbstractList;
import java.util.Arrays;

/***************************************************************************
 * A List whose elements live in a temporary file, for lists of files too
 * long to keep in memory. Memory holds only the position of each element
 * in the file. Elements are written with Java serialization, except Paths,
 * which are kept as their text. A replaced or removed element stays in the
 * file as garbage until clearEntries() or cleanup().
 **************************************************************************/
public class DiskBackedList<E> extends AbstractList<E> {

	/**
	 * Each record is an int length followed by this one-byte tag and its payload. The length
	 * counts the tag.
	 */
	private static final byte NULL = 0;
	private static final byte PATH = 1;
	private static final byte OBJECT = 2;

	private final Path file;
	private final RandomAccessFile data;
	/**
	 * Slot i holds the file position of element i. Only the first size slots count.
	 */
	private long[] offsets;
	private int size;
	/**
	 * This is where the next record goes. clearEntries() resets it to 0 with the file.
	 */
	private long end;

	public DiskBackedList() throws IOException {
		this(16);
	}

	/** @param initialSize the number of elements room is made for at first */
	public DiskBackedList(int initialSize) throws IOException {
		file = Files.createTempFile("unlimited-list", ".dat");
		file.toFile().deleteOnExit();
		data = new RandomAccessFile(file.toFile(), "rw");
		// At least 16, because doubling an empty array in add() would never grow it.
		offsets = new long[Math.max(initialSize, 16)];
	}

	@Override
	public synchronized E get(int index) {
		checkIndex(index, size);
		return read(offsets[index]);
	}

	@Override
	public synchronized E set(int index, E element) {
		// The old value is read before its record is abandoned; it stays in the file as garbage.
		E old = get(index);
		offsets[index] = write(element);
		return old;
	}

	@Override
	public synchronized void add(int index, E element) {
		// The bound is size + 1, so index == size appends.
		checkIndex(index, size + 1);
		// The write happens first, so a failed write leaves the list unchanged.
		long offset = write(element);
		// The array doubles when full: 16, 32, 64.
		if (size == offsets.length)
			offsets = Arrays.copyOf(offsets, size * 2);
		System.arraycopy(offsets, index, offsets, index + 1, size - index);
		offsets[index] = offset;
		size++;
		modCount++;
	}

	@Override
	public synchronized E remove(int index) {
		E old = get(index);
		// The removed element's record stays in the file.
		System.arraycopy(offsets, index + 1, offsets, index, size - index - 1);
		size--;
		modCount++;
		return old;
	}

	@Override
	public synchronized int size() {
		return size;
	}

	@Override
	public void clear() {
		clearEntries();
	}

	/** Empties the list and its file. */
	public synchronized void clearEntries() {
		try {
			// Truncating drops all garbage. The offsets array keeps its length.
			data.setLength(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		size = 0;
		end = 0;
		modCount++;
	}

	/** Closes and deletes the file; the list cannot be used afterwards. */
	public synchronized void cleanup() throws IOException {
		// size is 0 first, so get() on a cleaned-up list throws IndexOutOfBoundsException rather
		// than reading a closed file.
		size = 0;
		data.close();
		Files.deleteIfExists(file);
	}

	/** A copy of this list in a file of its own. */
	@Override
	public synchronized DiskBackedList<E> clone() {
		try {
			// Elements are rewritten one by one, so the copy's file holds no garbage.
			DiskBackedList<E> copy = new DiskBackedList<E>(size);
			copy.addAll(this);
			return copy;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void checkIndex(int index, int bound) {
		if (index < 0 || index >= bound)
			throw new IndexOutOfBoundsException("Index: " + index);
	}

	/** Appends the element to the file and returns where it starts. */
	private long write(E element) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (element == null) {
				out.writeByte(NULL);
			} else if (element instanceof Path) {
				out.writeByte(PATH);
				// Paths are stored as UTF-8 text and come back through Paths.get, so on the
				// default file system.
				out.write(element.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				out.writeByte(OBJECT);
				// Each object record has its own stream header, so any record can be read alone.
				// Closing the streams leaves the bytes in the buffer readable.
				try (ObjectOutputStream objects = new ObjectOutputStream(out)) {
					objects.writeObject(element);
				}
			}
			// Records are only ever appended. The Path "a/b" takes 8 bytes: a 4-byte length of 4,
			// the tag, then 3 bytes of text.
			long offset = end;
			data.seek(offset);
			data.writeInt(bytes.size());
			data.write(bytes.toByteArray());
			end = data.getFilePointer();
			return offset;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private E read(long offset) {
		try {
			// read and write share the file pointer, which is why every access holds the lock.
			data.seek(offset);
			// record[0] is the tag, because the length includes it.
			byte[] record = new byte[data.readInt()];
			data.readFully(record);
			if (record[0] == NULL)
				return null;
			if (record[0] == PATH)
				return (E) Paths.get(new String(record, 1, record.length - 1, StandardCharsets.UTF_8));
			try (ObjectInputStream objects = new ObjectInputStream(new ByteArrayInputStream(record, 1, record.length - 1))) {
				return (E) objects.readObject();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (ClassNotFoundException e) {
			// The exception is wrapped because List.get cannot throw a checked exception.
			throw new IllegalStateException(e);
		}
	}
}
