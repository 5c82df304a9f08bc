/*
 * An upload job over a set of local paths. It reports its size, prunes files whose cache entry
 * still matches, converts itself to an archive job, and hands out single-file parts through
 * getSelf. Directory sizes count their contents only when needsRecurse is set.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.io.IOException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.FileUtils;
import unlimited.core.util.SetUtils;
import unlimited.fc.client.transfer.cache.CachedWork;
import unlimited.fc.client.api.FileTransferMechanism;
import unlimited.fc.com.ArchiveSettings;
import unlimited.fc.cache.entry.CacheEntry;
import unlimited.fc.logging.ErrorLogger;

public class UploadJob extends ListJob<Path> {

    public UploadJob(TransferJob.FileTypeJob<Path> ftj) {
        super(ftj);
    }

    public UploadJob(List<Path> files, String destination, String transferUniqueID, boolean needsRecurse, boolean progressive) {
        // The list is turned into a set through SetUtils.asSet, so equal paths collapse to one
        // entry.
        this(SetUtils.asSet(files), destination, transferUniqueID, needsRecurse, progressive);
    }

    public UploadJob(Set<Path> files, String destination, String transferUniqueID, boolean needsRecurse, boolean progressive) {
        super(files, destination, transferUniqueID, needsRecurse, progressive);
    }

    @Override
    public long getJobSizeInBytes() {
        // Returns the sizeInBytes field kept by ListJob rather than recomputing it.
        return sizeInBytes;
    }

    @Override
    public void getHandledBy(JobHandler handler, FileTransferMechanism ftm) {
        handler.handleJob(this, ftm);
    }

    @Override
    public ArchivableJob getPendingZipJob(ArchiveSettings as, ArchiveSettings opts) {
        UploadArchiveJob ua = new UploadArchiveJob(getFiles(), destination, transferUniqueID, needsRecurse);
        ua.archiveSettings = as;
        ua.archiveOptions = opts;
        return ua;
    }

    @Override
    protected unlimited.fc.client.api.multiclient.transferJob.TransferJob getSelf() {
        // When more than one file is held, the file set from takeOneAsSet is wrapped in a new
        // UploadJob with the same settings; otherwise the whole job is returned.
        if (fileCount > 1) {
            Set<Path> next = takeOneAsSet();
            return new UploadJob(next, destination, transferUniqueID, needsRecurse, isProgressive());
        } else {
            return this;
        }
    }

    @Override
    protected long computeSize(Set<Path> files) {

        long totalSize = 0;

        // Iteration is synchronized on the set passed in, so callers that also lock on it cannot
        // change it mid-sum.
        synchronized (files) {
            for (Path path : files) {
                // Directories are expanded only when needsRecurse is set; otherwise a directory
                // contributes FileUtils.length of the directory path itself. Example with
                // needsRecurse: a.txt of 10 bytes plus dir d holding files of 5 and 7 bytes gives
                // 22. If listing fails, the IOException is logged and that directory adds nothing.
                if (needsRecurse && FileUtils.isDirectory(path)) {
                    try {
                        totalSize += computeSize(new HashSet<Path>(FileUtils.listFiles(path)));
                    } catch (IOException ex) {
                        ErrorLogger.log(ex);
                        Logger.getLogger(unlimited.fc.client.api.multiclient.transferJob.TransferJob.class.getName()).log(Level.SEVERE, null, ex);
                    }
                } else {
                    totalSize += FileUtils.length(path);
                }
            }
        }

        return totalSize;
    }

    @Override
    void discardCachedWork(CachedWork cw) {
        // The file list is copied into a Vector first, so removeOne can change the job's files
        // while this loop runs.
        for (Path path : new Vector<>(getFiles())) {
            if (cw.hasEntry(path)) {
                CacheEntry ce = cw.getEntry(path);
                // A file is dropped only when both the modification time and the size match the
                // cache entry.
                if (ce.matchesLastModified(FileUtils.lastModified(path, false)) && ce.getSize() == FileUtils.length(path, false)) {
                    removeOne(path);
                }
            }
        }
    }

    @Override
    public Set<Path> getNewSetInstance() {
        return SetUtils.newSet();
    }

    @Override
    protected boolean isSameKind(unlimited.fc.client.api.multiclient.transferJob.TransferJob other) {
        // Any UploadJob counts, including UploadArchiveJob, since that class is a subclass.
        return other instanceof UploadJob;
    }

    @Override
    public List<Path> getNewListInstance() {
        return new LinkedList<>();
    }

    @Override
    public TransferAsJob<Path> getAsJobEquivalent(Path source, String relativeDest) {
        // Same destination rule as UploadAsJob: "out" plus "/a/b.txt" gives "out/b.txt", with a
        // null transfer id.
        if (!relativeDest.endsWith("/")) relativeDest += "/";

        return TransferJobUtil
                .uploadAs(source, relativeDest + source.getFileName(), null, isProgressive());
    }

    @Override
    public boolean isUpload() {
        return true;
    }
}
