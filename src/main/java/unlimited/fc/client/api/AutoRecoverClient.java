/*
 * Wraps FCClient's remote operations so that any failure other than FCException.Unrecoverable
 * closes the connection, asks the subclass to reconnect, and repeats the same call once with the
 * same arguments. Subclasses supply reconnect, isAlive and reportError. The boolean from reconnect
 * decides between that single retry and rethrowing the first error. Almost every override is
 * synchronized on the instance, so a failing call, its reconnect and its retry cannot interleave
 * with another synchronized call. A ready flag makes transfer-mode detection run once per
 * connection, and superClose clears it so detection runs again after a close. close acts only once
 * the idle timeout has passed, while superClose closes at once.
 */
package unlimited.fc.client.api;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Set;

import unlimited.core.util.weblink.Weblink;
import unlimited.core.util.weblink.WeblinkOptions;
import unlimited.core.util.events.FileSystemEvent;
import unlimited.fc.client.api.util.stream.StreamProducer;
import unlimited.fc.client.api.util.stream.Streamer;
import unlimited.fc.com.FCException;

/**
 * Client that closes the connection, reconnects and retries a call once when it fails,
 * except for {@link FCException.Unrecoverable}, which is passed on unchanged.
 * When it cannot reconnect, the call's error is passed on.
 */
public abstract class AutoRecoverClient extends FCClient {
    /**
     * Wall-clock time in milliseconds that isIdleExpired measures from. It is set at construction
     * and refreshed only inside close, just before it really closes; no other method here updates
     * it. Example: with idleTimeout 5000 and lastUsed at t, close at t+3000 does nothing, and
     * close at t+6000 closes and moves lastUsed to t+6000.
     */
    long lastUsed = System.currentTimeMillis();
    /**
     * Idle period in milliseconds, in the same unit as System.currentTimeMillis. A value of 0 lets
     * close act once at least one millisecond has passed since lastUsed. A negative value lets
     * every close act, because the elapsed time is never negative under a steady clock.
     */
    final long idleTimeout;
    /**
     * True once runAutoDetectWithOptions has completed on the current connection, so later calls
     * skip detection. superClose sets it back to false, so the first detection call after any
     * close through superClose runs detection again.
     */
    private boolean ready = false;

    /**
     * Opens a new connection after a failure. A true result makes the calling override repeat its
     * call once. A false result makes it rethrow the first error, except in get, which wraps it,
     * and stopSpeedTesting, which drops it. keepAlive ignores the result and reacts only to an
     * exception thrown from here.
     */
    protected abstract boolean reconnect();

    /**
     * Consulted only by keepAlive. A false answer there leads to superClose followed by reconnect.
     */
    protected abstract boolean isAlive();

    /**
     * Receives only the exception thrown by the second reconnect attempt in keepAlive's catch
     * block. Failed operations in the overrides below never reach it; they rethrow instead.
     */
    protected abstract void reportError(Exception e);

    /**
     * Each constructor passes its connection arguments unchanged to the matching FCClient
     * constructor and only records the idle timeout. No liveness check or detection runs at
     * construction, and ready starts false.
     */
    public AutoRecoverClient(Socket socket, String remoteServer, long idleTimeout) {
        super(socket, remoteServer);
        this.idleTimeout = idleTimeout;
    }

    /**
     * Same as the previous constructor but without a remote server name, so it uses FCClient's
     * single-socket constructor.
     */
    public AutoRecoverClient(Socket socket, long idleTimeout) {
        super(socket);
        this.idleTimeout = idleTimeout;
    }

    /**
     * Hands host and port to FCClient; idleTimeout matters only to later close calls.
     */
    public AutoRecoverClient(String host, int port, long idleTimeout) {
        super(host, port);
        this.idleTimeout = idleTimeout;
    }

    /**
     * Host-only variant; the port choice is left to FCClient's one-argument constructor.
     */
    public AutoRecoverClient(String host, long idleTimeout) {
        super(host);
        this.idleTimeout = idleTimeout;
    }

    /**
     * Runs keepAlive while holding the instance lock, then returns this so the caller can chain an
     * operation. Holding the lock keeps the health check and any reconnect from overlapping a
     * synchronized operation running on another thread. Exceptions raised during the check go to
     * reportError or are dropped, not to the caller.
     */
    public synchronized AutoRecoverClient safeGet() {
        keepAlive();
        return this;
    }


