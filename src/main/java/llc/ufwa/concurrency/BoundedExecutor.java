package llc.ufwa.concurrency;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs at most limit tasks at once on the worker; the rest wait in order. When a task ends, the
 * feeder executor hands the next waiting one to the worker.
 */
public class BoundedExecutor implements Executor {

  private final Executor worker;
  private final Executor feeder;
  private final int limit;
  private final Queue<Runnable> waiting = new ArrayDeque<>();
  private int running;

  public BoundedExecutor(Executor worker, Executor feeder, int limit) {
    this.worker = worker;
    this.feeder = feeder;
    this.limit = limit;
  }

  @Override
  public void execute(Runnable task) {
    synchronized (this) {
      if (running >= limit) {
        waiting.add(task);
        return;
      }
      running++;
    }
    worker.execute(bounded(task));
  }

  private Runnable bounded(final Runnable task) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          task.run();
        } finally {
          final Runnable next;
          synchronized (BoundedExecutor.this) {
            next = waiting.poll();
            if (next == null) {
              running--;
            }
          }
          if (next != null) {
            feeder.execute(new Runnable() {
              @Override
              public void run() {
                worker.execute(bounded(next));
              }
            });
          }
        }
      }
    };
  }

}
