package llc.ufwa.data.resource.loader;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.MutableCache;

/**
 * A loader with a disk cache and a memory cache in front: the disk is asked first, and the memory
 * cache keeps what the disk could not. A value put on disk is read back from it, since storing
 * may use it up (a stream).
 */
public class CachedLoader<K, V> implements ResourceLoader<K, V> {

  private final ResourceLoader<K, V> source;
  private final MutableCache<K, V> disk;
  private final MutableCache<K, V> memory;

  public CachedLoader(ResourceLoader<K, V> source, MutableCache<K, V> disk, MutableCache<K, V> memory) {
    this.source = source;
    this.disk = disk;
    this.memory = memory;
  }

  @Override
  public boolean exists(K key) throws ConversionException {
    return disk.containsKey(key) || memory.containsKey(key) || source.exists(key);
  }

  @Override
  public V get(K key) throws ConversionException {
    final V stored = disk.get(key);
    if (stored != null) {
      return stored;
    }
    final V remembered = memory.get(key);
    if (remembered != null) {
      return remembered;
    }
    final V loaded = source.get(key);
    if (loaded == null) {
      return null;
    }
    disk.put(key, loaded);
    final V written = disk.get(key);
    if (written != null) {
      return written;
    }
    memory.put(key, loaded);
    return loaded;
  }

}
