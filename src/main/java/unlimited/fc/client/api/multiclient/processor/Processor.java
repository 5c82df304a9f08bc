/*
 * Base for job processors: each filters the incoming job into an empty clone, runs the subclass's
 * handleTransferJob on the matched work with status and activity events, and with passthrough
 * returns that work to the original job afterwards. Failures are recorded as PROCESS_FAILURE in
 * errorCodes, which the process manager clears before and collects after each run. The parent
 * manager must be set, as registration does, before handling jobs, reading shutdown state or
 * setting status, since these all reach through it.
 */
package unlimited.fc.client.api.multiclient.processor;

import com.google.common.collect.Sets;

import java.nio.file.Path;
import java.util.Set;

import unlimited.core.util.ExceptionMessages;
import unlimited.core.util.PathUtils;
import unlimited.core.util.Stopwatch;
import unlimited.fc.files.filter.modes.FilterModes;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.processor.data.ProcessorData;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.ListJob;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

public abstract class Processor implements JobHandler, CancelHandler {

  /**
   * Cleared by the manager before each run and read afterwards; subclasses add their own codes.
   */
  protected Set<ErrorCodes> errorCodes = Sets.newHashSet();
  protected FileCatalystFileFilter filter;
  /**
   * When true, work this processor handled is put back into the original job so later processors
   * and the transfer still see it; when false it is consumed.
   */
  protected boolean isPassThrough = true;

  private ProcessManager parentProcessManager;

  private volatile String statusMsg = "processor initialized";
  private volatile boolean error = false;

  /**
   * Ids count up from 0 across all instances, in construction order.
   */
  private static int instanceCount = 0;
  private int processorId = Processor.instanceCount++;

  private int priority = 0;


  private boolean active = false;
  private Stopwatch.Timer durationTimer = new Stopwatch.Timer();
  protected boolean isShutdown = false;
  /**
   * Concurrent so getProcessingJobs can be read from other threads while jobs are added and
   * removed.
   */
  protected Set<TransferJob> processingJobs = Sets.newConcurrentHashSet();

  /**
   * By default a failed transfer is never post-processed; subclasses override this to opt in.
   */
  public boolean canProcessWithErrors(Set<ErrorCodes> errors) {
    return false;
  }

  protected void testForShutDown() {
    if (isShutdown)
      throw new ShutdownException();
  }

  @Override
  public String toString() {
    return "Processor [filter=" + filter.getFilterString() + ", getClass()=" + getClass().getSimpleName() + "]";
  }

  /**
   * Include mode with the pattern "*", used when no filter is given.
   */
  public static FileCatalystFileFilter getDefaultFilter() {
    FileCatalystFileFilter filter = new FileCatalystFileFilter();
    filter.setFileFilterMode(FilterModes.FILTER_MODE_INCLUDE);
    filter.setFilterString("*");
    return filter;
  }


  public boolean isShutdown() {
    // Also true when the manager's canceller reports an error-driven cancel, so processors stop
    // with the whole client.
    return this.isShutdown || getParentProcessManager().getCanceller().isCancelledDueToError();
  }


  public Processor(FileCatalystFileFilter<?> filter, boolean passThrough) {
    this.filter = filter;
    isPassThrough = passThrough;
  }

  public Processor(FileCatalystFileFilter<?> filter) {
    this(filter, true);
  }

  public Processor(boolean passThrough) {
    this(getDefaultFilter(), passThrough);
  }
  
  public Processor() {
    this(getDefaultFilter(),true);
  }

  public void shutdown(boolean shutdown) {
    isShutdown = shutdown;
  }

  public ProcessorData getProcessorData() {
    return new ProcessorData(this);
  }

  public int getID() {
    return this.processorId;
  }

  public ProcessManager getParentProcessManager() {
    return parentProcessManager;
  }

  public void setParentProcessManager(ProcessManager parentProcessManager) {
    this.parentProcessManager = parentProcessManager;
  }

  protected FileCatalystFileFilter getFilter() {
    return this.filter;
  }

  public long getDuration() {
    return durationTimer.getElapsed();
  }

  public boolean isActive() {
    return active;
  }

  public String getTimecodeDuration() {
    return PathUtils.toTimecode(getDuration());
  }

  public synchronized String getStatusMsg() {
    return statusMsg;
  }

  public boolean isError() {
    return error;
  }

  public synchronized void setStatusMsg(String statusMsg) {
    // Throws ShutdownException once shut down, before the message changes, which makes status
    // updates act as cancellation points.
    this.testForShutDown();
    this.statusMsg = statusMsg;

    this.getParentProcessManager().eventDispatch.fireStatusChange(this);
  }

  public abstract void handleTransferJob(TransferJob job, FileTransferMechanism mech);

  /**
   * Filters the job, then hands the filtered work to {@link #handleTransferJob(TransferJob, FileTransferMechanism)}.
   */
  @Override
  public final void handleJob(DownloadJob job, FileTransferMechanism mech) {
    // Example: for a job holding files a and b where the filter matches only a, the clone gets a,
    // this processor handles it, and with passthrough a is added back to the original job; b is
    // never seen here. Nothing runs when nothing matches.
    DownloadJob modifiedJob = TransferJob.getEmptyClone(job);
    Set addedFilteredWork = applyFilter(job);
    modifiedJob.addWork(addedFilteredWork);

    if (modifiedJob.stillHasWork()) {
      this.handleJobWithNotification(mech, modifiedJob);
      handlePassthrough(job, addedFilteredWork);
    }
  }

