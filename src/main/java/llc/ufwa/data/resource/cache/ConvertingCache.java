/*
 * Presents a cache keyed by K over a string-keyed cache, passing each key through the codec's
 * convert; values pass through unchanged, and clear goes straight to the inner cache.
 */
package llc.ufwa.data.resource.cache;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.Codec;

/**
 * A cache keyed by K over a string-keyed cache; the codec turns each key into its string.
 */
public class ConvertingCache<K, V> implements MutableCache<K, V> {

  private final MutableCache<String, V> inner;
  private final Codec<K, String> keys;

  public ConvertingCache(MutableCache<String, V> inner, Codec<K, String> keys) {
    this.inner = inner;
    this.keys = keys;
  }

  @Override
  public boolean containsKey(K key) throws ConversionException {
    // Each call converts afresh and restore is never used, so a one-way codec such as
    // DefaultKeyHasher fits, as long as equal keys give equal strings.
    return inner.containsKey(keys.convert(key));
  }

  @Override
  public V get(K key) throws ConversionException {
    return inner.get(keys.convert(key));
  }

  @Override
  public void put(K key, V value) throws ConversionException {
    inner.put(keys.convert(key), value);
  }

  @Override
  public void remove(K key) throws ConversionException {
    inner.remove(keys.convert(key));
  }

  @Override
  public void clear() throws ConversionException {
    inner.clear();
  }

}
