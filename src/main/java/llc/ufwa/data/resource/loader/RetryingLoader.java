package llc.ufwa.data.resource.loader;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.exception.ConversionException;

/**
 * Tries a failed get again, up to retries more times, telling onRetry before each new try; the
 * last failure is thrown.
 */
public class RetryingLoader<K, V> implements ResourceLoader<K, V> {

  private final ResourceLoader<K, V> source;
  private final Callback<?, K> onRetry;
  private final int retries;

  public RetryingLoader(ResourceLoader<K, V> source, Callback<?, K> onRetry, int retries) {
    this.source = source;
    this.onRetry = onRetry;
    this.retries = retries;
  }

  @Override
  public boolean exists(K key) throws ConversionException {
    return source.exists(key);
  }

  @Override
  public V get(K key) throws ConversionException {
    for (int attempt = 0; ; attempt++) {
      try {
        return source.get(key);
      } catch (ConversionException e) {
        if (attempt >= retries) {
          throw e;
        }
        onRetry.call(key);
      }
    }
  }

}
