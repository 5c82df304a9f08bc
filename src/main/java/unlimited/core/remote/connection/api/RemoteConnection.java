package unlimited.core.remote.connection.api;

import java.io.IOException;

import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/***************************************************************************
 * A connection to a remote file system: whether it is up, keeping it up,
 * walking up a folder and listing folders.
 **************************************************************************/
public interface RemoteConnection {

	/**
	 * Whether the connection is up; checkTimeout() is the call that fails on one that died.
	 */
	public boolean connected();

	/**
	 * Ends the connection to the remote file system.
	 */
	public void disconnect() throws FCException, IOException;

	/** Fails when the connection has died. */
	public void checkTimeout() throws FCException, IOException;

	/** Goes to the parent of the remote working folder. */
	public void cdup() throws FCException, IOException;

	/** The entries of the remote working folder, folders first. */
	public FileListData list() throws FCException, IOException;

	/**
	 * The entries of the given remote folder in one FileListData; streamWithInlineParse gives the
	 * same entries one at a time.
	 */
	public FileListData listWithInlineParse(String remoteDirectory) throws FCException, IOException;

	/** The entries of a remote folder, one at a time as they are read. */
	public Streamer<FileListDataItem> streamWithInlineParse(String path) throws FCException, IOException, StreamProducer.StreamClosedException;

	/** The filter that the listings apply. */
	public void setRemoteFileFilter(FileCatalystFileFilter<?> filter) throws FCException, IOException;
}
