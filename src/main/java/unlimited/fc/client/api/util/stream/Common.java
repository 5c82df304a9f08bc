/*
 * Gathers reusable building blocks for the stream classes: mappers that convert between Path,
 * File, name strings and FileListDataItem, filters that split items on FileUtils.isDirectory or
 * pass them to a wrapped file filter, collapsers that gather items into lists, maps, joined
 * strings or FileListData, and simple producers and consumers. Collapsers follow a three-call
 * shape: getNextCollapsedObject makes an empty container, addTo puts one input into it, and
 * shouldFill says whether that container may take more. The shared constant mappers and filters
 * hold no mutable state, whereas consumers such as CountingConsumer and NumericConsumer keep
 * running totals per instance.
 */
package unlimited.fc.client.api.util.stream;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import unlimited.core.util.FileUtils;
import unlimited.core.util.NumberUtils;
import unlimited.core.util.PathUtils;
import unlimited.core.util.tuple.Pair;
import unlimited.core.util.tuple.Single;
import unlimited.core.util.tuple.Triplet;
import unlimited.fc.client.api.FileCatalystFileFilter;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;

// Common utilities for streams
public abstract class Common
{

    public static final PathToName PATH_TO_NAME = new PathToName();

    public static class PathToName implements Mapper<Path, String>
    {
        public String map(Path path)
        {
            // A path with no name elements, such as a file-system root, gives null from
            // getFileName(), so this call throws NullPointerException for it.
            return path.getFileName().toString();
        }
    }

    public static final FileToName FILE_TO_NAME = new FileToName();

    public static class FileToName implements Mapper<File, String>
    {
        public String map(File file)
        {
            // File.getName() returns only the last name segment and does not touch the file
            // system, so "dir/a.txt" maps to "a.txt".
            return file.getName();
        }
    }

    public static final FileListDataItemToName FLDI_TO_NAME = new FileListDataItemToName();

    public static class FileListDataItemToName implements Mapper<FileListDataItem, String>
    {
        public String map(FileListDataItem fldi)
        {
            return fldi.getName();
        }
    }

    public static final FileToPathMapper FILE_TO_PATH = new FileToPathMapper();

    private static class FileToPathMapper implements Mapper<File, Path>
    {
        public Path map(File file)
        {
            return file.toPath();
        }
    }

    public static final PathToFileMapper PATH_TO_FILE = new PathToFileMapper();

    private static class PathToFileMapper implements Mapper<Path, File>
    {
        public File map(Path path)
        {
            return path.toFile();
        }
    }

    public static final DirectoryFilter<File>            FILE_DIR_FILTER    = new DirectoryFilter<File>();
    public static final DirectoryFilter<Path>            PATH_DIR_FILTER    = new DirectoryFilter<Path>();
    public static final DirectoryFilter<FileListDataItem> FLDI_DIR_FILTER = new DirectoryFilter<FileListDataItem>();
    /**
     * accept keeps an item only when FileUtils.isDirectory reports it is not a directory, so this
     * filter drops directories from the stream and passes everything else.
     */
    public static class DirectoryFilter<T> implements StreamFilter<T>{

        public boolean accept(T file) {
            return !FileUtils.isDirectory(file);
        }
    };

    public static final FileFilter<File>            FILE_FILE_FILTER    = new FileFilter<File>();
    public static final FileFilter<Path>            PATH_FILE_FILTER    = new FileFilter<Path>();
    public static final FileFilter<FileListDataItem> FLDI_FILE_FILTER = new FileFilter<FileListDataItem>();

    /**
     * Inverts DirectoryFilter, so it keeps exactly the items FileUtils.isDirectory reports as
     * directories and drops all others.
     */
    public static class FileFilter<T> extends DirectoryFilter<T>{

        @Override
        public boolean accept(T file) {
            return !super.accept(file);
        }
    };

    public static final StringToFileListDataItem NAME_TO_FILELISTDATAITEM = new StringToFileListDataItem();

    public static class StringToFileListDataItem implements Mapper<String, FileListDataItem>
    {
        public FileListDataItem map(String s)
        {
            // Builds an item from the name alone, with size 0, modification time 0 and type
            // UNKNOWN, without looking at the file system.
            return new FileListDataItem(s, 0, 0, FileListDataItem.UNKNOWN);
        }
    }

