/*
 * Wraps a StreamProducer with one value of read-ahead, so callers can test hasNext() before
 * next(), and adds chainable operations; a null from the producer ends the stream. filter,
 * operate, mapTo, collapse and expandTo return a new Streamer whose producer pulls lazily from
 * this one. asList, sort, operateNow and the forEach methods drain it at once. It is also Iterable
 * and can be turned into an Enumeration, both reading through hasNext() and next().
 */
package unlimited.fc.client.api.util.stream;

import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import unlimited.core.util.tuple.Pair;
import unlimited.fc.logging.ErrorLogger;

public class Streamer<T> implements StreamProducer<T>, AutoCloseable, Iterable<T> {
	
	/**
	 * The read-ahead value that the next call to next() returns; null means no more values.
	 */
	protected T current;
	protected StreamProducer<T> producer;
	private boolean closed = false;
	/**
	 * Whether the first value has been read; after that, next() keeps current filled itself.
	 */
	private boolean fetched = false;
	
	public Streamer(Iterator<T> iterator) throws StreamClosedException {
		this(new Common.IteratorProducer<>(iterator));
	}
	
	public Streamer(StreamProducer<T> producer) throws StreamClosedException {
		this.producer = producer;
	}
	
	/**
	 * Runs at most once, so the first producer read happens on the first hasNext() or next(); a
	 * StreamClosedException here leaves current null, which ends the stream.
	 */
	private void prefetch() {
		if (!fetched) {
			try {
				current = producer.next();
			}
			catch (StreamClosedException e) {}
			fetched = true;
		}
	}
	
	/**
	 * Returns the read-ahead value and reads the one after it. A producer yielding A, B, then null
	 * gives A (current becomes B), then B (current becomes null), and hasNext() is then false.
	 */
	@Override
	public T next() throws StreamClosedException {
		if (!closed) {
			prefetch();
			T result = current;
			current = producer.next();
			return result;
		}
		else {
			throw new StreamClosedException();
		}
	}
	
	@Override
	public void close() {
		// Marks the stream closed before closing the producer, so hasNext() reports false even if
		// a value was read ahead.
		closed = true;
		producer.close();
	}
	
	public boolean isClosed() {
		return closed;
	}
	
	public final Streamer<T> filter(StreamFilter<T> filter) throws StreamClosedException {
		return new Streamer<>(new StreamFilter.FilterProducer<>(this, filter));
	}
	
	public final Streamer<T> operate(StreamOperator<T> operator) throws StreamClosedException {
		return new Streamer<>(new StreamOperator.OperatorProducer<>(this, operator));
	}
	
	public final Streamer<T> operateNow(StreamOperator<T> operator) throws StreamClosedException {
		return Streamer.buildCollectionStream(this.operate(operator).asList());
	}
	
	/**
	 * Reads every remaining value into a list before sorting, so this stream is exhausted
	 * afterwards.
	 */
	public final Streamer<T> sort(Comparator<T> comparator) throws StreamClosedException {
		List<T> list = this.asList();
		Collections.sort(list, comparator);
		return Streamer.buildCollectionStream(list);
	}
	
	public static <T> Streamer<T> concat(Streamer<T> first, Streamer<T> second) {
		LinkedList<Streamer<T>> list = Lists.newLinkedList();
		list.add(first);
		list.add(second);
		try {
			return new Streamer<>(new MultiStreamProducer<>(list));
		}
		catch (StreamClosedException e) {
			if (!first.isClosed()) {
				return first;
			}
			if (!second.isClosed()) {
				return second;
			}
			return buildCollectionStream(Lists.<T> newLinkedList());
		}
	}
	
	public boolean hasNext() {
		prefetch();
		return current != null && !isClosed();
	}
	
	public final <V> Streamer<V> mapTo(Mapper<T, V> mapper) throws StreamClosedException {
		return new Streamer<>(new Mapper.MapperProducer<>(this, mapper));
	}
	
	public final <V> Streamer<V> collapse(Collapser<T, V> collapser) throws StreamClosedException {
		return new Streamer<>(new Collapser.CollapserProducer<>(this, collapser));
	}
	
	public final <V> Streamer<V> expandTo(Expander<T, V> expander) throws StreamClosedException {
		return new Streamer<>(new Expander.ExpanderProducer<>(this, expander));
	}
	
