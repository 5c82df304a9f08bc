/*
 * Predicate over stream values. On each next(), FilterProducer pulls from the wrapped Streamer
 * until a value passes, and returns null once the upstream runs out. Closing it closes the
 * upstream.
 */
package unlimited.fc.client.api.util.stream;

public interface StreamFilter<T> {
	
	public boolean accept(T value);
	
	public static class FilterProducer<T> implements StreamProducer<T> {
		private Streamer<T> streamer;
		private StreamFilter<T> filter;
		
		public FilterProducer(Streamer<T> streamer, StreamFilter<T> filter) {
			this.streamer = streamer;
			this.filter = filter;
		}
		
		@Override
		public T next() throws StreamClosedException {
			T result = null;
			while (streamer.hasNext()) {
				result = streamer.next();
				if (filter.accept(result)) {
					break;
				}
				else {
					result = null;
				}
			}
			return result;
		}
		
		@Override
		public void close() {
			streamer.close();
		}
	}
}
