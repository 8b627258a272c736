/*
 * Read-only lookup by key; both calls may fail with a ConversionException.
 */
package llc.ufwa.data.resource.lookup;

import llc.ufwa.data.exception.ConversionException;

/**
 * Read access to keyed values.
 */
public interface Cache<TKey, TValue> {

  boolean containsKey(TKey key) throws ConversionException;

  TValue get(TKey key) throws ConversionException;

}
