/*
 * Static factories here build upload, download, archive, remote-upload and single-file "as"
 * transfer jobs. Each overload without a needsRecurse flag passes false. generateExpandJobHandler
 * builds an ExpandJobHandler for a job, logging in first if needed. executeJob runs one ClientJob
 * by double dispatch: the job's getHandledBy picks the matching handleJob overload on a fresh
 * JobExecutor. That overload calls the transfer mechanism and keeps either the returned
 * TransferHook or the caught exception, and the caller reads these back from the returned
 * executor.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.nio.file.Path;
import java.util.List;

import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.MultiClientManagerSystemProperties;
import unlimited.fc.client.api.multiclient.noop.ClientJob;

public class TransferJobUtil {
    /**
     * The job carries one local path, named fileType, plus its remote destination; progressive is
     * passed through unchanged.
     */
    public static unlimited.fc.client.api.multiclient.transferJob.UploadAsJob uploadAs(Path fileType, String destination, String transferUniqueID, boolean progressive) {
        return new UploadAsJob(fileType, destination, transferUniqueID, progressive);
    }

    public static unlimited.fc.client.api.multiclient.transferJob.UploadJob upload(List<Path> files, String destination, String transferUniqueID, boolean progressive) {
        return upload(files, destination, transferUniqueID, false, progressive);
    }

    public static unlimited.fc.client.api.multiclient.transferJob.UploadJob upload(List<Path> files, String destination, String transferUniqueID, boolean needsRecurse, boolean progressive) {
        return new UploadJob(files, destination, transferUniqueID, needsRecurse, progressive);
    }

    public static DownloadJob download(FileListData files, String destination, String transferUniqueID, boolean progressive) {
        return download(files, destination, transferUniqueID, false, progressive);
    }

    public static DownloadJob download(FileListData files, String destination, String transferUniqueID, boolean needsRecurse, boolean progressive) {
        return new DownloadJob(files, destination, transferUniqueID, needsRecurse, progressive);
    }

    /**
     * Archive jobs take no progressive flag; the UploadArchiveJob constructor always builds them
     * non-progressive.
     */
    public static unlimited.fc.client.api.multiclient.transferJob.UploadArchiveJob uploadArchive(List<Path> toZip, String destination, String transferUniqueID) {
        return uploadArchive(toZip, destination, transferUniqueID, false);
    }

    public static unlimited.fc.client.api.multiclient.transferJob.UploadArchiveJob uploadArchive(List<Path> files, String destination, String transferUniqueID, boolean needsRecurse) {
        return new UploadArchiveJob(files, destination, transferUniqueID, needsRecurse);
    }

    public static DownloadArchiveJob downloadArchive(FileListData files, String destination, String transferUniqueID) {
        return downloadArchive(files, destination, transferUniqueID, false);
    }

    public static DownloadArchiveJob downloadArchive(FileListData files, String destination, String transferUniqueID, boolean needsRecurse) {
        return new DownloadArchiveJob(files, destination, transferUniqueID, needsRecurse);
    }

    public static RemoteUploadJob remoteUpload(FCClient destClient, List<String> sourceFiles, List<String> destFiles) {
        return new RemoteUploadJob(destClient, sourceFiles, destFiles);
    }

    /**
     * Creates a job that downloads a single remote file to an exact local path.
     */
    public static DownloadAsJob downloadAs(FileListDataItem fileData, String destinationFilePath, String transferUniqueID, boolean connectTransferHook) {
        return new DownloadAsJob(fileData, destinationFilePath, transferUniqueID, connectTransferHook);
    }

    /**
     * Tries to expand the job against a synched client taken from the manager. On any exception it
     * rebuilds the handler with the manager itself passed where the client was. In that fallback
     * case no delete-after-transfer setup runs.
     */
    public static <T> ExpandJobHandler<T> generateExpandJobHandler(TransferJob.FileTypeJob<T> job, MultiClientManager mcm) {
        ExpandJobHandler<T> handler = null;

        try {
            // Login has to happen before a synched client can be taken from the manager.
            if (!mcm.loggedIn()) mcm.login();
            // The client is closed by try-with-resources as soon as instanceOf returns, so the
            // handler is built while the client is still open.
            try (FileTransferMechanism client = mcm.getSynchedClient()) {
                handler = ExpandJobHandler.instanceOf(job, client, mcm.getTransferData());
            }
            // Collected directories are queued for deletion only when delete-after-transfer is on
            // and the system property does not restrict deletion to files.
            if (mcm.isDeleteAfterTransfer()
                    && !MultiClientManagerSystemProperties.deleteOnlyFilesAfterTransfer()) {
                mcm.initDeleteAfterTransfer(handler.getCollectedDirectories());
            }
        } catch (Exception e) {
            // This catch is reached by a failure in login, client retrieval, expansion or
            // initDeleteAfterTransfer alike.
            handler = ExpandJobHandler.instanceOf(job, mcm, mcm.getTransferData());
        }

        return handler;
    }

    /**
     * Runs synchronously and returns the executor; after the call, exactly one of getHook and
     * getFailureReason is normally non-null. Check the failure first.
     */
    public static JobExecutor executeJob(ClientJob c) {
        JobExecutor executor = new JobExecutor();
        c.getJob().getHandledBy(executor, c.getClient());
        return executor;
    }

    /**
     * Holds the outcome of the job it handled. Neither field is reset, so each executor is meant
     * for a single job.
     */
    public static class JobExecutor implements JobHandler {
        TransferHook hook = null;
        Exception failureReason = null;

        public JobExecutor() {
        }

        public TransferHook getHook() {
            return hook;
        }

        public Exception getFailureReason() {
            return failureReason;
        }

        @Override
        public void handleJob(DownloadJob job, FileTransferMechanism client) {
            try {
                FileListData files = null;
                List<FileListDataItem> jobFiles = job.getFiles();
                // client.download needs a FileListData, so any other list type is copied into a
                // new one.
                if (jobFiles instanceof FileListData) {
                    files = (FileListData) jobFiles;
                } else {
                    files = new FileListData();
                    files.addAll(jobFiles);
                }
                // Archive jobs apply their auto-archive settings to the client before the transfer
                // starts. UploadArchiveJob reaches the UploadJob handler through this check.
                if (job instanceof ArchivableJob) job.useAutoArchiveSettings(client, true);

                hook = client.download(files, job.getDestination(), job.getTransferUniqueID(), job.isNeedsRecurse());
            } catch (Exception e) {
                failureReason = e;
            }
        }

        @Override
        public void handleJob(UploadJob job, FileTransferMechanism client) {
            try {
                if (job instanceof ArchivableJob) job.useAutoArchiveSettings(client, true);
                hook = client.uploadList(job.getFiles(), job.getDestination(), job.getTransferUniqueID(), job.isNeedsRecurse());
            } catch (Exception e) {
                failureReason = e;
            }
        }

        @Override
        public void handleJob(RemoteUploadJob job, FileTransferMechanism client) {
            try {
                hook = client.remoteUpload(job.getDestServer(), job.getSourceFiles(), job.getDestFiles());
            } catch (Exception e) {
                failureReason = e;
            }
        }

        @Override
        public void handleJob(UploadAsJob job, FileTransferMechanism client) {
            try {
                // uploadAs takes the transfer id before the destination, while downloadAs below
                // takes the destination first.
                hook = client.uploadAs(job.getFileType(), job.getTransferUniqueID(), job.getDestination());
            } catch (Exception e) {
                failureReason = e;
            }
        }

        @Override
        public void handleJob(DownloadAsJob job, FileTransferMechanism client) {
            try {
                hook = client.downloadAs(job.getFileType(), job.getDestination(), job.getTransferUniqueID());
            } catch (Exception e) {
                failureReason = e;
            }
        }
    }
}
