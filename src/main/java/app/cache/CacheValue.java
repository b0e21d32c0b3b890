package app.cache;

/**
 * Marker for values that the caches and value bags hold.
 */
public interface CacheValue {
}
