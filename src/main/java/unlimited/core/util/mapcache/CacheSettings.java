package unlimited.core.util.mapcache;

/***************************************************************************
 * Limits of an attribute cache: at most maxSize entries, each kept for at
 * most ttl milliseconds.
 **************************************************************************/
public record CacheSettings(long maxSize, long ttl) {
}
