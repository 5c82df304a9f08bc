/*
 * Tracks a mutable set of transfer items for one job and keeps running totals: a byte size, an
 * item count, and a directory count with the matching directory set. Adding, removing, filtering,
 * merging and deduplicating all change the set and those totals together. Item counts are always
 * updated before directory counts, because a directory is only counted while the item count is
 * higher than the directory count. A background SizeUpdater, or a later getJobSizeInBytes call,
 * can recompute the byte size from a copy of the set.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.FileUtils;
import unlimited.core.util.LogManager;
import unlimited.core.util.SetUtils;
import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.client.api.util.stream.StreamConsumer;
import unlimited.fc.client.api.util.stream.StreamFilter;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;

/**
 * Subclasses supply the concrete set and list types, the size calculation and the cached-work
 * discard; every change to the item set goes through the files lock.
 */
public abstract class ListJob<FileType> extends TransferJob.FileTypeJob<FileType>
{
    /**
     * The work items of this job
     * 
     */
    
    private Set<FileType> files;
    /**
     * Set once by wrapOnce so the large-set copy happens at most once per job.
     */
    boolean compacted = false;
    /**
     * When false, directories are neither counted nor added to directorySet, so size() includes
     * them.
     */
    protected boolean needsRecurse = true;
    /**
     * Applied to a transfer mechanism by useAutoArchiveSettings only when archiveOptions is not
     * configured.
     */
    protected ArchiveSettings archiveSettings = null;
    protected ArchiveSettings archiveOptions = null;
    
    /**
     * Running total kept by adjustSize, clamped at zero; it may lag the set until
     * updateSizeInBytes recomputes it.
     */
    protected long sizeInBytes = 0;
    /**
     * Counts every item, directories included; size() subtracts directoryCount from it.
     */
    protected int fileCount = 0;
    /**
     * Time of the last full recompute; with isSizeUpdateDue it limits recomputes to one per 500
     * ms.
     */
    protected long lastSizeUpdate = System.currentTimeMillis();
    /**
     * Non-null only while a background updater started by startAsynchSizeUpdating is running.
     */
    protected SizeUpdater sizeUpdater = null;
	
    /**
     * Holds the state of one filter pass: the accepted items collect into a fresh set from
     * getNewSetInstance.
     */
    public class FilterStreamData
    {
        Set<FileType> filtered = getNewSetInstance();
        FilterHandler<Set<FileType>> source;

		// accepts the items that pass the filter handler
		StreamFilter<FileType> filter = new StreamFilter<FileType>() {
			@Override public boolean accept(FileType fileType) { return source.accepts(fileType); }};


		// collects the accepted items
		StreamConsumer<FileType> collector = new StreamConsumer<FileType>() {
			@Override public void consume(FileType fileType) throws StreamProducer.StreamClosedException {
				filtered.add(fileType);
			}};

		public FilterStreamData(FilterHandler<Set<FileType>> source) {this.source = source;} }
	
    /**
     * Creates the inner class against this job, so its filtered set uses this job's set type.
     */
    public FilterStreamData getNewFilterStreamData(FilterHandler<Set<FileType>> source)
    {
        return new FilterStreamData(source);
    }
    
    public void setNeedsRecurse(boolean needsRecurse)
    {
    	this.needsRecurse = needsRecurse;
    }
    
    /**
     * Stops the background updater and drops it, so getJobSizeInBytes goes back to recomputing on
     * demand.
     */
    @Override
    public void stopSizeUpdating()
    {
        if (sizeUpdater != null)
        {
            sizeUpdater.stop();
            sizeUpdater = null;
        }
    }

    /**
     * Dispatches on the runtime type to add one item's length and bump fileCount; a type matching
     * no branch adds nothing.
     */
    protected void addSizeOf(FileType ft)
    {
        if (ft instanceof File)
            addFileSize((File) ft);
        else if (ft instanceof FileListDataItem)
            addItemSize((FileListDataItem)ft);
        if (ft instanceof Path)
        	addPathSize((Path)ft);
    }
    
    /**
     * Runs the filter against the live set through the handler dispatch in
     * TransferJob.applyFilter.
     */
    public Set<FileType> applyFilter(FileCatalystFileFilter filter)
    {
    	
    	return applyFilter(files, filter);
    }

    /**
     * New items are added under the lock, then each is counted and, if a directory, registered, so
     * that fileCount is already raised when incrementDirCount checks it.
     */
    @Override
    public void addWork(Set<FileType> newFiles)
    {
        synchronized (files)
        {
            files.addAll(newFiles);	
        }    
        
        for (FileType ft : newFiles)
        {
        	addSizeOf(ft);
        	if (needsRecurse && FileUtils.isDirectory(ft))
        	{
        		incrementDirCount(); // as registerDirectories does, so that size() still leaves folders out
        		directorySet.add(ft);
        	}
        }
        // Past 50000 items the set is copied once into a new synchronized set; smaller jobs keep
        // the set they were built with.
        if (files.size() > 50000)
            wrapOnce();

 
    }
    
