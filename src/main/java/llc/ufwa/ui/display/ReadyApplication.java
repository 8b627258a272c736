package llc.ufwa.ui.display;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

import llc.ufwa.concurrency.CallbackTask;

/**
 * An application that becomes ready once its services exist. Tasks submitted before then are held
 * and run, in order, when the subclass calls markReady.
 */
public abstract class ReadyApplication extends Application {

  private final List<CallbackTask<?>> waiting = new ArrayList<CallbackTask<?>>();
  private boolean ready;

  public synchronized boolean isReady() {
    return ready;
  }

  /**
   * Runs the task at once if the application is ready, else once it becomes ready.
   */
  public void submit(CallbackTask<?> task) {
    synchronized (this) {
      if (!ready) {
        waiting.add(task);
        return;
      }
    }
    task.run();
  }

  public void markReady() {
    final List<CallbackTask<?>> held;
    synchronized (this) {
      ready = true;
      held = new ArrayList<CallbackTask<?>>(waiting);
      waiting.clear();
    }
    for (CallbackTask<?> task : held) {
      task.run();
    }
  }

}
