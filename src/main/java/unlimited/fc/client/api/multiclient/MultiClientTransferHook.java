/*
 * Combines the progress of several per-client TransferHook instances into one hook that reports
 * them as a single transfer. Hooks are keyed by client ID in activeHooks until moveHookToCompleted
 * shifts them to completedHooks. Most progress and rate getters sum over copies of these maps
 * while holding this object's monitor; the size getters also add counters for completed and failed
 * jobs and the sizes of the manager's pending jobs. Per-path statuses live in an insertion-ordered
 * map: addUnattemptedJobs seeds status 0 while holding operationLock, and later writers wait on
 * that lock before overwriting. setCancelled cancels every active hook, possibly in parallel, and
 * waits for all of them before telling the manager to cancel its transfers.
 */
package unlimited.fc.client.api.multiclient;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

import unlimited.core.util.CacheSupport;
import unlimited.core.util.LogManager;
import unlimited.core.util.OperationLock;
import unlimited.core.util.PathUtils;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.client.api.multiclient.transferJob.DownloadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.DownloadJob;
import unlimited.fc.client.api.multiclient.transferJob.JobHandler;
import unlimited.fc.client.api.multiclient.transferJob.RemoteUploadJob;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadAsJob;
import unlimited.fc.client.api.multiclient.transferJob.UploadJob;

public class MultiClientTransferHook extends TransferHook implements MultiHookManagerInterface {

    MultiClientManager manager;

    // activeHooks and completedHooks are keyed by client ID
    ConcurrentHashMap<Integer, TransferHook> completedHooks = new ConcurrentHashMap<Integer, TransferHook>();
    ConcurrentHashMap<Integer, TransferHook> activeHooks = new ConcurrentHashMap<Integer, TransferHook>();


    /**
     * Copied from a failed hook by setFailureReason and cleared by resetTransferState;
     * setCancelled does not change it.
     */
    protected volatile boolean transferCancelled = false;

    volatile boolean transferError = false;
    volatile String errorMessage = "";
    volatile boolean transferWarning = false;
    volatile String transferWarningMessage = "";

    /**
     * Set at construction and restarted by resetTransferState; getTransferTime and
     * getOverallTransferTime both measure from it, so they return the same value.
     */
    volatile long transferStartTime = System.currentTimeMillis();

    /**
     * getFailedJobs returns this vector itself, not a copy, and clearOldTransferData empties it in
     * place.
     */
    Vector<TransferJob> failedJobs = new Vector<TransferJob>();


    /**
     * Job counters: getFilesSoFar adds the two counts and getSizeAllFiles adds the two byte
     * totals; resetTransferState zeroes all of them.
     */
    volatile boolean completeFlag = false;
    volatile long completedJobsInBytes = 0;
    volatile int completedJobCount = 0;
    volatile long failedJobsSize = 0;
    volatile int failedJobCount = 0;
    volatile long bytesCarried = 0;
    volatile int direction = 0;

    private volatile boolean oldDataCleared = false;

    /**
     * getAllFilePathAndSize hands out this map itself, and resetTransferState clears it in place,
     * so a caller holding it sees the clear.
     */
    volatile Map<String, Long> allFilePathAndSize = new HashMap<String, Long>();

    private MultiClientTransferHookEventListener eventListener;

    /**
     * resetTransferState moves pendingTotalFiles into totalFiles and then zeroes it, so a count
     * staged before a reset becomes the total of the next transfer.
     */
    protected int totalFiles = 0;
    protected int pendingTotalFiles = 0;


    /**
     * Last total that sumJobSizes finished without an exception; it is reused when summing the
     * pending jobs throws.
     */
    private long lastJobSizeTotal = 0;

    /**
     * Added as an observer on each active hook and removed when that hook moves to completed; the
     * observer methods at the end of the class forward to it.
     */
    private MultiClientHookObserverDelegate observerDelegate = new MultiClientHookObserverDelegate();


    /**
     * compute sums the mean effective rate over a copy of the active hooks while holding this
     * object's monitor; getMeanEffectiveRate and getActualRate read the cached result through
     * get(), which starts at 0.
     */
    private CacheSupport.PeriodicValue<Integer> meanEffectiveRateSampler = new CacheSupport.PeriodicValue<Integer>(0, 250L) {
        @Override
        public Integer compute() {
            int total = 0;
            synchronized (MultiClientTransferHook.this) {
                for (TransferHook hook : getCurrentHooks()) {
                    total += hook.getMeanEffectiveRate();
                }
            }
            return total;
        }
    };