  protected final void handleJobWithNotification(FileTransferMechanism mech, TransferJob job) {
    // Skipped silently when the manager is cancelled or in a bad state, so no events fire.
    if (this.getCanceller().isCancelledDueToError())
      return;

    try {
      addToProcessing(job);
      setIsActive(true, mech);
      error = false;
      setStatusMsg(getDefaultStatusMsg(mech, job));
      this.handleTransferJob(job, mech);
    } catch (Exception ex) {
      // Any exception from the subclass becomes PROCESS_FAILURE here; when shut down, fireError's
      // setStatusMsg throws ShutdownException again, which then escapes to the manager.
      fireError(mech, job, ex);
    } finally {
      // Runs even on failure so isActive and processingJobs never keep a finished job.
      setIsActive(false, mech);
      removeFromProcessing(job);
    }
  }

  protected void removeFromProcessing(TransferJob job) {
    processingJobs.remove(job);
  }

  protected void addToProcessing(TransferJob job) {
    processingJobs.add(job);
  }

  /**
   * The timer measures the current or last active span, read by getDuration.
   */
  protected void setIsActive(boolean isActive, FileTransferMechanism mech) {
    this.active = isActive;
    if (isActive() == false)
      durationTimer.stop();
    else
      durationTimer.start();
    getParentProcessManager().eventDispatch.fireProcessorActivity(this);
  }

  public String getDefaultStatusMsg(FileTransferMechanism mech, TransferJob job) {
    return getDefaultStatusMsg(mech, job, "processing");
  }
  
  /**
   * Example: a class named CopyProc with session 7 and a three-file job gives "CopyProc processing
   * Being worked on by Session ID: 7: <job name> of size 3 files."
   */
  public String getDefaultStatusMsg(FileTransferMechanism mech, TransferJob job,String messageType) {
    StringBuilder builder = new StringBuilder(getDisplayName());
    builder.append(" ").append(messageType).append(" ").append("Being worked on by Session ID: ").append(mech.getSessionID())
        .append(": ").append(job.getDisplayName()).append(" of size ").append(job.size()).append(" files.");

    return builder.toString();
  }


  protected void fireError(FileTransferMechanism mech, TransferJob job, Exception ex) {
    error = true;
    setStatusMsg(getDisplayName() +" Error: "+ ExceptionMessages.getMessage(ex));
    getParentProcessManager().eventDispatch.fireUnhandledProcessException(this, job, mech, ex);

    this.errorCodes.add(ErrorCodes.PROCESS_FAILURE);
  }

  @Override
  public final void handleJob(UploadJob job, FileTransferMechanism mech) {
    UploadJob modifiedJob = TransferJob.getEmptyClone(job);
    Set modifiedWork = applyFilter(job);
    modifiedJob.addWork(modifiedWork);

    if (modifiedJob.stillHasWork()) {
      this.handleJobWithNotification(mech, modifiedJob);
      handlePassthrough(job, modifiedWork);
    }
  }

  protected final <FileType> Set<FileType> applyFilter(ListJob<FileType> job) {
    return job.applyFilter(filter);
  }

  protected final <FileType> void handlePassthrough(ListJob<FileType> originalJob, Set<FileType> modifiedWork) {
    if (isPassThrough)
      originalJob.addWork(modifiedWork);
  }

  @Override
  public final void handleJob(RemoteUploadJob job, FileTransferMechanism mech) {
    // Remote upload jobs skip filtering and passthrough; the whole job is handled.
    this.handleJobWithNotification(mech, job);
  }

  @Override
  public final void handleJob(UploadAsJob job, FileTransferMechanism mech) {
    UploadAsJob modifiedJob = TransferJob.getEmptyClone(job);
    // For single-file jobs, the filtered file becomes the clone's file, and passthrough sets it
    // back on the original.
    Path fileObj = job.applyFilter(job.getFileType(), this.filter);
    modifiedJob.setFileType(fileObj);

    if (modifiedJob.stillHasWork()) {
      this.handleJobWithNotification(mech, modifiedJob);
      if (isPassThrough)
        job.setFileType(fileObj);
    }
  }

  @Override
  public final void handleJob(DownloadAsJob job, FileTransferMechanism mech) {
    DownloadAsJob downloadJob = TransferJob.getEmptyClone(job);
    FileListDataItem fileObj = job.applyFilter(job.getFileType(), this.filter);
    downloadJob.setFileType(fileObj);

    if (downloadJob.stillHasWork()) {
      this.handleJobWithNotification(mech, downloadJob);
      if (isPassThrough)
        job.setFileType(fileObj);
    }
  }

  public String getDisplayName() {
    return getClass().getSimpleName();
  }

  public Set<ErrorCodes> getErrors() {
    return errorCodes;
  }

  public void clearErrors() {

    if (this.errorCodes != null && !this.errorCodes.isEmpty())
      errorCodes.clear();
  }

  @Override
  public boolean isCancelled() {
    // Both cancel checks mean the same here: this processor's own shutdown or a manager-level
    // error cancel.
    return isShutdown();
  }

  @Override
  public boolean isCancelledDueToError() {
    return isShutdown();
  }

  public Set<? extends TransferJob> getProcessingJobs() {
    return processingJobs;
  }

  public CancelHandler getCanceller() {
    return getParentProcessManager().getCanceller();
  }

  public int getPriority() {
    return priority;
  }

  public void setPriority(int priority) {
    this.priority = priority;
  }

  /**
   * By default this processor is skipped once any earlier processor in the pass reported an error;
   * override to always run.
   */
  public boolean abortOnPreviousError(Set<ErrorCodes> result) {
    return !result.isEmpty();
  }

  /**
   * Unchecked so it can leave handleTransferJob and event code; the manager turns it into an abort
   * of the pass.
   */
  public static final class ShutdownException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }
}
