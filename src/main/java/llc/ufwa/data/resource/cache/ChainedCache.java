package llc.ufwa.data.resource.cache;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.data.exception.ConversionException;

/**
 * Several caches asked in order: a read takes the first hit, and with promote the value found is
 * also put into the caches before the one that had it. Writes and removals go to all of them.
 */
public class ChainedCache<K, V> implements MutableCache<K, V> {

  private final List<MutableCache<K, V>> caches;
  private final boolean promote;

  public ChainedCache(List<MutableCache<K, V>> caches, boolean promote) {
    this.caches = new ArrayList<>(caches);
    this.promote = promote;
  }

  @Override
  public boolean containsKey(K key) throws ConversionException {
    for (MutableCache<K, V> cache : caches) {
      if (cache.containsKey(key)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public V get(K key) throws ConversionException {
    for (int i = 0; i < caches.size(); i++) {
      final V value = caches.get(i).get(key);
      if (value != null) {
        for (int j = 0; promote && j < i; j++) {
          caches.get(j).put(key, value);
        }
        return value;
      }
    }
    return null;
  }

  @Override
  public void put(K key, V value) throws ConversionException {
    for (MutableCache<K, V> cache : caches) {
      cache.put(key, value);
    }
  }

  @Override
  public void remove(K key) throws ConversionException {
    for (MutableCache<K, V> cache : caches) {
      cache.remove(key);
    }
  }

  @Override
  public void clear() throws ConversionException {
    for (MutableCache<K, V> cache : caches) {
      cache.clear();
    }
  }

}
