package unlimited.fc.client.api.util.stream;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.LinkedBlockingQueue;

import unlimited.core.util.FileUtils;
import unlimited.core.util.LogManager;
import unlimited.fc.logging.ErrorLogger;

/**
* Recursively streams paths inside of a directory
*/
public class PathStreamProducer implements StreamProducer<Path>
{

final BlockingQueueProducer<Path> pathQueue;
Runnable                   walkerTask;
final Path                      rootPath;

public static Streamer<Path> build(Path root) throws StreamClosedException
{
return new Streamer<Path>(new PathStreamProducer(root));
}

public PathStreamProducer(Path root){
    // By default at most 500 paths are queued. The walker blocks while the queue is full.
    this(root, 500);
}

public PathStreamProducer(Path root, int maxQueueSize)
{
// putEndMarker() enqueues this same marker, which ends the stream.
pathQueue = new BlockingQueueProducer<Path>(new LinkedBlockingQueue<Path>(maxQueueSize), FileUtils.END_MARKER);
rootPath = root;
try{
// A root that is not a directory gives a stream that has already ended.
if(!Files.isDirectory(rootPath))
{
putEndMarker();
}
else
{
createWalkerTask();
// close() cancels through this same Runnable, so the field must hold it.
LogManager.getInstance().submit(walkerTask);
}
}catch(Exception e){
// Presumably won't happen
}

}

// Utility Methods
private void createWalkerTask()
{
walkerTask = new Runnable()
{
public void run()
{

    try
    {
        Files.walkFileTree(rootPath, new FileWalkVisitor());
    }
    catch(IOException e1)
    {
        ErrorLogger.log(e1);
    }finally{
    	// In finally so that readers still see the end even when the walk fails.
    	putEndMarker();
    }
}
};
}

public Path next() throws StreamClosedException
{
return pathQueue.next();
}

public void close()
{
pathQueue.close();
// Null when the root was not a directory.
if(walkerTask != null)
LogManager.cancel(walkerTask);
}

private void putEndMarker()
{
try
{
pathQueue.put(FileUtils.END_MARKER);
}
catch(InterruptedException e)
{
// Cant get interrupted with our implementation.
}
}

private class FileWalkVisitor extends SimpleFileVisitor<Path>
{
@Override
public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException
{
try
{
// The entry is cached before it is queued, so it is already cached when a reader gets the path.
FileUtils.addToCacheDirect(file, attributes);
pathQueue.put(file);
}
catch(InterruptedException e)
{
// We should never, ever get interrupted
}
return FileVisitResult.CONTINUE;
}

@Override
public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException
{
try
{
FileUtils.addToCacheDirect(dir, attrs);
// Only the root's descendants are streamed, never the root itself.
if(dir != rootPath)
{
pathQueue.put(dir);
}
}
catch(InterruptedException e)
{
// We should never, ever get interrupted
}
return FileVisitResult.CONTINUE;
}

@Override
public FileVisitResult visitFileFailed(Path file, IOException exc)
{
ErrorLogger.log(exc);
// An entry that cannot be read is logged and skipped, and the walk goes on.
return FileVisitResult.CONTINUE;
}
}

}
