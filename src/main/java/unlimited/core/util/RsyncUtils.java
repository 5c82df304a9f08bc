/*
 * Wraps the jarsync Rdiff engine to run the three rsync-style steps on files. First it writes a
 * block signature file from the receiver's old copy. Next it computes deltas of a newer file
 * against those signatures, optionally deflate-compressed. Last it rebuilds the old file from the
 * deltas. The static block length is set by the overloads that take one and reused by those that
 * don't. The synchronous makeDeltas variants delete the signature file once deltas are written,
 * and both rebuild paths delete the deltas file afterwards.
 */
package unlimited.core.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.metastatic.rsync.ChecksumPair;
import org.metastatic.rsync.JarsyncProvider;
import org.metastatic.rsync.Rdiff;

import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.logging.ErrorLogger;

public class RsyncUtils {

	/**
	 * Starts at zero and is changed only through setBlockLength, so the value last set applies to
	 * every later call in the JVM that passes no length of its own, across all threads.
	 */
	private static int blockLength = 0;

	public static void setBlockLength(int blocklength) {
		RsyncUtils.blockLength = blocklength;
	}

	public static final String SIGNATURE_EXTENSION = ".fcsigs";
	public static final String DELTA_EXTENSION = ".fcdeltas";

	/**
	 * Registers the jarsync provider before building Rdiff; Security.addProvider just returns -1
	 * when it is already installed, so repeating it per call is harmless. The output is opened
	 * with TRUNCATE_EXISTING so a shorter signature set never leaves stale bytes from an older
	 * file, and the input is read through a 1,024,000-byte buffer.
	 */
	public static void writeSignatures(Path file,
			final Path signatureFile) throws NoSuchAlgorithmException,
			IOException {
		Security.addProvider(new JarsyncProvider());
		final Rdiff rdiff = new Rdiff();
		rdiff.setBlocklength(blockLength);
		try (SeekableByteChannel output = Files.newByteChannel(signatureFile,
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			try (SeekableByteChannel input = Files.newByteChannel(file,
					StandardOpenOption.READ)) {
				rdiff.makeSignatures(
						new BufferedInputStream(
								Channels.newInputStream(input), 1024*1000),
						new BufferedOutputStream(Channels
								.newOutputStream(output)));
			}
		}

	}

	public static void writeSignatures(Path file,
			final Path signatureFile, int blocklength)
			throws NoSuchAlgorithmException, IOException {
		// Changes the shared length, so later calls without a length reuse this value.
		setBlockLength(blocklength);
		writeSignatures(file, signatureFile);
	}

	public static void writeSignatures(Path file,
			final Path signatureFile, int blocklength, boolean compress)
			throws NoSuchAlgorithmException, IOException {
		writeSignatures(file, signatureFile, blocklength);
	}

	/**
	 * Reads only the first two big-endian ints: a header that must equal the expected constant,
	 * then the block length recorded when the signatures were written. It lets a caller match the
	 * block length before reading the full signature list.
	 */
	public static int readSignatureBlockLength(Path signatureFile) throws IOException {
		try (SeekableByteChannel input = Files.newByteChannel(signatureFile,
				StandardOpenOption.READ)) {
			try (DataInputStream sumInput = new DataInputStream(Channels
					.newInputStream(input))) {
				int header = sumInput.readInt();

				if (header != 0x72730136) {
					throw new IOException("Bad signature header: 0x"
							+ Integer.toHexString(header));
				}

				return sumInput.readInt();

			}
		}
	}

	/**
	 * Parses with the shared static block length rather than the one in the file header.
	 */
	public static List<ChecksumPair> readSignatures(Path signatureFile)
			throws IOException {
		Security.addProvider(new JarsyncProvider());
		final Rdiff rdiff = new Rdiff();
		rdiff.setBlocklength(blockLength);
		try (SeekableByteChannel input = Files.newByteChannel(signatureFile,
				StandardOpenOption.READ)) {
			return rdiff.readSignatures(new BufferedInputStream(
					Channels.newInputStream(input), 1024*1000));
		}
	}

	public static List<ChecksumPair> readSignatures(Path signatureFile,
			boolean compressed) throws IOException {
		return readSignatures(signatureFile);
	}

	public static List<ChecksumPair> readSignatures(Path signatureFile,
			int blocklength) throws IOException {
		setBlockLength(blocklength);
		return readSignatures(signatureFile);
	}

	public static List<ChecksumPair> readSignatures(Path signatureFile,
			int blocklength, boolean compressed) throws IOException {
		if (compressed)
			return readSignatures(signatureFile, blocklength);
		else
			return readSignatures(signatureFile, blocklength);
	}

	public static void makeDeltas(final Path file, 
			final Path signatureFile,
			final Path deltasFile) throws IOException,
			NoSuchAlgorithmException {
		// Uncompressed, using whatever shared block length was last set.
		makeDeltas(file, signatureFile, deltasFile, blockLength, false);
	}

	public static void makeDeltas(final Path file,
			final Path signatureFile,
			final Path deltasFile, final boolean compress)
			throws IOException, NoSuchAlgorithmException {
		makeDeltas(file, signatureFile, deltasFile, blockLength, compress);
	}

	public static void makeDeltas(final Path file,
			final Path signatureFile,
			final Path deltasFile, int blocklength) throws IOException,
			NoSuchAlgorithmException {
		makeDeltas(file, signatureFile, deltasFile, blocklength, false);
	}

	public static void makeDeltas(Path file,
			Path signatureFile, Path deltasFile, int blocklength,
			boolean compress) throws IOException, NoSuchAlgorithmException {
		Security.addProvider(new JarsyncProvider());
		
		final Rdiff rdiff = new Rdiff();
		rdiff.setBlocklength(blocklength);

		// Signatures are parsed before the deltas file is touched, so a missing or bad signature
		// file fails without deleting an existing deltas file.
		List<ChecksumPair> sums = readSignatures(signatureFile);		
		
		// Needed because the open options below lack TRUNCATE_EXISTING; without the delete, a
		// shorter delta stream would leave trailing bytes of an older file.
		Files.deleteIfExists(deltasFile);
		try (OutputStream output = new BufferedOutputStream(Channels
				.newOutputStream(Files.newByteChannel(deltasFile,
						StandardOpenOption.CREATE, StandardOpenOption.WRITE)))) {						

			try (InputStream input = new BufferedInputStream(Channels.newInputStream(Files.newByteChannel(file, StandardOpenOption.READ)), 1024*1000)) {
				if (compress) {
					// Closing zipOut finishes the deflate stream and also closes output.
					try (DeflaterOutputStream zipOut = new DeflaterOutputStream(output)) {
						
						rdiff.makeDeltas(sums,input, zipOut);
						
					}
				} else {
					rdiff.makeDeltas(sums,input, output);
				}
				output.flush();
			}
			
		}
		// Reached only when deltas were written without an exception; on failure the signature
		// file is kept.
		Files.deleteIfExists(signatureFile);
	}	
	
	public static void makeDeltas(final Path file,
			final Path signatureFile,
			final Path deltasFile, int blocklength,
			boolean compress, int compressionLevel) throws IOException, NoSuchAlgorithmException {
		Security.addProvider(new JarsyncProvider());
		
		final Rdiff rdiff = new Rdiff();
		rdiff.setBlocklength(blocklength);

		List<ChecksumPair> sums = readSignatures(signatureFile);		
		
		try (OutputStream output = new BufferedOutputStream(Channels
				.newOutputStream(Files.newByteChannel(deltasFile,
						StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {						

			try (InputStream input = new BufferedInputStream(Channels.newInputStream(Files.newByteChannel(file, StandardOpenOption.READ)), 1024*1000)) {
				if (compress) {
					// A caller-supplied Deflater is not ended when DeflaterOutputStream closes, so
					// the finally block must end it to release its native memory.
					Deflater deflater = new Deflater(compressionLevel);
					try (DeflaterOutputStream zipOut = new DeflaterOutputStream(output, deflater, 1024)) {
						
						rdiff.makeDeltas(sums,input, zipOut);
						// Writes the remaining compressed data and the deflate trailer before the
						// streams are closed.
						zipOut.finish();
					} finally {
						deflater.end();
					}
				} else {
					rdiff.makeDeltas(sums,input, output);
				}
			}
			
		}
		Files.deleteIfExists(signatureFile);
	}
	
	public static void makeDeltas(final Path file,
			final Path signatureFile,
			final Path deltasFile, int blocklength,
			boolean compress, int compressionLevel, int compressionStrategy) throws IOException, NoSuchAlgorithmException {
		Security.addProvider(new JarsyncProvider());
		
		final Rdiff rdiff = new Rdiff();
		rdiff.setBlocklength(blocklength);

		List<ChecksumPair> sums = readSignatures(signatureFile);		
		
		try (OutputStream output = new BufferedOutputStream(Channels
				.newOutputStream(Files.newByteChannel(deltasFile,
						StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {						

			try (InputStream input = new BufferedInputStream(Channels.newInputStream(Files.newByteChannel(file, StandardOpenOption.READ)), 1024*1000)) {
				if (compress) {
					Deflater deflater = new Deflater(compressionLevel);
					// The strategy must be set before any data is compressed; it takes the
					// Deflater strategy constants such as FILTERED or HUFFMAN_ONLY.
					deflater.setStrategy(compressionStrategy);
					try (DeflaterOutputStream zipOut = new DeflaterOutputStream(output, deflater, 1024)) {
						
						rdiff.makeDeltas(sums,input, zipOut);
						zipOut.finish();
					} finally {
						deflater.end();
					}
				} else {
					rdiff.makeDeltas(sums,input, output);
				}
			}
			
		}
		Files.deleteIfExists(signatureFile);
	}
		
	/**
	 * Runs the same work as the strategy overload on a worker thread while the calling thread
	 * polls for completion or cancellation. Unlike the synchronous variants it leaves the
	 * signature file in place. The handler must not be null, as it is dereferenced
	 * unconditionally.
	 */
	public static void makeDeltasAsync(final Path file,
			final Path signatureFile,
			final Path deltasFile, int blocklength,
			boolean compress, int compressionLevel, int compressionStrategy, final CancelHandler handler) throws IOException {

		final Rdiff rdiff = new Rdiff();
		// A one-element array because the anonymous thread can only capture effectively final
		// locals; the worker stores its failure here and the caller reads it once the thread has
		// finished.
		final Throwable[] error = new Throwable[1];
		Thread makeDeltasThread = new Thread( "Rsync.makeDeltas()" ){

			@Override
			public void run() {
				try {
					Security.addProvider(new JarsyncProvider());

					rdiff.setBlocklength(blocklength);

					List<ChecksumPair> sums = readSignatures(signatureFile);		

					try (OutputStream output = new BufferedOutputStream(Channels
							.newOutputStream(Files.newByteChannel(deltasFile,
									StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)))) {						

						try (InputStream input = new BufferedInputStream(Channels.newInputStream(Files.newByteChannel(file, StandardOpenOption.READ)), 1024*1000)) {
							if (compress) {
								Deflater deflater = new Deflater(compressionLevel);
								deflater.setStrategy(compressionStrategy);
								try (DeflaterOutputStream zipOut = new DeflaterOutputStream(output, deflater, 1024)) {

									rdiff.makeDeltas(sums,input, zipOut);
									zipOut.finish();
								} finally {
									deflater.end();
								}
							} else {
								rdiff.makeDeltas(sums,input, output);
							}
						}

					}
				} catch (Exception | Error ex) {
					// Failures are logged and stored rather than thrown, since an exception on the
					// worker thread would not reach the caller.
					Logger.getLogger(RsyncUtils.class.getName()).log(Level.SEVERE, null, ex);
					error[0] = ex;
				}
			}
		};
		
		makeDeltasThread.start();
		// join(100) returns after at most 100 ms, so cancellation is checked about ten times a
		// second.
		while (makeDeltasThread.isAlive() && !handler.isCancelled()) {
			try {
				makeDeltasThread.join( 100 );
			} catch (InterruptedException ex) {
				// Stops the worker's Rdiff, then restores the interrupt flag before turning the
				// interruption into an InterruptedIOException.
				rdiff.cancel();
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Delta creation interrupted");
			}
		}
		// After a cancel it waits at most 100 ms more and returns normally, so the worker may
		// still be running and the deltas file may be partly written.
		if (handler.isCancelled()) {
			rdiff.cancel();
			try {
				makeDeltasThread.join( 100 );
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		} else if (error[0] != null) {
			// IOExceptions are rethrown as they are; any other Throwable is wrapped so the method
			// keeps its declared exceptions.
			throw (error[0] instanceof IOException) ? (IOException) error[0] : new IOException(error[0]);
		}
	}
	
	/*
	 * Rebuilds the original file in place from the deltas file.
	 */
	public static String rebuildFile(Path originalFile, //old file
			Path deltasFile) throws IOException {
		
		// Blocks on the calling thread with no cancellation, using the shared block length and an
		// uncompressed deltas stream.
		return rebuildFileInPlace( originalFile, deltasFile, blockLength, false, 0 );
	}

	public static String rebuildFile(Path originalFile, //old file
			Path deltasFile, int blocklength) throws IOException {
		// Null handler means the rebuild thread is joined with no time limit.
		return rebuildFile(originalFile, deltasFile, blocklength, false, false, null);
	}
	
	public static String rebuildFile(Path originalFile, //old file
			Path deltasFile, boolean compressed) throws IOException {
		return rebuildFile(originalFile, deltasFile, blockLength, compressed, false, null);		
	}
	
	public static String rebuildFile(final Path originalFile, //old file
			final Path deltasFile, int blocklength,
			boolean compressed, boolean keepOldFile, final CancelHandler handler) throws IOException {
		Security.addProvider(new JarsyncProvider());
		final Path newFile;
		// With keepOldFile, the first free name is chosen by counting up from 0. For example, with
		// suffix ["report", ".txt"] and report_0.txt already present, newFile becomes
		// report_1.txt.
		int append = 0;
		if (keepOldFile) {

			String suffix[] = FileNameParts.splitExtension(originalFile.getFileName().toString());
			while (Files.exists(originalFile.resolveSibling(suffix[0]
					+ "_" + append + suffix[1])))
				append++;
			
			newFile = originalFile.resolveSibling(suffix[0] + "_" + append
					+ suffix[1]);
		} else {
				// Otherwise the rebuild goes to a sibling named after the original plus ".new",
				// which later replaces the original.
				newFile = originalFile.resolveSibling(originalFile.getFileName().toString() + ".new");
		}
		final Rdiff rdiff = new Rdiff();
		final IOException[] error = new IOException[1];
		Thread rebuildFileThread = new Thread( "Rsync.rebuildFile()" ) {

			@Override
			public void run() {
				try {
					try (InputStream sumInput = new BufferedInputStream(Channels
							.newInputStream(Files.newByteChannel(deltasFile, StandardOpenOption.READ)), 1024*1000)) {
						rdiff.setBlocklength(blocklength);
						if (compressed) {
							Inflater inflater = new Inflater();
							try {
								rdiff.rebuildFile(originalFile, new InflaterInputStream(sumInput, inflater, 1024), newFile);
							} finally {
								inflater.end();
							}
						} else {
							rdiff.rebuildFile(originalFile, sumInput, newFile);
						}
					}
					// Cancellation is checked again after rebuilding; a cancelled run leaves the
					// original untouched and deletes the partial new file.
					boolean isCancelled = handler != null && handler.isCancelled();
					if (!keepOldFile && !isCancelled) {
						// Files.move without REPLACE_EXISTING throws if the target exists, so the
						// original is deleted first; between the two calls the original path is
						// briefly absent.
						Files.deleteIfExists(originalFile);
						//TODO
						//Test if renaming overwrites old file
						Files.move(newFile, originalFile);
					}
					if (isCancelled) {
						Files.deleteIfExists(newFile);
					}
				} catch (FileNotFoundException ex) {
					ErrorLogger.log(ex);
					Logger.getLogger(RsyncUtils.class.getName()).log(Level.SEVERE, null, ex);
					error[0] = ex;
				} catch (IOException ex) {
					ErrorLogger.log(ex);
					Logger.getLogger(RsyncUtils.class.getName()).log(Level.SEVERE, null, ex);
					error[0] = ex;
				}
				try {
					// The deltas file is removed whether the rebuild succeeded, failed or was
					// cancelled, so a retry needs fresh deltas.
					Files.deleteIfExists(deltasFile);
				} catch (IOException ex) {
					Logger.getLogger(RsyncUtils.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		rebuildFileThread.start();
		if (handler == null) {
			try {
				rebuildFileThread.join();
			} catch (InterruptedException ex) {
				Logger.getLogger(RsyncUtils.class.getName()).log(Level.SEVERE, null, ex);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Rebuild interrupted");
			}
		} else {
			while (rebuildFileThread.isAlive() && !handler.isCancelled()) {
				try {
					rebuildFileThread.join( 100 );
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Rebuild interrupted");
				}
			}
			// On cancel, rdiff is stopped and the thread given at most 100 ms to end; a failure
			// stored after that wait is not seen by the check below.
			if (handler.isCancelled()) {
				rdiff.cancel();
				try {
					rebuildFileThread.join( 100 );
				} catch (InterruptedException ex) {
					Logger.getLogger(RsyncUtils.class.getName()).log(Level.SEVERE, null, ex);
					Thread.currentThread().interrupt();
				}
			}	
		}
		if (error[0] != null) {
			throw error[0];
		}
		// The path is returned even after a cancellation, when newFile may already have been
		// deleted.
		if (keepOldFile)
			return newFile.toAbsolutePath().toString();
		else
			return originalFile.toAbsolutePath().toString();
	}
		
	/**
	 * Runs synchronously on the calling thread. The temporary output is placed beside the deltas
	 * file, not the original, as the deltas file name plus ".new".
	 */
	public static String rebuildFileInPlace(Path originalFile, //old file
			Path deltasFile, int blocklength,
			boolean compressed, int compressionLevel) throws IOException {
		Security.addProvider(new JarsyncProvider());
		final Path newFile;
		newFile = deltasFile.resolveSibling(deltasFile.getFileName().toString() + ".new");
		final Rdiff rdiff = new Rdiff();
		rdiff.setBlocklength(blocklength);
		try (InputStream sumInput = new BufferedInputStream(Channels
				.newInputStream(Files.newByteChannel(deltasFile, StandardOpenOption.READ)), 1024*1000)) {
			if (compressed) {
				Inflater inflater = new Inflater();
				try {
					rdiff.rebuildFile(originalFile, new InflaterInputStream(sumInput, inflater, 1024), newFile);
				} finally {
					inflater.end();
				}
			} else {
				rdiff.rebuildFile(originalFile, sumInput, newFile);
			}
		}
		// Deletion happens only after a successful rebuild; if rebuilding throws, both the deltas
		// file and the original remain, and a partial ".new" file may be left.
		Files.deleteIfExists(deltasFile);
		Files.deleteIfExists(originalFile);
		//TODO
		//Test if renaming overwrites old file
		Files.move(newFile, originalFile);
		return originalFile.toAbsolutePath().toString();
	}	

	/**
	 * Builds the signature file name from the folder and file name.
	 */
	public static String signatureFileName(String folder, String fileName) {

		// For folder "docs" and file "a.txt" this gives "docs_a.txt.fcsigs".
		return folder + "_" + fileName + SIGNATURE_EXTENSION;
	}

	public static String deltaFileName(String folder, String fileName) {
		// Same pattern as signatureFileName, so "docs" and "a.txt" give "docs_a.txt.fcdeltas".
		return folder + "_" + fileName + DELTA_EXTENSION;
	}

}
