/*
 * Records on a MultiClientTransferHook which way its jobs move data, as a JobHandler called with
 * each job that starts transferring. Each handleJob call maps its job kind to the upload or
 * download code and merges that into the hook's direction field. A 0 in that field counts as
 * unset, and once the combined code is set, no later job changes it.
 */
package unlimited.fc.client.api.multiclient;

import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

/***************************************************************************
 * Sets the direction of a MultiClientTransferHook from the jobs that start
 * transferring: 50 for uploads, 51 for downloads, 53 once both were seen.
 **************************************************************************/
public class MultiClientTransferHookDirectionHandler implements JobHandler {

	static final int UPLOAD = 50;
	static final int DOWNLOAD = 51;
	static final int BOTH = 53;

	private final MultiClientTransferHook hook;

	public MultiClientTransferHookDirectionHandler(MultiClientTransferHook hook) {
		this.hook = hook;
	}

	/**
	 * Merges one code: an unset field takes it, the same code leaves it, and a different code
	 * gives BOTH. For example, 50 then 51 gives 53, and a later 50 keeps 53, since 53 differs from
	 * both.
	 */
	private void addDirection(int direction) {
		if (hook.direction == 0) {
			hook.direction = direction;
		} else if (hook.direction != direction) {
			hook.direction = BOTH;
		}
	}

	@Override
	public void handleJob(DownloadJob job, FileTransferMechanism mechanism) {
		addDirection(DOWNLOAD);
	}

	@Override
	public void handleJob(UploadJob job, FileTransferMechanism mechanism) {
		addDirection(UPLOAD);
	}

	/**
	 * A remote upload counts toward the upload direction.
	 */
	@Override
	public void handleJob(RemoteUploadJob job, FileTransferMechanism mechanism) {
		addDirection(UPLOAD);
	}

	@Override
	public void handleJob(UploadAsJob job, FileTransferMechanism mechanism) {
		addDirection(UPLOAD);
	}

	@Override
	public void handleJob(DownloadAsJob job, FileTransferMechanism mechanism) {
		addDirection(DOWNLOAD);
	}
}
