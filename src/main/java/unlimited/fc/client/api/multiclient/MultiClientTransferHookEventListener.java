/*
 * Mirrors multi-client events into the shared fields of a MultiClientTransferHook, so the hook can
 * report progress and results for a whole multi-client transfer. State machine changes set the
 * error and cancel flags, recompute completion when transferring ends, and cancel on finish. Job
 * events add queued file counts, tally completed files, bytes and per-file sizes, and merge failed
 * jobs into similar queued failed jobs. Most handlers lock on the hook, so their counter updates
 * do not interleave with other code that synchronizes on it. Observers are notified after each
 * flag change.
 */
package unlimited.fc.client.api.multiclient;

import java.io.File;
import java.nio.file.Path;
import java.util.Vector;

import unlimited.core.util.FileUtils;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.listener.MultiClientEvent;
import unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

public class MultiClientTransferHookEventListener extends MultiClientListenerAdapter
{
    /**
     * The hook whose counters and flags every handler below writes to; it is set once in the
     * constructor.
     */
    MultiClientTransferHook hook;
    public MultiClientTransferHookEventListener(MultiClientTransferHook multiClientTransferHook)
    {
        this.hook = multiClientTransferHook;
    }

    /**
     * sets the failure messages and cancellation status of the transfer itself
     *
     * @see unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter#handleStateMachineEvent(unlimited.fc.client.api.multiclient.listener.MultiClientEvent.StateMachineEvent)
     */
    @Override
    public void handleStateMachineEvent(MultiClientEvent.StateMachineEvent event)
    {
        MultiClientState newState = (event.getNewValue());
        MultiClientState oldState = (event.getOldValue());

        // The three checks are independent ifs rather than else-ifs, so one event can run several
        // branches; for example, moving from TransferringState to a FailedTransferState sets the
        // error and then notifies observers a second time in the last branch.
        if (newState instanceof BadState.FailedTransferState)
        {
            this.hook.transferError = true;
            try
            {
                // If cause() returns null, the resulting NullPointerException is caught below and
                // errorMessage keeps its previous value.
                this.hook.errorMessage = ((BadState.FailedTransferState) newState).cause().getMessage();
            }
            catch (Exception e)
            {
                // nothing to do in case that the cause throws an exception
            }

            this.hook.updateObservers();
        }
        if (newState instanceof CancellingState)
        {
            this.hook.transferCancelled = true;
            this.hook.updateObservers();
        }
        if (oldState instanceof TransferringState && !(newState instanceof TransferringState))
        {
            if (newState instanceof ReadyState)
            {
                // Transferring stopped and the manager is ready again; recompute whether work is left
                this.updateTransferStatus();
            }
            else if (newState instanceof FinishedState || newState instanceof FinishedState.Transition)
            {
                // Reaching FinishedState, or its transition, marks the hook cancelled.
                this.stopTransfer();
            }
            this.hook.updateObservers();
        }

    }

    private void stopTransfer()
    {
        this.hook.setCancelled();
    }

    private void updateTransferStatus()
    {
        // Both flags are read and the result written under the hook's lock, so the pair cannot
        // change between the reads and the write.
        synchronized (this.hook)
        {
            boolean workRemaining = this.hook.manager.workRemaining();
            boolean activeHooksEmpty = this.hook.activeHooks.isEmpty();
            // Complete only when neither condition holds: with no work left and no active hooks
            // the flag is true, while a single active hook keeps it false.
            this.hook.completeFlag = !workRemaining && activeHooksEmpty;
            this.hook.updateWarningFlag();
        }
    }

    /**
     * Keeps track of file counts in the run time.
     *
     * @see unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter#handleJobAddedToQueueEvent
     *      (unlimited.fc.client.api.multiclient.listener.MultiClientEvent.TransferJobEvent.
     *      TransferJobAddedToJobQueueEvent)
     */
    @Override
    public void handleJobAddedToQueueEvent(MultiClientEvent.TransferJobEvent.TransferJobAddedToJobQueueEvent event)
    {
        synchronized (this.hook)
        {
            int sizeOfJob = event.getSizeOfJob();
            // New work arrived, so any earlier completion no longer holds.
            this.hook.completeFlag = false;
            this.hook.totalFiles += sizeOfJob;
            // While data from an earlier transfer has not been cleared, the files are also counted
            // as pending. A job of 500 files then adds 500 to both totals.
            if (this.hook.isOldTransferDataCleared() == false)
            {
                this.hook.pendingTotalFiles += sizeOfJob;
            }
        }
    }