    /**
     * Not synchronized itself; safeGet supplies the lock. On a healthy, logged-in connection it
     * only runs checkTimeout and isAlive. A dead connection is closed through superClose before
     * reconnecting, so ready is cleared and detection reruns on the new connection.
     */
    final void keepAlive() {
        try {
            // checkTimeout is skipped before login. An exception from it jumps straight to the
            // catch below, so the isAlive test is skipped on that path.
            if (loggedIn()) {
                checkTimeout();
            }
            if (!isAlive()) {
                superClose();
                // The boolean result is discarded, so a false return leaves the client closed
                // without any report.
                reconnect();
            }
        } catch (Exception ex) {
            // Any exception above, including one thrown by the first reconnect, leads to one more
            // reconnect attempt, this time without superClose, so ready is not cleared on this
            // path. The first exception is dropped; only a failure of this second attempt reaches
            // reportError.
            try {
                reconnect();
            } catch (Exception ex1) {
                reportError(ex1);
            }
        }

    }


    /**
     * Closes immediately, whatever the idle time. ready is cleared before super.close, so even if
     * closing throws, the next runAutoDetectWithOptions call starts detection over. Every retry
     * path below calls this rather than close, so recovery does not wait for the idle timeout.
     */
    public synchronized void superClose() throws Exception {
        ready = false;
        super.close();
    }

    // Only closes once the idle timeout has passed since the last close.
    @Override
    public synchronized void close() throws Exception {
        // Before the timeout has passed, the call returns without closing and without touching
        // lastUsed. The idle window is therefore measured from construction or the last real
        // close.
        if (isIdleExpired()) {
            // lastUsed moves before superClose runs, so the idle window restarts even when closing
            // throws.
            lastUsed = System.currentTimeMillis();
            superClose();
        }
    }

    /**
     * The comparison is strict. With idleTimeout 1000 and lastUsed 5000, a check at 6000 gives
     * 1000 and returns false; a check at 6001 gives 1001 and returns true.
     */
    private final boolean isIdleExpired() {
        return System.currentTimeMillis() - lastUsed > idleTimeout;
    }

    /**
     * Detection runs only while ready is false, so repeated calls on a connection that already
     * passed detection do nothing. Unlike the operation overrides, this method is not synchronized
     * and has no separate catch for FCException.Unrecoverable, so every exception takes the close,
     * reconnect and retry path.
     */
    @Override
    protected void runAutoDetectWithOptions(FileTransferMechanism.TransferMode mode, boolean useTCP, boolean resetTrials) {
        if (!ready) {
            try {
                // ready becomes true only after detection returns normally, so a failure at any
                // point leaves it false.
                super.runAutoDetectWithOptions(mode, useTCP, resetTrials);
                ready = true;
            } catch (Exception e) {
                try {
                    // A failure while closing is swallowed, so the reconnect still runs.
                    // superClose has already cleared ready by the time super.close could throw.
                    superClose();
                } catch (Exception e2) {
                }
                if (reconnect()) {
                    // The retry's own exception propagates directly and leaves ready false, so the
                    // next call tries detection again.
                    super.runAutoDetectWithOptions(mode, useTCP, resetTrials);
                    ready = true;
                } else {
                    // Reached when reconnect returns false; the caller sees the first detection
                    // failure.
                    throw e;
                }
            }
        }
    }

