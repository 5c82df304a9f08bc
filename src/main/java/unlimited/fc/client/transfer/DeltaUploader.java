package unlimited.fc.client.transfer;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import unlimited.core.session.FCClientSession;
import unlimited.core.util.FileUtils;
import unlimited.fc.com.FCException;

/***************************************************************************
 * Uploads the delta file of a delta transfer. While the delta is still
 * being made (it is marked dirty, in progressive mode) the upload goes on
 * for as long as the thread making it runs.
 **************************************************************************/
class DeltaUploader {

	private final FileTransfer transfer;
	private final Path deltaFile;
	private final String remoteDeltaFile;
	private final long length;
	private final long mark;
	private final boolean overwrite;

	/**
	 * @param length the size of the delta file
	 * @param mark where in the delta file to start; the remote file takes the bytes from there on
	 * @param overwrite write over whatever the remote file holds from mark on; else the remote file
	 *            must hold mark bytes already
	 */
	DeltaUploader(FileTransfer transfer, Path deltaFile, String remoteDeltaFile, long length, long mark,
			boolean overwrite) {
		this.transfer = transfer;
		this.deltaFile = deltaFile;
		this.remoteDeltaFile = remoteDeltaFile;
		this.length = length;
		this.mark = mark;
		this.overwrite = overwrite;
	}

	/** @return true when the delta file was sent */
	boolean send() throws Exception {
		FileTransfer t = transfer;
		FCClientSession connection = t.connection;
		// Without overwrite, a resumed upload appends from mark. The remote file must hold exactly
		// mark bytes, or the new bytes would land at the wrong place.
		if (!overwrite && mark > 0 && t.getRemoteSize(remoteDeltaFile) != mark) {
			throw new FCException(remoteDeltaFile + " does not hold the " + mark + " bytes sent before");
		}
		BooleanSupplier growing = null;
		if (FileUtils.isDirty(deltaFile)) {
			// The thread making the delta is taken now; the upload treats the file as growing
			// while that thread is alive.
			final Thread maker = t.deltaThread;
			growing = () -> maker != null && maker.isAlive();
		}
		int mode = t.getModeOverride();
		int parts = t.computeParts(length, t.enhancedConnections, mode);
		int cons = t.fitConnections ? t.computeConnections(length, t.connections) : t.connections;
		// Sends length - mark bytes from mark: a 10 MiB delta with mark 4 MiB sends 6 MiB.
		connection.upload(deltaFile, remoteDeltaFile, t.bandwidth, mark, length - mark, t.chunkCount, cons, parts, mode,
				growing);
		// A cancel or an error of the session counts as not sent.
		return !connection.wasCancelled() && !connection.hasError();
	}
}
