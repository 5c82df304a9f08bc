/*
 * Describes an upload from a list of source paths to a list of destination paths on another server
 * given by an FCClient. The two lists are kept in a RemoteUploadFileType holder, the job size is
 * the number of source entries, and the job has work while that list is not empty. The constructor
 * passes an empty destination and transfer ID and marks the job as not progressive.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.util.List;

import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.client.api.FCClient;
import unlimited.fc.client.api.FileTransferMechanism;

public class RemoteUploadJob extends TransferJob
{
	/**
	 * Keeps the source and destination path lists side by side; both must be set before clearLists
	 * or setFileType is used.
	 */
	public static class RemoteUploadFileType
	{
		List<String> sourceFiles = null;	
		List<String> destFiles = null;
		
		protected void clearLists()
		{
			sourceFiles.clear();
			destFiles.clear();
		}

		/**
		 * Empties this holder's lists and fills them with the other holder's entries, so the list
		 * objects stay the same and only their contents change.
		 */
		public void setFileType(RemoteUploadFileType other)
		{
			clearLists();
			sourceFiles.addAll(other.sourceFiles);
			destFiles.addAll(other.destFiles);
		}		
	}

	FCClient destServer = null;
	RemoteUploadFileType fileType = new RemoteUploadFileType();
	

	@Override
    public boolean isUpload()
    {
        return true;
    }
	
	public RemoteUploadFileType getFileType()
	{
		return fileType;
	}
	public RemoteUploadJob(FCClient destServer, List<String> srcFiles, List<String> destFiles)
	{
		super("", "", false);
		this.destServer = destServer;
		// The caller's lists are stored as they are, so clear() empties those same lists.
		fileType.sourceFiles = srcFiles;
		fileType.destFiles = destFiles;
	}
	public FCClient getDestServer()
	{
		return destServer;
	}
	public List<String> getSourceFiles()
	{
		return fileType.sourceFiles;
	}
	public List<String> getDestFiles()
	{
		return fileType.destFiles;
	}

	@Override
	public void getHandledBy(JobHandler handler, FileTransferMechanism ftm)
	{
		handler.handleJob(this, ftm);
	}
	
	@Override
	public int size()
	{
		return fileType.sourceFiles.size();
	}

	@Override
	public boolean stillHasWork()
	{
		return !fileType.sourceFiles.isEmpty();
	}

	@Override
	public void removeCachedWork(CachedWork work)
	{
		//Do nothing
		
	}

    public void setFileType(RemoteUploadFileType fileType)
    {
        this.fileType.setFileType(fileType);
    }

	/**
	 * This job never produces an archive job.
	 */
	@Override
	public ArchivableJob getPendingZipJob(ArchiveSettings archiveOverride, ArchiveSettings settings)
	{
		return null;
	}

	@Override
	public void clear()
	{
		fileType.clearLists();		
	}

}
