/*
 * Adapts a BlockingQueue into a StreamProducer. Producer threads feed items through addToStream,
 * add or put, which block while a bounded queue is full and fail once the producer is closed. The
 * consumer calls next, which polls with a millisecond timeout and reports the end marker as null,
 * then stops polling. finish queues the end marker behind any pending items. close instead
 * discards pending items and offers the marker at once. The remaining BlockingQueue methods
 * delegate directly to the wrapped queue.
 */
package unlimited.fc.client.api.util.stream;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BlockingQueueProducer<T> implements StreamProducer<T>, BlockingQueue<T> {
    /**
     * Returns false instead of throwing when the stream is closed or the thread is interrupted
     * while waiting for space.
     */
    @Override
    public boolean add(T t) {
        try {
            addToStream(t);
            return true;
        } catch (StreamClosedException streamClosedException) {
            return false;
        }
    }

    @Override
    public boolean addAll(Collection<? extends T> collection) {
        // Goes straight to the queue without checking the closed flag; the offer overloads below
        // do the same.
        return queue.addAll(collection);
    }

    @Override
    public void clear() {
        queue.clear();
    }

    @Override
    public boolean offer(T t) {
        return queue.offer(t);
    }

    @Override
    public void put(T t) throws InterruptedException {
        // A closed stream surfaces as InterruptedException. When the cause was a real interrupt,
        // addToStream has already restored the thread's interrupt flag.
        try {
            addToStream(t);
        } catch (StreamClosedException streamClosedException) {
            throw new InterruptedException();
        }
    }

    @Override
    public boolean offer(T t, long timeout, TimeUnit timeUnit) throws InterruptedException {
        return queue.offer(t, timeout, timeUnit);
    }

    @Override
    public T take() throws InterruptedException {
        return queue.take();
    }

    @Override
    public boolean contains(Object o) {
        return queue.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        return queue.containsAll(collection);
    }

    @Override
    public T poll(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return queue.poll(timeout, timeUnit);
    }

    @Override
    public int remainingCapacity() {
        return queue.remainingCapacity();
    }

    @Override
    public boolean remove(Object o) {
        return queue.remove(o);
    }

    @Override
    public int drainTo(Collection<? super T> collection) {
        return queue.drainTo(collection);
    }

    @Override
    public int drainTo(Collection<? super T> collection, int maxElements) {
        return queue.drainTo(collection, maxElements);
    }

    @Override
    public T element() {
        return queue.element();
    }

    @Override
    public boolean equals(Object o) {
        return queue.equals(o);
    }

    @Override
    public int hashCode() {
        return queue.hashCode();
    }

    @Override
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    @Override
    public Iterator<T> iterator() {
        return queue.iterator();
    }

    @Override
    public T peek() {
        return queue.peek();
    }

    @Override
    public T poll() {
        return queue.poll();
    }

    @Override
    public T remove() {
        return queue.remove();
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        return queue.removeAll(collection);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        return queue.retainAll(collection);
    }

    @Override
    public int size() {
        return queue.size();
    }

    @Override
    public Object[] toArray() {
        return queue.toArray();
    }

    @Override
    public <T> T[] toArray(T[] ts) {
        return queue.toArray(ts);
    }

    private BlockingQueue<T> queue;
    /**
     * Timeout in milliseconds for each poll in next; Long.MAX_VALUE means waiting without a
     * practical limit.
     */
    private long pollTimeout;
    /**
     * Item that signals end of stream; when null, next can return null only on timeout or
     * interrupt.
     */
    private T endMarker = null;

    private boolean closed = false;
    /**
     * Set once the end marker has been seen; from then on next returns null without touching the
     * queue.
     */
    private boolean exhausted = false;

    public BlockingQueueProducer(BlockingQueue<T> queue, long pollTimeout, T endMarker) {
        this.queue = queue;
        this.pollTimeout = pollTimeout;
        this.endMarker = endMarker;
    }

    public BlockingQueueProducer(BlockingQueue<T> queue, T endMarker) {
        this(queue, Long.MAX_VALUE, endMarker);
    }

    public BlockingQueueProducer(T endMarker) {
        this(new LinkedBlockingQueue<>(), Long.MAX_VALUE, endMarker);
    }

    /**
     * A bounded queue makes addToStream, add and put block once capacity items are waiting.
     */
    public BlockingQueueProducer(T endMarker, int capacity) {
        this(new LinkedBlockingQueue<>(capacity), Long.MAX_VALUE, endMarker);
    }

    public void addToStream(T t) throws StreamClosedException {
        if (!closed) {
            try {
                queue.put(t);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new StreamClosedException(ex);
            }
        } else {
            throw new StreamClosedException();
        }
    }

    /**
     * Returns null on timeout, on interrupt, when the end marker arrives, and on every later call.
     * Example with marker M and queue [a, M]: the first call returns a, the second returns null
     * and sets exhausted, and the third returns null at once. Any item equal to the marker also
     * ends the stream.
     */
    @Override
    public T next() {
        T ret = null;
        if (!exhausted) {
            try {
                ret = queue.poll(pollTimeout, TimeUnit.MILLISECONDS);
                if (endMarker != null && ret != null && endMarker.equals(ret)) {
                    ret = null;
                    exhausted = true;
                }
            } catch (InterruptedException iex) {
                Thread.currentThread().interrupt();
            }
        }
        return ret;
    }

    public static <T> BlockingQueueProducer<T> build(BlockingQueue<T> queue, long pollTimeout, T endMarker) {
        return new BlockingQueueProducer<>(queue, pollTimeout, endMarker);
    }

    public static <T> BlockingQueueProducer<T> build(BlockingQueue<T> queue, T endMarker) {
        return build(queue, Long.MAX_VALUE, endMarker);
    }

    public static <T> BlockingQueueProducer<T> build(BlockingQueue<T> queue, long pollTimeout) {
        // With no end marker, the consumer never sees a definite end and gets null only when the
        // poll times out.
        return new BlockingQueueProducer<>(queue, pollTimeout, null);
    }

    public static <T> BlockingQueueProducer<T> build(BlockingQueue<T> queue) throws StreamClosedException {
        return build(queue, Long.MAX_VALUE, null);
    }

    @Override
    public void close() {
        // Clearing before offering drops unread items, so a consumer blocked in poll gets the
        // marker next. Offer is used so close does not block.
        closed = true;
        queue.clear();
        if (endMarker != null) queue.offer(endMarker);
    }

    /**
     * Unlike close, this keeps queued items, so the consumer drains them before reaching the
     * marker. It blocks while a bounded queue is full, does nothing without a marker, and leaves
     * the producer open.
     */
    public void finish() {
        if (endMarker != null) {
            try {
                queue.put(endMarker);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
