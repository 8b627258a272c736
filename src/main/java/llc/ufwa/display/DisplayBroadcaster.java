/*
 * Sends each call made on one proxy of the display interface to every registered display, holding
 * the lock of the display set while it does so. Register and unregister take the same lock, so
 * they wait for a broadcast in progress to finish.
 */
package llc.ufwa.display;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

import llc.ufwa.collect.IdentitySet;

public class DisplayBroadcaster<Display  extends Display2 > {

  private final Set<Display> displays = new IdentitySet<Display>();

  // Passes every call on to all registered displays
  private final Display      proxy;

  public DisplayBroadcaster(Class<Display> type, ClassLoader loader) {
    if (type == null) { throw new NullPointerException("<AllDisplays><1>, Class cannot be null"); }   
    
    InvocationHandler h = new InvocationHandler() { 
      @Override 
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable { 
        synchronized(displays) {
          for(Display display:displays) {
            // An exception from a display reaches the caller wrapped by reflection and skips the
            // remaining displays.
            method.invoke(display, args);
          }
        }
        // The results of the displays are discarded.
        return null;
      } 
    }; 
    proxy = (Display) Proxy.newProxyInstance(loader, new Class<?>[] {type}, h);
  }

  public void register(Display display) {
    synchronized (displays) {
      displays.add(display);
    }
  }

  public void unregister(Display display) {
    synchronized (displays) {
      displays.remove(display);
    }
  }

  public Display getProxy() {
    return proxy;
  }

  public boolean hasDisplays() {
    synchronized(displays) {
      return displays.size() != 0;
    }
  }

}