    public static final Mapper<String, File> NAME_TO_FILE = new StringToFileMapper();

    public static class StringToFileMapper implements Mapper<String, File>
    {
        public File map(String s)
        {
            return new File(s);
        }
    }

    public static final Mapper<File, String> FILE_TO_ABSOLUTE_PATH = new FileToAbsolutePath();
    public static class FileToAbsolutePath implements Mapper<File, String>
    {
        public String map(File s)
        {
            // A relative file is resolved against the process working directory; "." and ".."
            // segments are kept as they are, not normalized.
            return s.getAbsolutePath();
        }
    }

    public static final Mapper<Path, String> PATH_TO_ABSOLUTE_PATH = new PathToAbsolutePath();
    public static class PathToAbsolutePath implements Mapper<Path, String>
    {
        public String map(Path s)
        {
            return s.toAbsolutePath().toString();
        }
    }

    public static final Mapper<File, FileListDataItem> FILE_TO_FLDI_MAPPER = new FileToFileListDataItemMapper();

    public static class FileToFileListDataItemMapper implements Mapper<File, FileListDataItem>
    {
        public FileListDataItem map(File file)
        {
            return new FileListDataItem(file);
        }
    }

    public static final Mapper<Path, FileListDataItem> PATH_TO_FLDI_MAPPER = new PathToFileListDataItemMapper();

    public static class PathToFileListDataItemMapper implements Mapper<Path, FileListDataItem>
    {
        public FileListDataItem map(Path path)
        {
            // The item's name is path.toString() as given, which may be relative, while the
            // absolute form goes into the real path below; size, modification time and directory
            // flag each come from a separate FileUtils call.
            FileListDataItem fldi = new FileListDataItem(path.toString(),
                    FileUtils.length(path),
                    FileUtils.lastModified(path),
                    FileUtils.isDirectory(path) ? FileListDataItem.DIR : FileListDataItem.FILE);
            fldi.setRealPath(path.toAbsolutePath().toString());
            return fldi;
        }
    }

    /**
     * shouldFill answers true whatever the listing holds, so this collapser never reports a
     * FileListData as full; each input is simply added to the current one.
     */
    public static final Collapser<FileListDataItem, FileListData> FLDI_TO_FILELISTDATA_COLLAPSER = new Collapser<FileListDataItem, FileListData>()
    {
        public FileListData getNextCollapsedObject(FileListDataItem input)
        {
            return new FileListData();
        }

        public void addTo(FileListDataItem input, FileListData curCollapsedObject)
        {
            curCollapsedObject.add(input);
        }

        public boolean shouldFill(FileListData curCollapsedObject)
        {
            return true;
        }
    };
    /**
     * The wrapper constructors are package-private, so code outside this package obtains instances
     * through these factory methods.
     */
    public static StreamFilter<FileListDataItem> getFCFLDIFilter(final FileCatalystFileFilter<?> filter){
        return new FileCatalystStreamFLDIFilter(filter);
    }

    public static class FileCatalystStreamFLDIFilter implements StreamFilter<FileListDataItem>
    {
        final FileCatalystFileFilter<?> filter;

        FileCatalystStreamFLDIFilter(FileCatalystFileFilter<?> filter)
        {
            this.filter = filter;
        }

        public boolean accept(FileListDataItem fileListDataItem) {
            // The item goes straight to the wrapped filter's accept, so its decision is this
            // filter's decision.
            return filter.accept(fileListDataItem);
        }
    }

    public static FileCatalystStreamFileFilter getFCFileStreamFilter(final FileCatalystFileFilter<?> filter){
        return new FileCatalystStreamFileFilter(filter);
    }

    public static class FileCatalystStreamFileFilter implements StreamFilter<File>
    {
        final FileCatalystFileFilter<?> filter;

        FileCatalystStreamFileFilter(FileCatalystFileFilter<?> filter)
        {
            this.filter = filter;
        }

        public boolean accept(File file)
        {
            return filter.accept(file);
        }
    }

