package unlimited.fc.client.api.multiclient;

import java.util.List;
import java.util.Vector;

import unlimited.fc.client.api.TransferHook;
import unlimited.fc.client.api.UDPTransferMetricsContainer;
import unlimited.fc.client.api.multiclient.transferJob.TransferJob;

/**
 * Progress, rate, timing and status view of a transfer run by several clients; setCancelled is the
 * only member here that changes state.
 */
public interface MultiHookManagerInterface
{

    /**
     * Returns the failed jobs of the task.
     */
    Vector<TransferJob> getFailedJobs();

    Vector<? extends TransferHook> getCurrentHooks();

    Vector<? extends TransferHook> getCompletedHooks();

    public UDPTransferMetricsContainer getTransferMetrics();

    void setCancelled();

    /**
     * return the number of files that have been/will be transferred in the current transfer
     */
    int getTotalFiles();

    /**
     * return a count of how many files have been transferred so far.
     */
    int getFilesSoFar();

    /**
     * Returns the size of all files that has already been transferred.
     */
    long getSizeTransferredAlreadyAllFiles();

    long getSizeAllFiles();

    long getBytesSoFarAllFiles();

    int getCurrentPercent();

    int getOverallRate();

    int getCurrentEffectiveRate();

    int getMeanEffectiveRate();

    @Deprecated
    int getActualRate();

    int getRateAverage();

    double getRateInKBperSecond();

    double getRateAverageInKBperSecond();

    double getOverallRateInKBperSecond();

    /**
     * Unlike getOverallTimeRemainingMillis, this one carries no note that it covers the whole
     * hook.
     */
    long getTimeRemainingMillis();

    /**
     * Returns the time remaining overall on this hook, in milliseconds.
     */
    long getOverallTimeRemainingMillis();

    String getTimeRemaining();

    String getOverallTimeRemaining();

    /**
     * Returns the overall transfer time elapsed since the manager started working.
     * <p>
     * Use {@link #getCurrentFileTransferTime()} for current transfer speed info.
     */
    long getOverallTransferTime();

    String getFormattedOverallTransferTime();

    String getFormattedTransferTime();

    boolean isTransferComplete();

    long getTransferTime();

    /**
     * returns the number of files that have been completed from the start of the current
     * jobs.
     */
    int getCountTransferred();

    double getPacketLossPercent();

    int getRoundTripTime();

    List<String> getFilesTransferredRemote();

    List<String> getFilesTransferredLocal();

    String getStatusMessage();

    long getSizeTransferredAlreadyCurrentFile();

    long getBytesSoFarCurrentFile();

    long getSizeCurrentFile();

    int getPercent();

    boolean isTransferCancelled();

    boolean isTransferError();

    String getErrorMessage();

    boolean isTransferWarning();

    String getTransferWarningMessage();

    int getStatusCode();

    String getCurrentFilename();

    String getLocalFilename();

    String getRemoteFilename();

    /**
     * returns the current file time, but not the overall time. Used for displaying transfer speeds
     */
    long getCurrentFileTransferTime();

    int getDirection();

    int getTransferMode();

    /**
     * See {@link unlimited.fc.client.api.UDPTransferMetricsContainer#isSecure()}
     */
    boolean isSecure();

    TransferHook getHook(Integer clientID);

    String getFormattedCurrentFileTransferTime();

    int getCurrentRate();

    List<Integer> getTransferStatus();

    /**
     * List containing all paths of this multihook.
     */
    List<String> getAllFilePaths();

    /**
     * Returns the number of jobs that were successful
     */
    int getCompletedJobCount();

    /**
     * Returns the number of jobs that failed
     */
    int getFailedJobCount();
}