    /**
     * Only items actually present are removed and subtracted, so removing {a, b} from {a, c}
     * subtracts the size of a alone and leaves the counts right.
     */
    public void removeWork(Set<FileType> filesToRemove)
    {
        Set<FileType> workItemCopy;
        synchronized (filesToRemove)
        {
            // The caller's set is copied under its own lock so later steps do not iterate it while
            // it changes.
            workItemCopy = new HashSet<FileType>(filesToRemove);
        }
        
        synchronized (files)
        {
            workItemCopy.retainAll(files);
            files.removeAll(workItemCopy);
        }
        for (FileType ft : workItemCopy)
            removeWorkItem(ft);
    }
    
    
	/**
	 * Keeps the items of filter.value that the handler accepts, puts them back into filter.value
	 * and removes them from this job.
	 */
	public void applyFilterHandler(FilterHandler<Set<FileType>> filter)
	{
		Streamer streamer = Streamer.buildCollectionStream(filter.value);
		FilterStreamData data = getNewFilterStreamData(filter);

		// If the stream closes early the items collected so far are still used.
		try { streamer.filter(data.filter).forEach(data.collector); }
		catch (StreamProducer.StreamClosedException ex) {} // do nothing

		filter.value = data.filtered;
		removeWork(data.filtered);
	}
    
    
    private void subtractSize(long sizeToSubtract)
    {
        adjustSize(sizeToSubtract, -1);
    }
    
    private void addSize(long sizeToAdd)
    {
        adjustSize(sizeToAdd, 1);
    }
    
    /**
     * Replaces the running byte total with a full computation over a snapshot, and restarts the
     * 500 ms timer; any failure is logged and the old total stays.
     */
    public void updateSizeInBytes()
    {
        try
        {
            sizeInBytes = computeSize(getFileSetCopy());
            resetSizeTimer();
        } catch (Exception ex)
        {
            ErrorLogger.log(ex);
        }
    }
    
    void resetSizeTimer()
    {
        lastSizeUpdate = System.currentTimeMillis();
    }
    
    private boolean isSizeUpdateDue()
    {
        long TIME_TO_UPDATE = 500;
        return (System.currentTimeMillis() - lastSizeUpdate)  >= TIME_TO_UPDATE;
    }
    
    protected abstract long computeSize(Set<FileType> filesCopy);

    /**
     * Adds or subtracts one item and its size; for example a total of 100 minus an item of 150
     * gives -50, clamped to 0, and fileCount cannot drop below 0.
     */
    private void adjustSize(long sizeToChangeBy, int signToRun)
    {
        sizeInBytes += sizeToChangeBy * signToRun;
        fileCount += signToRun;
        if (sizeInBytes < 0)
            sizeInBytes = 0;
        if (fileCount < 0)
            fileCount = 0;
    }
    
    private void addFileSize(File f)
    {
        addSize(FileUtils.length(f));
    }

    private void addItemSize(FileListDataItem f)
    {
        addSize(f.getSize());
    }
    
    private void addPathSize(Path p)
    {
        addSize(FileUtils.length(p));
    }
    
    
    protected void addSizesOf(Set<FileType> fileSet)
    {
        for (FileType ft : fileSet)
        	addSizeOf(ft);
     
    }
    
    
    
    /**
     * Reverses what addSizeOf and the directory registration did for one item; callers must only
     * pass items that were really removed.
     */
    protected void removeWorkItem(FileType ft)
    {
    	if (FileUtils.isDirectory(ft))
    	{
    		decrementDirCount();
    		directorySet.remove(ft);
    	}
    	
        if (ft instanceof File)
            subtractFileSize((File) ft);
        else if (ft instanceof FileListDataItem)
            subtractItemSize((FileListDataItem)ft);
        else if (ft instanceof Path)
        	subtractPathSize((Path)ft);
    }    
    
    private void subtractItemSize(FileListDataItem itemToSubtract)
    {
        subtractSize(itemToSubtract.getSize());
    }

    private void subtractFileSize(File fileToSubtract)
    {
        subtractSize(FileUtils.length(fileToSubtract));
    }  
    
    private void subtractPathSize(Path pathToSubtract)
    {
        subtractSize(FileUtils.length(pathToSubtract));
    }
    
    
   protected void removeWorkItems(Set<FileType> filesToRemove)
    {
        for (FileType ft : filesToRemove)
            removeWorkItem(ft);
    }
    
