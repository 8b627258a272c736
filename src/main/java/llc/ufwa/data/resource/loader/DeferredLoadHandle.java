package llc.ufwa.data.resource.loader;

/**
 * A handle given out before the load it stands for has started: a cancel before then is passed on
 * as soon as the load's own handle arrives.
 */
public class DeferredLoadHandle implements LoadHandle {

  private volatile boolean cancelled;
  private LoadHandle load;

  public synchronized void loading(LoadHandle handle) {
    load = handle;
    if (cancelled) {
      handle.cancel();
    }
  }

  public boolean isCancelled() {
    return cancelled;
  }

  @Override
  public synchronized void cancel() {
    cancelled = true;
    if (load != null) {
      load.cancel();
    }
  }
}