    /**
     * Same pattern for current rates, read by getCurrentRate; it covers active hooks only, unlike
     * getRateInKBperSecond, which also adds completed hooks and is not cached.
     */
    private CacheSupport.PeriodicValue<Integer> currentRateSampler = new CacheSupport.PeriodicValue<Integer>(0, 150L) {
        @Override
        public Integer compute() {
            int total = 0;
            synchronized (MultiClientTransferHook.this) {
                for (TransferHook hook : getCurrentHooks()) {
                    total += hook.getCurrentRate();
                }
            }
            return total;
        }
    };

    /**
     * Filled by collectHookFiles unless streaming is set; the getters hand out copies taken under
     * this object's monitor.
     */
    private List<String> filesTransferredLocal = new LinkedList<String>();

    private List<String> filesTransferredRemote = new LinkedList<String>();

    // written by the worker threads that cancel hooks and by the manager's threads
    private Map<String, Integer> transferStatusByPath = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

    // Shared handler used to read the status code of the current state.
    StatusCodeHandler statusCodeHandler = new StatusCodeHandler();

    /**
     * Every status write goes through here. Because the map is a LinkedHashMap, overwriting an
     * existing path keeps its first position, so getAllFilePaths and getTransferStatus stay in the
     * same order.
     */
    private final void putFilePathStatus(String path, Integer status) {
        this.transferStatusByPath.put(path, status);
    }

    /**
     * Fallback used when a hook's status list has no usable value for a path.
     */
    private final void addFilePathWithZeroStatus(String path) {
        this.putFilePathStatus(path, 0);
    }

    public long getCompletedJobsInBytes() {
        return completedJobsInBytes;
    }

    /**
     * Creates a handler that records every file path of a job with the given status.
     */
    private JobHandler createJobHandler(final int status) {
        // getHandledBy picks the overload for the job's type, and each type yields its paths
        // differently; addUnattemptedJobs passes status 0 and addFailStatus passes status 3.
        return new JobHandler() {
            public void handleJob(DownloadAsJob job, FileTransferMechanism context) {
                putFilePathStatus(job.getDestination(), status);
            }

            public void handleJob(UploadAsJob job, FileTransferMechanism context) {
                // Records the absolute form of the Path returned by getFileType(), so a relative
                // path is resolved against the working directory.
                putFilePathStatus(job.getFileType().toAbsolutePath().toString(), status);
            }

            public void handleJob(RemoteUploadJob job, FileTransferMechanism context) {
                for (String filePath : job.getSourceFiles()) {
                    putFilePathStatus(filePath, status);
                }
            }

            public void handleJob(UploadJob job, FileTransferMechanism context) {
                for (Path filePath : job.getFiles()) {
                    putFilePathStatus(filePath.toAbsolutePath().toString(), status);
                }
            }

            public void handleJob(DownloadJob job, FileTransferMechanism context) {
                List<FileListDataItem> files = job.getFiles();
                String destination = job.getDestination();
                for (FileListDataItem fileDataItem : files) {
                    // For example, destination /data and item a.txt are recorded as /data/a.txt;
                    // the separator is always a forward slash, whatever the platform.
                    putFilePathStatus(destination + "/" + fileDataItem.getName(), status);
                }
            }
        };
    }

    /**
     * The listener is registered before the constructor returns, so manager events can reach this
     * hook from then on.
     */
    public MultiClientTransferHook(MultiClientManager pManager) {
        manager = pManager;
        eventListener = new MultiClientTransferHookEventListener(this);
        pManager.addMultiClientListener(eventListener);
    }

    /**
     * This can only raise transferWarning. Active hooks are checked first, and completed hooks
     * only when none of them warned; the flag goes back to false only through resetTransferState
     * or setFailureReason.
     */
    protected void updateWarningFlag() {
        updateWarningFromHooks(getCurrentHooks());
        if (!transferWarning) {
            updateWarningFromHooks(getCompletedHooks());
        }
    }

    private void updateWarningFromHooks(Vector<TransferHook> hooks) {
        for (TransferHook nextHook : hooks) {
            transferWarning = transferWarning || nextHook.isTransferWarning();
            /* If you find a warning then no need to check the rest of the TransferHooks */
            if (transferWarning) {
                break;
            }
        }
    }


    /**
     * Returns the live vector, so callers see later additions and the clear done by
     * clearOldTransferData.
     */
    public Vector<TransferJob> getFailedJobs() {
        return failedJobs;
    }


    /**
     * Copies the map values into a new Vector, so callers can iterate while hooks are being added
     * or moved without touching the maps.
     */
    public Vector<TransferHook> getCurrentHooks() {
        Vector<TransferHook> result = new Vector<TransferHook>();
        result.addAll(activeHooks.values());
        return result;
    }


    public Vector<TransferHook> getCompletedHooks() {
        Vector<TransferHook> result = new Vector<TransferHook>();
        result.addAll(completedHooks.values());
        return result;
    }