    public static FileCatalystStreamPathFilter getFCPathStreamFilter(final FileCatalystFileFilter<?> filter){
        return new FileCatalystStreamPathFilter(filter);
    }

    public static class FileCatalystStreamPathFilter implements StreamFilter<Path>
    {
        final FileCatalystFileFilter<?> filter;

        FileCatalystStreamPathFilter(FileCatalystFileFilter<?> filter)
        {
            this.filter = filter;
        }

        public boolean accept(Path file)
        {
            // Path items go through acceptPath on the wrapped filter rather than accept, unlike
            // the File and FileListDataItem wrappers.
            return filter.acceptPath(file);
        }
    }

    // Special Pair Mappers

    public static <T1, T2> Mapper<Pair<T1, T2>, T2> getPairToSecond()
    {
        // Each of these factory methods returns a fresh stateless mapper that reads one position
        // out of a Pair or Triplet; the generic types are fixed by the call site.
        return new Mapper<Pair<T1, T2>, T2>()
        {
            public T2 map(Pair<T1, T2> s)
            {
                return s.getSecond();
            }
        };
    }

    public static <T1, T2> Mapper<Pair<T1, T2>, T1> getPairToFirst()
    {
        return new Mapper<Pair<T1, T2>, T1>()
        {
            public T1 map(Pair<T1, T2> s)
            {
                return s.getFirst();
            }
        };
    }

    public static <T1, T2, T3> Mapper<Triplet<T1, T2, T3>, T3> getTripletToThird()
    {
        return new Mapper<Triplet<T1, T2, T3>, T3>()
        {
            public T3 map(Triplet<T1, T2, T3> s)
            {
                return s.getThird();
            }
        };
    }

    public static <T1, T2, T3> Mapper<Triplet<T1, T2, T3>, T2> getTripletToSecond()
    {
        return new Mapper<Triplet<T1, T2, T3>, T2>()
        {
            public T2 map(Triplet<T1, T2, T3> s)
            {
                return s.getSecond();
            }
        };
    }

    public static <T1, T2, T3> Mapper<Triplet<T1, T2, T3>, T1> getTripletToFirst()
    {
        return new Mapper<Triplet<T1, T2, T3>, T1>()
        {
            public T1 map(Triplet<T1, T2, T3> s)
            {
                return s.getFirst();
            }
        };
    }

    /**
     * Each group starts as an empty LinkedList and inputs are appended in arrival order.
     */
    public static <T> Collapser<T, LinkedList<T>> getCollectionCollapser(final int maxSize)
    {
        return new Collapser<T, LinkedList<T>>()
        {
            public LinkedList<T> getNextCollapsedObject(T input)
            {
                return new LinkedList<T>();
            }

            public void addTo(T input, LinkedList<T> curCollapsedObject)
            {
                curCollapsedObject.add(input);
            }

            public boolean shouldFill(LinkedList<T> curCollapsedObject)
            {
                // Allows more only while the list holds fewer than maxSize items: with maxSize 3
                // it answers true at sizes 0, 1 and 2 and false at 3; a maxSize of 0 or less
                // answers false even for an empty list.
                return curCollapsedObject.size() < maxSize;
            }
        };
    }

    public static Collapser<String, Single<String>> getStringAppender(final String joinString)
    {
        return new Collapser<String, Single<String>>()
        {
            public boolean shouldFill(Single<String> curCollapsedObject)
            {
                return true;
            }

            public Single<String> getNextCollapsedObject(String input)
            {
                // The null value marks a group with nothing appended yet, which addTo uses to
                // leave out the separator before the first string.
                return Single.create(null);
            }

            public void addTo(String input, Single<String> curCollapsedObject)
            {
                String output = curCollapsedObject.getFirst();
                // Trace with joinString ", " and inputs "a" then "b": the first call sees null,
                // starts from "" and stores "a"; the second sees "a", appends ", " and then "b",
                // giving "a, b". An empty first input stores "", which is not null, so the
                // separator still goes before the second input; a joinString that
                // PathUtils.isNotEmpty rejects adds no separator.
                if(output == null) output = "";
                else if(PathUtils.isNotEmpty(joinString)) output += joinString;
                output += input;
                curCollapsedObject.setFirst(output);
            }

        };
    }

