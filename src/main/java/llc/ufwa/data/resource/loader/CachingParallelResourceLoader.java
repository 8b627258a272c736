/*
 * Holds a main and a secondary synchronized cache in front of a ParallelResourceLoader built over
 * an inner loader. The synchronous get reads the main cache, then the secondary one, then the
 * source, and puts a loaded value only in the main cache. loadAsync returns a DeferredLoadHandle
 * at once and checks the caches on the lookup executor. On a miss it attaches the parallel
 * loader's handle to that deferred handle. When the load completes, the value's entry is removed
 * from the secondary cache before the caller's callback runs.
 */
package llc.ufwa.data.resource.loader;

import java.util.concurrent.ExecutorService;

import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.cache.SynchronizedCache;
import llc.ufwa.data.resource.result.ResourceResult;

/**
 * A ParallelResourceLoader with a cache in front. Lookups run on the lookup executor, hits go
 * straight to the callback executor, misses are loaded in parallel and put in the cache. The
 * secondary cache holds a loaded value only until its callbacks have had it, so a value the cache
 * has already evicted still reaches them.
 */
public class CachingParallelResourceLoader<K, V> implements AsyncResourceLoader<K, V> {

  private final ResourceLoader<K, V> source;
  private final ExecutorService lookupExecutor;
  private final ExecutorService callbackExecutor;
  private final SynchronizedCache<K, V> cache;
  private final SynchronizedCache<K, V> secondaryCache;
  private final ParallelResourceLoader<K, V> loader;

  public CachingParallelResourceLoader(ResourceLoader<K, V> source, BoundedExecutor processExecutor,
      ExecutorService lookupExecutor, ExecutorService callbackExecutor, int parallelism, String name,
      SynchronizedCache<K, V> cache, SynchronizedCache<K, V> secondaryCache) {
    this.source = source;
    this.lookupExecutor = lookupExecutor;
    this.callbackExecutor = callbackExecutor;
    this.cache = cache;
    this.secondaryCache = secondaryCache;
    // The inner loader goes back through this class's get. A key cached between the lookup and the
    // parallel load is therefore taken from the cache rather than loaded again. Every non-null
    // value it returns is also parked in the secondary cache until delivery.
    this.loader = new ParallelResourceLoader<>(new ResourceLoader<K, V>() {
      @Override
      public boolean exists(K key) throws ConversionException {
        return CachingParallelResourceLoader.this.exists(key);
      }

      @Override
      public V get(K key) throws ConversionException {
        final V value = CachingParallelResourceLoader.this.get(key);
        if (value != null) {
          CachingParallelResourceLoader.this.secondaryCache.put(key, value);
        }
        return value;
      }
    }, processExecutor, callbackExecutor, parallelism, name);
  }

  public SynchronizedCache<K, V> getCache() {
    return cache;
  }

  public SynchronizedCache<K, V> getSecondaryCache() {
    return secondaryCache;
  }

  private V cached(K key) throws ConversionException {
    final V value = cache.get(key);
    return value != null ? value : secondaryCache.get(key);
  }

  @Override
  public boolean exists(K key) throws ConversionException {
    return cache.containsKey(key) || secondaryCache.containsKey(key) || source.exists(key);
  }

  @Override
  public V get(K key) throws ConversionException {
    final V cachedValue = cached(key);
    if (cachedValue != null) {
      return cachedValue;
    }
    final V value = source.get(key);
    if (value != null) {
      cache.put(key, value);
    }
    return value;
  }

  @Override
  public LoadHandle loadAsync(final Callback<Object, ResourceResult<V>> callback, final K key) {
    final DeferredLoadHandle lookup = new DeferredLoadHandle();
    lookupExecutor.execute(new Runnable() {
      @Override
      public void run() {
        V value = null;
        try {
          value = cached(key);
        } catch (ConversionException e) {
          value = null;
        }
        if (value == null) {
          lookup.loading(loader.loadAsync(new Callback<Object, ResourceResult<V>>() {
            @Override
            public Object call(ResourceResult<V> result) {
              try {
                // The entry is removed whether the result holds a value or not. A null result put
                // nothing there.
                secondaryCache.remove(key);
              } catch (ConversionException e) {
                // the value was delivered; an entry left behind is only memory
              }
              // Once the deferred handle is cancelled, the caller's callback is skipped, but the
              // secondary entry is still removed.
              return lookup.isCancelled() ? null : callback.call(result);
            }
          }, key));
          return;
        }
        // A hit is handed to the callback executor rather than called on the lookup thread, so
        // hits and loaded results reach callers on the same executor.
        final ResourceResult<V> hit = new ResourceResult<>(value);
        callbackExecutor.execute(new Runnable() {
          @Override
          public void run() {
            if (!lookup.isCancelled()) {
              callback.call(hit);
            }
          }
        });
      }
    });
    return lookup;
  }

}
