/*
 * Holds a snapshot of one transfer's progress as string properties, so it can be copied, cloned
 * and passed around without keeping the live hook. The TransferHook constructor reads the hook's
 * getters once and stores each value under one of the key constants. The status code, status
 * message, completion flag and error flag are also kept in fields. The copy constructor and clone
 * rebuild both the fields and every string property. Static and instance helpers then read the
 * stored strings back, parsing them into numbers or into an ID-to-file-pair map.
 */
package unlimited.fc.client.api;

import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import unlimited.core.util.transfer.TransferFilePair;
import unlimited.core.util.tuple.Pair;
import unlimited.core.util.PathUtils;
import unlimited.fc.client.api.multiclient.MultiHookManagerInterface;
import unlimited.fc.client.api.util.stream.Collapser;
import unlimited.fc.client.api.util.stream.Common;
import unlimited.fc.client.api.util.stream.Mapper;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;

@SuppressWarnings("deprecation")
public class HandlerData extends Properties implements Cloneable, Serializable {
	public static final String UNKNOWN = "UNKNOWN";
	public static final String BIDIRECTIONAL = "BIDIRECTIONAL";
	public static final String DOWNLOAD="DOWNLOAD";
	public static final String UPLOAD = "UPLOAD";
	private static final long serialVersionUID = -7164352601008666L;
	/**
	 * Starts as an empty string rather than null, so getStatusMessage on a default-constructed
	 * instance returns "".
	 */
	protected String statusMessage="";
	int statusCode=0;
	/**
	 * Kept in step with the TRANSFER_COMPLETE property by setTransferComplete.
	 */
	protected boolean transferComplete;
	/**
	 * Only a field: no property key mirrors it, so among the copies only the copy constructor
	 * carries it over.
	 */
	private boolean transferError;
	
	/**
	 * Property keys; every value stored under them is a string, with numbers written through
	 * String.valueOf.
	 */
	public static final String UDPMETRICS_CONTAINER="UDPMetricsContainer", 
			CURRENT_PERCENT="CurrentPercent",
			SIZE_ALL_FILES = "SizeAllFiles"
			,CURRENT_FILE_TIME_REMAINING="CurrentFileTimeRemaining",
			TIME_REMAINING = "TimeRemaining"
			,OVERALL_TIME_REMAINING = "OverallTimeRemaining"
			,OVERALL_TIME_REMAINING_MILLIS = "OverallTimeRemainingMillis"
			,ROUND_TRIP_TIME = "RountTripTIme"
			,PACKET_LOSS_PERCENT = "PacketLossPercent"
			,RATE_AVERAGE_IN_K_BPER_SECOND="RateAverageInKBperSecond"
			,RATE_AVERAGE="RateAverage"
			,SIZE_TRANSFERRED_ALREADY_ALL_FILES="SizeTransferredAlreadyAllFiles"
			,BYTES_SO_FAR_ALL_FILES = "BytesSoFarAllFiles"
			,CURRENT_FILENAME = "CurrentFilename"
			,LOCAL_FILENAME = "LocalFilename"
			,REMOTE_FILENAME = "RemoteFilename"
			,TOTAL_FILES = "TotalFiles"
			,FILES_SO_FAR = "FilesSoFar"
			,PERCENT = "Percent"
			,TRANSFER_CANCELLED = "TransferCancelled"
			,TRANSFER_COMPLETE = "TransferComplete"
			,FORMATTED_TRANSFER_TIME_CURRENT_FILE = "FormattedTransferTimeCurrentFile"
			,FORMATTED_TRANSFER_TIME = "FormattedTransferTime"
			, SIZE_TRANSFERRED_ALREADY_CURRENT_FILE = "SizeTransferredAlreadyCurrentFile" 
			, BYTES_SO_FAR_CURRENT_FILE = "BytesSoFarCurrentFile" 
			, SIZE_CURRENT_FILE = "SizeCurrentFile" 
			,TRANSFER_TIME="TransferTime" 
			, TRANSFER_START_TIME="TransferStartTime"
			, NUMBER_OF_ACTIVE_TRANSFERS="NumberOfActiveTransfers" 
			,PROCESS_NAME="NameOfPrePostProcessor";
	public static final String DIRECTION = "TransferDirection";
	public static final String UNIQUE_FILE_ID = "UniqueFileID";
	
	public HandlerData(){
		
	}

