package llc.ufwa.data.resource.cache;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.lookup.Cache;

/**
 * A cache that also takes writes; put, remove and clear may each throw ConversionException.
 */
public interface MutableCache<TKey, TValue> extends Cache<TKey, TValue> {
    public void put(TKey key, TValue value) throws ConversionException;
    public void remove(TKey key) throws ConversionException;
    public void clear() throws ConversionException;
}
