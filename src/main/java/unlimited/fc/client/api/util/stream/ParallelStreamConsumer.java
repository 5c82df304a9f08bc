/*
 * Hands each consumed item to a thread pool owned by this instance, where the subclass's
 * asynchConsume processes it, so consume returns without waiting. close only stops new tasks;
 * waitForPoolToFinish also blocks until queued tasks finish.
 */
package unlimited.fc.client.api.util.stream;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unlimited.fc.common.NamedThreadPoolExecutor;

public abstract class ParallelStreamConsumer<T> implements StreamConsumer<T>
{
private static int availableThreadCount()
{
int threads = Runtime.getRuntime().availableProcessors();
// Half the processors, at least one: 8 gives 4, and 1 gives 0, raised to 1.
threads = threads / 2;
return (threads < 1 ? 1 : threads);
}

private final ScheduledThreadPoolExecutor executor = createExecutor();

private static ScheduledThreadPoolExecutor createExecutor()
{
    return new NamedThreadPoolExecutor(availableThreadCount());
}

public final void consume(final T input) throws StreamProducer.StreamClosedException
{
executor.execute(new Runnable()
{
public void run()
{
    Thread.currentThread().setName("ParallelStreamConsumerPooledThread");
    try
    {
        asynchConsume(input);
    }
    catch(StreamProducer.StreamClosedException e)
    {
        // This runs on a pool thread, so the wrapped exception never reaches the caller of
        // consume.
        throw new RuntimeException(e);
    }// Rethrow the exception

}
});

}

public abstract void asynchConsume(T in) throws StreamProducer.StreamClosedException;

public void close()
{

executor.shutdown();
}

public void waitForPoolToFinish() throws InterruptedException
{
executor.shutdown();
executor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
}
}
