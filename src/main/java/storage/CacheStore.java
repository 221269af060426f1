package storage;

/**
 * What the billing parts learned from Bazaar, shared between them.
 */
public final class CacheStore extends Store {
}