    protected void decrementDirCount()
    {
        if (directoryCount > 0)
        	directoryCount--;
    }

    
	/**
	 * Merges another typed job into this one: sizes first, then the items, then its directory
	 * count and directory set are added as they are; the other job's size updater is always
	 * stopped, even when the cast or copy fails.
	 */
	public void addJob(TransferJob addThis)
	{
	    if (addThis instanceof TransferJob.FileTypeJob)
	    {
	        try
	        {
	        	TransferJob.FileTypeJob<FileType> tmpListJob = (TransferJob.FileTypeJob<FileType>)addThis;
	        	addSizesOf(tmpListJob.getFilesSet());
	        	synchronized (files)
	        	{	        		
	        		getFilesSet().addAll(tmpListJob.getFiles());
	        	}
	        	
	        	directoryCount += tmpListJob.directoryCount;
	        	directorySet.addAll(tmpListJob.directories());
	        }
	        catch (Exception ex)
	        {
	            ErrorLogger.log(ex);
	        }
	        finally
	        {
	            addThis.stopSizeUpdating();
	        }
	
	    }
	}
    
    /**
     * Does nothing without a mechanism; otherwise it always enables or disables auto-zip as asked,
     * turns incremental off and removes the zip size limit.
     */
    public void useAutoArchiveSettings(FileTransferMechanism ftmech, boolean allowAuto)
    {
        if (ftmech == null)
        	return;
        if (!archiveOptions.configured) // auto settings only when the archive options are not configured
        	archiveSettings.applyTo(ftmech);
        ftmech.setAutoZip(allowAuto);
        ftmech.setUseIncremental(false);
        ftmech.setZipFileSizeLimit(Long.MAX_VALUE);
    }
    
    
    /**
     * When the job will be split, reports the size of the first item the iterator returns, which
     * is the item pollFirst would take next.
     */
    @Override
    public long getNextJobSizeInBytes()
    {
    	if (needsSplit())
    	{
    		FileType nextJobFile = files.iterator().next();
    		return FileUtils.getFileSize(nextJobFile);
    	}
    	else
    		return super.getNextJobSizeInBytes();
    }
    
    /**
     * Counts are only reduced when the item was really in the set.
     */
    protected void removeOne(FileType removeThis)
    {
    	boolean removed;
    	synchronized (files)
    	{
    		removed = files.remove(removeThis);
    	}
    	if (removed)
    		removeWorkItem(removeThis);
    }
    
    /**
     * Precondition: the set must not be empty, or iterator().next() throws NoSuchElementException.
     */
    protected FileType pollFirst()
    {
        FileType retVal = files.iterator().next();
        boolean removed;
        synchronized (files)
        {
        	removed = files.remove(retVal);
        }
        if (removed)
        	removeWorkItem(retVal);
        return retVal;
    }
    
    /**
     * Keeps directoryCount at most fileCount, so with 3 items and 3 directories counted a fourth
     * directory is not counted.
     */
    protected void incrementDirCount()
    {
    	if (getFileCount() > directoryCount)// directory count never exceeds file count
    		directoryCount++;
    }
    
    private int getFileCount()
    {
        return fileCount;
    }
    
    @Override
    public boolean isNeedsRecurse()
    {
    	return needsRecurse;
    }
    
    
    /**
     * The given set is wrapped, not copied, so the caller's set and this job see the same items.
     */
    public ListJob(Set<FileType> files, String destination, String transferID, boolean needsRecurse, boolean progressive)
    {
    	super(destination, transferID, progressive);
        this.files = Collections.synchronizedSet(files);
        addSizesOf(files);
        this.needsRecurse = needsRecurse;
        // Must run after addSizesOf, since directories are only counted while fileCount exceeds
        // directoryCount.
        registerDirectories();
    }
    
    // copies a large work set once into a new set
	private synchronized void wrapOnce() {
		// Replaces the field with a wrapper around SetUtils.copyOf(files), taken while holding the
		// old set's lock.
		if (!compacted) {
			compacted = true;
			synchronized (files) {
				files = Collections.synchronizedSet(SetUtils.copyOf(files));
			}
		}
	}
    
    /**
     * For a ListJob source getFilesSet returns the live set, so both jobs then share one item set.
     */
    public ListJob(TransferJob.FileTypeJob<FileType> other)
    {
    	this(other.getFilesSet(), other.destination, other.transferUniqueID, other.isNeedsRecurse(), other.isProgressive());
    }

	/**
	 * Background updating runs only for progressive jobs with more than one item, on the executor
	 * from LogManager.
	 */
	@Override
	public void startAsynchSizeUpdating()
	{
		if (files.size() > 1 && isProgressive())
		{
			sizeUpdater = new SizeUpdater();
			LogManager.getInstance().execute(sizeUpdater);
		}
	}
        
    @Override
    public Set<FileType> getFilesSet()
    {
    	return files;
    }
    
