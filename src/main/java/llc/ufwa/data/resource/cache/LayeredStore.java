package llc.ufwa.data.resource.cache;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.Codec;
import llc.ufwa.data.resource.KeyCodec;

/**
 * One codec layer over a cache. A KeyCodec layer converts the keys on the way in; any other codec
 * converts the values (convert on put, restore on get).
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LayeredStore<K, V> implements MutableCache<K, V> {

  private final MutableCache inner;
  private final Codec layer;
  private final boolean keyLayer;

  public LayeredStore(MutableCache<?, ?> inner, Codec<?, ?> layer) {
    this.inner = inner;
    this.layer = layer;
    this.keyLayer = layer instanceof KeyCodec;
  }

  private Object key(K key) throws ConversionException {
    return keyLayer ? layer.convert(key) : key;
  }

  @Override
  public boolean containsKey(K key) throws ConversionException {
    return inner.containsKey(key(key));
  }

  @Override
  public V get(K key) throws ConversionException {
    final Object stored = inner.get(key(key));
    return (V) (keyLayer || stored == null ? stored : layer.restore(stored));
  }

  @Override
  public void put(K key, V value) throws ConversionException {
    inner.put(key(key), keyLayer ? value : layer.convert(value));
  }

  @Override
  public void remove(K key) throws ConversionException {
    inner.remove(key(key));
  }

  @Override
  public void clear() throws ConversionException {
    inner.clear();
  }

}