	public final <Key, CollectionType extends Collection<T>, MapType extends Map<Key, CollectionType>> MapType collect(Collector<Key, T, CollectionType, MapType> collector) throws StreamClosedException {
		return collector.collect(this);
	}
	
	public final void forEach(StreamConsumer<T> consumer) throws StreamClosedException {
		// A parallel consumer may still be working after the loop, so it is waited for and then
		// closed in the finally block, even if consuming fails.
		ParallelStreamConsumer<T> par = consumer instanceof ParallelStreamConsumer ? (ParallelStreamConsumer<T>) consumer : null;
		try {
			while (hasNext()) {
				consumer.consume(next());
			}
			if (par != null) {
				par.waitForPoolToFinish();
			}
		}
		catch (InterruptedException e) {
			ErrorLogger.log(e);
			Thread.currentThread().interrupt();
			throw new StreamClosedException(e);
		}
		finally {
			if (par != null) {
				try {
					par.close();
				}
				catch (Exception e) {
					ErrorLogger.log(e);
				}
			}
		}
	}
	
	/**
	 * Consumes values until the first one the filter rejects; that value is not consumed and this
	 * stream is closed. A StreamClosedException from the consumer is rethrown unchecked.
	 */
	public final void forEachWithExpire(StreamConsumer<T> consumer, StreamFilter<T> filter) throws StreamClosedException {
		for (T value : this) {
			try {
				if (filter.accept(value)) {
					consumer.consume(value);
				}
				else {
					this.close();
					break;
				}
			}
			catch (StreamClosedException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static <T> Streamer<T> buildCollectionStream(Collection<T> collection) {
		try {
			return new Streamer<>(collection.iterator());
		}
		catch (StreamClosedException e) {
			return null;
		}
	}
	
	public static <K, V> Streamer<Pair<K, V>> buildMapStream(Map<K, V> map) {
		try {
			return new Streamer<>(map.entrySet().iterator()).mapTo(new Common.EntryToPair<K, V>());
		}
		catch (StreamClosedException e) {
			return null;
		}
	}
	
	public static <K, V> Streamer<Pair<K, V>> buildMultimapStream(Multimap<K, V> multimap) {
		try {
			return new Streamer<>(multimap.entries().iterator()).mapTo(new Common.EntryToPair<K, V>());
		}
		catch (StreamClosedException e) {
			return null;
		}
	}
	
	/**
	 * Drains the remaining values in order, leaving this stream exhausted.
	 */
	public List<T> asList() {
		LinkedList<T> list = new LinkedList<>();
		for (T value : this) {
			list.add(value);
		}
		return list;
	}
	
	public void addToCollection(Collection<T> collection) {
		for (T value : this) {
			collection.add(value);
		}
	}
	
	@Override
	public Iterator<T> iterator() {
		final Streamer<T> streamer = this;
		return new Iterator<T>() {
			
			@Override
			public boolean hasNext() {
				return streamer.hasNext();
			}
			
			@Override
			public T next() {
				// A closed stream yields null here, because Iterator.next cannot throw the checked
				// exception.
				try {
					return streamer.next();
				}
				catch (StreamClosedException e) {
					return null;
				}
			}
			
			@Override
			public void remove() {
				throw new UnsupportedOperationException("remove");
			}
		};
	}
	
	/**
	 * Catches any exception and returns null; a null StreamFilter accepts every entry.
	 */
	public static Streamer<Path> getDirectoryStream(Path dir, StreamFilter<Path> filter) {
		Streamer<Path> streamer = null;
		try {
			streamer = new Streamer<>(new RecursiveDirectoryStreamProducer(dir, filter));
		}
		catch (Exception e) {
			streamer = null;
		}
		return streamer;
	}
	
	public Enumeration<T> asEnumeration() {
		final Streamer<T> streamer = this;
		return new Enumeration<T>() {
			
			@Override
			public boolean hasMoreElements() {
				return streamer.hasNext();
			}
			
			@Override
			public T nextElement() {
				// A null value and a closed stream are both reported as NoSuchElementException.
				try {
					T result = streamer.next();
					if (result != null) {
						return result;
					}
					else {
						throw new NoSuchElementException();
					}
				}
				catch (StreamClosedException e) {
					throw new NoSuchElementException(e.getMessage());
				}
			}
		};
	}
}