    /**
     * Copies under the lock because iterating a synchronized set is only guarded when the caller
     * holds its lock.
     */
    public final Set<FileType> getFileSetCopy()
    {
        Set<FileType> retVal = getNewSetInstance();
    	synchronized (files)
    	{
    		retVal.addAll(files);	
    	}
        return retVal;
    }
    
    @Override
    public final List<FileType> getFiles()
    {
    	List<FileType> retVal = getNewListInstance();
    	synchronized (files)
    	{
    		retVal.addAll(files);	
    	}
        return retVal;
    }
    
    /**
     * Walks the whole set; callers reset directoryCount and directorySet first when rebuilding
     * them.
     */
    protected void registerDirectories()
    {
        if (needsRecurse)
            for (FileType ft : files)
            	if (FileUtils.isDirectory(ft))
            	{
            		incrementDirCount();
            		directorySet.add(ft);
            	}
    }
    
    @Override
    public boolean stillHasWork()
    {
        return !files.isEmpty();
    }

    @Override
    public boolean needsSplit()
    {
        return files.size() > 1;
    }
    
    @Override
    public boolean hasFiles()
    {
        return size() > 0; // size() already leaves the directories out
    }
    
    /**
     * For example 5 items of which 2 are directories give 5 - 2 = 3.
     */
    @Override
    public int size()
    {
        return getFileCount() - directoryCount;
    }
    
    public abstract Set<FileType> getNewSetInstance();

    
    
    @Override
    public abstract List<FileType> getNewListInstance();
    
	/**
	 * Takes the first item out of this job, with counts updated, and returns it alone in a new
	 * set.
	 */
	protected Set<FileType> takeOneAsSet() {
		FileType singleItem = pollFirst();
		Set<FileType> singleSetInstance = getNewSetInstance();
		singleSetInstance.add(singleItem);
		return singleSetInstance;
	}

    
    /**
     * Recomputes the byte total while the job still has work; each pass checks the 500 ms rule,
     * then sleeps 5 seconds.
     */
    class SizeUpdater implements Runnable
    {
		@Override
        public void run()
        {
            Thread.currentThread().setName("Size updater");
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
            while (!stopped && stillHasWork())
            {
                try
                {
                    if (isSizeUpdateDue())
                        updateSizeInBytes();
                } catch (Exception ex)
                {
                    ErrorLogger.log(ex);
                }
                try
                {
                	final long SIZE_UPDATER_SLEEP = 5 * 1000;
                    Thread.sleep(SIZE_UPDATER_SLEEP);
                } catch (InterruptedException ex)
                {
                    // An interrupt is only logged; the loop goes on until stop() is called or the
                    // set is empty.
                    Logger.getLogger(TransferJob.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
		
        public void stop()
        {
            stopped = true;
        }
        
        /**
         * Volatile so that stop() from another thread is seen by the running loop.
         */
        volatile boolean stopped = false;
    }
    
    /**
     * Removes from the other job every item this job already holds; the other job rebuilds its own
     * totals.
     */
    protected void dedupeAgainst(ListJob<FileType> other)
	{
		other.removeDuplicates(files);
	}

	/**
	 * Resets all totals, removes the given items, then counts the rest again, sizes first and
	 * directories after.
	 */
	public void removeDuplicates(Set<FileType> dupeFiles)
	{
		fileCount = 0;//will be increased again in addSizesOf
		sizeInBytes = 0;
		directoryCount = 0;//and the directories again in registerDirectories
		directorySet.clear();
		synchronized (files)
		{
			files.removeAll(dupeFiles);
		}
		addSizesOf(files);
		registerDirectories();
	}
	
	/**
	 * Without a background updater the total is recomputed here at most once every 500 ms;
	 * otherwise the cached value is returned.
	 */
	@Override
	public long getJobSizeInBytes()
	{
		if (sizeUpdater == null && isSizeUpdateDue())
            updateSizeInBytes();
        return sizeInBytes;
	}
	
	/**
	 * The updater is stopped first so it cannot recompute a size after the counters are reset.
	 */
	@Override
	public void clear()
    {
		stopSizeUpdating();
		directoryCount = 0;
		fileCount = 0;
		sizeInBytes = 0;
        files.clear();
        ListJob.this.directorySet.clear();
    }

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " [files count =" + files.size() + ", remoteFilename=" + destination + ", transferUniqueID=" + transferUniqueID + "]";
	}
	
	/**
	 * A null cached work is ignored; anything else goes to the subclass.
	 */
	@Override
	public void removeCachedWork(CachedWork cachedWork)
	{
		if (cachedWork != null)
		     discardCachedWork(cachedWork);
	}

	abstract void discardCachedWork(CachedWork cachedWork);
	
	
}
