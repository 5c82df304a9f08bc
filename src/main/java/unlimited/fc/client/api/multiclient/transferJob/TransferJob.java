/*
 * Base type for transfer jobs, dispatched in a visitor style: getHandledBy calls the overload of a
 * JobHandler that matches the concrete job. Cloning, filtering, repeat removal, display names,
 * file names and list building are all written as handlers passed through that call. Shared state
 * covers destination, transfer ID, client ID, retries, the delta flag and a directory count that
 * hasFiles and subclasses use. FileTypeJob adds a typed item collection and the directory set.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import unlimited.core.util.PathUtils;
import unlimited.core.util.tuple.Pair;
import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.util.stream.Common;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;

public abstract class TransferJob
{
	/**
	 * With the default size() of 1 and no directories this is true; a subclass with 3 items of
	 * which 3 are directories gives false.
	 */
	public boolean hasFiles() {
		return size() > directoryCount;
	}
	
	public static <T extends TransferJob> T getEmptyClone(T source)
	{
		EmptyCloneHandler<T> handlerClone = new EmptyCloneHandler<T>();
		source.getHandledBy(handlerClone, null);
		return handlerClone.getResult(); // no null handling
	}
	
	public static <T extends TransferJob> T getClone(T source)
	{
		CloneHandler<T> handlerClone = new CloneHandler<T>();
		source.getHandledBy(handlerClone, null);
		return handlerClone.getResult(); // no null handling
	}
	
	/**
	 * The handler starts with the given value and the caller gets whatever value the handler holds
	 * after dispatch.
	 */
	public <T> T applyFilter(T value, FileCatalystFileFilter filter)
	{
		FilterHandler<T> filterHandler = new FilterHandler<T>(value, filter);
		getHandledBy(filterHandler, null);
		return filterHandler.value;
		
	}
	
	
	public boolean isFlaggedForDelta() {
		return flaggedForDelta;
	}

	public void resetFlagForDelta() {
		flaggedForDelta = false;
	}

	public String getDestination()
	{
		return destination;
	}

	public void
	 startAsynchSizeUpdating()
	{
	}
    public void setFailureReason(Throwable failureReason)
    {
        this.failureReason = failureReason;
    }
    
    public Throwable getFailureReason()
    {
        return failureReason;
    }
    /**
     * Number of directories among this job's items; subclasses keep it in step with their work.
     */
    protected int directoryCount = 0;
    protected String destination;
    protected String transferUniqueID;
    /**
     * Null until setClientID is called.
     */
    private Integer clientID = null;
    protected Throwable failureReason = null;
	private int retryCount = 0;
	private boolean progressive;
	protected JobRepeateRemover repeatRemover = new JobRepeateRemover();
	private final DisplayNameHandler displayNameHandler = new DisplayNameHandler();
	/**
	 * Set by retried and cleared by resetFlagForDelta.
	 */
	boolean flaggedForDelta = false;
    
    
    public String getTransferUniqueID()
    {
        return transferUniqueID;
    }

	public boolean isNeedsRecurse()
	{
		return false;
	}
    
    public void stopSizeUpdating()
    {
    }
    
    
    public TransferJob(String destFolder, String transferID, boolean progressive)
	{
		this.destination = destFolder;
		this.transferUniqueID = transferID;
		setProgressive(progressive);
	}

	/**
	 * True when b is an instance of this job's runtime class, so a subclass instance matches but
	 * not the reverse.
	 */
	protected boolean isSameKind(TransferJob b)
	{
		return getClass().isInstance(b);
	}
    
    /**
     * Also requires equal destinations, where two nulls count as equal and a null against a
     * non-null does not.
     */
    public boolean similarJobTo(TransferJob other)
    {		
		boolean retVal = false;
		if (isSameKind(other))
		{
			if (destination == other.destination)
				retVal = true;
			else if (destination != null)
			{
				retVal = destination.equals(other.destination);
			}
		}
        return retVal;
    }

    public Integer getClientID()
    {
        return clientID;
    }

    public void setClientID(Integer clientID)
    {
        this.clientID = clientID;
    }
    
    public int size()
    {
        return 1;
    }
    
    public abstract void getHandledBy(JobHandler handler, FileTransferMechanism mech);
   
    public abstract boolean isUpload();
    
    public boolean stillHasWork()
    {
        return true;
    }
    public boolean needsSplit()
    {
        return false;
    }
    
    protected TransferJob getSelf()
    {
    	return this;
    }
    
    public abstract void removeCachedWork(CachedWork work);
    
    public abstract void clear();
    
	/**
	 * Repeat removal only runs after similarJobTo has passed, which is what lets the handler cast
	 * this job to the other job's type.
	 */
	public void removeRepeatWorkFrom(TransferJob other) {
		if (similarJobTo(other))
			repeatRemover.removeRepeateWork(other);
	}
   
    
    public long getJobSizeInBytes()
    {
    	return 0;
    }

	public int getNumOfRetries() {
		return retryCount;
	}
	
	/**
	 * Each retry adds one to the count and replaces the delta flag with the given value.
	 */
	public void retried(boolean flagForDelta)
	{
		retryCount++;
		flaggedForDelta = flagForDelta;
	}

	public long getNextJobSizeInBytes() {
		return getJobSizeInBytes();
	}
	
	public abstract ArchivableJob getPendingZipJob(ArchiveSettings archiveSettings, ArchiveSettings archiveOptions);

	public boolean isProgressive() {
		return progressive;
	}

	public void setProgressive(boolean isProgressive) {
		this.progressive = isProgressive;
	}
	
	/**
	 * Dispatched on the other job; each overload casts the outer job to the same kind and removes
	 * from the other job what the outer job already covers.
	 */
	public class JobRepeateRemover implements JobHandler
	{

		@Override
		public void handleJob(DownloadJob other, FileTransferMechanism tech) {
			((DownloadJob) TransferJob.this).dedupeAgainst(other);
		}

		@Override
		public void handleJob(UploadJob other, FileTransferMechanism tech) {
			((UploadJob) TransferJob.this).dedupeAgainst(other);
		}

		@Override
		public void handleJob(RemoteUploadJob other, FileTransferMechanism tech) {	
			
		}

		@Override
		public void handleJob(UploadAsJob other, FileTransferMechanism tech) {
			removeRepeatAsJob(other);
		}
		
		/**
		 * For single-item jobs, an equal item in the other job is set to null, so that job no
		 * longer has work.
		 */
		private <FileType> void removeRepeatAsJob(TransferAsJob<FileType> other)
		{
			TransferAsJob<FileType> thiz = (TransferAsJob<FileType>) TransferJob.this;
			if (thiz.fileType != null && thiz.fileType.equals(other.fileType))
				other.fileType = null;
		}

		@Override
		public void handleJob(DownloadAsJob other, FileTransferMechanism tech) {
			removeRepeatAsJob(other);
		}
		
		
		
	
		public void removeRepeateWork(TransferJob other)
		{
			other.getHandledBy(this, null);
		}
		
	}
	
	/**
	 * One instance is reused, so getDisplayName reads the name set by the latest dispatch; it
	 * starts empty.
	 */
	private class DisplayNameHandler extends JobHandler.Adapter {

		private String displayName = "";

		@Override
		public void handleJob(DownloadJob other, FileTransferMechanism tech) {
			displayName = "Download";			
		}

		@Override
		public void handleJob(UploadJob other, FileTransferMechanism tech) {
			displayName = "Upload";			
		}

		@Override
		public void handleJob(RemoteUploadJob other, FileTransferMechanism tech) {
			displayName = "Remote Upload";			
		}

		@Override
		public void handleJob(UploadAsJob other, FileTransferMechanism tech) {
			displayName = "Upload";						
		}

		@Override
		public void handleJob(DownloadAsJob other, FileTransferMechanism tech) {
			displayName = "Download";				
		}
		
	}

	public String getDisplayName() {
		getHandledBy(displayNameHandler, null);
		return displayNameHandler.displayName ;
	}

	/**
	 * List jobs replace the name list with their mapped names, and a closed stream leaves the list
	 * as it was; single-item jobs append one name.
	 */
	public static class FileNameHandler extends JobHandler.Adapter {
		private List<String> fileNames = Lists.newLinkedList();

		public List<String> getFiles() {
			return fileNames;
		}

		@Override
		public void handleJob(DownloadJob other, FileTransferMechanism tech) {
			try {
				fileNames = Streamer.buildCollectionStream(other.getFiles()).mapTo(Common.FLDI_TO_NAME).asList();
			} catch (StreamProducer.StreamClosedException ex) {
				// ignore
			}
		}

		@Override
		public void handleJob(UploadJob other, FileTransferMechanism tech) {
			try {
				fileNames = Streamer.buildCollectionStream(other.getFiles()).mapTo(Common.PATH_TO_NAME).asList();
			} catch (StreamProducer.StreamClosedException ex) {
				// ignore
			}
		}

		@Override
		public void handleJob(UploadAsJob other, FileTransferMechanism tech) {
			fileNames.add(other.getFileType().getFileName().toString());
		}

		@Override
		public void handleJob(DownloadAsJob other, FileTransferMechanism tech) {
			fileNames.add(other.getFileType().getName());
		}
	}

	// Wraps a download or upload job (list or single item) as a ListJob.
	@SuppressWarnings("unchecked")
	public static <T> ListJob<T> buildListJob(TransferJob job) {
		// The holder lets the anonymous handler hand a result back; list jobs are returned as they
		// are and single-item jobs are wrapped by the list job copy constructors.
		Pair holder = Pair.create(null);

		job.getHandledBy(new JobHandler.Adapter() {
			@Override
			public void handleJob(DownloadJob j, FileTransferMechanism tech) {
				holder.setFirst(j);
			}

			@Override
			public void handleJob(UploadJob j, FileTransferMechanism tech) {
				holder.setFirst(j);
			}

			@Override
			public void handleJob(UploadAsJob j, FileTransferMechanism tech) {
				holder.setFirst(new UploadJob(j));
			}

			@Override
			public void handleJob(DownloadAsJob j, FileTransferMechanism tech) {
				holder.setFirst(new DownloadJob(j));
			}

		}, null);

		return (ListJob<T>)holder.getFirst();
	}
	
	/**
	 * Adds the directory set shared by every typed job; subclasses decide how items are stored and
	 * counted.
	 */
	public static abstract class FileTypeJob<T> extends TransferJob
	{
		protected final Set<T> directorySet = Sets.newHashSet();
		
		public FileTypeJob(String destFolder, String transferID, boolean progressive) {
			super(destFolder, transferID, progressive);
		}
		
		/**
		 * Returns a new instance of List<FileType>
		 * @return new instance of List<FileType>
		 */
		public abstract 
		List<T> getNewListInstance();
		
		public abstract 
		TransferAsJob<T>
		getAsJobEquivalent(T single, String dest);
		
		
		/*
		 * Get a **copy** of the this jobs work items;
		 */
		public abstract
		List<T> getFiles();
		
		
		
		/*
		 * Returns the work items as a set.
		 */
		public abstract
		Set<T> getFilesSet();
		
    
        /**
         * Returns a **reference** to the directory files
         * @return the directory set of this job
         */
	    public Set<T> directories()
	    {
	    	// Callers that change this set change the job's own directory set.
	    	return directorySet;
	    }
	    
	    /**
	     * Appends a path part to the destination, if one is set.
	     */
	    protected void appendToDestination(String extraDestination)
	    {
	        // A null destination stays null; otherwise the extra part is joined by PathUtils.join.
	        if (destination != null)
	            destination = PathUtils.join(destination, extraDestination);
	    }

		
		public abstract void addWork(Set<T> newFiles);
	}
}
