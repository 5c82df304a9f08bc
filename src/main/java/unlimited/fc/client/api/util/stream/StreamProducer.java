package unlimited.fc.client.api.util.stream;

public interface StreamProducer<T> {
	
	/**
	 * @return the next value in this stream, null if this stream is exhausted
	 * @throws StreamClosedException if the stream is closed
	 */
	public T next() throws StreamClosedException;
	
	/**
	 * Closes the stream so no more values will be produced
	 */
	public void close();
	
	/**
	 * Checked exception, so every caller of next must handle a closed stream; the second
	 * constructor wraps a cause.
	 */
	public static class StreamClosedException extends Exception {
		
		private static final long serialVersionUID = 1L;
		
		public StreamClosedException() {
			super();
		}
		
		public StreamClosedException(Throwable e) {
			super(e);
		}
	}
}
