package storage;

/**
 * The orchestrator's own store.
 */
public final class PrimaryStore extends Store {
}