    public static <K, V> Collapser<Pair<K, V>, Map<K, V>> pairToMapCollapser()
    {
        return new Collapser<Pair<K, V>, Map<K, V>>()
        {
            public Map<K, V> getNextCollapsedObject(Pair<K, V> input)
            {
                return Maps.newHashMap();
            }

            public void addTo(Pair<K, V> input, Map<K, V> curCollapsedObject)
            {
                // A repeated key replaces the earlier value in the HashMap, so the last pair for a
                // key wins.
                curCollapsedObject.put(input.getFirst(), input.getSecond());
            }

            public boolean shouldFill(Map<K, V> curCollapsedObject)
            {
                return true;
            }
        };

    }

    /**
     * Ignores the item and returns the fixed answer s, so true passes every item and false drops
     * every item.
     */
    public static <T> StreamFilter<T> alwaysBooleanFilter(final boolean s)
    {
        return new StreamFilter<T>()
        {
            public boolean accept(T obj)
            {
                return s;
            }
        };
    }

    public static <T> Mapper<T, String> getObjectToStringMapper()
    {
        return new Mapper<T, String>()
        {
            public String map(T s)
            {
                return PathUtils.asString(s);
            }
        };
    }

    public static <T extends Number> Mapper<String, T> getStringToNumMapper(final Class<T> clazz)
    {
        return new Mapper<String, T>()
        {
            Class<T> type = clazz;

            public T map(String s)
            {
                // The parser is chosen by comparing the class object: Double, Float and Long get
                // their own parsers, and every other class falls through to Integer.parseInt.
                // Malformed text throws NumberFormatException; for example "12" with Long.class
                // gives 12L, while "1.5" with Integer.class throws.
                if(type == Double.class)
                {
                    return (T) Double.valueOf(Double.parseDouble(s));
                }
                else if(type == Float.class)
                {
                    return (T) Float.valueOf(Float.parseFloat(s));
                }
                else if(type == Long.class)
                {
                    return (T) Long.valueOf(Long.parseLong(s));
                }
                else
                {
                    return (T) Integer.valueOf(Integer.parseInt(s));
                }
            }
        };
    }

    public static <K, V> Mapper<Map<K, V>, List<Pair<K, V>>> mapToPairList()
    {
        return new Mapper<Map<K, V>, List<Pair<K, V>>>()
        {
            public List<Pair<K, V>> map(Map<K, V> input)
            {
                // Delegates to Streamer.buildMapStream and gathers its output with asList.
                return Streamer.buildMapStream(input).asList();
            }
        };
    }

    public static <K, V> Mapper<List<Pair<K, V>>, Map<K, V>> pairListToMap()
    {
        return new Mapper<List<Pair<K, V>>, Map<K, V>>()
        {
            public Map<K, V> map(List<Pair<K, V>> input)
            {
                Map<K, V> map = Maps.newHashMap();
                // Pairs are put in list order into a HashMap, so a later pair with the same key
                // overwrites an earlier one and the list order is not kept in the result.
                for(Pair<K, V> pair : input)
                    map.put(pair.getFirst(), pair.getSecond());
                return map;
            }
        };
    }

    public static <K, V> Mapper<List<Pair<K, V>>, Map<K, V>> sortedPairListToMap(final Comparator<K> compare)
    {
        return new Mapper<List<Pair<K, V>>, Map<K, V>>()
        {
            public Map<K, V> map(List<Pair<K, V>> input)
            {
                // The TreeMap orders keys by compare, and keys that compare as equal count as one
                // key, so the later pair's value replaces the earlier one.
                TreeMap<K, V> map = Maps.newTreeMap(compare);
                for(Pair<K, V> pair : input)
                    map.put(pair.getFirst(), pair.getSecond());
                return map;
            }
        };
    }

    public static class MapStreamProducer<K, V> extends IteratorProducer<Entry<K, V>>
    {
        public MapStreamProducer(Map<K, V> source)
        {
            // The entry-set iterator is taken here and read lazily by IteratorProducer.next, so
            // entries come from the given map as the stream advances.
            super(source.entrySet().iterator());
        }
    }

