/*
 * Runs registered pre- and post-processors over transfer jobs. Each pass first filters the job
 * through every processor's filter into a new job holding only matched work, and continues only
 * when that job has work and the client manager is not cancelled or in a bad state. Pre-processing
 * runs on a single-thread executor and then pushes the remaining work back to the client manager
 * without processing. Post-processing runs on the caller's thread against a clone of the job.
 * Processor sets are ordered by priority and registration order and are copied under their own
 * lock before each pass.
 */
package unlimited.fc.client.api.multiclient.processor;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import unlimited.core.util.errors.AbortException;
import unlimited.core.util.tuple.Pair;
import unlimited.fc.common.NamedThreadPoolExecutor;
import unlimited.fc.client.api.CancelHandler;
import unlimited.fc.client.api.ErrorCodes;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.multiclient.MultiClientManager;
import unlimited.fc.client.api.multiclient.processor.sizecheck.builtin.DeleteAfterProcessor;
import unlimited.fc.client.api.multiclient.processor.sizecheck.builtin.VerifyIntegrityProcessor;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.ListJob;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferAsJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

/**
 * Main entry point to one or more {@link Processor}s. {@link PreProcessor}s will be run when
 * {@link #preProcess(TransferJob)} is called, and {@link PostProcessor}s will be run when
 * {@link #postProcess(TransferJob, FileTransferMechanism, Set)} is called.
 */
public class ProcessManager {
  /**
   * Each set is paired with the comparator that orders it, because registerProcessor must record
   * the registration order in that comparator before adding. Post-processors use
   * TypeOrderComparator so the built-in processors sort last.
   */
  Pair<TreeSet<PostProcessor<?>>, ProcessorComparator> postProcessors;
  Pair<TreeSet<PreProcessor>, ProcessorComparator> preProcessors;

  /**
   * A single thread, so pre-processing tasks run one at a time in submission order; shutdown
   * replaces this executor.
   */
  ScheduledThreadPoolExecutor executor;
  ProcessEventDispatch eventDispatch;
  /**
   * Only used to number the runner thread names.
   */
  private int threadCounter = 0;
  MultiClientManager clientManager;
  final ProcessCanceller canceller;
  /**
   * Set by shutdown; while true, runIndividualProcessor aborts instead of running a processor.
   */
  private boolean shuttingDown = false;
  /**
   * Built-in post-processors are created once and added or removed by updateVerifyIntegritry and
   * updateDeleteAfter, so the set holds each at most once.
   */
  final VerifyIntegrityProcessor verifyIntegrityProcessor;
  final DeleteAfterProcessor deleteAfterProcessor;
  /**
   * The error codes that isRecoverablePostProcessErrors treats as recoverable.
   */
  final HashSet<ErrorCodes> recoverableErrors = Sets.newHashSet(ErrorCodes.PROCESS_FAILURE,
      ErrorCodes.FAILED_INTEGRITY_CHECK);


  public ProcessManager(MultiClientManager clientManager) {
    this.clientManager = clientManager;
    canceller = new ProcessCanceller();

    TypeOrderComparator typeOrderComp = new TypeOrderComparator();
    TreeSet<PostProcessor<?>> set = new TreeSet<>(typeOrderComp);
    postProcessors = new Pair<>(set, typeOrderComp);

    ProcessorComparator comp = new ProcessorComparator();
    TreeSet<PreProcessor> asSet = new TreeSet<PreProcessor>(comp);

    preProcessors = new Pair(asSet, comp);

    executor = new ScheduledThreadPoolExecutor(1);
    eventDispatch = new ProcessEventDispatch(this);
    verifyIntegrityProcessor = new VerifyIntegrityProcessor(clientManager);
    deleteAfterProcessor = new DeleteAfterProcessor(clientManager);
  }

  public void addPostprocess(PostProcessor<?> postProcess) {
    registerProcessor(postProcessors, postProcess);

  }

  public void addPreprocess(PreProcessor preProcess) {
    registerProcessor(preProcessors, preProcess);
  }

  /**
   * The comparator must learn the processor's position before the TreeSet add, since the set calls
   * compare during insertion and indexOf would otherwise give -1. A processor comparing equal to
   * one already present, such as the same instance, is not added again.
   */
  private final <T extends Processor> void registerProcessor(Pair<TreeSet<T>, ProcessorComparator> processorSet, T toAdd) {
    synchronized (processorSet.getFirst()) {
      toAdd.setParentProcessManager(this);

      processorSet.getSecond().addProcessor(toAdd);
      processorSet.getFirst().add(toAdd);
    }
  }