    /**
     * Collects the metrics of active and completed hooks under this object's monitor, then sums
     * them outside it with UDPTransferMetricsContainer.sum.
     */
    public UDPTransferMetricsContainer getTransferMetrics() {
        ArrayList<UDPTransferMetricsContainer> containerList = new ArrayList<UDPTransferMetricsContainer>();
        synchronized (this) {
            for (TransferHook nextHook : getCurrentHooks()) {
                containerList.add(nextHook.getTransferMetrics());
            }
            for (TransferHook nextHook : getCompletedHooks()) {
                containerList.add(nextHook.getTransferMetrics());
            }
        }
        return UDPTransferMetricsContainer.sum(containerList);
    }


    /**
     * An IllegalStateException from markCancelled is ignored, so the hooks are cancelled even
     * then. manager.cancelTransfers runs only after every active hook has been handled.
     */
    public void setCancelled() {
        try {
            manager.markCancelled();
        } catch (IllegalStateException e) {
        }
        // Cancel each current hook on a worker thread (or inline if it is not accepted),
        // then wait until all of them are done.
        int participants = 0;
        // The semaphore starts with one permit per hook; each loop pass takes one, and each
        // finished cancel gives it back. With 3 hooks: 3 permits, the loop leaves 0, three
        // releases restore 3, and acquire(3) below then succeeds. With no hooks, acquire(0)
        // returns at once.
        Semaphore doneSignal;
        synchronized (this) {
            Vector<TransferHook> currentHooks = getCurrentHooks();
            participants = currentHooks.size();
            doneSignal = new Semaphore(participants);
            for (final TransferHook hook : currentHooks) {
                doneSignal.acquireUninterruptibly();
                // When trySubmit returns false, the cancel runs on this thread and still releases
                // its permit, so the wait below can finish.
                if (!LogManager.getInstance().trySubmit(
                        new Runnable() {
                            @Override
                            public void run() {
                                cancelHookIfNeeded(hook);
                                doneSignal.release();
                            }
                        })) {
                    cancelHookIfNeeded(hook);
                    doneSignal.release();
                }
            }
        }
        // If the wait is interrupted, it is finished uninterruptibly so that no hook is still
        // being cancelled when manager.cancelTransfers runs; the interrupt flag is restored
        // afterwards.
        try {
            doneSignal.acquire(participants);
        } catch (InterruptedException E) {
            doneSignal.acquireUninterruptibly(participants);
            Thread.currentThread().interrupt();
        }
        manager.cancelTransfers();
    }

    public int getTotalFiles() {
        return totalFiles;
    }

