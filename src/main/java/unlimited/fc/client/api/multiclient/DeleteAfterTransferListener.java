package unlimited.fc.client.api.multiclient;

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import unlimited.core.util.PathUtils;
import unlimited.core.util.tuple.Pair;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.logging.ErrorLogger;

/***************************************************************************
 * Delete after transfer, for folders: the files are deleted one by one as
 * they are transferred, and once the transfer is complete the folders the
 * job was expanded from are removed, deepest first, each only if that left
 * it empty - local folders (Paths) of an upload, remote ones (listing
 * items) of a download. Then the listener leaves the manager.
 **************************************************************************/
public class DeleteAfterTransferListener<T> extends MultiClientListenerAdapter {

	/**
	 * The folder list is walked in reverse only once the transfer is complete.
	 */
	private final MultiClientManager manager;
	private final LinkedList<T> folders;

	/** @param paths the folders in walk order (parents first), and as a set */
	public DeleteAfterTransferListener(MultiClientManager manager, Pair<LinkedList<T>, HashSet<T>> paths) {
		this.manager = manager;
		// Only the ordered list is kept. Its reverse order is what lets a child folder be removed
		// before its parent.
		this.folders = paths.getFirst();
	}

	@Override
	public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event) {
		if (event.getNewValue() instanceof TransferCompleteState) {
			// The listener leaves the manager before deleting, so later state events no longer
			// reach it.
			manager.removePropertyChangeListener(this);
			// Walk order lists parents first, so going backwards tries each child before its
			// parent. For example, with a and a/b, a/b is tried first, and a can then be empty and
			// go too.
			for (Iterator<T> deepestFirst = folders.descendingIterator(); deepestFirst.hasNext();) {
				deleteIfEmpty(deepestFirst.next());
			}
		}
	}

	/**
	 * A folder of any type other than Path or FileListDataItem is left alone. A non-empty local
	 * folder makes Files.deleteIfExists throw DirectoryNotEmptyException, which keeps it.
	 */
	private void deleteIfEmpty(T folder) {
		try {
			if (folder instanceof Path) {
				Files.deleteIfExists((Path) folder);
			} else if (folder instanceof FileListDataItem) {
				FileListDataItem item = (FileListDataItem) folder;
				// The item's real path is used when it has one; otherwise its name is used.
				manager.rmdir(PathUtils.isNotEmpty(item.getRealPath()) ? item.getRealPath() : item.getName());
			}
		} catch (DirectoryNotEmptyException e) {
			// files are left in it: it stays
		} catch (IOException e) {
			ErrorLogger.log(e);
		}
	}
}