  /**
   * Only the set changes; the comparator keeps the processor's first position, so registering it
   * again restores the same order.
   */
  private final <T extends Processor> void unregisterProcessor(Pair<TreeSet<T>, ProcessorComparator> processorSet, T toRemove) {
    synchronized (processorSet.getFirst()) {
      processorSet.getFirst().remove(toRemove);
    }
  }

  /**
   * This method will run the preprocessors on the job, and then return it to you, even if the job has no work left.
   */
  public final TransferJob preProcess(TransferJob job) {
    // When no processor is active, the shutdown state is cleared so an earlier shutdown does not
    // abort this run.
    if (!isProcessing())
      shutdown(false);

    // Does not wait: the task is queued and the caller gets the job back at once.
    runPreProcess(job, false);
    return job;
  }


  protected TransferJob preProcessWithErrors(TransferJob job, Set<ErrorCodes> errors) {
    Set<ErrorCodes> result = runPreProcess(job, true);
    errors.addAll(result);
    return job;
  }

  private Set<ErrorCodes> runPreProcess(TransferJob job, boolean waitUntilDone) {
    // A job with no work yields no errors and nothing is queued.
    if (!job.stillHasWork())
      return Sets.newHashSet();


    // The job is replaced by the filtered result, so from here on only work matched by some
    // pre-processor filter is processed and pushed.
    job = applyProcessors(job, null, this.preProcessors.getFirst());

    if (canProcessJob(job)) {
      Future<Set<ErrorCodes>> task = submitPreProcessAsync(job);
      // Blocking waits for the processors and the push; a failed, cancelled or interrupted task is
      // reported as PROCESS_FAILURE, and the interrupt flag is restored so callers can still see
      // it.
      if (waitUntilDone) {
        try {
          return task.get();
        } catch (Exception e) {
          if (e instanceof InterruptedException)
            Thread.currentThread().interrupt();
          return Sets.newHashSet(ErrorCodes.PROCESS_FAILURE);
        }
      }
    }
    return Sets.newHashSet();
  }

  protected <T extends Processor> TransferJob applyProcessors(TransferJob job, FileTransferMechanism mech,
      TreeSet<T> processors) {
    // Works on a snapshot so concurrent registration cannot change the set during the pass.
    FilteredJobHandler<T> jobHandler = createJobHandler(copyOf(processors));
    job.getHandledBy(jobHandler, mech);
    return jobHandler.getResultJob();
  }

  private Future<Set<ErrorCodes>> submitPreProcessAsync(final TransferJob job) {
    Callable<Set<ErrorCodes>> task = new Callable<Set<ErrorCodes>>() {
      @Override
      public Set<ErrorCodes> call() {
        Set<ErrorCodes> errors = Sets.newHashSet();
        String oldName = Thread.currentThread().getName();
        try {
          // Renames the executor thread while it works so thread dumps show the runner; the
          // finally restores the old name.
          Thread.currentThread().setName("PreProcessorRunner" + (threadCounter++));
          // The client manager serves as the transfer mechanism for pre-processors.
          errors.addAll(runProcessors(preProcessors.getFirst(), job, clientManager));

          // Work still left after the processors goes back to the client manager for transfer,
          // bypassing pre-processing so it is not run twice; a failed push becomes
          // PROCESS_FAILURE.
          if (job.stillHasWork()) {
            try {
              clientManager.pushJobNoProcessing(job);
            } catch (Exception ex) {
              errors.add(ErrorCodes.PROCESS_FAILURE);
            }
          }
        } finally {
          Thread.currentThread().setName(oldName);
        }
        return errors;
      }
    };

    return executor.submit(task);
  }

  // a copy taken under the lock that registerProcessor and unregisterProcessor write under
  private static <T extends Processor> TreeSet<T> copyOf(TreeSet<T> processors) {
    synchronized (processors) {
      return new TreeSet<T>(processors);
    }
  }

  /**
   * Collects error codes across processors. Each processor's errors are cleared before it runs and
   * gathered in the finally, so codes from an aborted processor are kept too. Once any code is
   * collected, processors whose abortOnPreviousError returns true are skipped. Example: if the
   * first of three reports PROCESS_FAILURE, the other two are skipped by default and the result is
   * {PROCESS_FAILURE}.
   */
  private <T extends Processor> Set<ErrorCodes> runProcessors(TreeSet<T> processors, TransferJob job, FileTransferMechanism mech) {
    Set<ErrorCodes> result = Sets.newHashSet();
    for (T processor : copyOf(processors)) {
      try {
        processor.clearErrors();
        if (processor.abortOnPreviousError(result))
          continue;

        runIndividualProcessor(job, mech, processor);
      } catch (AbortException abortException) {
        // aborted: the remaining processors are not run
        return result;
      } finally {
        Set<ErrorCodes> errors = processor.getErrors();
        if (errors != null && !errors.isEmpty())
          result.addAll(errors);
      }
    }

    return result;
  }