    public static class ExpiringCountingConsumer<T> extends TimedExpiryConsumer<T, CountingConsumer<T>>
    {
        private static final long serialVersionUID = 1L;

        public ExpiringCountingConsumer(long delay, TimeUnit units)
        {
            super(new CountingConsumer<T>(), delay, units);
        }

        public int getCount(){

            // getFirst() returns the CountingConsumer the constructor stored as the pair's first
            // element; the count covers only the calls made to that consumer.
            CountingConsumer<T> consumer = getFirst();
            return consumer.getCount();
        }
    }

    /**
     * Holds a consumer and an ExpiringFilter as the two elements of a Pair; the filter's clock
     * starts when this object is built.
     */
    public static class TimedExpiryConsumer<T, Consumer extends StreamConsumer<T>> extends Pair<Consumer, ExpiringFilter<T>>
    {
        private static final long serialVersionUID = 1L;

        public TimedExpiryConsumer(Consumer cons, long delay, TimeUnit units)
        {
            super(cons, new ExpiringFilter<T>(delay, units));
        }
    }

    public static class ExpiringFilter<T> implements StreamFilter<T>
    {

        private final long     time;
        private final TimeUnit unit;
        /**
         * Captured when the filter is constructed, so the time window starts at construction, not
         * at the first accept call.
         */
        private final long     start = System.currentTimeMillis();

        public ExpiringFilter(long time, TimeUnit unit)
        {
            this.time = time;
            this.unit = unit;
        }

        public boolean accept(T o)
        {
            // The item is ignored: with time 5 and SECONDS the limit is 5000 ms, so items are
            // accepted up to 4999 ms after construction and rejected from 5000 ms on; a time of 0
            // rejects every item.
            return (System.currentTimeMillis() - start) < unit.toMillis(time);
        }
    }

    public static class CountingConsumer<T> implements StreamConsumer<T>
    {
        private int count = 0;

        public void consume(T obj) throws StreamProducer.StreamClosedException
        {
            // Counts every call, null items included; the item itself is never read.
            count++;
        }

        public int getCount()
        {
            return count;
        }
    }

    public static class IteratorProducer<T> implements StreamProducer<T>
    {
        private Iterator<T> source;
        private boolean isClosed = false;

        public IteratorProducer(Iterator<T> source)
        {
            super();
            this.source = source;
        }

        public T next() throws StreamClosedException
        {
            // Once close() has run, next throws even if the iterator still has items.
            if(isClosed) throw new StreamClosedException();

            T result = null;
            // An exhausted iterator yields null, so a null element from the iterator cannot be
            // told apart from the end of the source.
            if(source.hasNext())
            {
                result = source.next();
            }
            return result;
        }

        public void close()
        {
            isClosed = true;
        }
    }

    public static class NumericConsumer<T extends Number> implements StreamConsumer<T>
    {
        /**
         * Keeps every consumed value; within this class it is read only for its size and emptiness
         * in average.
         */
        LinkedList<T> collection = Lists.newLinkedList();
        T sum;
        private final T initial;

        public NumericConsumer(T val){
            sum = val;
            initial = val;
        }

        @Override
        public void consume(T obj) throws StreamProducer.StreamClosedException {
            // sum starts at the constructor's value; with 0 and inputs 2 and 4, sum becomes 6 and
            // average gives 6 / 2 = 3.
            sum = NumberUtils.add(sum, obj);
            collection.add(obj);

        }

        public T sum(){
            return sum;
        }

        public T average(){
            // With nothing consumed, average returns the constructor's value instead of dividing
            // by a count of zero.
            return collection.isEmpty() ? initial : NumberUtils.divide(sum, collection.size());
        }
    }

    public static class EntryToPair<K, V> implements Mapper<Entry<K, V>, Pair<K, V>>
    {
        @Override
        public Pair<K, V> map(Entry<K, V> o)
        {
            // Key and value are read once, when the entry is mapped.
            return Pair.create(o.getKey(), o.getValue());
        }
    }

    public static class SameType<T> implements Mapper<T, T>{

        public T map(T input) {
            // Returns the same object, not a copy.
            return input;
        }
    }
}
