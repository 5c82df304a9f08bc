/*
 * Caches file attributes in a store keyed by each path's URI string. Directory walks fill the
 * store, and attribute queries read from it. The listing methods run Files.walkFileTree with
 * ListingVisitor, which covers the whole tree, or ShallowListingVisitor, which covers only direct
 * children. Each visitor stores the attributes it is handed through putAttributes and passes
 * accepted paths to a PathConsumer backed by a list or a blocking queue. Queries such as
 * isDirectory, getSize and getLastModified go through lookupAttributes, which reads from disk and
 * stores the result on a miss, then answers from the store. The static state (attributeCache,
 * cacheDisabled, generation) is shared by every caller, and resetCache swaps in a heap store and
 * bumps generation when the store raises an IOError.
 */
package unlimited.core.util.fileattr;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOError;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.DosFileAttributes;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import unlimited.core.util.FileUtils;
import unlimited.core.util.mapcache.AttributeSnapshot;
import unlimited.core.util.mapcache.CacheMaps.MapHandle;
import unlimited.core.util.mapcache.CacheMaps.MapStore;
import unlimited.core.util.mapcache.CacheSettings;
import unlimited.core.util.mapcache.CachedAttributes;
import unlimited.core.util.mapcache.MapStorage;
import unlimited.fc.logging.ErrorLogger;
import unlimited.fc.common.NamedThreadPoolExecutor;

public final class CachedFiles {
    
    private CachedFiles() {}
    
    /**
     * Supplies the persistent map that createAttributeCache tries first, plus the maxSize and ttl
     * settings used for both the persistent store and the heap store.
     */
    final static MapStorage<String, MapHandle<CachedAttributes>> cacheStore
            = new MapStorage<>();
    private static final ScheduledThreadPoolExecutor cleanupExecutor
            = new NamedThreadPoolExecutor(1);

    public static final String ATTRIBUTE_CACHE_LOC_KEY = 
            "unlimited.fc.fastio.attribute_cache_loc";

    /**
     * Incremented only by resetCache, so a changed getGeneration value shows that attributeCache
     * was replaced and earlier entries are gone.
     */
    private static long generation = 0;
    public static long getGeneration() {
        return generation;
    }



    /** interface that allows elements of a file tree to be consumed one by one.
     * Typically this used to write each path to a return collection */
    public interface PathConsumer {
        public void consume(Path p);
    }

   
    /**
     * Collects consumed paths into a list; a null list is allowed, and consume then ignores every
     * path, so the walk still runs and still caches attributes.
     */
    private static class ListConsumer implements PathConsumer {
        final List<Path> paths;
        public ListConsumer(List<Path> paths) {
            this.paths = paths;
        }

        @Override
        public void consume(Path p) {
            if (paths != null)
                paths.add(p);
        }
    }

    /**
     * Hands each path to a blocking queue, so another thread can process entries while the walk is
     * still running.
     */
    public static class QueueConsumer implements PathConsumer {
        final BlockingQueue<Path> queue;
        public QueueConsumer(BlockingQueue<Path> queue) {
            this.queue = queue;
        }