  /**
   * Fires start and finish events around the processor's handling. A shutdown seen here, or a
   * ShutdownException the processor throws, becomes an AbortException, which makes runProcessors
   * end the pass.
   */
  public void runIndividualProcessor(TransferJob job, FileTransferMechanism mech, Processor processor) throws AbortException {
    try {
      if (!shuttingDown) {
        notifyProcessorStarted(job, processor);
        job.getHandledBy(processor, mech);
        notifyProcessorFinished(job, processor);
      } else
        AbortException.abort();
    } catch (Processor.ShutdownException shutdownEx) {
      AbortException.abort();
    }
  }

  void notifyProcessorFinished(TransferJob job, Processor processor) {
    eventDispatch.fireProcessorFinish(processor, job);
  }

  void notifyProcessorStarted(TransferJob job, Processor processor) {
    eventDispatch.fireProcessorStart(processor, job);
  }

  private boolean canProcessJob(TransferJob job) {
    // Null counts as no work; a cancelled or bad-state client manager also stops processing.
    return job != null && job.stillHasWork() && !canceller.isCancelledDueToError();
  }

  private <T extends Processor> FilteredJobHandler<T> createJobHandler(TreeSet<T> processors) {
    return new FilteredJobHandler<T>(processors);
  }

  /**
   * Runs post-processors on the calling thread and adds their errors to the given set. The
   * caller's job is what is returned, not the filtered clone the processors worked on.
   */
  public TransferJob postProcess(TransferJob job, FileTransferMechanism mech, Set<ErrorCodes> errors) {
    // ensure the job we're using isn't the job the user gave us to transfer
    // otherwise we will remove work from it.
    TransferJob filteredJob = TransferJob.getClone(job);

    // we must first apply the filters.
    filteredJob = applyProcessors(filteredJob, mech, postProcessors.getFirst());

    if (canProcessJob(filteredJob)) {
      Set<ErrorCodes> postErrors = runProcessors(postProcessors.getFirst(), filteredJob, mech);
      if (!postErrors.isEmpty())
        errors.addAll(postErrors);
    }

    return job;
  }

  public void addProcessEventListener(ProcessEventDispatch.ProcessEventListener listener) {
    eventDispatch.addProcessEventListener(listener);
  }

  public void removeProcessEventListener(ProcessEventDispatch.ProcessEventListener listener) {
    eventDispatch.removeProcessEventListener(listener);
  }

  /**
   * Acts only when the flag changes value, so repeated calls with the same value only re-wake
   * waiters. Each processor is told first, and an exception from one does not stop the rest.
   * Turning shutdown off replaces a terminated executor; turning it on discards queued tasks,
   * installs a fresh executor and shuts the event dispatch.
   */
  public void shutdown(boolean shutdown) {

    boolean changingDownVal = shuttingDown != shutdown;
    shuttingDown = shutdown;
    if (changingDownVal) {
      for (PostProcessor<?> post : postProcessors.getFirst()) {
        try {
          post.shutdown(shutdown);
        } catch (Exception e) {
        }
      }

      for (PreProcessor pre : preProcessors.getFirst()) {
        try {
          pre.shutdown(shutdown);
        } catch (Exception e) {
        }
      }

      if (!shutdown) {
        if (executor.isTerminating() || executor.isShutdown())
          executor = new NamedThreadPoolExecutor(1);
      } else {
        try {

          // a dropped task's future would never complete for a caller waiting on it
          for (Runnable dropped : executor.shutdownNow())
            ((Future<?>) dropped).cancel(false);
          executor = new NamedThreadPoolExecutor(1);
          eventDispatch.shutdown();
        } catch (Exception e) {
        }
      }
    }

    // Wakes threads blocked on the canceller so they recheck the cancelled state.
    if (shuttingDown)
      notifyAllWaits();

  }

  /**
   * True while any pre- or post-processor is inside handleJobWithNotification.
   */
  public boolean isProcessing() {

    for (PreProcessor pre : preProcessors.getFirst()) {
      if (pre.isActive())
        return true;
    }

    for (PostProcessor<?> post : postProcessors.getFirst()) {
      if (post.isActive())
        return true;
    }

    return false;
  }

