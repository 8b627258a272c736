package llc.ufwa.concurrency;

/**
 * A callback waiting to be run, for instance by a ReadyApplication once it is ready. The callback
 * is handed null as its value.
 *
 * @param <T> the value type of the callback
 */
public class CallbackTask<T> implements Runnable {

  private final Callback<?, T> callback;
  private final boolean inline;
  private final ExecutorProvider group;

  /**
   * @param inline whether run calls the callback on the calling thread rather than on the group's
   *          executor
   */
  public CallbackTask(Callback<?, T> callback, boolean inline, ExecutorProvider group) {
    this.callback = callback;
    this.inline = inline;
    this.group = group;
  }

  @Override
  public void run() {
    if (inline) {
      callback.call(null);
    }
    else {
      group.getExecutor().execute(new Runnable() {

        @Override
        public void run() {
          callback.call(null);
        }
      });
    }
  }

}
