package llc.ufwa.data.resource.loader;

import llc.ufwa.data.exception.ConversionException;

/**
 * Loads the value for a key, blocking; null when there is none.
 */
public interface ResourceLoader<K, V> {

  boolean exists(K key) throws ConversionException;

  V get(K key) throws ConversionException;

}
