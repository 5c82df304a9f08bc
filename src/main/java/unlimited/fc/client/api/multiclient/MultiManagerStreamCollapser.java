/*
 * Groups streamed items into lists of at most 500 items. Each item is appended, and filling stops
 * when a list reaches 500, with a console message. The current list is then closed, and
 * getNextCollapsedObject supplies a fresh empty container. The two subclasses only pick the
 * container: FileListData for download items and a LinkedList for upload paths.
 */
package unlimited.fc.client.api.multiclient;

import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import unlimited.core.util.Stopwatch;
import unlimited.fc.client.api.FileListData;
import unlimited.fc.client.api.FileListDataItem;
import unlimited.fc.client.api.util.stream.Collapser;

/**
 * Collapses stream elements into lists of a maximum size.
 */
public abstract class MultiManagerStreamCollapser<T, ListType extends List<T>> implements Collapser<T, ListType>
{
    final Stopwatch stopwatch = new Stopwatch();

    @Override
    public void addTo(T value, ListType list)
    {
        list.add(value);
    }

    /**
     * Keeps filling the list until it holds 500 elements.
     *
     * @param list
     */
    @Override
    public boolean shouldFill(ListType list)
    {
        // Filling stops exactly when the list reaches 500 items, since addTo appends one item at a
        // time.
        boolean listNotFull = list.size() < 500;
        if (!listNotFull)
            System.out.println("Ready to push list on to queue with size of: " + list.size());
        return listNotFull;
    }

    public static class DownloadStreanCollapser extends
            MultiManagerStreamCollapser<FileListDataItem, FileListData>
    {
        @Override
        public FileListData getNextCollapsedObject(FileListDataItem value)
        {
            return new FileListData();
        }
    }

    public static class UploadStreamCollapser extends MultiManagerStreamCollapser<Path, List<Path>>
    {
        @Override
        public List<Path> getNextCollapsedObject(Path value)
        {
            return new LinkedList<>();
        }
    }

}
