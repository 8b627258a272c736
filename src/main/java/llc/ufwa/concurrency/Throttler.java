package llc.ufwa.concurrency;

import java.util.concurrent.Executor;

/**
 * Calls its callback on the executor at most once per interval however often it is signalled; a
 * signal that arrives too soon is answered by one call at the end of the interval.
 */
public class Throttler {

  private final Callback<Object, Object> callback;
  private final Executor executor;
  private final long interval;

  private boolean pending;
  private long lastCall;

  public Throttler(Callback<Object, Object> callback, Executor executor, long interval) {
    this.callback = callback;
    this.executor = executor;
    this.interval = interval;
  }

  public void signal() {
    synchronized (this) {
      if (pending) {
        return;
      }
      pending = true;
    }
    executor.execute(new Runnable() {

      @Override
      public void run() {
        long wait;
        synchronized (Throttler.this) {
          wait = lastCall + interval - System.currentTimeMillis();
        }
        if (wait > 0) {
          try {
            Thread.sleep(wait);
          }
          catch (InterruptedException e) {
            Thread.currentThread().interrupt();
          }
        }
        synchronized (Throttler.this) {
          // Signals from here on schedule the next call.
          pending = false;
          lastCall = System.currentTimeMillis();
        }
        callback.call(null);
      }
    });
  }

}
