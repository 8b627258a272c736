package llc.ufwa.image;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorProvider;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.loader.AsyncResourceLoader;
import llc.ufwa.data.resource.loader.DeferredLoadHandle;
import llc.ufwa.data.resource.loader.LoadHandle;
import llc.ufwa.data.resource.result.ResourceResult;

/**
 * Starts a load on a request group's executor and hands its result to the callback on the
 * callback executor (a screen's scope or the main thread), unless the returned handle was
 * cancelled first.
 */
public final class AsyncImageLoader {

  private AsyncImageLoader() {
  }

  public static <K, V> LoadHandle load(final Executor callbackExecutor, final AsyncResourceLoader<K, V> loader,
      ExecutorProvider group, final Callback<?, ResourceResult<V>> callback, final K request) throws ConversionException {
    final DeferredLoadHandle handle = new DeferredLoadHandle();
    final Callback<Object, ResourceResult<V>> deliver = new Callback<Object, ResourceResult<V>>() {
      @Override
      public Object call(final ResourceResult<V> result) {
        callbackExecutor.execute(new Runnable() {
          @Override
          public void run() {
            if (!handle.isCancelled()) {
              callback.call(result);
            }
          }
        });
        return null;
      }
    };
    group.getExecutor().execute(new Runnable() {
      @Override
      public void run() {
        if (handle.isCancelled()) {
          return;
        }
        try {
          handle.loading(loader.loadAsync(deliver, request));
        } catch (ConversionException e) {
          deliver.call(new ResourceResult<V>(null));
        }
      }
    });
    return handle;
  }

}
