package unlimited.fc.client.api.util.stream;

import java.util.Iterator;
import java.util.List;

/**
* Multiple streams of an object into one stream
*
* @param <T>
*            The type of object the stream produces.
*/
public class MultiStreamProducer<T> implements StreamProducer<T>
{

final Iterator<Streamer<T>> streamIterator;
Streamer<T>                 currentStreamer = null;

public MultiStreamProducer(List<Streamer<T>> streams)
{
// A null list acts as an empty one, so next() returns null straight away.
if(streams != null)
{
streamIterator = streams.iterator();
}
else
streamIterator = createEmptyIterator();
}

// Utility methods
private Iterator<Streamer<T>> createEmptyIterator()
{
return new Iterator<Streamer<T>>()
{
public boolean hasNext()
{
return false;
}

public Streamer<T> next()
{
return null;
}

public void remove()
{

}
};
}

private Streamer<T> selectStreamer()
{
// Moves on when the current stream is missing, closed or drained.
if(currentStreamer == null || currentStreamer.isClosed() || !currentStreamer.hasNext()) {
    if(streamIterator.hasNext()){
        Streamer<T> nextStreamer = streamIterator.next();
        // Closed or empty streams are skipped by recursing, one call per skipped stream.
        if(!nextStreamer.isClosed() && nextStreamer.hasNext()) {
            currentStreamer = nextStreamer;
        } else {
            // Keep searching until we find an open streamer or cover them all
            return selectStreamer();
        }
    } else {
        // All streams are used up, so next() returns null and the combined stream ends.
        currentStreamer = null;
    }
}
return currentStreamer;
}

public T next() throws StreamClosedException
{
Streamer<T> s = selectStreamer();

        try{
            return (s == null ? null : s.next());
        }catch(StreamClosedException e){
            // The current stream was closed while being read. Try the later ones, and rethrow only
            // if none are left.
            if(streamIterator.hasNext()){
                return next();
            } else throw e; // no streamers are left!
        }
}

public void close()
{
// Closes the selected stream and every stream not yet reached. Streams already passed over are not
// closed here.
Streamer<T> s = selectStreamer();
if(s != null) s.close();
while(streamIterator.hasNext()) streamIterator.next().close();
}

public static <T> Streamer<T> build(List<Streamer<T>> streams)
{
Streamer<T> output = null;
try
{
output = new Streamer<T>(new MultiStreamProducer<T>(streams));
}
catch(StreamClosedException e)
{
// Never thrown when creating a new stream
}
return output;
}
}
