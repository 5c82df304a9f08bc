package unlimited.fc.client.api.multiclient.noop;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/***************************************************************************
 * A job taken from the queue together with the pool client that runs it.
 **************************************************************************/
public class ClientJob {

	private final FileTransferMechanism client;
	private final TransferJob job;

	/**
	 * Both values are fixed once set here. Neither is checked for null.
	 */
	public ClientJob(FileTransferMechanism client, TransferJob job) {
		this.client = client;
		this.job = job;
	}

	public FileTransferMechanism getClient() {
		return client;
	}

	public TransferJob getJob() {
		return job;
	}
}
