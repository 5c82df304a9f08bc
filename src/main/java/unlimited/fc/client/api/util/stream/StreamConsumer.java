/*
 * Callback that Streamer.forEach hands each stream value to in turn.
 */
package unlimited.fc.client.api.util.stream;

public interface StreamConsumer<T> {
	
	public void consume(T value) throws StreamProducer.StreamClosedException;
}