        @Override
        public void consume(Path p) {
            try {
                // put blocks while the queue is full, so a slow reader throttles the walk itself.
                this.queue.put(p);
            } catch (InterruptedException ex) {
                // On interrupt the path is dropped and the interrupt flag is restored, so the walk
                // goes on while the interrupted state stays visible to the caller.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** visitor that accesses the fie attributes as the files are analyzed..
     * This allows all of the file attributes to populate the cache as long
     * as all of the access to the files uses this framework */
    private static class ListingVisitor extends SimpleFileVisitor<Path> {
        PathConsumer consumer;
        /**
         * Counts accepted entries only to pace progress logging; the count returned by the listing
         * methods comes from the result collection instead.
         */
        int count = 0;
        final Path root;
        final boolean recursive;
        /**
         * Defaults to true, and walkTree overwrites it with the caller's flag before the walk
         * starts; the shallow subclass's directory branch ignores it and checks only
         * cacheDisabled.
         */
        boolean cache = true;
        DirectoryStream.Filter<Path> filter;
        Logger logger;
        
        public ListingVisitor(PathConsumer consumer,
                Path root, DirectoryStream.Filter<Path> filter, Logger logger, boolean recursive) {
            this.consumer = consumer;
            this.filter = filter;
            this.logger = logger;
            this.root = root;
            this.recursive = recursive;
        }
        

        
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            // Caching happens before the filter runs, so files the filter rejects are still cached
            // even though they are never consumed.
            if (cache && !cacheDisabled)
                putAttributes(file, attrs);
             if (this.accept(file)) {
                if (consumer != null) this.consumer.consume(file);
                count++;

                //If we're building a huge array, it may take a long time..
                //so lets periodically log that status
                if (count % logGrowthInterval == 0)
                    this.log("File array size:  " + count);
            }
            
             return FileVisitResult.CONTINUE;
        }
        
        protected boolean accept(Path file) {
            boolean accepted = true;
            // A null filter accepts everything, and a filter that throws also counts as accepting,
            // because accepted keeps its initial true.
            try {
                if (this.filter != null) 
                    accepted = this.filter.accept(file);
                
            } catch (Exception e) {}
            
            return accepted;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc)
                throws IOException {
            
            // Logging and returning CONTINUE keeps one unreadable entry from aborting the whole
            // walk; permission errors get a short message and anything else its full exception
            // text.
            this.log("There was an issue visiting " + file.toString());
            if (exc instanceof AccessDeniedException) {
                this.log("The issue was: Permission Denied");
            }
            else {
                this.log("The exception was: " + exc.toString());
            }
            

            return FileVisitResult.CONTINUE;
        }


        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException {
            //Unless recursive is set, the root is entered without being consumed.
            if (!recursive && dir.equals(this.root))
                return FileVisitResult.CONTINUE;
            
            {//Check for access before diving into this directory :)
                boolean canAccess;
                try {
                    // checkAccess with no access modes asks the provider only whether the
                    // directory is reachable; on failure the directory is logged and returned
                    // CONTINUE without being cached or consumed.
                    dir.getFileSystem()
                        .provider().checkAccess(dir);
                    canAccess = true;
                } catch (Exception e) {
                    canAccess = false;
                    this.log("No access to " + dir);
                    this.log("The exception was: " + e.toString());
                }

                
                if (!canAccess) {
                    return FileVisitResult.CONTINUE;
                }
                
            }
            if (cache && !cacheDisabled)
                putAttributes(dir, attrs);
            
            // Accepted directories are consumed and entered. A rejected directory returns
            // SKIP_SUBTREE, so the filter prunes everything beneath it, not just the directory
            // itself. Unlike files, directories are not added to count here.
            if (this.accept(dir)) {
                this.consumer.consume(dir);
                return FileVisitResult.CONTINUE;
            }
            else {
                return FileVisitResult.SKIP_SUBTREE;
            }
        }
        
        
        void log(String msg) {
            if (this.logger != null) 
                this.logger.info(msg);
            else
                System.out.println(msg);
        }
    }

    /**
     * Limits a walk to the direct entries of the root. Every directory other than the root is
     * reported, or not, and then skipped. Child files still reach the inherited visitFile, so they
     * are filtered, consumed and cached the same way.
     */
    private static class ShallowListingVisitor extends ListingVisitor {

        public ShallowListingVisitor(PathConsumer consumer,Path root, 
                DirectoryStream.Filter<Path> filter, Logger logger, boolean recursive) {
            super(consumer, root, filter, logger, recursive);
        }
        
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
                throws IOException {
            
            // The root must return CONTINUE or none of its children would be visited at all.
            if (dir.equals(this.root))
                return FileVisitResult.CONTINUE;
            
            // A null consumer is tolerated here as in the inherited visitFile, so a walk with no
            // handler still fills the cache with the children's attributes.
            if (this.accept(dir)) {
                if (this.consumer != null) this.consumer.consume(dir);
                count++;
                if (!cacheDisabled)
                    putAttributes(dir, attrs);
                 //If we're building a huge array, it may take a long time..
                //so lets periodically log that status
                if (count % logGrowthInterval == 0)
                    this.log("File array size:  " + count);
                
                // Accepted and rejected child directories both return SKIP_SUBTREE, which is what
                // keeps this walk one level deep despite the unlimited depth passed to
                // walkFileTree.
                return FileVisitResult.SKIP_SUBTREE;

            }
            else {
                
                return FileVisitResult.SKIP_SUBTREE;
            }
        }
        
        
    }

    /**
     * Sums the sizes that walkFileTree reports through visitFile. Directories arrive through
     * preVisitDirectory, so their own sizes are left out. If the start path is a single file, the
     * total is just that file's size.
     */
    private static class SizeVisitor extends SimpleFileVisitor<Path>
    {
        long total = 0;
        public SizeVisitor() {}
        
        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            
            this.total += attrs.size();
            // The summed attributes are also cached, so a size scan warms the cache for later
            // lookups.
            if (!cacheDisabled)
                putAttributes(file, attrs);
            
            return FileVisitResult.CONTINUE;
        }
        
        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // Failed entries are logged and skipped, so the total leaves out anything unreadable
            // instead of failing the scan.
            ErrorLogger.log(exc);
            return FileVisitResult.CONTINUE;
        }
        
        public long getTotal() {
            return this.total;
        }
    }

