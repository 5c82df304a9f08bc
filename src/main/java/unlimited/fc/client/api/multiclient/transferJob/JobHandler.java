package unlimited.fc.client.api.multiclient.transferJob;

import unlimited.fc.client.api.FileTransferMechanism;

/***************************************************************************
 * Visits a transfer job by its kind: each job calls the handleJob method of
 * its own kind (an archive job the one of the job it archives). The
 * mechanism is the client the visit is made for; it may be null.
 **************************************************************************/
public interface JobHandler {

	/**
	 * Each job picks its overload through getHandledBy, so a new job kind needs a method here and
	 * in every implementation, Adapter included.
	 */
	void handleJob(DownloadJob job, FileTransferMechanism mech);

	void handleJob(UploadJob job, FileTransferMechanism mech);

	void handleJob(RemoteUploadJob job, FileTransferMechanism mech);

	void handleJob(UploadAsJob job, FileTransferMechanism mech);

	void handleJob(DownloadAsJob job, FileTransferMechanism mech);

	/***************************************************************************
	 * A handler that leaves every kind of job alone; extend it and override
	 * the kinds that matter.
	 **************************************************************************/
	class Adapter implements JobHandler {

		/**
		 * Empty on purpose: a subclass overriding only some kinds lets the other kinds pass
		 * untouched.
		 */
		@Override
		public void handleJob(DownloadJob job, FileTransferMechanism mech) {
		}

		@Override
		public void handleJob(UploadJob job, FileTransferMechanism mech) {
		}

		@Override
		public void handleJob(RemoteUploadJob job, FileTransferMechanism mech) {
		}

		@Override
		public void handleJob(UploadAsJob job, FileTransferMechanism mech) {
		}

		@Override
		public void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
		}
	}
}
