package unlimited.fc.client.api.util.stream;

/**
 * Merges consecutive stream items into one object, for example batching items into lists.
 */
public interface Collapser<T, V> {
    /*
     * Return a new collapsing object ready to receive
     * the passed object as input.
     */
    public V getNextCollapsedObject(T input);

    /*
     * merge this object with the existing collapsing object
     */
    public void addTo(T input, V building);

    // while this returns true, more objects are merged into 'building';
    // once it returns false, the collapse finishes and 'building' is returned.
    public boolean shouldFill(V building);

    /**
     * Each next() returns one object collapsed from one or more items of the underlying streamer.
     */
    public static class CollapserProducer<T, V> implements StreamProducer<V> {

        private Streamer<T> streamer;
        private Collapser<T, V> collapser;
        private volatile boolean isClosed = false;

        public CollapserProducer(Streamer<T> streamer, Collapser<T, V> collapser) {
            this.streamer = streamer;
            this.collapser = collapser;
        }

        @Override
        public V next() throws StreamClosedException {
            V result = null;

            // Returns null once this producer is closed or the streamer has no more items.
            if (!isClosed && streamer.hasNext()) {

                result = attemptToCollapse();
            }

            return result;
        }

        // Attempt to collapse one or more objects.
        private final V attemptToCollapse() throws StreamClosedException {
            T obj = streamer.next();
            V working = collapser.getNextCollapsedObject(obj);

            // The first item is merged only when the fresh object is non-null and shouldFill
            // accepts it. Otherwise it has been read from the streamer but is not added.
            boolean shouldFill = collapser.shouldFill(working);

            if (isStartingToCollapse(working, shouldFill)) {
                collapser.addTo(obj, working);
                shouldFill = collapser.shouldFill(working);

                // will be over when either the Collapser
                // declares they should be separated, the
                // collapser producer is forcibly closed or
                // the streamer has no more objects
                while (isCollapsing(working, shouldFill)) {
                    // With getCollectionCollapser(3) and items a to e, successive calls return [a,
                    // b, c] and then [d, e].
                    collapser.addTo(streamer.next(), working);
                    shouldFill = collapser.shouldFill(working);
                }
            }

            return working;
        }

        private final boolean isStartingToCollapse(V working,
                boolean shouldFill) {
            return working != null && shouldFill;
        }

        // whether more objects should be merged into the working object
        private final boolean isCollapsing(V working,
                boolean shouldFill) {
            // isClosed is volatile, so close() from another thread ends this loop at the next
            // check.
            return !isClosed && streamer.hasNext() && shouldFill;
        }

        @Override
        public void close() {
            isClosed = true;
            streamer.close();
        }
    }
}
