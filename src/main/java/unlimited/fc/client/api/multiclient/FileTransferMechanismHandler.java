package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.FileTransferMechanism;

/***************************************************************************
 * Work to run with a client synched to the manager
 * (MultiClientManager.runSynchedClient).
 **************************************************************************/
public interface FileTransferMechanismHandler {

	/**
	 * An exception thrown here reaches the caller of runSynchedClient. The client is closed once
	 * this returns or throws.
	 */
	public void handleFileTransferMechanism(FileTransferMechanism mechanism) throws Exception;
}
