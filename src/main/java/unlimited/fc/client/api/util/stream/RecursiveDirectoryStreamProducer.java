/*
 * Walks a directory tree depth first and hands out one entry path per call, so it can back a
 * Streamer. A stack holds one open DirectoryStream and its iterator for each directory being read.
 * next() reads from the top level, pushes a new level when it meets an accepted directory, and
 * pops and closes a level once it is drained. Each directory is returned before its contents.
 * After close() the streams still on the stack are closed and further next() calls throw.
 */
package unlimited.fc.client.api.util.stream;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Stack;

import unlimited.core.util.FileUtils;
import unlimited.core.util.tuple.Pair;
import unlimited.fc.logging.ErrorLogger;

public class RecursiveDirectoryStreamProducer implements StreamProducer<Path> {
	
	/**
	 * Set by close(); once true, next() throws instead of reading.
	 */
	private boolean closed = false;
	private final Path root;
	/**
	 * The top entry is the directory currently being read; its DirectoryStream is kept beside the
	 * iterator so it can be closed when popped or on close().
	 */
	private Stack<Pair<Iterator<Path>, DirectoryStream<Path>>> stack = new Stack<>();
	private DirectoryStream.Filter<Path> filter;
	
	public RecursiveDirectoryStreamProducer(Path root) {
		this(root, acceptAll());
	}
	
	public RecursiveDirectoryStreamProducer(Path root, DirectoryStream.Filter<Path> filter) {
		this.root = root;
		// The field never holds null because next() applies it to every subdirectory; the check
		// below still tests the argument.
		this.filter = filter != null ? filter : acceptAll();
		try {
			DirectoryStream<Path> stream;
			if (filter == null) {
				stream = Files.newDirectoryStream(root);
			}
			else {
				stream = Files.newDirectoryStream(root, filter);
			}
			stack.push(Pair.create(stream.iterator(), stream));
		}
		catch (IOException e) {
			ErrorLogger.log(e);
		}
	}
	
	private static DirectoryStream.Filter<Path> acceptAll() {
		return new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path entry) throws IOException {
				return true;
			}
		};
	}
	
	public RecursiveDirectoryStreamProducer(Path root, StreamFilter<Path> filter) {
		this(root, fromStreamFilter(filter));
	}
	
	private static DirectoryStream.Filter<Path> fromStreamFilter(final StreamFilter<Path> filter) {
		return new DirectoryStream.Filter<Path>() {
			@Override
			public boolean accept(Path entry) throws IOException {
				if (filter != null) {
					return filter.accept(entry);
				}
				else {
					return true;
				}
			}
		};
	}
	
	@Override
	public Path next() throws StreamProducer.StreamClosedException {
		if (!closed) {
			try {
				if (!stack.isEmpty()) {
					Iterator<Path> iterator = stack.peek().getFirst();
					if (iterator.hasNext()) {
						Path next = iterator.next();
						// The directory is pushed before it is returned, so the following call
						// reads its children first.
						if (FileUtils.isDirectory(next)) {
							if (filter.accept(next)) {
								DirectoryStream<Path> nextDirectory = Files.newDirectoryStream(next, filter);
								stack.push(Pair.create(nextDirectory.iterator(), nextDirectory));
							}
							// An entry equal to the root is skipped by returning the entry after
							// it instead.
							if (next.equals(root)) {
								next = next();
							}
						}
						return next;
					}
					else {
						// A drained level is closed, and reading continues from the parent
						// directory's iterator.
						stack.pop().getSecond().close();
						return next();
					}
				}
				else {
					return null;
				}
			}
			catch (IOException e) {
				ErrorLogger.log(e);
				return next();
			}
		}
		else {
			throw new StreamClosedException();
		}
	}
	
	@Override
	public void close() {
		closed = true;
		// Close errors are ignored so one failing stream does not stop the rest being closed.
		for (Pair<Iterator<Path>, DirectoryStream<Path>> entry : stack) {
			try {
				entry.getSecond().close();
			}
			catch (IOException e) {}
		}
	}
	
	/**
	 * Returns null only if the Streamer constructor throws StreamClosedException.
	 */
	public static Streamer<Path> build(Path root) {
		Streamer<Path> result = null;
		try {
			result = new Streamer<>(new RecursiveDirectoryStreamProducer(root));
		}
		catch (StreamClosedException e) {}
		return result;
	}
	
	public static Streamer<Path> build(Path root, DirectoryStream.Filter<Path> filter) {
		Streamer<Path> result = null;
		try {
			result = new Streamer<>(new RecursiveDirectoryStreamProducer(root, filter));
		}
		catch (StreamClosedException e) {}
		return result;
	}
}