	/**
	 * Reads each value from the hook once, in order. If any getter throws, the catch stops copying
	 * there and keeps the properties already set, so later keys such as DIRECTION may be absent. A
	 * null hook leaves the object empty.
	 */
	public HandlerData(TransferHook ths) {
		if(ths != null) {
			try {
			setProperty(TRANSFER_TIME,String.valueOf(ths.getTransferTime()));
			setProperty(TRANSFER_START_TIME,String.valueOf(ths.getTransferStartTime()));
			setProperty(SIZE_CURRENT_FILE,String.valueOf(ths.getSizeCurrentFile()));
			setProperty(BYTES_SO_FAR_CURRENT_FILE,String.valueOf(ths.getBytesSoFarCurrentFile()));
			setProperty(SIZE_TRANSFERRED_ALREADY_CURRENT_FILE, String.valueOf(ths.getSizeTransferredAlreadyCurrentFile()));
			setProperty(FORMATTED_TRANSFER_TIME,ths.getFormattedOverallTransferTime());
			setProperty(FORMATTED_TRANSFER_TIME_CURRENT_FILE, ths.getFormattedCurrentFileTransferTime());
			setProperty(TRANSFER_COMPLETE,String.valueOf(ths.isTransferComplete()));
			setTransferCancelled(ths.isTransferCancelled());			
			setProperty(PERCENT,String.valueOf(ths.getPercent()));
			setProperty(FILES_SO_FAR,String.valueOf(ths.getFilesSoFar()));
			setProperty(TOTAL_FILES,String.valueOf(ths.getTotalFiles()));
			String cfn = ths.getCurrentFilename();
			// Hashtable-backed properties reject null values, so a null current filename is stored
			// as an empty string rather than dropped.
			if(cfn == null) {
				cfn = "";
			}
			setProperty(CURRENT_FILENAME,cfn);
			// Unlike the current filename, a null local or remote filename is not replaced; the
			// overridden setProperty swallows the resulting exception and that key stays unset.
			setProperty(LOCAL_FILENAME,ths.getLocalFilename());
			setProperty(REMOTE_FILENAME,ths.getRemoteFilename());
			// Looks up the file ID by the normalized local filename. When the hook has no entry,
			// UNIQUE_FILE_ID stays unset and getIDMapFromCollection falls back to "0".
			Integer fileID = ths.getCurrentFileToIDs().get(PathUtils.normalizePath(ths.getLocalFilename()));
			if(fileID != null) {
				setProperty(UNIQUE_FILE_ID,fileID.toString());
			}
			long bytesSoFarAllFiles = ths.getBytesSoFarAllFiles();
			long sizeTransferDidAlreadyAllFiles = ths.getSizeTransferredAlreadyAllFiles();
			int currentPercent = ths.getCurrentPercent();
			setProperty(BYTES_SO_FAR_ALL_FILES, String.valueOf(bytesSoFarAllFiles));
			setProperty(SIZE_TRANSFERRED_ALREADY_ALL_FILES,String.valueOf(sizeTransferDidAlreadyAllFiles));
			setProperty(RATE_AVERAGE, String.valueOf(ths.getEffectiveRateAverage()));
			String kbpersec = "0.0";
			try{
			// Divides the effective rate average by 8, e.g. 800.0 gives "100.0"; if the getter
			// throws here, the value stays "0.0".
			kbpersec = String.valueOf(ths.getEffectiveRateAverage() / 8.);
			}catch(Exception x){
				//dont really care
			}
			setProperty(RATE_AVERAGE_IN_K_BPER_SECOND, kbpersec);
			setProperty(PACKET_LOSS_PERCENT, String.valueOf(ths.getPacketLossPercent()));
			setProperty(ROUND_TRIP_TIME,String.valueOf(ths.getRoundTripTime()));
			setProperty(OVERALL_TIME_REMAINING, ths.getOverallTimeRemaining());
			setProperty(OVERALL_TIME_REMAINING_MILLIS, String.valueOf(ths.getOverallTimeRemainingMillis()));
			setProperty(TIME_REMAINING,ths.getTimeRemaining());
			setProperty(CURRENT_FILE_TIME_REMAINING, String.valueOf(ths.getTimeRemainingMillis()));
			setProperty(SIZE_ALL_FILES, String.valueOf(ths.getSizeAllFiles()));
			setProperty(CURRENT_PERCENT, String.valueOf(currentPercent));
			setProperty(UDPMETRICS_CONTAINER, UDPTransferMetricsFactory.metricsToString(ths.getTransferMetrics()));
			// A snapshot of a single hook counts as one active transfer;
			// setNumberOfActiveTransfers overwrites this with the manager's current hook count.
			setProperty(NUMBER_OF_ACTIVE_TRANSFERS,"1");
			statusCode=ths.getStatusCode();
			statusMessage=ths.getStatusMessage();
			// Goes through setTransferComplete so the field matches the TRANSFER_COMPLETE property
			// written earlier.
			this.setTransferComplete(ths.isTransferComplete());
			this.applyTransferError(ths.isTransferError());
			setProperty(PROCESS_NAME,"N/A"); 
			setProperty(DIRECTION,getDirectionName(ths));
			}catch(Exception x){
				// keep whatever was gathered so far
			}
		}
	}

	// direction codes reported by the transfer hook
	private String getDirectionName(TransferHook ths) {
		// Maps the hook's direction code to a name: 50 to UPLOAD, 51 to DOWNLOAD, 53 to
		// BIDIRECTIONAL, and any other code to UNKNOWN.
		switch(ths.getDirection()){
		case 50 : return UPLOAD;
		case 51 : return DOWNLOAD;
		case 53 : return BIDIRECTIONAL;
		default : return UNKNOWN;
		}
	}

