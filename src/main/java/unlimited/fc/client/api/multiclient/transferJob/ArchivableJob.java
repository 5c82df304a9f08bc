package unlimited.fc.client.api.multiclient.transferJob;

/***************************************************************************
 * A job whose files travel together as one archive: the queue never splits
 * it, and the client that runs it zips them (ListJob.useAutoArchiveSettings).
 **************************************************************************/
public interface ArchivableJob {
}
