package llc.ufwa.concurrency;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the tasks handed to it one at a time, in the order they were handed in, on the wrapped
 * executor. A binding's hooks, its calls on the display and the unregistering of displays share one
 * of these, so they keep their order.
 */
public class BindingExecutor implements Executor {

  private static final Logger logger = LoggerFactory.getLogger(BindingExecutor.class);

  private final Executor executor;
  private final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
  /**
   * Whether a drain is queued on or running on the wrapped executor
   */
  private boolean draining;

  public BindingExecutor(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void execute(Runnable task) {
    synchronized (tasks) {
      tasks.add(task);
      if (draining) {
        return;
      }
      draining = true;
    }
    executor.execute(new Runnable() {

      @Override
      public void run() {
        drain();
      }
    });
  }

  private void drain() {
    while (true) {
      final Runnable next;
      synchronized (tasks) {
        next = tasks.poll();
        if (next == null) {
          draining = false;
          return;
        }
      }
      try {
        next.run();
      }
      catch (RuntimeException e) {
        // A failing task must not stop the ones queued behind it.
        logger.error("ERROR:", e);
      }
    }
  }

}
