/*
 * Models a job over exactly one item, which may be a file or directory, or null once its work is
 * gone. The directory count is 1 or 0 according to that item, and the directory set gains the item
 * when it is a directory. Collection views return new one-element collections, and addWork keeps
 * only the first element of what it is given.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import unlimited.core.util.FileUtils;

public abstract class TransferAsJob<FileType> extends TransferJob.FileTypeJob<FileType>
{
	protected FileType fileType = null;
	
	public TransferAsJob(FileType fileType, String destFolder, String transferID, boolean progressive)
	{
		super(destFolder, transferID, progressive);
	    this.fileType = fileType;
	    updateDirectoryFlag(fileType);
	}
	
	/**
	 * Called on every item change so directoryCount matches the current item: 1 for a directory, 0
	 * otherwise or when null.
	 */
	private void updateDirectoryFlag(FileType fileType)
	{
		if (fileType != null)
	    {
	        boolean isDir = FileUtils.isDirectory(fileType);
	        directoryCount = isDir? 1 : 0;
	        if (isDir)
	            directorySet.add(fileType);
	    } else
	        directoryCount = 0;
	}
	
	public FileType getFileType()
	{
		return fileType;
	}

	public void setFileType(FileType fileType)
	{
	    this.fileType = fileType;
	    updateDirectoryFlag(fileType);
	}
	
	@Override
    public boolean stillHasWork()
    {
        return fileType != null;
    }
	
	@Override
    public long getJobSizeInBytes()
    {
        return stillHasWork()? FileUtils.getFileSize(fileType) : 0; 
    }
	
	/**
	 * Drops the item so stillHasWork becomes false; directoryCount and directorySet are left as
	 * they were.
	 */
	public void clearWork()
	{
	    fileType = null;
	}
	
	/**
	 * Returns a new list each time; after clearWork the single element is null.
	 */
	@Override
	public List<FileType> getFiles()
	{
		List<FileType> retVal = getNewListInstance(); 
		retVal.add(fileType);
		return retVal;
	}
	
	@Override
	public
	Set<FileType> getFilesSet()
	{
		Set<FileType> retVal = new HashSet<FileType>(); 
		retVal.add(fileType);
		return retVal;
	}
	
	/**
	 * Only the first element from the set's iteration order is kept; a null or empty set changes
	 * nothing.
	 */
	@Override
	public void addWork(Set<FileType> newFiles)
	{
		if (newFiles != null && !newFiles.isEmpty())
			setFileType(newFiles.iterator().next());
	}
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + " [file=" + fileType + ", destination=" + destination + "]";
	}
	
    @Override
    public void clear()
    {
		fileType = null;
		directoryCount = 0;
    }

    
    
}
