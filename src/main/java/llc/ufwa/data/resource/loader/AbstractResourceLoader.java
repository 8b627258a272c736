package llc.ufwa.data.resource.loader;

import java.io.Closeable;
import java.io.IOException;

import llc.ufwa.data.exception.ConversionException;

/**
 * A loader that only has to say how to get a value; a key exists when it loads to a value.
 */
public abstract class AbstractResourceLoader<K, V> implements ResourceLoader<K, V> {

  @Override
  public boolean exists(K key) throws ConversionException {
    final V value = get(key);
    if (value instanceof Closeable) {
      try {
        ((Closeable) value).close();
      } catch (IOException e) {
        throw new ConversionException("could not close " + key, e);
      }
    }
    return value != null;
  }

}
