/*
 * Side-effect callback run on each stream value. OperatorProducer pulls one value from the wrapped
 * Streamer, passes it to the operator and returns it unchanged, or returns null when the upstream
 * is exhausted.
 */
package unlimited.fc.client.api.util.stream;

public interface StreamOperator<T> {
	
	public void operate(T value);
	
	public static class OperatorProducer<T> implements StreamProducer<T> {
		private Streamer<T> streamer;
		private StreamOperator<T> operator;
		
		public OperatorProducer(Streamer<T> streamer, StreamOperator<T> operator) {
			this.streamer = streamer;
			this.operator = operator;
		}
		
		@Override
		public T next() throws StreamClosedException {
			T result = null;
			if (streamer.hasNext()) {
				result = streamer.next();
				operator.operate(result);
			}
			return result;
		}
		
		@Override
		public void close() {
			streamer.close();
		}
	}
}