    /**
     * Sums getTotalFiles over the given hooks; getTotalFiles on this class returns the totalFiles
     * field instead.
     */
    protected int sumTotalFiles(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook hook : hooks) {
            result += hook.getTotalFiles();
        }
        return result;
    }

    /**
     * Failed jobs count as done: 5 completed and 2 failed give 7.
     */
    public int getFilesSoFar() {
        return completedJobCount + failedJobCount;
    }

    /**
     * Covers both active and completed hooks, taking both copies under the same monitor hold.
     */
    public long getSizeTransferredAlreadyAllFiles() {
        long result = 0;
        synchronized (this) {
            Vector<TransferHook> hooks = getCurrentHooks();
            Vector<TransferHook> completedHooks = getCompletedHooks();
            result = sumSizeTransferred(hooks) + sumSizeTransferred(completedHooks);
        }
        return result;
    }

    protected long sumSizeTransferred(Vector<TransferHook> hooks) {
        long result = 0;
        for (TransferHook hook : hooks) {
            result += hook.getSizeTransferredAlreadyAllFiles();
        }
        return result;
    }

    /**
     * Estimates the whole transfer as completed bytes + failed bytes + pending job sizes + sizes
     * reported by active hooks; completed hooks are not asked. Example: 4000 + 1000 + 3000 + 2000
     * gives 10000. This runs without this object's monitor.
     */
    public long getSizeAllFiles() {
        long result = 0;
        // Add the remaining jobs in the job queue
        long remainingJobs = sumJobSizes(manager.getPendingJobs());
        // Collect the sizes of current files
        long currentSizes = sizeOfCurrentHooks();
        // aggregate completed, failed, pending and current sizes
        result = completedJobsInBytes + failedJobsSize + remainingJobs + currentSizes;
        return result;
    }

    private long sizeOfCurrentHooks() {
        long result = 0;
        Vector<TransferHook> hooks = getCurrentHooks();
        result += sumSizeAllFiles(hooks);
        return result;
    }

    protected long sumSizeAllFiles(Vector<TransferHook> hooks) {
        long result = 0;
        for (TransferHook hook : hooks) {
            result += hook.getSizeAllFiles();
        }
        return result;
    }

    /**
     * Adds completedJobsInBytes to the byte counts of hooks whose IDs the manager lists as active;
     * an ID with no hook in either map adds nothing.
     */
    public long getBytesSoFarAllFiles() {
        long result = 0;
        synchronized (this) {
            result = completedJobsInBytes + sumBytesSoFarOfActiveClients();
        }
        return result;
    }


    /**
     * Returns 0 until some bytes have moved. Otherwise it takes (bytes so far + size already
     * transferred) / total size, capped at 100: 2500 + 0 over 10000 gives 25. The division is done
     * in double, so a total of 0 gives infinity, which the int cast and the cap turn into 100.
     */
    public int getCurrentPercent() {
        int result = 0;
        synchronized (this) {
            double bytesSoFar = getBytesSoFarAllFiles();
            if (bytesSoFar > 0) {
                result = Math.min(100, (int) ((bytesSoFar + getSizeTransferredAlreadyAllFiles()) / (getSizeAllFiles()) * 100));
            }
        }
        return result;
    }

    /**
     * Each value comes from getHook, that is, from a hook snapshot, and an ID may be found in
     * either the active or the completed map.
     */
    private long sumBytesSoFarOfActiveClients() {
        long result = 0;
        for (Integer nextID : manager.getActiveClientIDs()) {
            TransferHook hook = getHook(nextID);
            if (hook != null) {
                result += hook.getBytesSoFarAllFiles();
            }
        }
        return result;
    }

    /**
     * If reading any job size throws, the error is logged and the last full total is returned
     * instead of a partial sum.
     */
    private long sumJobSizes(Vector<TransferJob> jobs) {
        long result = 0;
        try {
            for (TransferJob nextJob : jobs) {
                result += nextJob.getJobSizeInBytes();
            }
            lastJobSizeTotal = result;
        } catch (Exception e) {
            ErrorLogger.log(e);
            result = lastJobSizeTotal;
        }
        return result;
    }

    /**
     * Only active hooks count here, so the value drops when a hook moves to completed; the same
     * holds for the rate averages below.
     */
    public int getOverallRate() {
        int result = 0;
        synchronized (this) {
            for (TransferHook nextHook : getCurrentHooks()) {
                result += nextHook.getOverallRate();
            }
        }
        return result;
    }

    public int getCurrentEffectiveRate() {
        int result = 0;
        synchronized (this) {
            result = sumCurrentEffectiveRates(getCurrentHooks());
        }
        return result;
    }

    private int sumCurrentEffectiveRates(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook nextHook : hooks) {
            result += nextHook.getCurrentEffectiveRate();
        }
        return result;
    }


    /**
     * Returns the same cached sum as getMeanEffectiveRate.
     */
    @Deprecated
    public int getActualRate() {
        return meanEffectiveRateSampler.get();

    }


    public int getMeanEffectiveRate() {
        return meanEffectiveRateSampler.get();
    }

    public int getRateAverage() {
        int result = 0;
        synchronized (this) {
            result = sumRateAverages(getCurrentHooks());
        }
        return result;
    }

    private int sumRateAverages(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook nextHook : hooks) {
            result += nextHook.getRateAverage();
        }
        return result;
    }

    public int getEffectiveRateAverage() {
        int result = 0;
        synchronized (this) {
            result = sumEffectiveRateAverages(getCurrentHooks());
        }
        return result;
    }

    private int sumEffectiveRateAverages(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook nextHook : hooks) {
            result += nextHook.getEffectiveRateAverage();
        }
        return result;
    }

    /**
     * The current rates of active and completed hooks are added as int and widened to double only
     * at the end.
     */
    public double getRateInKBperSecond() {
        double result = 0;
        synchronized (this) {
            Vector<TransferHook> hooks = getCurrentHooks();
            Vector<TransferHook> completedHooks = getCompletedHooks();
            result = sumCurrentRates(hooks) + sumCurrentRates(completedHooks);
        }
        return result;
    }

    protected int sumCurrentRates(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook hook : hooks) {
            result += hook.getCurrentRate();
        }
        return result;
    }

    public double getRateAverageInKBperSecond() {
        return sumRateAverageKB(getCurrentHooks());
    }

    /**
     * result += with a double casts the running sum back to int after each addition: 0 + 1.7
     * becomes 1, then 1 + 2.6 becomes 3.
     */
    protected int sumRateAverageKB(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook hook : hooks) {
            result += hook.getRateAverageInKBperSecond();
        }
        return result;
    }

    /**
     * Includes completed hooks, and each per-hook value is accumulated into an int with the same
     * truncation as sumRateAverageKB.
     */
    public double getOverallRateInKBperSecond() {
        double result = 0;
        synchronized (this) {
            Vector<TransferHook> hooks = getCurrentHooks();
            Vector<TransferHook> completedHooks = getCompletedHooks();
            result = sumOverallRateKB(hooks) + sumOverallRateKB(completedHooks);
        }
        return result;
    }

    protected int sumOverallRateKB(Vector<TransferHook> hooks) {
        int result = 0;
        for (TransferHook hook : hooks) {
            result += hook.getOverallRateInKBperSecond();
        }
        return result;
    }

    /**
     * Example: total 10,000,000, so far 2,000,000 and already transferred 0 leave 8,000,000; an
     * effective rate average of 800,000 divided by 8 gives 100,000, so the result is 80. A rate
     * below 8 divides to 0, and Math.max makes the divisor 1.
     */
    public long getTimeRemainingMillis() {
        long result = 0;
        long bytesRemaining = 0;
        int bytesPerMs = 1;

        synchronized (this) {
            bytesRemaining = getSizeAllFiles() - getBytesSoFarAllFiles() - getSizeTransferredAlreadyAllFiles();
            bytesPerMs = getEffectiveRateAverage() / 8; // convert bits to bytes
        }
        // Counters can exceed the estimated total, so a negative remainder is reported as 0.
        if (bytesRemaining < 0) {
            result = 0;
        } else {
            result = bytesRemaining / Math.max(1, bytesPerMs);
        }

        return result;
    }

    /**
     * Same value as getTimeRemainingMillis.
     */
    public long getOverallTimeRemainingMillis() {
        return getTimeRemainingMillis();
    }

    /**
     * Separate smoothers, so the two remaining-time strings are smoothed on their own even though
     * they format the same number.
     */
    private final PathUtils.TextSmoother remainingTimeFormatter = new PathUtils.TextSmoother();
    private final PathUtils.TextSmoother overallRemainingTimeFormatter = new PathUtils.TextSmoother();

    public String getTimeRemaining() {
        String result = PathUtils.formatTimeRemaining(getTimeRemainingMillis());
        return remainingTimeFormatter.smooth(result);
    }

    public String getOverallTimeRemaining() {
        String result = PathUtils.formatTimeRemaining(getOverallTimeRemainingMillis());
        return overallRemainingTimeFormatter.smooth(result);
    }

    public long getOverallTransferTime() {
        return System.currentTimeMillis() - transferStartTime;
    }

    public String getFormattedOverallTransferTime() {
        return PathUtils.formatElapsedTime(getOverallTransferTime());
    }

    public String getFormattedTransferTime() {
        return PathUtils.formatElapsedTime(getTransferTime());
    }

    public boolean isTransferComplete() {
        return manager.isTransferComplete();
    }

    public long getTransferTime() {
        return System.currentTimeMillis() - transferStartTime;
    }

    public long getTransferStartTime() {
        return transferStartTime;
    }

    public int getCountTransferred() {
        return getFilesSoFar();
    }


    /**
     * Averages packet loss over the active hooks: 1.0 and 3.0 give 2.0. With no active hooks the
     * result stays 0, so there is no division by zero.
     */
    public double getPacketLossPercent() {
        double result = 0;
        Vector<TransferHook> hooks = null;
        synchronized (this) {
            hooks = getCurrentHooks();
            result = sumPacketLossPercent(hooks);
        }
        int numHooks = hooks.size();
        if (numHooks > 0) {
            result = result / numHooks;
        }
        return result;
    }

    protected double sumPacketLossPercent(Vector<TransferHook> hooks) {
        double result = 0;
        for (TransferHook nextHook : hooks) {
            result += nextHook.getPacketLossPercent();
        }
        return result;
    }

    /**
     * Reports one hook's round-trip time, whichever the map's iterator yields first, and falls
     * back to a completed hook; it returns 0 when both maps are empty.
     */
    public synchronized int getRoundTripTime() {
        int result = 0;
        if (!activeHooks.isEmpty()) {
            result = activeHooks.get(activeHooks.keySet().iterator().next()).getRoundTripTime();
        } else if (!completedHooks.isEmpty()) { // If there are no active hooks, just use a completed one
            result = completedHooks.get(completedHooks.keySet().iterator().next()).getRoundTripTime();
        }
        return result;
    }

    /**
     * Return a collection of filenames that have been transferred.
     */
    public List<String> getFilesTransferredRemote() {
        List<String> result = new ArrayList<String>();
        synchronized (this) {
            result.addAll(filesTransferredRemote);
        }
        return result;
    }

    /**
     * Returns a copy taken under this object's monitor, so later appends by collectHookFiles don't
     * change it.
     */
    public List<String> getFilesTransferredLocal() {
        List<String> result = new ArrayList<String>();
        synchronized (this) {
            result.addAll(filesTransferredLocal);
        }
        return result;
    }

    /**
     * The ID is removed from completedHooks first, so it lives in only one map; a null hook is
     * ignored.
     */
    protected synchronized void addActiveHook(Integer hookID, TransferHook hook) {
        if (hook != null) {
            // Make sure it isn't listed in the completedHooks collection
            completedHooks.remove(hookID);
            activeHooks.put(hookID, hook);
            hook.addObserver(observerDelegate);
        }

    }

    /*
    Removes the TransferHook from the ActiveHooks collection and adds it to
    the CompletedHooks collection.
     */
    protected synchronized TransferHook moveHookToCompleted(Integer hookID) {
        // When the ID is not active, this returns null and changes nothing.
        TransferHook result = activeHooks.remove(hookID);
        if (result != null) {
            completedHooks.put(hookID, result);

            // Stop forwarding this hook's updates to our observers.
            result.deleteObserver(observerDelegate);
        }
        return result;
    }


    /**
     * Overwrites all status flags and messages with the failed hook's values, which can also clear
     * an earlier error or warning. A null hook is recorded as an error with a fixed message.
     */
    public synchronized void setFailureReason(TransferHook pFailedHook) {
        if (pFailedHook != null) {
            transferCancelled = pFailedHook.isTransferCancelled();
            transferError = pFailedHook.isTransferError();
            transferWarning = pFailedHook.isTransferWarning();
            errorMessage = pFailedHook.getErrorMessage();
            transferWarningMessage = pFailedHook.getTransferWarningMessage();
        } else {
            transferError = true;
            errorMessage = "No TransferHook returned from transfer attempt";
        }
    }

    /**
     * Turns the manager's current state into display text. getStatusMessage builds a new instance
     * per call, so no text carries over between calls, and the message starts empty until a
     * handler method sets it.
     */
    static final class StatusMessageHandler extends StateHandler.Adapter {

        String message = "";

        public String getMessage() {
            return message;
        }

        @Override
        public void handleBadState(BadState stateContext) {
            message = "Transfer Failed";
        }

        @Override
        public void handleCancellingState(CancellingState stateContext) {
            message = "Cancelled";
        }

        @Override
        public void handleConnectedState(ConnectedState stateContext) {
            message = "Connected";
        }

        /**
         * Connecting is reported for ConnectedState's transition, while both connected and
         * logged-in states read Connected.
         */
        @Override
        public void handleConnectingState(ConnectedState.Transition stateContext) {
            message = "Connecting";
        }

        @Override
        public void handleCreatingWorkerThreadsState(ReadyState.Transition stateContext) {
            message = "Initializing";
        }

        @Override
        public void handleDisconnectingState(InitializedState.DisconnectingState stateContext) {
            message = "Disconnecting";
        }

        @Override
        public void handleIdleState(IdleState stateContext) {
            message = "Idle";
        }

        @Override
        public void handleInitializingState(InitializedState.Transition stateContext) {
            message = "Initializing";
        }

        @Override
        public void handleInitializedState(InitializedState stateContext) {
            message = "Initialized";
        }

        @Override
        public void handleLoggedInState(LoggedInState stateContext) {
            message = "Connected";
        }

        @Override
        public void handleLoggingInState(LoggedInState.Transition stateContext) {
            message = "Logging in";
        }

        @Override
        public void handleMonitoringState(MonitoringState stateContext) {
            message = "Monitoring";
        }

        @Override
        public void handleMultiClientState(MultiClientState stateContext) {
            // The multi-client state itself is shown as an empty string.
            message = "";
        }

        @Override
        public void handleReadyState(ReadyState stateContext) {
            message = "Initialized";
        }

        @Override
        public void handleTransferringState(TransferringState stateContext) {
            message = "Transferring";
        }

        @Override
        public void handleTransferringWithNoPendingWorkState(TransferringState.TransferringWithNoPendingWorkState stateContext) {
            message = "Waiting for work";
        }

        @Override
        public void handleCancellingStateTransition(CancellingState.Transition stateContext) {
            message = "Cancelling";
        }
    }

    public String getStatusMessage() {
        StatusMessageHandler statusHandler = new StatusMessageHandler();
        manager.handleCurrentState(statusHandler);
        return statusHandler.getMessage();
    }

    /**
     * These are all synonyms for the 'AllFiles' equivalents.
     */
    public long getSizeTransferredAlreadyCurrentFile() {
        return getSizeTransferredAlreadyAllFiles();
    }

    public long getBytesSoFarCurrentFile() {
        return getBytesSoFarAllFiles();
    }

    public long getSizeCurrentFile() {
        return getSizeAllFiles();
    }

    public int getPercent() {
        return getCurrentPercent();
    }

    public boolean isTransferCancelled() {
        return transferCancelled;
    }

    /**
     * Also true while the manager reports a bad state, even if transferError was never set.
     */
    public boolean isTransferError() {
        return transferError || manager.isBadState();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The flag is refreshed from the hooks first, so it can turn true here without any setter
     * being called.
     */
    public boolean isTransferWarning() {
        updateWarningFlag();
        return transferWarning;
    }

    public String getTransferWarningMessage() {
        return transferWarningMessage;
    }

    //Overridden to return a multi-client status code for multiple statuses
    //for multiple transfer hooks
    @Override
    public int getStatusCode() {
        // The same statusCodeHandler is reused on every call; the result is whatever code it holds
        // after the manager has passed it the current state.
        manager.handleCurrentState(statusCodeHandler);
        return statusCodeHandler.getStatusCode();
    }

    public String getCurrentFilename() {
        return "multiple files";
    }

    public String getLocalFilename() {
        return "multiple files";
    }

    public String getRemoteFilename() {
        return "multiple files";
    }

    public long getCurrentFileTransferTime() {
        return getTransferTime();
    }

    public int getDirection() {
        return direction;
    }

    /**
     * Returns 43 with no active hooks, the shared mode when all active hooks agree, and 42 as soon
     * as any hook differs from the first.
     */
    public int getTransferMode() {
        int result = 43;
        Collection<TransferHook> hooks = activeHooks.values();
        if (!hooks.isEmpty()) {
            result = hooks.iterator().next().getTransferMode();
            for (TransferHook hook : hooks) {
                if (hook.getTransferMode() != result) {
                    result = 42; // hooks use different modes
                }
            }
        }
        return result;
    }

    /**
     * True when there are no active hooks; otherwise it stops at the first hook that reports
     * false.
     */
    public boolean isSecure() {
        boolean result = true;
        for (TransferHook hook : activeHooks.values()) {
            result = result && hook.isSecure();
            if (!result) {  // don't bother to keep checking
                break;
            }
        }
        return result;
    }


    /**
     * Callers get a snapshot from getSnapShot, not the live hook that findHook returns.
     */
    public TransferHook getHook(Integer clientID) {
        TransferHook hook = findHook(clientID);
        return hook != null ? hook.getSnapShot() : null;
    }

    /**
     * Active hooks are checked first, so an ID found in both maps resolves to the active hook; an
     * ID in neither gives null.
     */
    TransferHook findHook(Integer clientID) {
        TransferHook result = null;
        if (isIdActive(clientID)) {
            result = activeHooks.get(clientID);
        } else if (isIDCompleted(clientID)) {
            result = completedHooks.get(clientID);
        }
        return result;
    }

    public boolean isIDCompleted(Integer clientID) {
        return completedHooks.containsKey(clientID);
    }

    public boolean isIdActive(Integer clientID) {
        return activeHooks.containsKey(clientID);
    }


    public String getFormattedCurrentFileTransferTime() {
        return PathUtils.formatElapsedTime(getOverallTransferTime());
    }

    /**
     * Set to true by resetTransferState; only setOldDataCleared sets it back to false.
     */
    public boolean isOldTransferDataCleared() {
        return oldDataCleared;
    }

    public void setOldDataCleared(boolean b) {
        oldDataCleared = b;
    }

    public int getCurrentRate() {
        return currentRateSampler.get();
    }

    //Resets the state of this TransferHook
    protected void resetTransferState() {
        // Restarts the clock, clears error and warning state and all counters, and promotes
        // pendingTotalFiles. The hook maps and path collections are left as they are;
        // clearOldTransferData clears them first.
        synchronized (this) {
            transferStartTime = System.currentTimeMillis();

            transferCancelled = false;

            transferError = false;
            errorMessage = "";
            transferWarning = false;
            transferWarningMessage = "";

            completeFlag = false;
            completedJobsInBytes = 0;
            completedJobCount = 0;
            failedJobsSize = 0;
            failedJobCount = 0;
            totalFiles = pendingTotalFiles;
            pendingTotalFiles = 0;
            bytesCarried = 0;
            direction = 0;
            setOldDataCleared(true);
            allFilePathAndSize.clear();
        }
    }

    /**
     * Collections are cleared before the counters are reset, both under this object's monitor.
     */
    public synchronized void clearOldTransferData() {

        // Clear the old hashmaps
        clearAllTransferCollections();

        // Reset any variables used to host the returned data
        resetTransferState();
    }

    private void clearAllTransferCollections() {
        completedHooks.clear();
        activeHooks.clear();
        failedJobs.clear();

        filesTransferredLocal.clear();
        filesTransferredRemote.clear();
        transferStatusByPath.clear();
        filePathRecords.clear();
    }

    /**
     * Values come in path insertion order, so index i matches index i of getAllFilePaths when the
     * map doesn't change between the two calls.
     */
    public List<Integer> getTransferStatus() {
        return new ArrayList<Integer>(transferStatusByPath.values());
    }

    @Override
    public List<String> getAllFilePaths() {
        return new ArrayList<String>(transferStatusByPath.keySet());
    }

    public Map<String, Long> getAllFilePathAndSize() {
        return allFilePathAndSize;
    }


    /**
     * Held from addUnattemptedJobs until its zero statuses are written, possibly on another
     * thread; other status writers call awaitUnlocked first.
     */
    final OperationLock operationLock = new OperationLock();

    /**
     * The lock is taken on the caller's thread and released by the runnable's finally block,
     * whether it runs on a worker or inline after trySubmit returns false.
     */
    public void addUnattemptedJobs(final Vector<TransferJob> jobs) {
        // The lock is held until the jobs are recorded, so that later statuses wait for these zero statuses.
        operationLock.lock();
        Runnable recordJobs = new Runnable() {
            public void run() {
                try {
                    for (TransferJob nextJob : jobs) {
                        nextJob.getHandledBy(createJobHandler(0), null);
                    }
                } finally {
                    operationLock.unlock();
                }
            }
        };
        if (!LogManager.getInstance().trySubmit(recordJobs)) {
            recordJobs.run();
        }
    }

    /**
     * A hook that is already cancelled is skipped, so its statuses are not recorded again here.
     */
    public void cancelHookIfNeeded(TransferHook hook) {
        if (!hook.isTransferCancelled()) {
            hook.setCancelled();
            recordHookFileStatuses(hook);
        }
    }

    /**
     * Pairs the hook's paths with its statuses by index. Only as many entries as there are paths
     * are written, so extra statuses are ignored.
     */
    private final void recordHookFileStatuses(TransferHook hook) {
        List<String> fileNames = hook.getAllFilePaths();

        // We only want to iterate over the size of the fileNames list, even if the transferStatuses has more.
        // This is to ensure the 1:1 mapping between fileNames and statuses.
        int numFileNames = fileNames.size();

        // Waits for any pending addUnattemptedJobs, so these real statuses overwrite its zeros
        // rather than the other way round.
        operationLock.awaitUnlocked();
        List<Integer> transferStatuses = hook.getTransferStatus();
        // With 3 paths and only 2 statuses, the third get throws and that path is recorded with
        // status 0; if that also fails, the path is left out.
        for (int i = 0; i < numFileNames; i++) {
            try {
                putFilePathStatus(fileNames.get(i), transferStatuses.get(i));
            } catch (Exception E) {
                // Record the path no matter what happens, e.g. when the hook's transferStatus is not in sync with fileNames.
                try {
                    addFilePathWithZeroStatus(fileNames.get(i));
                } catch (Exception f) {
                }
            }
        }
    }

    public void addObserver(Observer o) {
        observerDelegate.addObserver(o);
    }

    public void deleteObserver(Observer o) {
        observerDelegate.deleteObserver(o);
    }

    public void notifyObservers() {
        observerDelegate.notifyObservers();
    }


    public void notifyObservers(Object arg) {
        observerDelegate.notifyObservers(arg);
    }

    public void deleteObservers() {
        observerDelegate.deleteObservers();
    }

    public boolean hasChanged() {
        return observerDelegate.hasChanged();
    }

    public int countObservers() {
        return observerDelegate.countObservers();
    }

    public void updateObservers() {
        observerDelegate.updateObservers();
    }

    /**
     * While streaming is set, nothing is recorded here, neither file lists nor statuses.
     */
    protected void collectHookFiles(TransferHook hook) {
        // In multi-client streaming mode the files are not collected here.
        if (!streaming) {
            this.filesTransferredLocal.addAll(hook.getFilesTransferredLocal());
            this.filesTransferredRemote.addAll(hook.getFilesTransferredRemote());
            recordHookFileStatuses(hook);
        }
    }

    /**
     * Waits for pending zero statuses first, so status 3 ends up as the job's final value.
     */
    public void addFailStatus(TransferJob job) {
        operationLock.awaitUnlocked();

        job.getHandledBy(createJobHandler(3), null);

    }

    public int getCompletedJobCount() {
        return completedJobCount;
    }

    public int getFailedJobCount() {
        return failedJobCount;
    }

    public void setStatus(int pStatus) {
        getStatusCode();
    }

    /**
     * Counts entries in the active map, not the IDs that the manager lists as active.
     */
    public int getActiveClientCount() {
        return activeHooks.size();
    }

    /**
     * Only collectHookFiles reads this flag, which starts as false.
     */
    boolean streaming = false;
    public void setIsStreaming(boolean pStreaming) {
        streaming = pStreaming;
    }
}