  public TreeSet<PostProcessor<?>> getPostProcesses() {
    return postProcessors.getFirst();
  }

  /**
   * Orders DeleteAfterProcessor after everything and VerifyIntegrityProcessor just before it, with
   * all others by priority and registration order. For a user processor P, compare(P, verify) is
   * -1 and compare(verify, delete) is -1, giving P, verify, delete. Two instances of the same
   * built-in class compare equal, so the set holds at most one of each.
   */
  private final class TypeOrderComparator extends ProcessorComparator {
    @Override
    public int compare(Processor o1, Processor o2) {
      int result = 0;
      if (o1 instanceof DeleteAfterProcessor) {
        if (o2 instanceof DeleteAfterProcessor)
          result = 0;
        else
          result = 1;
      } else if (o2 instanceof DeleteAfterProcessor) {
        if (o1 instanceof DeleteAfterProcessor)
          result = 0;
        else
          result = -1;
      } else if (o1 instanceof VerifyIntegrityProcessor) {
        if (o2 instanceof VerifyIntegrityProcessor)
          result = 0;
        else
          result = 1;
      } else if (o2 instanceof VerifyIntegrityProcessor) {
        if (o1 instanceof VerifyIntegrityProcessor)
          result = 0;
        else
          result = -1;
      } else {
        result = super.compare(o1, o2);
      }

      return result;
    }
  }

  /**
   * True if any post-processor will still run given these transfer errors; the base Processor
   * answers false.
   */
  public boolean canPostProcess(Set<ErrorCodes> errors) {
    for (PostProcessor<?> post : postProcessors.getFirst()) {
      if (post.canProcessWithErrors(errors))
        return true;
    }

    return false;
  }

  public TransferJob preProcessWaitForCompletion(TransferJob job) {
    Set<ErrorCodes> errors = Sets.newHashSet();
    return preProcessWithErrors(job, errors);
  }


  /**
   * Verify modes 4 and 5 both follow isVerifyIntegrity; any other mode removes the integrity
   * check.
   */
  public void updateVerifyIntegritry() {
    if (clientManager.getVerifyMode() == 4
        || clientManager.getVerifyMode() == 5) {

      if (clientManager.getVerifyMode() == 4) {
        if (clientManager.isVerifyIntegrity()) {
          registerProcessor(postProcessors, verifyIntegrityProcessor);
        } else {
          unregisterProcessor(postProcessors, verifyIntegrityProcessor);
        }
      } else if (clientManager.getVerifyMode() == 5) {
        if (clientManager.isVerifyIntegrity()) {
          registerProcessor(postProcessors, verifyIntegrityProcessor);
        } else {
          unregisterProcessor(postProcessors, verifyIntegrityProcessor);
        }
      }
    } else {
      unregisterProcessor(postProcessors, verifyIntegrityProcessor);
    }
  }

  public void updateDeleteAfter() {
    if (clientManager.isDeleteAfterTransfer()) {
      registerProcessor(postProcessors, deleteAfterProcessor);
    } else {
      unregisterProcessor(postProcessors, deleteAfterProcessor);
    }
  }

  /**
   * Call this method in order to get the jobs that are currently part of the processing cycle, both in the pre and
   * the post processors.
   */
  public Set<? extends TransferJob> getProcessingJobs() {
    Set<TransferJob> result = Sets.newHashSet();
    result.addAll(collectProcessingJobs(preProcessors.getFirst()));
    result.addAll(collectProcessingJobs(postProcessors.getFirst()));
    return result;
  }

  /**
   * Unions each processor's in-flight jobs, so a job seen by several processors appears once.
   */
  private Set<? extends TransferJob> collectProcessingJobs(TreeSet<? extends Processor> processors) {
    Set<TransferJob> result = Sets.newHashSet();
    for (Processor processor : processors)
      result.addAll(processor.getProcessingJobs());
    return result;
  }


  /**
   * Callers waiting on the canceller object are woken here; shutdown(true) calls this.
   */
  public void notifyAllWaits() {
    synchronized (canceller) {
      canceller.notifyAll();
    }

  }

  /**
   * Cancellation is read from the client manager on every call rather than stored.
   */
  private class ProcessCanceller implements CancelHandler {
    @Override
    public boolean isCancelled() {
      return clientManager.isCancelled() || clientManager.isCancelling();
    }

