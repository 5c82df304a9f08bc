/*
 * An upload job flagged as archivable, always built non-progressive. It is never split: getSelf
 * returns the whole job rather than splitting off one file the way UploadJob does.
 */
package unlimited.fc.client.api.multiclient.transferJob;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

public class UploadArchiveJob extends UploadJob implements ArchivableJob {

    public UploadArchiveJob(List<Path> files, String destination, String transferUniqueID, boolean needsRecurse) {
        super(files, destination, transferUniqueID, needsRecurse, false);
    }

    /**
     * Set-based constructor, used when the caller already holds a set of paths.
     */
    public UploadArchiveJob(Set<Path> set, String destination, String transferUniqueID, boolean needsRecurse) {
        super(set, destination, transferUniqueID, needsRecurse, false);
    }

    @Override
    public boolean needsSplit() {
        return false;
    }

    @Override
    protected unlimited.fc.client.api.multiclient.transferJob.TransferJob getSelf() {
        return this;
    }
}
