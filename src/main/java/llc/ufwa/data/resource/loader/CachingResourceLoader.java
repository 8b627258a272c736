package llc.ufwa.data.resource.loader;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MutableCache;

/**
 * Keeps what the source loads in a cache, and remembers in a second cache whether the source has
 * a key. A stored value is read back from the cache, since storing may use it up (a stream).
 */
public class CachingResourceLoader<K, V> implements ResourceLoader<K, V> {

  private final ResourceLoader<K, V> source;
  private final MutableCache<K, V> values;
  private final MutableCache<K, Boolean> existing;

  public CachingResourceLoader(ResourceLoader<K, V> source, MutableCache<K, V> values,
      MutableCache<K, Boolean> existing) {
    this.source = source;
    this.values = values;
    this.existing = existing;
  }

  @Override
  public boolean exists(K key) throws ConversionException {
    if (values.containsKey(key)) {
      return true;
    }
    final Boolean known = existing.get(key);
    if (known != null) {
      return known;
    }
    final boolean found = source.exists(key);
    existing.put(key, found);
    return found;
  }

  @Override
  public V get(K key) throws ConversionException {
    final V cached = values.get(key);
    if (cached != null) {
      return cached;
    }
    final V loaded = source.get(key);
    existing.put(key, loaded != null);
    if (loaded == null) {
      return null;
    }
    values.put(key, loaded);
    return values.get(key);
  }

}
