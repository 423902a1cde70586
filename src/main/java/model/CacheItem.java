package model;

/**
 * A cached entry; CacheKey puts its key into the cache key.
 */
public interface CacheItem {

	String getKey();
}
