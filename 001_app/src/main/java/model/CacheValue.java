package model;

/**
 * A value kept in the shared PairCache under a string key.
 */
public interface CacheValue {
}
