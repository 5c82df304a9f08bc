package unlimited.fc.client.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import unlimited.core.util.PathUtils;

/***************************************************************************
 * The progress and status of one transfer, as its watchers see it. A hook
 * observes one transfer (an upload or a download): each time the transfer
 * reports a change, the hook takes its figures and tells its own observers
 * (the transfer's own hook, AbstractTransfer.Hook, fills the fields).
 * Rates are in kbit/s, sizes in bytes, times in ms.
 **************************************************************************/
public class TransferHook extends Observable implements Observer {

	protected int statusCode = 0;
	protected String statusMessage = "";

	protected long transferStartTime;
	protected long transferTime;
	protected long currentFileTransferTime;

	protected long sizeAllFiles;
	protected long bytesSoFarAllFiles;
	protected long sizeTransferredAlreadyAllFiles;
	protected long sizeCurrentFile;
	protected long bytesSoFarCurrentFile;
	protected long sizeTransferredAlreadyCurrentFile;
	protected int totalFiles;
	protected int filesSoFar;

	protected String currentFilename = "";
	protected String localFilename = "";
	protected String remoteFilename = "";

	protected int currentRate;
	protected int overallRate;
	protected double packetLossPercent;
	protected int roundTripTime;
	protected UDPTransferMetricsContainer transferMetrics = new UDPTransferMetricsContainer();

	protected boolean transferComplete;
	protected boolean transferCancelled;
	protected boolean transferError;
	protected boolean transferWarning;
	protected String transferWarningMessage = "";
	protected boolean fatal;
	/**
	 * Final, so copy and addErrorMessage always work on the same set, which is ordered and holds
	 * no duplicates.
	 */
	protected final Set<ErrorCodes> errors = new LinkedHashSet<ErrorCodes>();

	protected int direction;
	protected int transferMode;
	protected boolean secure;

	/** the status of each file of the transfer, by its path, in the transfer's order */
	protected Map<String, Integer> filePathRecords = new LinkedHashMap<String, Integer>();
	protected List<String> filesTransferredLocal = new ArrayList<String>();
	protected List<String> filesTransferredRemote = new ArrayList<String>();
	protected Map<String, Integer> currentFileToIDs = new HashMap<String, Integer>();

	private final PathUtils.TextSmoother remainingTimeFormatter = new PathUtils.TextSmoother();
	private final PathUtils.TextSmoother overallRemainingTimeFormatter = new PathUtils.TextSmoother();

	public TransferHook() {
	}

	/** The transfer observed changed: tell the observers. */
	@Override
	public void update(Observable o, Object arg) {
		updateObservers();
	}

	/** Tells the observers that the figures changed. */
	public void updateObservers() {
		// notifyObservers does nothing unless the changed flag is set, and it clears the flag
		// after telling the observers.
		setChanged();
		notifyObservers();
	}

	/** Copies the figures of another hook, as its getters give them. */
	protected synchronized void copy(TransferHook h) {
		statusCode = h.getStatusCode();
		statusMessage = h.getStatusMessage();
		transferStartTime = h.getTransferStartTime();
		transferTime = h.getTransferTime();
		currentFileTransferTime = h.getCurrentFileTransferTime();
		sizeAllFiles = h.getSizeAllFiles();
		bytesSoFarAllFiles = h.getBytesSoFarAllFiles();
		sizeTransferredAlreadyAllFiles = h.getSizeTransferredAlreadyAllFiles();
		sizeCurrentFile = h.getSizeCurrentFile();
		bytesSoFarCurrentFile = h.getBytesSoFarCurrentFile();
		sizeTransferredAlreadyCurrentFile = h.getSizeTransferredAlreadyCurrentFile();
		totalFiles = h.getTotalFiles();
		filesSoFar = h.getFilesSoFar();
		currentFilename = h.getCurrentFilename();
		localFilename = h.getLocalFilename();
		remoteFilename = h.getRemoteFilename();
		currentRate = h.getCurrentRate();
		overallRate = h.getOverallRate();
		packetLossPercent = h.getPacketLossPercent();
		roundTripTime = h.getRoundTripTime();
		UDPTransferMetricsContainer metrics = h.getTransferMetrics();
		// A null container on the source stays null here and replaces the one set at construction.
		transferMetrics = (metrics == null) ? null : UDPTransferMetricsContainer.newInstance(metrics);
		transferComplete = h.isTransferComplete();
		transferCancelled = h.isTransferCancelled();
		transferError = h.isTransferError();
		transferWarning = h.isTransferWarning();
		transferWarningMessage = h.getTransferWarningMessage();
		fatal = h.isFatal();
		// Errors are added to the set, not replaced, so copying twice into the same hook keeps the
		// errors of both.
		errors.addAll(h.getAllErrorMessages());
		direction = h.getDirection();
		transferMode = h.getTransferMode();
		secure = h.isSecure();
		filePathRecords = new LinkedHashMap<String, Integer>();
		// Paths and states are two separate snapshots of the source. Pairing stops at the shorter
		// list, so a change between the two calls cannot index past the end.
		List<String> paths = h.getAllFilePaths();
		List<Integer> states = h.getTransferStatus();
		for (int i = 0; i < paths.size() && i < states.size(); i++) {
			filePathRecords.put(paths.get(i), states.get(i));
		}
		// Fresh lists and map, so later changes to the source's lists do not reach the copy.
		filesTransferredLocal = new ArrayList<String>(h.getFilesTransferredLocal());
		filesTransferredRemote = new ArrayList<String>(h.getFilesTransferredRemote());
		currentFileToIDs = new HashMap<String, Integer>(h.getCurrentFileToIDs());
	}

