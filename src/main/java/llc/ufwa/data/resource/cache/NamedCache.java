/*
 * Wraps a MutableCache and passes containsKey, get, put, remove and clear to it unchanged. It adds
 * only two things: a debug log line naming the cache whenever get returns null, and a toString
 * that returns that name.
 */
package llc.ufwa.data.resource.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import llc.ufwa.data.exception.ConversionException;

/**
 * A cache with a name: passes every call to its delegate and logs misses under that name.
 */
public class NamedCache<K, V> implements MutableCache<K, V> {

  private static final Logger logger = LoggerFactory.getLogger(NamedCache.class);

  private final MutableCache<K, V> delegate;
  private final String name;

  public NamedCache(MutableCache<K, V> delegate, String name) {
    this.delegate = delegate;
    this.name = name;
  }

  @Override
  public boolean containsKey(K key) throws ConversionException {
    return delegate.containsKey(key);
  }

  @Override
  public V get(K key) throws ConversionException {
    final V value = delegate.get(key);
    // Any null from the delegate counts as a miss, including a key stored with a null value. The
    // message string is built even when debug logging is off.
    if (value == null) {
      logger.debug(name + " miss " + key);
    }
    return value;
  }

  @Override
  public void put(K key, V value) throws ConversionException {
    delegate.put(key, value);
  }

  @Override
  public void remove(K key) throws ConversionException {
    delegate.remove(key);
  }

  @Override
  public void clear() throws ConversionException {
    delegate.clear();
  }

  @Override
  public String toString() {
    return name;
  }

}
