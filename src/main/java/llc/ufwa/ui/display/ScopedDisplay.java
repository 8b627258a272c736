package llc.ufwa.ui.display;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import llc.ufwa.concurrency.ActivityScope;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a display so that every call on it runs later in the scope (on the activity's UI thread)
 * instead of on the caller's thread. Display methods return nothing; the proxy returns null.
 *
 * @param <T> the display interface
 */
public class ScopedDisplay<T> {

  private static final Logger logger = LoggerFactory.getLogger(ScopedDisplay.class);

  private final T proxy;

  public ScopedDisplay(final ActivityScope scope, final T display, Class<T> type) {
    this.proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        new InvocationHandler() {

          @Override
          public Object invoke(Object proxy, final Method method, final Object[] args) {
            // Object's own methods answer at once, so the proxy can sit in sets.
            if (method.getDeclaringClass() == Object.class) {
              return invokeObjectMethod(proxy, method, args);
            }
            scope.execute(new Runnable() {

              @Override
              public void run() {
                try {
                  method.invoke(display, args);
                }
                catch (IllegalAccessException e) {
                  logger.error("ERROR:", e);
                }
                catch (InvocationTargetException e) {
                  logger.error("ERROR:", e.getCause());
                }
              }
            });
            return null;
          }
        }));
  }

  private static Object invokeObjectMethod(Object proxy, Method method, Object[] args) {
    if (method.getName().equals("equals")) {
      return proxy == args[0];
    }
    if (method.getName().equals("hashCode")) {
      return System.identityHashCode(proxy);
    }
    return "ScopedDisplay@" + Integer.toHexString(System.identityHashCode(proxy));
  }

  public T get() {
    return proxy;
  }

}
