package llc.ufwa.concurrency;

import java.util.concurrent.Executor;

/**
 * Calls its callback once signals have stopped for the given time: a burst of signals gives one
 * call. The wait runs on the executor and the callback on the binding's executor.
 */
public class Debouncer {

  private final Callback<Object, Object> callback;
  private final Executor waitExecutor;
  private final BindingExecutor callbackExecutor;
  private final long quiet;

  private boolean waiting;
  private long lastSignal;

  public Debouncer(Callback<Object, Object> callback, Executor waitExecutor,
      BindingExecutor callbackExecutor, int quiet) {
    this.callback = callback;
    this.waitExecutor = waitExecutor;
    this.callbackExecutor = callbackExecutor;
    this.quiet = quiet;
  }

  public void signal() {
    synchronized (this) {
      lastSignal = System.currentTimeMillis();
      if (waiting) {
        return;
      }
      waiting = true;
    }
    waitExecutor.execute(new Runnable() {

      @Override
      public void run() {
        while (true) {
          long wait;
          synchronized (Debouncer.this) {
            wait = lastSignal + quiet - System.currentTimeMillis();
            if (wait <= 0) {
              waiting = false;
              break;
            }
          }
          try {
            Thread.sleep(wait);
          }
          catch (InterruptedException e) {
            // Cut short: the call is made now.
            Thread.currentThread().interrupt();
            synchronized (Debouncer.this) {
              waiting = false;
            }
            break;
          }
        }
        callbackExecutor.execute(new Runnable() {

          @Override
          public void run() {
            callback.call(null);
          }
        });
      }
    });
  }

}
