package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.TransferHook;

/***************************************************************************
 * Lets the logger of a pool client find the file that client is
 * transferring, through the manager's multi-hook.
 **************************************************************************/
public class TransferIDCallback {

	private final Integer transferId;
	private final ThreadSafeMultiHook multiHook;

	public TransferIDCallback(Integer transferId, ThreadSafeMultiHook multiHook) {
		this.transferId = transferId;
		this.multiHook = multiHook;
	}

	/** the file of the client's running transfer, or null */
	public String getCurrentFilename() {
		// Without a multi-hook, no file is known.
		TransferHook hook = multiHook == null ? null : multiHook.getHook(transferId);
		// A finished transfer names no file, so no log line is put down to a file already done.
		// The hook may be up to one refresh old.
		if (hook == null || hook.isTransferComplete()) {
			return null;
		}
		return hook.getCurrentFilename();
	}
}