	/** A copy of the figures as they are now, which later changes leave alone. */
	public TransferHook getSnapShot() {
		return new SnapShotHook(this);
	}

	/** Stops the transfer observed. */
	public void setCancelled() {
		// Only raises the flag; observers are not told until the next update.
		transferCancelled = true;
	}

	/**
	 * The set drops a repeated code and keeps first-seen order. Any error also marks the transfer
	 * as failed.
	 */
	public synchronized void addErrorMessage(ErrorCodes error) {
		errors.add(error);
		transferError = true;
	}

	// ---- rates, kbit/s

	public int getCurrentRate() {
		return currentRate;
	}

	public int getOverallRate() {
		return overallRate;
	}

	/** The rate of the bytes sent since the transfer started. */
	public int getRateAverage() {
		// For example, 1,000,000 bytes in 2,000 ms give 4,000 kbit/s.
		return rate(getBytesSoFarAllFiles(), getTransferTime());
	}

	/** The rate counting also the bytes that needed no sending (already there, resumed). */
	public int getEffectiveRateAverage() {
		return rate(getBytesSoFarAllFiles() + getSizeTransferredAlreadyAllFiles(), getTransferTime());
	}

	public int getMeanEffectiveRate() {
		return getEffectiveRateAverage();
	}

	/** The effective rate of the current file. */
	public int getCurrentEffectiveRate() {
		return rate(getBytesSoFarCurrentFile() + getSizeTransferredAlreadyCurrentFile(), getCurrentFileTransferTime());
	}

	public double getRateAverageInKBperSecond() {
		// kbit/s divided by 8 gives kB/s: 800 kbit/s is 100.0 kB/s.
		return getRateAverage() / 8.;
	}

	public double getOverallRateInKBperSecond() {
		return getOverallRate() / 8.;
	}

	public double getPacketLossPercent() {
		return packetLossPercent;
	}

	public int getRoundTripTime() {
		return roundTripTime;
	}

	/**
	 * Bytes times 8 over milliseconds is bits per ms, which is kbit/s. No elapsed time (0 or less)
	 * gives 0 instead of a division by zero, and any fraction is cut off.
	 */
	private static int rate(long bytes, long millis) {
		return (millis <= 0) ? 0 : (int) (bytes * 8 / millis);
	}

	// ---- sizes and counts

	public long getSizeAllFiles() {
		return sizeAllFiles;
	}

	public long getBytesSoFarAllFiles() {
		return bytesSoFarAllFiles;
	}

	public long getSizeTransferredAlreadyAllFiles() {
		return sizeTransferredAlreadyAllFiles;
	}

	public long getSizeCurrentFile() {
		return sizeCurrentFile;
	}

	public long getBytesSoFarCurrentFile() {
		return bytesSoFarCurrentFile;
	}

	public long getSizeTransferredAlreadyCurrentFile() {
		return sizeTransferredAlreadyCurrentFile;
	}

	public int getTotalFiles() {
		return totalFiles;
	}

	public int getFilesSoFar() {
		return filesSoFar;
	}

	/** Percent of all the files done. */
	public int getPercent() {
		return percent(getBytesSoFarAllFiles() + getSizeTransferredAlreadyAllFiles(), getSizeAllFiles());
	}

	/** Percent of the current file done. */
	public int getCurrentPercent() {
		return percent(getBytesSoFarCurrentFile() + getSizeTransferredAlreadyCurrentFile(), getSizeCurrentFile());
	}

	/**
	 * With no size known (0 or less), the result is 100 only once the transfer is complete with no
	 * error and not cancelled; otherwise it is 0. Done can exceed size, so the result is capped at
	 * 100. For example, 750 of 1000 bytes gives 75.
	 */
	private int percent(long done, long size) {
		if (size <= 0) {
			return (isTransferComplete() && !isTransferError() && !isTransferCancelled()) ? 100 : 0;
		}
		return (int) Math.min(100, done * 100 / size);
	}

