/*
 * A job that uploads one local path to an exact remote destination. Its size, cache pruning, zip
 * conversion and per-file "as" equivalents all work from that single fileType path. Handlers reach
 * it through the UploadAsJob overload of handleJob.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import unlimited.core.util.FileUtils;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.cache.entry.CacheEntry;

public class UploadAsJob extends TransferAsJob<Path> {

    public UploadAsJob(Path fileType, String destination, String transferUniqueID, boolean progressive) {
        super(fileType, destination, transferUniqueID, progressive);
    }

    @Override
    public void getHandledBy(JobHandler handler, FileTransferMechanism ftm) {
        handler.handleJob(this, ftm);
    }

    @Override
    public long getJobSizeInBytes() {
        // The job size is just the length of the single local path.
        return FileUtils.length(fileType);
    }

    @Override
    public void removeCachedWork(CachedWork cachedWork) {
        // A cache hit needs both the last-modified time and the size to match the cache entry. On
        // a hit, fileType becomes null and this job has nothing left to upload.
        if (cachedWork != null && cachedWork.hasEntry(fileType)) {
            CacheEntry ce = cachedWork.getEntry(fileType);
            if (ce.matchesLastModified(FileUtils.lastModified(fileType, false)) && ce.getSize() == FileUtils.length(fileType, false)) {
                fileType = null;
            }
        }
    }

    @Override
    public ArchivableJob getPendingZipJob(ArchiveSettings as, ArchiveSettings opts) {
        // Builds an archive job from getFiles() with the same destination, transfer id and
        // recursion flag, then attaches both archive settings objects to it.
        UploadArchiveJob ua = new UploadArchiveJob(getFiles(), destination, transferUniqueID, isNeedsRecurse());
        ua.archiveSettings = as;
        ua.archiveOptions = opts;
        return ua;
    }

    @Override
    public List<Path> getNewListInstance() {
        return new LinkedList<>();
    }

    @Override
    public TransferAsJob<Path> getAsJobEquivalent(Path source, String relativeDest) {
        // The destination is treated as a directory. For example, relativeDest "out" and source
        // "/a/b.txt" become "out/b.txt". The new job has a null transfer id.
        if (!relativeDest.endsWith("/")) relativeDest += "/";

        return TransferJobUtil
                .uploadAs(source, relativeDest + source.getFileName(), null, isProgressive());
    }

    @Override
    public boolean isUpload() {
        return true;
    }
}
