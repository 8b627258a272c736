package llc.ufwa.concurrency;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A request group with its own few worker threads, which end when the group has been idle for a
 * while, so a screen that is gone holds no threads.
 */
public class ImageLoadExecutor implements ExecutorProvider {

  private static final int THREADS = 4;

  private final ThreadPoolExecutor executor;

  public ImageLoadExecutor() {
    executor = new ThreadPoolExecutor(THREADS, THREADS, 10, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {

          @Override
          public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "request-group");
            thread.setDaemon(true);
            return thread;
          }
        });
    executor.allowCoreThreadTimeOut(true);
  }

  @Override
  public Executor getExecutor() {
    return executor;
  }

}