	// ---- times

	public long getTransferTime() {
		return transferTime;
	}

	public long getTransferStartTime() {
		return transferStartTime;
	}

	public long getCurrentFileTransferTime() {
		return currentFileTransferTime;
	}

	public String getFormattedOverallTransferTime() {
		return PathUtils.formatElapsedTime(getTransferTime());
	}

	public String getFormattedCurrentFileTransferTime() {
		return PathUtils.formatElapsedTime(getCurrentFileTransferTime());
	}

	/** Time left for the current file at its current rate. */
	public long getTimeRemainingMillis() {
		long left = getSizeCurrentFile() - getBytesSoFarCurrentFile() - getSizeTransferredAlreadyCurrentFile();
		// Bytes left times 8, divided by kbit/s, gives ms: 500,000 bytes at 4,000 kbit/s leave
		// 1,000 ms. A rate of 0 counts as 1 to avoid dividing by zero, which makes the estimate
		// large rather than failing.
		return (left <= 0) ? 0 : left * 8 / Math.max(1, getCurrentRate());
	}

	/** Time left for all the files at the average rate so far. */
	public long getOverallTimeRemainingMillis() {
		long left = getSizeAllFiles() - getBytesSoFarAllFiles() - getSizeTransferredAlreadyAllFiles();
		// Uses the effective average, so bytes that needed no sending raise the rate the estimate
		// divides by.
		return (left <= 0) ? 0 : left * 8 / Math.max(1, getEffectiveRateAverage());
	}

	/**
	 * Each estimate has its own smoother, so the current-file text and the overall text do not
	 * share state.
	 */
	public String getTimeRemaining() {
		return remainingTimeFormatter.smooth(PathUtils.formatTimeRemaining(getTimeRemainingMillis()));
	}

	public String getOverallTimeRemaining() {
		return overallRemainingTimeFormatter.smooth(PathUtils.formatTimeRemaining(getOverallTimeRemainingMillis()));
	}

	// ---- outcome

	public boolean isTransferComplete() {
		return transferComplete;
	}

	public boolean isTransferCancelled() {
		return transferCancelled;
	}

	public boolean isTransferError() {
		return transferError;
	}

	public boolean isTransferWarning() {
		return transferWarning;
	}

	public String getTransferWarningMessage() {
		return transferWarningMessage;
	}

	/** True when the transfer failed in a way that trying again cannot cure. */
	public boolean isFatal() {
		return fatal;
	}

	/** The errors, one per line. */
	public synchronized String getErrorMessage() {
		StringBuilder text = new StringBuilder();
		for (ErrorCodes error : errors) {
			text.append(text.length() == 0 ? "" : "\n").append(error);
		}
		return text.toString();
	}

	/**
	 * A copy taken under the lock, so callers can iterate it while errors are being added.
	 */
	public synchronized Set<ErrorCodes> getErrorSet() {
		return new LinkedHashSet<ErrorCodes>(errors);
	}

	public Collection<ErrorCodes> getAllErrorMessages() {
		return getErrorSet();
	}

	// ---- identity

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public String getCurrentFilename() {
		return currentFilename;
	}

	public String getLocalFilename() {
		return localFilename;
	}

	public String getRemoteFilename() {
		return remoteFilename;
	}

	/** The id of each file of the transfer, by its normalized local path. */
	public Map<String, Integer> getCurrentFileToIDs() {
		// The live map, not a copy: changes made by a caller show in the hook.
		return currentFileToIDs;
	}

	/** 50 upload, 51 download, 53 both. */
	public int getDirection() {
		return direction;
	}

	public int getTransferMode() {
		return transferMode;
	}

	/** True when files are written under a temporary name and renamed when complete. */
	public boolean isSecure() {
		return secure;
	}

	public UDPTransferMetricsContainer getTransferMetrics() {
		return transferMetrics;
	}

	// ---- file lists

	public synchronized List<String> getAllFilePaths() {
		// A copy taken under the lock. It pairs with getTransferStatus by index only when nothing
		// changes between the two calls.
		return new ArrayList<String>(filePathRecords.keySet());
	}

	/** The status of each file, in the order of getAllFilePaths(). */
	public synchronized List<Integer> getTransferStatus() {
		return new ArrayList<Integer>(filePathRecords.values());
	}

	/**
	 * The live list, not a copy.
	 */
	public List<String> getFilesTransferredLocal() {
		return filesTransferredLocal;
	}

	public List<String> getFilesTransferredRemote() {
		return filesTransferredRemote;
	}
}