    /**
     * Lets a direction handler for the hook handle the job that started transferring.
     *
     * @see unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter#handleJobTransferringEvent(unlimited.fc.client.api.multiclient.listener.MultiClientEvent.TransferJobEvent.
     *      TransferJobTransferringEvent)
     */
    @Override
    public void handleJobTransferringEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferringEvent event)
    {
        synchronized (this.hook)
        {
            // A new direction handler is built for each event and bound to the hook. The job
            // dispatches to the overload for its own type, with no mechanism passed.
            event.getNewValue().getHandledBy(new MultiClientTransferHookDirectionHandler(this.hook), null);
        }
    }

    /**
     * A job successfully completed, so tabulate that to keep track of transferred amounts that way.
     *
     * @see unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter#handleJobTransferSuccessEvent(unlimited.fc.client.api.multiclient.listener.MultiClientEvent.TransferJobEvent.
     *      TransferJobTransferSuccessEvent)
     */
    @Override
    public void handleJobTransferSuccessEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferSuccessEvent event)
    {
        synchronized (this.hook)
        {
            TransferJob newValue = event.getNewValue();

            // size() counts the files in the job, not jobs, so a job of 20 files adds 20.
            this.hook.completedJobCount += newValue.size();
            this.hook.completedJobsInBytes += event.getHook().getBytesSoFarAllFiles();

            // Records the path and size of each non-directory file in the finished job. Download
            // jobs use the listed remote path and size. Upload jobs read sizes from the local
            // disk. Remote upload jobs check their destination paths against the local filesystem.
            newValue.getHandledBy(new JobHandler.Adapter()
            {
                public void handleJob(DownloadJob job, FileTransferMechanism mechanism)
                {
                    for (FileListDataItem data : job.getFiles())
                    {
                        if (!data.isDirectory())
                        {
                            hook.allFilePathAndSize.put(data.getRealPath(), data.getSize());
                        }
                    }
                }

                public void handleJob(UploadJob job, FileTransferMechanism mechanism)
                {
                    for (Path file : job.getFiles())
                    {
                        if (!FileUtils.isDirectory(file))
                        {
                            hook.allFilePathAndSize.put(file.toString(), FileUtils.getFileSize(file.toFile()));
                        }
                    }
                }

                public void handleJob(RemoteUploadJob job, FileTransferMechanism mechanism)
                {
                    for (String file : job.getDestFiles())
                    {
                        if (!FileUtils.isDirectory(file))
                        {
                            hook.allFilePathAndSize.put(file, FileUtils.getFileSize(new File(file)));
                        }
                    }
                }

                public void handleJob(UploadAsJob job, FileTransferMechanism mechanism)
                {
                    for (Path file : job.getFiles())
                    {
                        if (!FileUtils.isDirectory(file))
                        {
                            hook.allFilePathAndSize.put(file.toString(), FileUtils.getFileSize(file.toFile()));
                        }
                    }
                }

                public void handleJob(DownloadAsJob job, FileTransferMechanism mechanism)
                {
                    for (FileListDataItem data : job.getFiles())
                    {
                        if (!data.isDirectory())
                        {
                            hook.allFilePathAndSize.put(data.getRealPath(), data.getSize());
                        }
                    }
                }
            }, null);
        }
    }

    /**
     * Returns true at the first queued job that is similar to the new job and also accepts the
     * merge. A similar job that cannot merge does not end the search. An empty queue returns
     * false.
     */
    private boolean tryCombineWithQueued(TransferJob newValue, Vector<TransferJob> queue)
    {
        for (TransferJob job : queue)
        {
            if (job.similarJobTo(newValue))
            {
                JobCombiner combiner = new JobCombiner(newValue);
                // Dispatches on the queued job's type, so only queued DownloadJob and UploadJob
                // entries absorb the new job.
                job.getHandledBy(combiner, null);

                if (combiner.successfullyAdded)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A job failed to transfer; counts it, keeps it among the failed jobs and collects its error messages.
     *
     * @see unlimited.fc.client.api.multiclient.listener.MultiClientListenerAdapter#handleFileTransferFailureEvent(unlimited.fc.client.api.multiclient.listener.MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent)
     */
    @Override
    public void handleFileTransferFailureEvent(MultiClientEvent.TransferJobEvent.TransferJobTransferFailureEvent event)
    {
        synchronized (this.hook)
        {
            TransferJob newValue = event.getNewValue();

            // The file count and byte size are added whether the job is merged or appended, so
            // these totals never depend on how failedJobs is grouped.
            this.hook.failedJobCount += newValue.size();

            // Merge into a similar failed job where possible, otherwise keep it as a separate job
            if (!tryCombineWithQueued(newValue, this.hook.failedJobs))
            {
                this.hook.failedJobs.add(newValue);
            }

            this.hook.failedJobsSize += newValue.getJobSizeInBytes();
        }
        // Runs outside the lock. If an error code throws partway through, the messages added
        // before it are kept and the rest are dropped.
        try
        {
            for (ErrorCodes errorCodes : event.getHook().getAllErrorMessages())
            {
                this.hook.addErrorMessage(errorCodes);
            }
        }
        catch (Exception e)
        {
            // nothing to do in case that collecting the error messages throws an exception
        }
    }

    /**
     * A job handler that is run on an already queued job and folds the job passed to the
     * constructor into it. successfullyAdded tells the caller whether the merge happened.
     */
    public static class JobCombiner implements JobHandler
    {
        private TransferJob job;
        /**
         * Stays false for the three job types that are not merged, so tryCombineWithQueued keeps
         * searching.
         */
        boolean successfullyAdded = false;

        public JobCombiner(TransferJob job)
        {
            this.job = job;
        }

        @Override
        public void handleJob(DownloadJob job, FileTransferMechanism mechanism)
        {
            job.addJob(this.job);
            successfullyAdded = true;
        }

        @Override
        public void handleJob(UploadJob job, FileTransferMechanism mechanism)
        {
            job.addJob(this.job);
            successfullyAdded = true;
        }

        @Override
        public void handleJob(RemoteUploadJob job, FileTransferMechanism mechanism)
        {
            // Not mergeable
        }

        @Override
        public void handleJob(UploadAsJob job, FileTransferMechanism mechanism)
        {
            // Not mergeable
        }

        @Override
        public void handleJob(DownloadAsJob job, FileTransferMechanism mechanism)
        {
            // Not mergeable
        }

    }
}
