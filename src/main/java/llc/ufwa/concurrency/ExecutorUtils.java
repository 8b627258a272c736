package llc.ufwa.concurrency;

import java.util.concurrent.ExecutorService;

/**
 * Builders for the library's executors.
 */
public final class ExecutorUtils {

  private ExecutorUtils() {
  }

  /**
   * An executor running at most limit tasks at once on worker, handing on waiting ones through
   * caller.
   */
  public static BoundedExecutor createBounded(ExecutorService worker, ExecutorService caller, int limit) {
    return new BoundedExecutor(worker, caller, limit);
  }

}
