/*
 * Groups the items of a Streamer by the key that the subclass's map method returns, building one
 * collection per distinct key. Subclasses choose the map and collection types. HashedCollector
 * fixes them to HashMap and HashSet.
 */
package unlimited.fc.client.api.util.stream;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public abstract class Collector<Key, T, CollectionType extends Collection<T>, MapType extends Map<Key, CollectionType>> implements Mapper<T, Key> {

    public abstract MapType getNewMap();

    public abstract CollectionType getNewCollection();

    /**
     * Drains the streamer until hasNext is false. For example, mapping strings by length turns
     * "ab", "cd", "x" into {2: [ab, cd], 1: [x]}.
     */
    final MapType collect(Streamer<T> streamer) throws StreamProducer.StreamClosedException {
        MapType newMap = getNewMap();

        while (streamer.hasNext()) {
            T next = streamer.next();
            Key mappedValue = map(next);

            CollectionType collection = newMap.get(mappedValue);
            // A collection is created only the first time a key appears, so no key ever maps to an
            // empty collection.
            if (collection == null) {
                collection = getNewCollection();
                newMap.put(mappedValue, collection);
            }
            collection.add(next);
        }
        return newMap;
    }

    /**
     * Because it uses HashSet, equal items mapped to the same key are kept once.
     */
    public abstract static class HashedCollector<Key, T> extends Collector<Key, T, HashSet<T>, HashMap<Key, HashSet<T>>> {

        @Override
        public HashSet<T> getNewCollection() {
            return new HashSet<>();
        }

        @Override
        public HashMap<Key, HashSet<T>> getNewMap() {
            return new HashMap<>();
        }
    }
}
