/*
 * MapperProducer maps lazily and one to one: each next call pulls one item from the wrapped
 * Streamer and passes it through the Mapper.
 */
package unlimited.fc.client.api.util.stream;

public interface Mapper<T, V>
{
    public V map(T input);

    static class MapperProducer<T, V> implements StreamProducer<V>{

        private Streamer<T> streamer;
        private Mapper<T, V> mapper;

        public MapperProducer(Streamer<T> streamer, Mapper<T, V> mapper) {
            this.streamer = streamer;
            this.mapper = mapper;
        }

        public V next() throws StreamClosedException {
            V value = null;
            T inputValue = streamer.next();
            // A null input is returned as null without calling the mapper.
            if(inputValue != null){
                value = mapper.map(inputValue);
            }

            return value;
        }

        public void close() {
            streamer.close();
        }
    }
}