    /** Number of listed entries between progress log messages. */
    protected static int logGrowthInterval = 20000;
    static boolean cacheDisabled = false;

    
    static {
        // This block must stay above the attributeCache field, because static initializers run in
        // textual order and createAttributeCache reads cacheDisabled. A growth value that does not
        // parse as an integer leaves the default of 20000 in place.
        String growthLog = System.getProperty("unlimited.fc.log_file_listing_growth");
        if (growthLog != null) {
            try {logGrowthInterval = Integer.parseInt(growthLog); } catch (Exception e) {}
        }
        
        String disabled = System.getProperty("unlimited.fc.fastio.disable_attribute_cache");
        if (disabled != null) {
            // Only the exact string "true" disables the cache; values such as "TRUE" or "yes"
            // leave it enabled.
            try {cacheDisabled = disabled.equals("true"); } catch (Exception e){}
        }
    }
    
     public static final boolean symlinksAllowed = symlinksAllowedFromProperties();
     /**
      * Both properties default to enabled when unset, and any exception while reading them yields
      * false.
      */
     private static boolean symlinksAllowedFromProperties() {
         boolean allowed =false;
         try {
             String allowSymlinks = System.getProperty("unlimited.fc.allow_symlink_download");
             // Boolean.parseBoolean returns true only for "true" in any letter case, so a set
             // value such as "yes" disables symlinks.
             boolean symlinksEnabled = ( allowSymlinks==null  ? true : Boolean.parseBoolean(allowSymlinks));


             String follow_symlinks = System.getProperty("unlimited.fc.follow_symlinks");
             // A blank follow_symlinks value counts as enabled, the same as an unset one.
             boolean nix_symlinks_enabled  = ( follow_symlinks == null || follow_symlinks.trim().isEmpty() || Boolean.parseBoolean(follow_symlinks) );

             // For example, allow_symlink_download unset with follow_symlinks set to "false" gives
             // false, while both unset gives true.
             allowed = symlinksEnabled && nix_symlinks_enabled;
         }
         catch (Exception e) {}
         
         return allowed;
     }
    
    


    /////////////////////////////////////
    // The following methods are used to provide mapdb metadata cache access
    
    private static MapStore<String, CachedAttributes> createAttributeCache() {
        // Prefers the persistent map from cacheStore and falls back to a heap store if that fails.
        // It returns null when the cache is disabled, either by property or because the heap store
        // also failed. So any code touching attributeCache must check cacheDisabled first or, like
        // isCached, treat the failure as a miss.
        MapStore<String, CachedAttributes> store = null;
        CacheSettings settings = cacheStore.settings();
        try {
            if (!cacheDisabled) {
                Map<String, CachedAttributes> mapDB = cacheStore.openMap();
                store = new MapStore<>(mapDB, 
                        settings.maxSize(), settings.ttl(), CachedAttributes.createSerializer());
            }
        } catch (Exception | IOError e) {
            System.out.println("EXCEPTION CAUGHT CREATING MAPDB");
            ErrorLogger.log(e);
        } finally {
            // Fall back to an in-memory store when the persistent one is unavailable
            if (!cacheDisabled && store == null) {
                try {
                    System.out.println("CREATING A HEAP DB INSTEAD");
                    store = CachedAttributes.createHeap(
                            settings.maxSize(), settings.ttl());
                } catch (Exception e) {
                    System.out.println("EVERYTHING IS AWFUL WE CANNOT USE THE CACHE.. DELETE YOUR OLD CACHE FILE");
                    // Disabling the cache here makes every guarded method bypass the null store
                    // from then on.
                    cacheDisabled = true;
                }
            }
        }
        
      return store;
    }
    
    // Cached attribute objects are keyed by the path's URI
    private static MapStore<String, CachedAttributes> attributeCache 
            = createAttributeCache();
    
    
            
    /**
     * The URI string is preferred because it makes the key absolute: a relative path such as a/b
     * and its absolute form resolve to the same entry. If toUri throws an Exception, the plain
     * path string is used.
     */
    private static String toCacheKey(Path fileToCache) { 
        String str = fileToCache.toString();
        try {
             str = fileToCache.toUri().toString();
        } catch (Exception e) {}
        return str;
    }
    
    /**
     * Converts through toPath so File and Path callers share the same key for the same file;
     * getPath is the key only when that conversion throws.
     */
    private static String toCacheKey(File fileToCache) { 
        String str = fileToCache.getPath();
        try {
             str = toCacheKey(fileToCache.toPath());
        } catch (Exception e) {}
        return str;
    }
    
    public static void cacheAttributes(Path path, BasicFileAttributes attrs) { 
        if (!cacheDisabled) putAttributes(path, attrs);
    }
    
