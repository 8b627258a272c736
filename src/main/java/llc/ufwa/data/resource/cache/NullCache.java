/*
 * Acts as a MutableCache that keeps nothing: put, remove and clear do nothing, so every lookup
 * misses.
 */
package llc.ufwa.data.resource.cache;

/**
 * A dummy cache that does nothing.
 */
public class NullCache<Key, Value> implements MutableCache<Key, Value> {
    /**
     * Set only to false, so containsKey reports every key as absent.
     */
    private final boolean found;

    public NullCache() {
        found = false;
    }


    @Override
    public void clear() {
    }

    /* (non-Javadoc)
     * @see llc.ufwa.data.resource.cache.MutableCache#remove(java.lang.Object)
     */
    @Override
    public void remove(Key ignored) {
    }

    /* (non-Javadoc)
     * @see llc.ufwa.data.resource.cache.MutableCache#put(Key, Value)
     */
    @Override
    public void put(Key k, Value v) {
    }

    @Override
    public boolean containsKey(Key key) {
        return found;
    }

    /**
     * Always null, matching containsKey.
     */
    @Override
    public Value get(Key key) {
        return null;
    }
}
