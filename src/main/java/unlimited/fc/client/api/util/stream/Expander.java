/*
 * ExpanderProducer flattens a stream: each item from the outer Streamer is turned into an inner
 * Streamer by expand, and next hands out that inner stream's items before moving to the next outer
 * item.
 */
package unlimited.fc.client.api.util.stream;

public interface Expander<T, V>
{
    public Streamer<V> expand(T input);
    static class ExpanderProducer<T, V> implements StreamProducer<V>{

        private Streamer<T> streamer;
        private Streamer<V> currentStream = null;
        private Expander<T, V> expander;

        public ExpanderProducer(Streamer<T> streamer, Expander<T, V> expander) {
            this.streamer = streamer;
            this.expander = expander;
        }

        //Utility methods
        private Streamer<V> getCurrentStream() throws StreamClosedException {
            // Skips expansions that have no items; if the outer stream is empty from the start,
            // currentStream stays null and next returns null.
            while((currentStream == null || !currentStream.hasNext()) && streamer.hasNext()) {
                if (streamer.hasNext()){
                    currentStream = expander.expand(streamer.next());
                }
            }
            return currentStream;
        }

        public V next() throws StreamClosedException {
            Streamer<V> expanded = getCurrentStream();
            return (expanded == null) ? null : expanded.next();
        }

        public void close() {
            streamer.close();
            if(currentStream != null) currentStream.close();
        }
    }
}