    @Override
    public boolean isCancelledDueToError() {
      return isCancelled() || clientManager.isBadState();
    }
  }

  public CancelHandler getCanceller() {
    return canceller;
  }

  public boolean isDeleteAfterAdded() {
    return postProcessors.getFirst().contains(deleteAfterProcessor);
  }

  public boolean isRecoverablePostProcessErrors(Set<ErrorCodes> errors) {
    // Recoverable when any code matches: {PROCESS_FAILURE} gives true, an empty set gives false.
    Sets.SetView<ErrorCodes> intersection = Sets.intersection(recoverableErrors, errors);
    return !intersection.isEmpty();
  }

  public Pair<TreeSet<PreProcessor>, ProcessorComparator> getPreProcessors() {
    return preProcessors;
  }

  /**
   * Orders by priority ascending, then by the order processors were first registered; a processor
   * never registered has index -1 and sorts ahead of registered ones of equal priority. Returning
   * 0 makes the TreeSet treat two processors as the same entry.
   */
  public class ProcessorComparator implements Comparator<Processor> {
    ArrayList<Processor> addedList = new ArrayList<Processor>();

    /**
     * Only the first registration records a position; later ones keep it.
     */
    public void addProcessor(Processor value) {
      if (!addedList.contains(value))
        addedList.add(value);
    }

    @Override
    public int compare(Processor o1, Processor o2) {

      int priority1 = o1.getPriority();
      int priority2 = o2.getPriority();

      int position1 = addedList.indexOf(o1);
      int position2 = addedList.indexOf(o2);

      return ComparisonChain.start().compare(priority1, priority2).compare(position1, position2).result();
    }

  }


  /**
   * Filters a job through the filters of a set of processors and keeps the filtered work as a new job.
   *
   * @param <T>
   */
  private class FilteredJobHandler<T extends Processor> implements JobHandler {
    /**
     * A snapshot taken by the caller.
     */
    TreeSet<T> processors;
    private TransferJob resultJob = null;

    public FilteredJobHandler(TreeSet<T> processors) {
      this.processors = processors;
    }

    @Override
    public void handleJob(DownloadJob downloadJob, FileTransferMechanism mech) {
      filterListJob(downloadJob);

    }

    /**
     * Each processor's filter takes its matched files out of listJob and adds them to the clone,
     * so a file matched by several filters lands once, with the first. Stops early when the source
     * job is empty. Example: files {a, b, c}, first filter matches a, second b: the result holds a
     * and b and listJob keeps c.
     */
    protected <FileType> void filterListJob(ListJob<FileType> listJob) {
      ListJob<FileType> cloned = TransferJob.getEmptyClone(listJob);
      resultJob = cloned;

      for (Processor processor : processors) {
        Set<FileType> filtered = processor.applyFilter(listJob);
        cloned.addWork(filtered);

        if (listJob.stillHasWork() == false)
          break;
      }
    }

    /**
     * For single-file jobs, the result's file is set from each filter in turn until the source job
     * has nothing left.
     */
    protected <FileType> void filterTransferAsJob(TransferAsJob<FileType> asJob) {
      TransferAsJob<FileType> resultJob = TransferJob.getEmptyClone(asJob);
      this.resultJob = resultJob;

      for (Processor processor : processors) {
        FileType fileObj = asJob.applyFilter(asJob.getFileType(), processor.getFilter());
        resultJob.setFileType(fileObj);
        if (asJob.stillHasWork() == false)
          break;
      }
    }


    public TransferJob getResultJob() {
      return resultJob;
    }

    @Override
    public void handleJob(UploadJob uploadJob, FileTransferMechanism mech) {

      filterListJob(uploadJob);
    }

    @Override
    public void handleJob(RemoteUploadJob uploadJob, FileTransferMechanism mech) {
      // Same single-file filtering as filterTransferAsJob, for a remote upload.
      RemoteUploadJob resultJob = TransferJob.getEmptyClone(uploadJob);
      this.resultJob = resultJob;


      for (Processor processor : processors) {
        resultJob.setFileType(uploadJob.applyFilter(uploadJob.getFileType(), processor.getFilter()));
        if (uploadJob.stillHasWork() == false)
          break;
      }
    }

    @Override
    public void handleJob(UploadAsJob uploadJob, FileTransferMechanism mech) {
      filterTransferAsJob(uploadJob);
    }

    @Override
    public void handleJob(DownloadAsJob downloadAsJob, FileTransferMechanism mech) {
      filterTransferAsJob(downloadAsJob);
    }
  }

}