	private void applyTransferError(boolean transferError) {
		this.transferError = transferError;
	}
	public void setNumberOfActiveTransfers(MultiHookManagerInterface mhmi){
		setProperty(NUMBER_OF_ACTIVE_TRANSFERS,String.valueOf(mhmi.getCurrentHooks().size()));
	}

	/**
	 * Copies the four fields and every key returned by stringPropertyNames. clone relies on this,
	 * so it returns a new instance built here rather than a Hashtable clone.
	 */
	public HandlerData(HandlerData hd) {
		this.statusCode=hd.getStatusCode();
		this.statusMessage =hd.getStatusMessage();
		this.transferComplete = hd.isTransferComplete();
		this.transferError=hd.isTransferError();
		for(String key : hd.stringPropertyNames()){
			setProperty(key,hd.getProperty(key));
		}
	}

	public int getStatusCode() {
		return statusCode ;
	}
	protected void setStatusCode(int statusCode){
		this.statusCode=statusCode;
	}

	public boolean isTransferComplete() {
		return transferComplete;
	}



	/**
	 * Writes both the property and the field so readers of either view agree.
	 */
	public void setTransferComplete(boolean transferComplete) {
		setProperty(TRANSFER_COMPLETE,String.valueOf(transferComplete));
		this.transferComplete = transferComplete;
	}
	/**
	 * Only the property is written; no field tracks cancellation.
	 */
	public void setTransferCancelled(boolean cancelled){
		setProperty(TRANSFER_CANCELLED,String.valueOf(cancelled));
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	/**
	 * Returns the stored string, or "0" when no percent was recorded.
	 */
	public  String getPercent(){
		return getProperty(PERCENT,String.valueOf(0));
	}
	public boolean isTransferError() {
		return transferError ;
	}
	public void setTransferError(boolean transferError){
		this.transferError =transferError;
	}
	@Override
	public HandlerData clone() {
		return new HandlerData(this);
	}
	public void setTotalFile(int size) {
		setProperty(TOTAL_FILES,String.valueOf(size));
	}
	public <T> T getParsed(String key, Class<T> type){
		return PathUtils.parse(this.getProperty(key), type);
	}

	public void setHandlerStatusMessage(String hsm) {
		statusMessage =hsm;
		
	}
	@Override
	public synchronized Object setProperty(String key, String val){
		Object toReturn=null;
		try{
		toReturn = super.setProperty(key,val);
		}catch(Exception x){
			//Don't really care yet
		}
		return toReturn;
	}

	public static Map<Integer, TransferFilePair> getIDMapFromCollection(
			Collection<HandlerData> hds) {
		// Turns each snapshot into a pair of unique file ID and file pair. A snapshot missing
		// CURRENT_FILENAME or DIRECTION maps to null. A missing UNIQUE_FILE_ID becomes 0, and a
		// non-numeric one throws NumberFormatException.
		final Mapper<HandlerData, Pair<Integer, TransferFilePair>> pairConverter =
				new Mapper<HandlerData, Pair<Integer,TransferFilePair>>() {
					@Override
					public Pair<Integer, TransferFilePair> map(HandlerData bean) {
						String filename = bean.getProperty(CURRENT_FILENAME);
						String direction = bean.getProperty(DIRECTION);
						TransferFilePair pair = new TransferFilePair();
						if(filename != null && direction != null) {
							// Only UPLOAD fills uploadFilename; DOWNLOAD, BIDIRECTIONAL and
							// UNKNOWN all fill downloadFilename.
							if(direction.equals(UPLOAD)) {
								pair.uploadFilename=filename;
							}else {
								pair.downloadFilename=filename;
							}
							return Pair.create(Integer.parseInt(bean.getProperty(UNIQUE_FILE_ID,"0")), pair);
						}else {
							return null;
						}
					}
		};
		final Collapser pairCollapser = Common.pairToMapCollapser();
		try {
			return (Map<Integer, TransferFilePair>) Streamer.buildCollectionStream(hds)
					.mapTo(pairConverter)
					.collapse(pairCollapser)
					.next();
		} catch (StreamProducer.StreamClosedException e) {
			// A closed stream yields an empty HashMap instead of an exception.
			return Maps.newHashMap();
		}
	}

	/**
	 * Sums the bytes moved for the current file and the bytes it already had, each defaulting to 0
	 * when unset; e.g. 300 and 700 give 1000. A non-numeric value throws NumberFormatException.
	 */
	public long getTotalBytesSoFarCurrentFile() {
		return Long.parseLong(getProperty(BYTES_SO_FAR_CURRENT_FILE,"0")) + Long.parseLong(getProperty(SIZE_TRANSFERRED_ALREADY_CURRENT_FILE,"0"));
	}
}
