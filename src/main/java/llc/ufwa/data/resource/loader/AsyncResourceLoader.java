package llc.ufwa.data.resource.loader;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;

/**
 * A loader that can also load in the background and hand the result to a callback.
 */
public interface AsyncResourceLoader<K, V> extends ResourceLoader<K, V> {

  LoadHandle loadAsync(Callback<Object, ResourceResult<V>> callback, K key) throws ConversionException;

}