    /**
     * Every operation override from here down follows this pattern. It calls FCClient. On a
     * recoverable failure it closes, reconnects and calls once more with the same arguments. There
     * is exactly one retry: a second failure propagates unchanged, with no further reconnect.
     */
    @Override
    public synchronized boolean exists(String path) throws FCException, IOException {
        try {
            return super.exists(path);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                // Errors from closing are ignored, so a half-broken connection cannot stop the
                // reconnect. superClose also clears ready for the next detection.
                superClose();
            } catch (Exception e2) {
            }
            // A true result means a fresh connection exists, so the check is repeated there. Its
            // result or exception becomes the method's outcome.
            if (reconnect())
                return super.exists(path);
            // reconnect returned false, so the caller gets the original failure rather than
            // anything about the reconnect.
            throw e;
        }
    }

    /**
     * Size of a single path, with the same single retry on recoverable failure.
     */
    @Override
    public synchronized long size(String path) throws FCException, IOException {
        try {
            return super.size(path);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.size(path);
            throw e;
        }
    }


    /**
     * Recursive size query. The retry repeats the entire call with the same flag; it does not
     * resume a partial result.
     */
    @Override
    public synchronized long size(String path, boolean recursive) throws IOException, FCException {
        try {
            return super.size(path, recursive);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.size(path, recursive);
            throw e;
        }
    }

    /**
     * Recursive last-modified query. Both arguments are passed again unchanged to the retry.
     */
    @Override
    public synchronized long lastModified(String path, boolean recursive) throws IOException, FCException {
        try {
            return super.lastModified(path, recursive);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.lastModified(path, recursive);
            throw e;
        }
    }


    /**
     * Only failures thrown while super.download is running are retried. Anything that goes wrong
     * later through the returned TransferHook is outside this handler. When a retry happens, the
     * caller receives the retry's hook.
     */
    @Override
    public synchronized TransferHook download(String path) throws IOException, FCException {
        try {
            return super.download(path);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(path);
            throw e;
        }
    }

    /**
     * Download into a given local directory; both arguments are reused by the retry.
     */
    @Override
    public synchronized TransferHook download(String remoteFile, String localDirectory) throws FCException, IOException {
        try {
            return super.download(remoteFile, localDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(remoteFile, localDirectory);
            throw e;
        }
    }


    /**
     * List download. The retry passes the same list object, so it must not be changed by the
     * caller while this call is running.
     */
    @Override
    public synchronized TransferHook download(List<String> remoteFiles) throws IOException, FCException {
        try {
            return super.download(remoteFiles);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(remoteFiles);
            throw e;
        }
    }

    /**
     * Download described by a FileListData. The retry reuses the same object.
     */
    @Override
    public synchronized TransferHook download(FileListData filesData) throws IOException, FCException {
        try {
            return super.download(filesData);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(filesData);
            throw e;
        }
    }

    /**
     * FileListData download into a local directory, retried once with the same two arguments.
     */
    @Override
    public synchronized TransferHook download(FileListData filesData, String localDirectory) throws IOException, FCException {
        try {
            return super.download(filesData, localDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(filesData, localDirectory);
            throw e;
        }
    }


    /**
     * The fullest FileListData overload. All four arguments, including the recursive flag, reach
     * the retry unchanged.
     */
    @Override
    public synchronized TransferHook download(FileListData filesData, String localDirectory, String remoteBase, boolean recursive) throws FCException,
            IOException {
        try {
            return super.download(filesData, localDirectory, remoteBase, recursive);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(filesData, localDirectory, remoteBase, recursive);
            throw e;
        }
    }

    /**
     * FileListData download with a remote base, retried once on a recoverable failure.
     */
    @Override
    public synchronized TransferHook download(FileListData filesData, String localDirectory, String remoteBase) throws IOException, FCException {
        try {
            return super.download(filesData, localDirectory, remoteBase);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(filesData, localDirectory, remoteBase);
            throw e;
        }
    }

    /**
     * List download into a local directory. The retry starts the whole list over, not only the
     * files still missing.
     */
    @Override
    public synchronized TransferHook download(List<String> remoteFiles, String localDirectory) throws IOException, FCException {
        try {
            return super.download(remoteFiles, localDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(remoteFiles, localDirectory);
            throw e;
        }
    }

    /**
     * List download with a remote directory, retried once with identical arguments.
     */
    @Override
    public synchronized TransferHook download(List<String> remoteFiles, String localDirectory, String remoteDirectory) throws IOException, FCException {
        try {
            return super.download(remoteFiles, localDirectory, remoteDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(remoteFiles, localDirectory, remoteDirectory);
            throw e;
        }
    }

    /**
     * List download that also passes the cd flag. The retry repeats it on the new connection with
     * the same flag value.
     */
    @Override
    public synchronized TransferHook download(List<String> remoteFiles, String localDirectory, String remoteDirectory, boolean cd) throws IOException,
            FCException {
        try {
            return super.download(remoteFiles, localDirectory, remoteDirectory, cd);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.download(remoteFiles, localDirectory, remoteDirectory, cd);
            throw e;
        }
    }

    /**
     * Download of one listed item under a new local name. The retry reuses the same
     * FileListDataItem.
     */
    @Override
    public synchronized TransferHook downloadAs(FileListDataItem remoteFileInfo, String localFilename, String localDirectory) throws FCException, IOException {
        try {
            return super.downloadAs(remoteFileInfo, localFilename, localDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.downloadAs(remoteFileInfo, localFilename, localDirectory);
            throw e;
        }
    }

    /**
     * Download to a new local file name; a recoverable failure retries with the same two names.
     */
    @Override
    public synchronized TransferHook downloadAs(String remoteFile, String newLocalFile) throws FCException, IOException {
        try {
            return super.downloadAs(remoteFile, newLocalFile);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.downloadAs(remoteFile, newLocalFile);
            throw e;
        }
    }

    /**
     * Three-argument downloadAs, retried once with the same name and directory.
     */
    @Override
    public synchronized TransferHook downloadAs(String remoteFile, String newLocalFile, String localDirectory) throws FCException, IOException {
        try {
            return super.downloadAs(remoteFile, newLocalFile, localDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.downloadAs(remoteFile, newLocalFile, localDirectory);
            throw e;
        }
    }

    /**
     * Upload by local path string. Only failures during super.upload itself are retried; later
     * transfer errors surface through the TransferHook.
     */
    @Override
    public synchronized TransferHook upload(String localFile) throws IOException, FCException {
        try {
            return super.upload(localFile);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFile);
            throw e;
        }
    }

    /**
     * Upload of a File, same single retry.
     */
    @Override
    public synchronized TransferHook upload(File localFile) throws IOException, FCException {
        try {
            return super.upload(localFile);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFile);
            throw e;
        }
    }

    /**
     * Upload into a remote directory. Both arguments are passed again to the retry.
     */
    @Override
    public synchronized TransferHook upload(File localFile, String remoteDirectory) throws FCException, IOException {
        try {
            return super.upload(localFile, remoteDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFile, remoteDirectory);
            throw e;
        }
    }

    /**
     * Upload with a base directory and a remote directory, retried once unchanged.
     */
    @Override
    public synchronized TransferHook upload(File localFile, String baseDirectory, String remoteDirectory) throws FCException, IOException {
        try {
            return super.upload(localFile, baseDirectory, remoteDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFile, baseDirectory, remoteDirectory);
            throw e;
        }
    }

    /**
     * Upload under a new remote name, retried once with the same file and name.
     */
    @Override
    public synchronized TransferHook uploadAs(File localFile, String remoteFile) throws FCException, IOException {
        try {
            return super.uploadAs(localFile, remoteFile);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.uploadAs(localFile, remoteFile);
            throw e;
        }
    }

    /**
     * Upload under a remote directory and file name, retried once on a recoverable failure.
     */
    @Override
    public synchronized TransferHook uploadAs(File localFile, String remoteDirectory, String remoteFilename) throws FCException, IOException {
        try {
            return super.uploadAs(localFile, remoteDirectory, remoteFilename);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.uploadAs(localFile, remoteDirectory, remoteFilename);
            throw e;
        }
    }


    /**
     * Multi-file upload from a list of paths. The retry resubmits the whole list.
     */
    @Override
    public synchronized TransferHook upload(List<Path> localFiles) throws IOException, FCException {
        try {
            return super.upload(localFiles);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFiles);
            throw e;
        }
    }

    /**
     * Multi-path upload into one remote directory, retried once with the same list.
     */
    @Override
    public synchronized TransferHook upload(List<Path> localFiles, String remoteDirectory) throws IOException, FCException {
        try {
            return super.upload(localFiles, remoteDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFiles, remoteDirectory);
            throw e;
        }
    }

    /**
     * Multi-path upload with local and remote bases, repeated unchanged after a reconnect.
     */
    @Override
    public synchronized TransferHook upload(List<Path> localFiles, String baseLocalDirectory, String baseRemoteDirectory) throws IOException, FCException {
        try {
            return super.upload(localFiles, baseLocalDirectory, baseRemoteDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.upload(localFiles, baseLocalDirectory, baseRemoteDirectory);
            throw e;
        }
    }

    /**
     * Uploads from a raw List of names. The retry receives the same list and folder arguments.
     */
    @Override
    public synchronized TransferHook uploadList(List fileNames, String remoteDirectory, String baseFolder) throws IOException, FCException {
        try {
            return super.uploadList(fileNames, remoteDirectory, baseFolder);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.uploadList(fileNames, remoteDirectory, baseFolder);
            throw e;
        }
    }

    /**
     * Variant carrying the cd flag; the retry passes the same flag value again.
     */
    @Override
    public synchronized TransferHook uploadList(List fileNames, String remoteDirectory, String baseFolder, boolean cd) throws IOException,
            FCException {
        try {
            return super.uploadList(fileNames, remoteDirectory, baseFolder, cd);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.uploadList(fileNames, remoteDirectory, baseFolder, cd);
            throw e;
        }
    }


    /**
     * The same string is handed to the retry, and the retry's reply is returned.
     */
    @Override
    public synchronized String quote(String str) throws IOException, FCException {
        try {
            return super.quote(str);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.quote(str);
            throw e;
        }
    }


    /**
     * Returns the answer from whichever attempt succeeds: the first call or the single retry after
     * reconnecting.
     */
    @Override
    public synchronized String pwd() throws FCException, IOException {
        try {
            return super.pwd();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.pwd();
            throw e;
        }
    }

    /**
     * Void operations use if/else instead of return. A successful reconnect runs the call again,
     * and a false result rethrows the first failure.
     */
    @Override
    public synchronized void cd(String directory) throws FCException, IOException {
        try {
            super.cd(directory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.cd(directory);
            else throw e;
        }
    }

    /**
     * Same void pattern as cd, with no arguments to carry over.
     */
    @Override
    public synchronized void cdup() throws FCException, IOException {
        try {
            super.cdup();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.cdup();
            else throw e;
        }
    }

    /**
     * Void call retried once after a successful reconnect; otherwise the original failure is
     * rethrown.
     */
    @Override
    public synchronized void fsEvents() throws FCException, IOException {
        try {
            super.fsEvents();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.fsEvents();
            else throw e;
        }
    }

    /**
     * The same seq value goes to the retry. For example, a failed request for events after 42 asks
     * again for events after 42 on the new connection.
     */
    @Override
    public synchronized List<FileSystemEvent> fileSystemEvents(long seq) throws IOException, FCException {
        try {
            return super.fileSystemEvents(seq);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.fileSystemEvents(seq);
            throw e;
        }
    }

    /**
     * The retry repeats the full call. Nothing here checks what the failed attempt already did on
     * the server before it runs again.
     */
    @Override
    public synchronized void delete(String path) throws FCException, IOException {
        try {
            super.delete(path);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.delete(path);
            else throw e;
        }
    }


    /**
     * Deletes a raw List of names. After a reconnect the retry is given the whole list again.
     */
    @Override
    public synchronized void deleteAll(List fileNames) throws FCException, IOException {
        try {
            super.deleteAll(fileNames);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.deleteAll(fileNames);
            else throw e;
        }
    }

    /**
     * Bulk delete described by a FileListData, retried once with the same object.
     */
    @Override
    public synchronized void deleteAll(FileListData filesData) throws IOException, FCException {
        try {
            super.deleteAll(filesData);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.deleteAll(filesData);
            else throw e;
        }
    }

    /**
     * Bulk delete from an array of items. The same array reference goes to the retry.
     */
    @Override
    public synchronized void deleteAll(FileListDataItem[] remoteFilesInformation) throws IOException, FCException {
        try {
            super.deleteAll(remoteFilesInformation);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.deleteAll(remoteFilesInformation);
            else throw e;
        }
    }


    /**
     * Directory creation, repeated once on the new connection if the first attempt fails
     * recoverably.
     */
    @Override
    public synchronized void mkdir(String dir) throws FCException, IOException {
        try {
            super.mkdir(dir);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.mkdir(dir);
            else throw e;
        }
    }

    /**
     * Directory removal with the same single-retry rule.
     */
    @Override
    public synchronized void rmdir(String dir) throws FCException, IOException {
        try {
            super.rmdir(dir);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.rmdir(dir);
            else throw e;
        }
    }


    /**
     * Rename retried once with the same old and new names. As with delete, nothing here inspects
     * the outcome of the failed attempt first.
     */
    @Override
    public synchronized void rename(String old, String newName) throws FCException, IOException {
        try {
            super.rename(old, newName);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.rename(old, newName);
            else throw e;
        }
    }

    /**
     * Listing of the current directory. An empty result is returned as is; only an exception
     * triggers the reconnect path.
     */
    @Override
    public synchronized FileListData list() throws FCException, IOException {
        try {
            return super.list();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.list();

            throw e;
        }
    }

    /**
     * Listing with inline parsing, retried once on a recoverable failure.
     */
    @Override
    public synchronized FileListData listWithInlineParse() throws FCException, IOException {
        try {
            return super.listWithInlineParse();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.listWithInlineParse();

            throw e;
        }
    }


    /**
     * Inline-parsed listing of a named directory. The same dir string reaches the retry.
     */
    @Override
    public synchronized FileListData listWithInlineParse(String dir) throws FCException, IOException {
        try {
            return super.listWithInlineParse(dir);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.listWithInlineParse(dir);

            throw e;
        }
    }

    /**
     * Recursive listing. On retry, the whole walk starts again from dir.
     */
    @Override
    public synchronized FileListData listRecursiveFTPCompatible(String dir) throws FCException, IOException {
        try {
            return super.listRecursiveFTPCompatible(dir);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.listRecursiveFTPCompatible(dir);

            throw e;
        }
    }

    /**
     * Only the creation of the Streamer is covered here. Failures while the caller later reads
     * from it are not retried by this method.
     */
    @Override
    public synchronized Streamer<FileListDataItem> streamWithInlineParse(String dir) throws FCException, IOException, StreamProducer.StreamClosedException {
        try {
            return super.streamWithInlineParse(dir);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.streamWithInlineParse(dir);

            throw e;
        }
    }

    /**
     * No-argument stream variant. As above, only obtaining the Streamer is retried.
     */
    @Override
    public synchronized Streamer<FileListDataItem> streamWithInlineParse() throws FCException, IOException, StreamProducer.StreamClosedException {
        try {
            return super.streamWithInlineParse();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.streamWithInlineParse();

            throw e;
        }
    }

    /**
     * Listing of a named entry, retried once with the same name.
     */
    @Override
    public synchronized FileListData list(String name) throws FCException, IOException {
        try {
            return super.list(name);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.list(name);

            throw e;
        }
    }

    /**
     * Write speed test retried once in full. Its throws clause names only FileNotFoundException
     * and IOException.
     */
    @Override
    public synchronized int testWriteSpeed() throws FileNotFoundException, IOException {
        try {
            return super.testWriteSpeed();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.testWriteSpeed();

            throw e;
        }
    }

    /**
     * All three arguments are passed again to the retry, so the whole test runs again rather than
     * continuing.
     */
    @Override
    public synchronized int testWriteSpeed(File file, int megaBytesToWrite, int loops) throws FileNotFoundException, IOException {
        try {
            return super.testWriteSpeed(file, megaBytesToWrite, loops);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.testWriteSpeed(file, megaBytesToWrite, loops);
            throw e;
        }
    }

    /**
     * Upload speed test. After reconnecting, the test runs from the start.
     */
    @Override
    public synchronized int testMaximumUploadSpeed() throws FCException, IOException {
        try {
            return super.testMaximumUploadSpeed();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.testMaximumUploadSpeed();

            throw e;
        }
    }

    /**
     * Download speed test, with the same full rerun after a reconnect.
     */
    @Override
    public synchronized int testMaximumDownloadSpeed() throws FCException, IOException {
        try {
            return super.testMaximumDownloadSpeed();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.testMaximumDownloadSpeed();

            throw e;
        }
    }

    /**
     * Differs from the other overrides in three ways. It is not synchronized, so it can start
     * while a synchronized speed test holds the lock, though its close step waits, because
     * superClose is synchronized. It has no Unrecoverable catch. When reconnect returns false, the
     * failure is dropped and the method returns normally.
     */
    @Override
    public void stopSpeedTesting() {
        try {
            super.stopSpeedTesting();
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.stopSpeedTesting();
        }
    }

    /**
     * File comparison between a local File and a remote path. The throws clause includes
     * Exception, so the rethrow of e needs no narrowing.
     */
    @Override
    public synchronized boolean filesMatch(File localFile, String remoteFile) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile);
            throw e;
        }
    }

    /**
     * Comparison with an explicit chunkSize. The retry uses the same chunk size.
     */
    @Override
    public synchronized boolean filesMatch(File localFile, String remoteFile, int chunkSize) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile, chunkSize);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile, chunkSize);
            throw e;
        }
    }

    /**
     * Comparison with a CancelHandler. The same handler object is handed to the retry.
     */
    @Override
    public synchronized boolean filesMatch(File localFile, String remoteFile, int chunkSize, CancelHandler h) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile, chunkSize, h);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile, chunkSize, h);
            throw e;
        }
    }

    /**
     * Path-based comparison with a CancelHandler, retried once on a recoverable failure.
     */
    @Override
    public synchronized boolean filesMatch(Path localFile, String remoteFile, CancelHandler h) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile, h);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile, h);
            throw e;
        }
    }

    /**
     * Path-based comparison with default settings, retried once with the same two arguments.
     */
    @Override
    public synchronized boolean filesMatch(Path localFile, String remoteFile) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile);
            throw e;
        }
    }

    /**
     * Path-based comparison with a chunk size, retried once unchanged.
     */
    @Override
    public synchronized boolean filesMatch(Path localFile, String remoteFile, int chunkSize) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile, chunkSize);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile, chunkSize);
            throw e;
        }
    }

    /**
     * Fullest Path-based comparison. All four arguments, including the handler, reach the retry.
     */
    @Override
    public synchronized boolean filesMatch(Path localFile, String remoteFile, int chunkSize, CancelHandler h) throws FCException, IOException, Exception {
        try {
            return super.filesMatch(localFile, remoteFile, chunkSize, h);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.filesMatch(localFile, remoteFile, chunkSize, h);
            throw e;
        }
    }

    /**
     * Void test call. A successful reconnect reruns it, otherwise the first failure is rethrown.
     */
    @Override
    public synchronized void testUDPACKs() throws FCException, IOException {
        try {
            super.testUDPACKs();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.testUDPACKs();

            else throw e;
        }
    }

    /**
     * Only this client's connection is closed and reconnected. destinationServer is passed again
     * as is and is not closed or reconnected here.
     */
    @Override
    public synchronized TransferHook remoteUpload(FCClient destinationServer, String fromFile, String destinationDirectory) throws FCException, IOException, Exception {
        try {
            return super.remoteUpload(destinationServer, fromFile, destinationDirectory);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.remoteUpload(destinationServer, fromFile, destinationDirectory);
            throw e;
        }
    }

    /**
     * Multi-file remote upload. fromFiles and toFiles are reused together by the retry, so their
     * pairing stays the same.
     */
    @Override
    public synchronized TransferHook remoteUpload(FCClient destinationServer, List<String> fromFiles, List<String> toFiles) throws FCException, IOException, Exception {
        try {
            return super.remoteUpload(destinationServer, fromFiles, toFiles);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.remoteUpload(destinationServer, fromFiles, toFiles);
            throw e;
        }
    }

    /**
     * Approximate upload speed, measured again from scratch after a reconnect.
     */
    @Override
    public synchronized int testApproximateUploadSpeed() throws FCException, IOException {
        try {
            return super.testApproximateUploadSpeed();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.testApproximateUploadSpeed();

            throw e;
        }
    }

    /**
     * Approximate download speed, measured again from scratch after a reconnect.
     */
    @Override
    public synchronized int testApproximateDownloadSpeed() throws FCException, IOException {
        try {
            return super.testApproximateDownloadSpeed();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.testApproximateDownloadSpeed();

            throw e;
        }
    }

    /**
     * Returns the array from whichever attempt succeeds.
     */
    @Override
    public synchronized String[] prms(String file) throws FCException, IOException {
        try {
            return super.prms(file);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.prms(file);

            throw e;
        }
    }

    /**
     * Differs only in the final branch. When reconnect returns false, the first failure is thrown
     * wrapped by FCException.wrap, not as is. The retry reuses offset and bytesToBeRead unchanged;
     * for example, offset 1048576 with 65536 bytes asks for that same range again.
     */
    @Override
    public synchronized void get(String fileToBeDownloaded,
                                 String destinationFile,
                                 int threads,
                                 long offset,
                                 long bytesToBeRead,
                                 int portOverride,
                                 int speedOverride,
                                 int sendChunkSize,
                                 int md5ChunkSize) throws IOException, FCException, NoSuchAlgorithmException, FCException, IOException {
        try {
            super.get(fileToBeDownloaded, destinationFile, threads, offset, bytesToBeRead, portOverride, speedOverride, sendChunkSize, md5ChunkSize);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.get(fileToBeDownloaded, destinationFile, threads, offset, bytesToBeRead, portOverride, speedOverride, sendChunkSize, md5ChunkSize);
            else throw FCException.wrap(e);
        }
    }

    /**
     * The throws clause names only IOException. A recoverable failure reconnects and applies the
     * attributes again using the same File and remote path.
     */
    @Override
    public synchronized void applyRemoteFileAttributesToLocalFile(File destinationFile, String fileToBeDownloaded) throws IOException {
        try {
            super.applyRemoteFileAttributesToLocalFile(destinationFile, fileToBeDownloaded);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.applyRemoteFileAttributesToLocalFile(destinationFile, fileToBeDownloaded);

            else throw e;
        }
    }

    /**
     * After a reconnect, the retry passes the same address, type and message a second time.
     */
    @Override
    public synchronized void sendEmail(String emailAddress, int type, String message) throws FCException, IOException {
        try {
            super.sendEmail(emailAddress, type, message);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.sendEmail(emailAddress, type, message);

            else throw e;
        }
    }

    /**
     * Recursive removal. The retry starts again from the same item rather than from where the
     * failed attempt stopped.
     */
    @Override
    public synchronized void rmdirRecursive(FileListDataItem dir) throws Exception {
        try {
            super.rmdirRecursive(dir);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.rmdirRecursive(dir);
            else throw e;
        }
    }

    /**
     * The throws clause names only FCException. Recoverable failures get the usual single retry.
     */
    @Override
    public synchronized void remoteSynchFile(FileListDataItem file) throws FCException {
        try {
            super.remoteSynchFile(file);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.remoteSynchFile(file);
            else throw e;
        }
    }

    /**
     * The retry receives the same offset and length. For example, offset 1048576 with length 65536
     * is requested again as that same slice, not the remainder.
     */
    @Override
    public synchronized void uploadRange(Path file, String remoteFile, long offset, long length) throws IOException {
        try {
            super.uploadRange(file, remoteFile, offset, length);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.uploadRange(file, remoteFile, offset, length);
            else throw e;
        }
    }

    /**
     * Mirror of uploadRange for downloads; the same range is requested again after a reconnect.
     */
    @Override
    public synchronized void downloadRange(Path localPath, String remoteFile, long offset, long length) throws IOException {
        try {
            super.downloadRange(localPath, remoteFile, offset, length);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.downloadRange(localPath, remoteFile, offset, length);
            else throw e;
        }
    }

    /**
     * Link creation for a FileListData. Recipients, subject and message are all passed again to
     * the retry.
     */
    @Override
    public synchronized Weblink createWeblink(List<String> emails, String subject, String message, FileListData fileList) throws FCException, IOException {
        try {
            return super.createWeblink(emails, subject, message, fileList);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.createWeblink(emails, subject, message, fileList);
            throw e;
        }
    }

    /**
     * Link creation for a set of file names, retried once with the same set.
     */
    @Override
    public synchronized Weblink createWeblink(List<String> emails, String subject, String message, Set<String> fileNames) throws FCException, IOException {
        try {
            return super.createWeblink(emails, subject, message, fileNames);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.createWeblink(emails, subject, message, fileNames);
            throw e;
        }
    }

    /**
     * Link creation from a WeblinkOptions object, which is reused unchanged by the retry.
     */
    @Override
    public synchronized Weblink createWeblink(WeblinkOptions wo) throws FCException, IOException {
        try {
            return super.createWeblink(wo);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.createWeblink(wo);
            throw e;
        }
    }


    /**
     * Void notification, repeated once on the new connection if the first attempt fails
     * recoverably.
     */
    @Override
    public synchronized void informTransferStart() throws FCException, IOException {
        try {
            super.informTransferStart();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.informTransferStart();
            else throw e;
        }
    }


    /**
     * Finish notification, with the same single retry as the start notification.
     */
    @Override
    public synchronized void informTransferFinished() throws FCException, IOException {
        try {
            super.informTransferFinished();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.informTransferFinished();
            else throw e;
        }
    }


    /**
     * Server capability query. The throws clause names only IOException, and the retry's answer is
     * returned.
     */
    @Override
    public synchronized boolean isWeblinkEnabledOnServer() throws IOException {
        try {
            return super.isWeblinkEnabledOnServer();
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                return super.isWeblinkEnabledOnServer();
            throw e;
        }
    }

    /**
     * Void call on a FileListDataItem. A successful reconnect repeats it with the same item,
     * otherwise the first failure is rethrown.
     */
    @Override
    public synchronized void modtime(FileListDataItem dest) throws IOException {
        try {
            super.modtime(dest);
        } catch (FCException.Unrecoverable a) {
            throw a;
        } catch (Exception e) {
            try {
                superClose();
            } catch (Exception e2) {
            }
            if (reconnect())
                super.modtime(dest);
            else throw e;
        }
    }

}
