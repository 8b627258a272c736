package llc.ufwa.display;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Hands out an object that implements only the given interface and passes each call on to the
 * instance, so the receiver can reach nothing of the instance beyond that interface.
 *
 * @param <T> the interface
 */
public class InterfaceProxy<T> {

  private final T proxy;

  /**
   * @param synchronize whether calls hold the instance's lock, so they run one at a time
   */
  public InterfaceProxy(final T instance, Class<T> type, final boolean synchronize) {
    this.proxy = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        new InvocationHandler() {

          @Override
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
              if (synchronize) {
                synchronized (instance) {
                  return method.invoke(instance, args);
                }
              }
              return method.invoke(instance, args);
            }
            catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        }));
  }

  public T get() {
    return proxy;
  }

}
