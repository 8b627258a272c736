/*
 * Keeps three pieces of state, all read and changed under this object's lock: a map from each key
 * to its pending requests, a FIFO queue of keys not yet started, and a count of running loads.
 * loadAsync either joins an existing entry or creates one and queues the key. startWaiting then
 * hands queued keys to the process executor while fewer than parallelism are running. Each load
 * calls the source outside the lock. It then takes the key's requests, frees its slot and starts
 * the next key under the lock, and finally posts one delivery per request.
 */
package llc.ufwa.data.resource.loader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import llc.ufwa.concurrency.BoundedExecutor;
import llc.ufwa.concurrency.Callback;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;

/**
 * Loads keys from a blocking source in the background, at most parallelism at once; the others
 * wait in order. Requests for a key already waiting or loading share its one load. A failed load
 * gives a null result. Results go to the callbacks on the callback executor.
 */
public class ParallelResourceLoader<K, V> implements AsyncResourceLoader<K, V> {

  private static final Logger logger = LoggerFactory.getLogger(ParallelResourceLoader.class);

  private final ResourceLoader<K, V> source;
  private final Executor processExecutor;
  private final Executor callbackExecutor;
  private final int parallelism;
  private final String name;
  /**
   * A key stays here from its first request until its load finishes, or until its last request
   * cancels while the key is still queued.
   */
  private final Map<K, List<Request>> requests = new HashMap<>();
  private final Queue<K> waiting = new ArrayDeque<>();
  private int running;

  public ParallelResourceLoader(ResourceLoader<K, V> source, BoundedExecutor processExecutor,
      ExecutorService callbackExecutor, int parallelism, String name) {
    this.source = source;
    this.processExecutor = processExecutor;
    this.callbackExecutor = callbackExecutor;
    this.parallelism = parallelism;
    this.name = name;
  }

  @Override
  public boolean exists(K key) throws ConversionException {
    return source.exists(key);
  }

  @Override
  public V get(K key) throws ConversionException {
    return source.get(key);
  }

  @Override
  public LoadHandle loadAsync(Callback<Object, ResourceResult<V>> callback, K key) {
    final Request request = new Request(callback, key);
    synchronized (this) {
      final List<Request> sharing = requests.get(key);
      if (sharing != null) {
        sharing.add(request);
        return request;
      }
      requests.put(key, new ArrayList<Request>());
      requests.get(key).add(request);
      waiting.add(key);
      startWaiting();
    }
    return request;
  }

  private void startWaiting() {
    // For example, with parallelism 2 and keys a, b and c requested in turn, a and b start and c
    // waits until one of them finishes.
    while (running < parallelism && !waiting.isEmpty()) {
      final K key = waiting.poll();
      running++;
      processExecutor.execute(new Runnable() {
        @Override
        public void run() {
          load(key);
        }
      });
    }
  }

  private void load(K key) {
    V value = null;
    try {
      value = source.get(key);
    } catch (ConversionException | RuntimeException e) {
      logger.error(name + " could not load " + key, e);
    }
    final List<Request> done;
    synchronized (this) {
      // The list is taken out under the lock, so a later request for this key starts a new load
      // instead of joining a finished one.
      done = requests.remove(key);
      running--;
      startWaiting();
    }
    final ResourceResult<V> result = new ResourceResult<>(value);
    for (final Request request : done) {
      callbackExecutor.execute(new Runnable() {
        @Override
        public void run() {
          request.deliver(result);
        }
      });
    }
  }

  private class Request implements LoadHandle {

    private final Callback<Object, ResourceResult<V>> callback;
    private final K key;
    private volatile boolean cancelled;

    Request(Callback<Object, ResourceResult<V>> callback, K key) {
      this.callback = callback;
      this.key = key;
    }

    void deliver(ResourceResult<V> result) {
      if (!cancelled) {
        callback.call(result);
      }
    }

    @Override
    public void cancel() {
      cancelled = true;
      synchronized (ParallelResourceLoader.this) {
        final List<Request> sharing = requests.get(key);
        // A key whose last request cancels while still queued is dropped and never loads. Once its
        // load has started, the key stays, and the cancelled flag keeps deliver from calling back.
        if (sharing != null && sharing.remove(this) && sharing.isEmpty() && waiting.remove(key)) {
          requests.remove(key);
        }
      }
    }
  }

}
