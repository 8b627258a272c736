package llc.ufwa.binding;

import java.util.concurrent.Executor;

import llc.ufwa.concurrency.BindingExecutor;
import llc.ufwa.display.Display2;
import llc.ufwa.display.DisplayBroadcaster;

/**
 * Hands displays of its display type to the subclass. Calls on {@link #getDisplay()} are passed
 * on to every display that is currently registered.
 *
 * @param <T>
 *          The type of displays this binding handles
 */
public abstract class Binding<T extends Display2> {

  final Class<T> displayType;
  
  private final Executor executor;
  private final DisplayBroadcaster<T> registry;
                        
  public Binding(Class<T> displayType, BindingExecutor executor) {
    this.executor = executor;
    this.displayType = displayType;

    // The proxy is made with the subclass's class loader and implements only displayType.
    this.registry = new DisplayBroadcaster<T>(displayType, getClass().getClassLoader());
  }

  protected final void add(Display2 unscoped) {
    // Displays of other types are ignored, so the same display set can be offered to every
    // binding.
    if (displayType.isInstance(unscoped)) {
      final T display = (T) unscoped;
      // Registered at once; onAdded runs later on the executor.
      registry.register(display);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          onAdded(display);
        }
      });
    }
  }

  /**
   * Registers the display and lets the subclass update it on the executor.
   */
  protected final void update(Display2 unscoped) {
    if (displayType.isInstance(unscoped)) {
      final T display = (T) unscoped;
      executor.execute(new Runnable() {
        @Override
        public void run() {
          // Registering again brings back a display that an earlier remove unregistered: on the
          // executor, so an unregister still queued from that remove cannot follow it.
          registry.register(display);
          onUpdated(display);
        }
      });
    }
  }

  protected final void remove(Display2 unscoped) {
    if (displayType.isInstance(unscoped)) {
      final T display = (T) unscoped;
      // onRemoving runs on the calling thread while the display is still registered; unregistering
      // waits on the executor behind tasks already queued.
      onRemoving(display);
      executor.execute(new Runnable() {
        @Override
        public void run() {
          registry.unregister(display);
        }
      });
    }
  }

  /**
   * @return a proxy that passes every call on to all registered displays
   */
  public T getDisplay() {
    return registry.getProxy();
  }

  /**
   * @return whether any display is registered
   */
  public boolean hasDisplay() {
    return registry.hasDisplays();
  }

  protected abstract void onRemoving(T unscoped);

  protected abstract void onAdded(T unscoped);

  protected abstract void onUpdated(T unscoped);

}