    /**
     * Builds the entry and tags it with the current OS, then stores it. On an IOError the whole
     * store is replaced via resetCache, yet the new entry is still returned to the caller without
     * being stored.
     */
    static AttributeSnapshot putAttributes(Path path, BasicFileAttributes attrs) {
        String cacheKey = toCacheKey(path);
        CachedAttributes cachedAttrs = new CachedAttributes(path, cacheKey, attrs);
        cachedAttrs.windows = isWindows();

        try {
            attributeCache.put(cacheKey, cachedAttrs);
        } catch (IOError err) {
            resetCache();
        }
        
        return cachedAttrs;
    }
    
    
    static void resetCache() {
        try {
            // Removing the persistent data is best effort; any failure, including Errors, is
            // ignored so the switch to a heap store still happens.
            MapStorage.deleteAll();
        } catch (Exception | Error e) {
            
        }

        try {
            CacheSettings settings = cacheStore.settings();
            attributeCache = CachedAttributes.createHeap(settings.maxSize(), settings.ttl());
        } finally {
            // Done in finally, so generation advances even if creating the heap store throws.
            generation++;
        }
    }
    
    protected static void cachePath(Path path) throws IOException {
        // Swallows every Exception, so a missing or unreadable path leaves the cache unchanged
        // instead of failing the caller.
        try {
            BasicFileAttributes attrs = readAttributes(path);
            putAttributes(path, attrs);
        } catch (Exception e) {}
    }
    
    
    protected static BasicFileAttributes readAttributes(Path path) throws IOException {
        // Chooses the richest attribute view the file system supports: POSIX, then DOS, then
        // basic. NOFOLLOW_LINKS is used in every case, so a symlink is described as the link
        // itself and isSymbolicLink can be true.
        Set<String> viewNames = path.getFileSystem().supportedFileAttributeViews();
        BasicFileAttributes attr;
        if (viewNames.contains("posix"))
            attr = Files.readAttributes(path, PosixFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        else if (viewNames.contains("dos")) {
            attr = Files.readAttributes(path, DosFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        else {
            attr = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        }
        
        return attr;
    }
    
   ///////////////////////////////////
   //// Listing methods
    ///////////////////////////////////
    
    /** Lists the entries under dir into resultList and returns their count,
     * or 0 when resultList is null. */
    public static int listFiles(File dir, DirectoryStream.Filter<Path> filter, 
            boolean cache, boolean followlinks, List<File> resultList, Logger log)
            throws IOException {
        
        // When resultList is null, paths is null too: the walk still runs and caches attributes,
        // the returned count is 0, and no list conversion happens.
        Path thepath = dir.toPath();
                
            //visitors can only track paths and so if we're being expected 
            //to dump it into a List<File> that requires conversion.
            //so let's consume into a List<Path> that we can convert into 
            //a List<File> if and only if the path list is non-null
        List<Path> paths = resultList == null ? null :  new LinkedList<>();
            
            
        
            int recCount = CachedFiles.listPaths(thepath, filter, 
                    cache,  followlinks, paths, log);
            
            
            // Copying after the walk means resultList receives entries only once the whole walk
            // has finished, appended in visit order.
            CachedFiles.copyPathsToFiles(paths, resultList);
               
        return recCount;
    }
    
    /** Walks thepath, caching the attributes of visited entries when cache is
     * set, and collects the accepted paths into resultPaths. Returns their count, or 0 when
     * resultPaths is null. */
    public static int listPaths(Path thepath, DirectoryStream.Filter<Path> filter, 
            boolean cache, boolean followlinks, List<Path> resultPaths,
            Logger log) throws FileNotFoundException, IOException {
        
            // exists consults the cache first, so a root that was cached earlier passes this check
            // without touching the disk.
            if (! exists(thepath)) 
            throw new FileNotFoundException("File does not exist: " + thepath);
        
            PathConsumer theConsumer = new ListConsumer(resultPaths);
            
            // Passing resultPaths both to the consumer and to walkTree lets the returned count be
            // the list size after the walk.
            int recCount = walkTree(thepath, cache, followlinks, resultPaths, 
                    log, new ListingVisitor(theConsumer, thepath, filter, log, false));
      
        return recCount;
    }

    
     public static int streamPaths(Path thepath, DirectoryStream.Filter<Path> filter, 
            boolean cache, boolean followlinks, BlockingQueue<Path> queue,
            Logger log) throws FileNotFoundException, IOException {
        
            // Same flow as listPaths, except that paths go into a queue so a reader can take them
            // while the walk runs.
            if (!exists(thepath))
            throw new FileNotFoundException("File does not exist: " + thepath);
            
            PathConsumer theConsumer = new QueueConsumer(queue);
            
            // The count is the queue's size when the walk ends, so entries another thread already
            // took are not included in it.
            int recCount = walkTree(thepath, cache, followlinks, queue, log, 
                    new ListingVisitor(theConsumer, thepath, filter, log, false));
       
        return recCount;
    }
     
    
    private static int walkTree(Path root, boolean cache, boolean followlinks,
            Collection<Path> resultPaths, Logger log, ListingVisitor visitor) throws IOException {
        // Without FOLLOW_LINKS, symlinked directories are reported to visitFile as links instead
        // of being entered.
        EnumSet<FileVisitOption> opts = EnumSet.noneOf(FileVisitOption.class);
        if (followlinks) opts.add(FileVisitOption.FOLLOW_LINKS);
        visitor.cache = cache;
        try {
            Files.walkFileTree(root, opts, Integer.MAX_VALUE,  visitor);

        } catch (IOException e) {
            // The failure is logged with the root and then rethrown, so callers still see the
            // IOException.
            if (log != null) 
                log.log(Level.INFO, "Exception happened when trying to get "
                        + "recursive listing for: {0}", root);

            throw e;
        }
        
        // The size includes whatever was in the collection before the call: a list already holding
        // 3 paths that gains 5 makes this return 8.
        if (resultPaths != null) 
            return resultPaths.size();
        else
            return 0;
        
    }
    
    
    ///////////////////////////
    //// Directory Size Methods
    ///////////////////////////
    
    public static long recursiveSize(File file) {
        // Symlinks are not followed, since the two-argument walkFileTree uses no visit options.
        return recursiveSize(file.toPath());
    }
            
    public static long recursiveSize(Path path) {
        try {
            SizeVisitor visitor = new SizeVisitor();
            Files.walkFileTree(path, visitor);
            return visitor.getTotal();
        } catch (IOException e) {
            ErrorLogger.log(e);
            return 0;
        }
    }
    
    ///////////////////////////
    // Metadata-Specific Access
    ///////////////////////////
    public static int cacheSize() {
        return cacheDisabled ? 0 : attributeCache.size();
    }
    
    public static void clearCache() {
        if (!cacheDisabled) attributeCache.clear();
    }
    
    /**
     * Reads straight from disk without storing the result; AttributeSnapshot.EMPTY stands in when
     * that read fails.
     */
    private static AttributeSnapshot fallbackAttributes(Path path) {
        AttributeSnapshot attrs = AttributeSnapshot.EMPTY;
        try {
            attrs = new AttributeSnapshot(readAttributes(path));
        } catch (Exception e) {}
        
        return attrs;
    }
    
    /** fancy way of saying getAttributes */
    public static BasicFileAttributes getAttributes(Path path) throws IOException {
        return lookupAttributes(path);
    }
    
    /** Does the cache lookup if everything is enabled. */
    private static AttributeSnapshot lookupAttributes(Path path) throws IOException {
        // On a miss, or with the cache disabled, attributes are read from disk. They are stored
        // unless another caller cached the path meanwhile. When the cache is enabled, the answer
        // is then always taken from the store, so hits and fresh reads both come back as the
        // stored entry. A path that cannot be read yields EMPTY, because every Exception is
        // caught.
        AttributeSnapshot attrs = AttributeSnapshot.EMPTY;
        if (cacheDisabled || !isCached(path)) {
            // Nothing cached yet, or the cache is disabled

            // Try to read directly from the file
            try {
                BasicFileAttributes tmp = readAttributes(path);
                // The second isCached check avoids overwriting an entry that appeared after the
                // first check.
                if (isCached(path) || cacheDisabled) {
                    attrs = new AttributeSnapshot(tmp);
                } else {
                    attrs = putAttributes(path, tmp);
                }
            } catch (Exception e) {
                attrs = fallbackAttributes(path);
            }
        }
    
        if (!cacheDisabled) {
                    try {
                        attrs = getCachedEntry(toCacheKey(path));
                    } catch (Exception e) {
                        attrs = fallbackAttributes(path);
                    }
        }
        return attrs;
    }
    
    private static AttributeSnapshot getCachedEntry(String cacheKey) {
        CachedAttributes val = attributeCache.get(cacheKey);
        // A missing key becomes EMPTY rather than null, so callers can chain attribute calls
        // without a null check.
        AttributeSnapshot attrs = val == null ? AttributeSnapshot.EMPTY : val;
        return attrs;
    }

    public static boolean isDirectory(Path file) throws IOException {
       return lookupAttributes(file).isDirectory(); 
    }
    
    /**
     * Only entries whose cached attributes mark them as symlinks are checked further, and
     * isSymlinkDirectory then follows the link to test its target.
     */
    public static boolean isCachedSymlinkDirectory(Path file) throws IOException  {
        BasicFileAttributes attributes = lookupAttributes(file);
        boolean isDir = false;
        if (attributes.isSymbolicLink()) {
            isDir = isSymlinkDirectory(file);
        }
        
        return isDir;
    }
    
    public static boolean isHidden(Path file) throws IOException  {
        return lookupAttributes(file).isHidden();
    }
    
    /**
     * Readability and writability bypass the cache and are always checked against the file system.
     */
    public static boolean isReadable(Path file) throws IOException  {
        return Files.isReadable(file);
    }
    
    public static boolean isWritable(Path file) throws IOException  {
        return Files.isWritable(file);
    }
    
    public static long getSize(Path file) throws IOException  {
        return getSize(file, true);
    }
    
    public static long getSize(Path file, boolean cachedRead) throws IOException  {
        // The two branches can differ for a symlink. The cached attributes were read with
        // NOFOLLOW_LINKS and give the link's own size, while Files.size follows the link and gives
        // the target's size.
        return cachedRead ? lookupAttributes(file).size() : Files.size(file);
    }
    
    public static long getLastModified(Path file) throws IOException  {
        return getLastModified(file, true);
    }
    
    public static long getLastModified(Path file, boolean cachedRead) throws IOException  {
        // The same link difference applies here: Files.getLastModifiedTime follows links, while
        // the cached attributes describe the link itself.
        return cachedRead ? lookupAttributes(file).lastModifiedTime().toMillis() :
                Files.getLastModifiedTime(file).toMillis(); 
    }

    public static long getLastAccess(Path file) throws IOException  {
        return getLastAccess(file, true);
    }
    
    public static long getLastAccess(Path file, boolean cachedRead) throws IOException  {
        // With cachedRead false, the attributes are read fresh from disk but still with
        // NOFOLLOW_LINKS, unlike the size and modification-time variants.
        return cachedRead ? lookupAttributes(file).lastAccessTime().toMillis() : 
            readAttributes(file).lastAccessTime().toMillis();
    }
    
    public static long getCreationTime(Path file) throws IOException  {
        return getCreationTime(file, true);
    }
    
    public static long getCreationTime(Path file, boolean cachedRead) throws IOException  {
        return cachedRead ? lookupAttributes(file).creationTime().toMillis() : 
                readAttributes(file).creationTime().toMillis();
    }
    
    ///////// This is the same interface but using Files
    public static boolean isDirectory(File file) throws IOException  {
        return isDirectory(file.toPath());
    }
    
    public static boolean isHidden(File file) throws IOException  {
        return isHidden(file.toPath());
    }
    
    public static boolean isReadable(File file) throws IOException  {
        return isReadable(file.toPath());
    }
    
    public static boolean isWritable(File file) throws IOException  {
        return isWritable(file.toPath());
    }
    
    public static long getSize(File file) throws IOException  {
        return getSize(file.toPath());
    }
    
    public static long getSize(File file, boolean cachedRead) throws IOException  {
        return getSize(file.toPath(), cachedRead);
    }
    
    public static long getLastModified(File file) throws IOException  {
        return getLastModified(file.toPath());
    }
    
    public static long getLastModified(File file, boolean cachedRead) throws IOException  {
        return getLastModified(file.toPath(), cachedRead);
    }

    /**
     * Any exception, including the store being null when the cache is disabled, counts as not
     * cached.
     */
    static boolean isCached(File path) {
        boolean cache;
        try {
            AttributeSnapshot snapshot = attributeCache.get(toCacheKey(path));
            cache = (snapshot != null);
        } catch (Exception e) {cache=false;}
        return cache;
    }
    
    static boolean isCached(Path path) {
        boolean cache;
        try{
            String cacheKey = toCacheKey(path);
            AttributeSnapshot snapshot = attributeCache.get(cacheKey);
            cache = (snapshot != null);
        } catch (Exception e) { cache=false;}
        
        return cache;
    }
    
    public static boolean exists(File file) {
        return exists(file.toPath());
    }
    
    public static boolean exists(Path file) {
        return exists(file, true);
    }
    
    public static boolean exists(File file, boolean useCache) {
        return exists(file.toPath(), useCache);
    }
    
    /**
     * A cache hit answers true without touching the disk, so a file deleted after it was cached
     * still reports as existing. On a miss, toRealPath throws for missing paths and for broken
     * symlinks, and both become false.
     */
    public static boolean exists(Path file, boolean useCache) {
        boolean exists = false;;
        if (useCache && isCached(file)) {
            exists = true;
        }
        else {
            try {
                exists = Files.exists(file.toRealPath());
            } catch (IOException e) {
                exists = false;
            }
        }
        
        return exists;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////  Directory listing methods - these list the direct entries of a directory
    public static int listRecursive(File root, List<File> files, Boolean followLinks) throws IOException {
        // Lists only the direct entries of root, through walkNonRecursive, with no filter and no
        // logger.
        return listRecursive(root, files, null, null, followLinks);
    }    

    public static int listRecursive(File root, List<File> files,
            DirectoryStream.Filter<Path> filter, Logger logger, Boolean followLinks) throws IOException {
        return listRecursiveAsFiles(root.toPath(), files, filter, logger, followLinks);
    }

    public static int listRecursiveAsFiles(Path root, List<File> files,
            DirectoryStream.Filter<Path> filter, Logger logger, Boolean followLinks) throws IOException {
        
        // Same null convention as listFiles: a null files list still runs the walk and caches
        // attributes, but the result is 0.
        List<Path> resultPaths = files == null ? null : new LinkedList<>();
        int retval = listRecursive(root, resultPaths, filter, logger, followLinks);
        copyPathsToFiles(resultPaths, files);
        
       return retval;
    }
    
    public static void copyPathsToFiles(List<Path> paths, List<File> dest) {

        // Null source or destination lists are ignored. Paths whose toFile conversion throws, such
        // as paths outside the default file system, are silently left out.
        if (paths != null) {
            for (Path path : paths) {
                if (dest != null) 
                    try {dest.add(path.toFile());} catch (Exception e){};
            }
        }
    }
    
    public static void listChildren(Path root, 
            DirectoryStream.Filter<Path> filter, Logger logger, Boolean followLinks, 
                    PathConsumer pathHandler) throws IOException {
        walkNonRecursive(root, filter, logger, followLinks, pathHandler);
    }
    
    // Returns the number of entries added to paths, or 0 when paths is null.
    public static int listRecursive(Path root, List<Path> paths, 
            DirectoryStream.Filter<Path> filter, Logger logger, Boolean followLinks) throws IOException {
        
        // followLinks is unboxed in walkNonRecursive, so it must not be null. The returned count
        // includes any entries that paths already held before the call.
        walkNonRecursive(root, filter, logger, followLinks, new ListConsumer(paths));
        if (paths != null) return paths.size();
        else return 0;
    }
    
    
    
    
    public static void walkNonRecursive(Path root, 
            DirectoryStream.Filter<Path> filter, Logger logger, Boolean followLinks, 
                    PathConsumer pathHandler) throws FileNotFoundException, IOException {
        
        // Unlike listPaths, this check always goes to the file system rather than the cache.
        if (!Files.exists(root)) {
            throw new FileNotFoundException("File does not exist: " + root);
        }

        EnumSet<FileVisitOption> opts = null;
        if (followLinks) opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);
        else opts = EnumSet.noneOf(FileVisitOption.class);
        try {
            // The unlimited depth is safe here because ShallowListingVisitor skips every
            // subdirectory. If root is a regular file, walkFileTree hands it to visitFile, so the
            // listing holds root itself.
            Files.walkFileTree(root, opts, Integer.MAX_VALUE,  
                    new ShallowListingVisitor(pathHandler, root, 
                            filter, logger, false));

        } catch (IOException e) {
            if (logger != null) 
                logger.log(Level.INFO, "Exception happened when trying to get "
                        + "non-recursive listing for: {0}", root);

            throw e;
        }
        
    }
    
    public static void walkNonRecursive(Path root, Boolean followLinks, 
            PathConsumer pathHandler) throws IOException {
        walkNonRecursive(root, null, null, followLinks, pathHandler);
    }
    
    
    
    public static List<String> listDetailed(File root, Boolean followLinks) throws IOException {
        List<File> listing = new LinkedList<>();
        // The listing holds only root's direct entries, and each one is then formatted into one
        // line.
        listRecursive(root, listing, followLinks);
        return toDetailedLines(listing, followLinks);
    }
    
    public static List<String> listDetailed(Path root, Boolean followLinks) throws IOException {
        List<Path> listing = new LinkedList<>();
        listRecursive(root, listing, null, null, followLinks);
        return toDetailedLinesOfPaths(listing, followLinks);
    }

    /**
     * Each entry is formatted independently, so an IOException from any one of them aborts the
     * whole listing.
     */
    private static List<String> toDetailedLines(List<File> files, boolean followLinks)
            throws IOException  {
        List<String> representations = new LinkedList<>();
        
        for (ListIterator<File> it = files.listIterator(); it.hasNext();) {
            File file = it.next();
            representations.add(formatLongEntry(file.toPath(), followLinks));
        }
        
        return representations;
    }
    
    private static List<String> toDetailedLinesOfPaths(List<Path> files, boolean followLinks) 
            throws IOException {
        
        List<String> representations = new LinkedList<>();
        
        for (ListIterator<Path> it = files.listIterator(); it.hasNext();) {
            Path file = it.next();
            representations.add(formatLongEntry(file, followLinks));
        }
        
        return representations;
    }

    
    /**
     * An empty option array lets readAttributes follow links, while NOFOLLOW_OPTIONS makes it
     * describe the link itself.
     */
    private static final LinkOption[] NO_LINK_OPTIONS = new LinkOption[0];
    private static final LinkOption[] NOFOLLOW_OPTIONS = {LinkOption.NOFOLLOW_LINKS};
    
    public static String formatLongEntry(Path file, boolean followLinks) 
            throws IOException {
        
        StringBuilder builder = new StringBuilder();
        long size = 0;
        FileTime modTime = null;
        // File systems without POSIX attributes get placeholder columns: read-only permissions for
        // everyone, a link count of 0 and root as owner and group. Only the directory flag, size
        // and time come from the cached attributes.
        if (!file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            BasicFileAttributes attrs = lookupAttributes(file);
            
            if (attrs.isDirectory()) builder.append("d");
            else builder.append("-");
            builder.append("r--r--r--\t");
            builder.append("0\t");
            builder.append("root\troot\t");
            size = attrs.size();
            modTime = attrs.lastModifiedTime();
            
            
        } else {            
            // With followLinks set, a link to a directory reports d and a link to a file reports
            // -; the l marker appears only when links are not followed.
            LinkOption[] linkOpts = followLinks ? NO_LINK_OPTIONS : NOFOLLOW_OPTIONS;
                     
            PosixFileAttributes attrs = Files.readAttributes(file, 
                    PosixFileAttributes.class, linkOpts);
            
            if (attrs.isDirectory()) builder.append("d");
            else if (attrs.isSymbolicLink()) builder.append("l");
            else builder.append("-");
            builder.append(PosixFilePermissions.toString(attrs.permissions()))
                    .append("\t");
            
            builder.append("0\t");
            builder.append(attrs.owner().getName()).append("\t ")
                    .append(attrs.group().getName()).append("\t");

            
            
            size = attrs.size();
            modTime = attrs.lastModifiedTime();
        }

        String sizeStr = Long.toString(size);
        // Left-pads the size to at least 13 characters so columns line up. For example, 4096
        // becomes nine spaces followed by 4096, while longer numbers are left as they are.
        while(sizeStr.length() < 13) {
            sizeStr = " " + sizeStr;
        }
        builder.append(sizeStr).append(" ");
        
        builder.append(formatTime(modTime.toMillis())).append(" ");
        String fname = file.getFileName().toString();
        builder.append(fname);
        
        
        return builder.toString();
        
    }
    
    /**
     * Dates in the current year show the time of day, and older dates show the year instead. Both
     * patterns yield 12 characters with English month names, so the column width stays fixed. A
     * new formatter is built per call because SimpleDateFormat instances are not thread-safe.
     */
    private static String formatTime(long time) {
        SimpleDateFormat format;
        Calendar tcal = Calendar.getInstance();
        tcal.setTime(new Date(time));
        Calendar today = Calendar.getInstance();
        if (tcal.get(Calendar.YEAR) == today.get(Calendar.YEAR))
            format = new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH);
        else 
            format = new SimpleDateFormat("MMM dd  yyyy", Locale.ENGLISH);

        return format.format(tcal.getTime());
        
    }
    
    public static void main(String[] args) throws InterruptedException, IOException {
    }
    
    public static void createSymlink(File link, File dest) throws IOException {
        createSymlink(FileUtils.getPath(link.toURI()), 
                FileUtils.getPath(dest.toURI()));
    }
    
    /**
     * Copies a link rather than creating one to a chosen target: the new link at dest points
     * wherever link points. An existing dest is silently kept as it is. Any other IOException,
     * including link not being a symlink, is logged and rethrown.
     */
    public static void createSymlink(Path link, Path dest) throws IOException {
        try {
            Path realLink = Files.readSymbolicLink(link);
            Files.createSymbolicLink(dest, realLink);
        } catch (FileAlreadyExistsException e) {
        } catch (IOException e) {
           ErrorLogger.log(e);
           throw e;
        }
    
    }
    
    
    public static boolean isSymlink(File link) throws IOException {
        if (isWindows())  return false;
        return isSymlink(FileUtils.getPath(link.toURI()));
    }
    
    /**
     * Always false on Windows. Elsewhere the answer comes from cached attributes, which were read
     * without following links and so can mark a symlink.
     */
    public static boolean isSymlink(Path link) throws IOException {
       if (isWindows()) return false;
       return lookupAttributes(link).isSymbolicLink();
    }

    static boolean isWindows() { 
        // Matches any os.name containing windows in any letter case.
        return (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1);
    }

    public static boolean isSymlinkDirectory(File linkDir) throws IOException {
        if (isWindows()) return false;
        return isSymlinkDirectory(FileUtils.getPath(linkDir.toURI()));
    }
    
    
    public static boolean isSymlinkDirectory(Path linkDir) throws IOException {
        
        if (isWindows()) return false;
        
        boolean isRealDir;
        try {
            // isSymlink checks the link itself, while Files.isDirectory follows it, so true means
            // a symlink whose target is a directory. Any exception gives false.
            isRealDir = isSymlink(linkDir) 
                && Files.isDirectory(linkDir);      
        } catch (Exception e) {
            isRealDir = false; 
        }
        return isRealDir; 
        
    }

    public static void invalidate(File path) throws IOException {
        invalidate(path.toPath());
    }
    
    public static void invalidate(File path, Boolean recursive) throws IOException {
        invalidate(path.toPath(), recursive);
    }
    
    public static void invalidate(Path path) throws IOException {
        invalidate(path, false);
    }
    
    public static void invalidate(Path path, Boolean recursive) throws IOException {
        
        // If the path has no entry yet, it is cached from disk first so that markStale has an
        // entry to act on. A path that cannot be read leaves nothing cached, but markStale is
        // still called with its key.
        if (!cacheDisabled) {
            if (!isCached(path))
                cachePath(path);

            attributeCache.markStale(toCacheKey(path), recursive);
        }
    }

   
   
}
