package llc.ufwa.concurrency;

import java.util.concurrent.Executor;

/**
 * Hands out the executor on which a group of requests (a screen's image loads, its tasks) runs.
 */
public interface ExecutorProvider {

  Executor getExecutor();

}
