package llc.ufwa.concurrency;

import android.app.Activity;

import java.util.concurrent.Executor;

/**
 * Runs work on the UI thread of an activity, and drops it once the activity is finishing.
 */
public class ActivityScope implements Executor {

  private final Activity activity;

  public ActivityScope(Activity activity) {
    this.activity = activity;
  }

  @Override
  public void execute(final Runnable command) {
    activity.runOnUiThread(new Runnable() {

      @Override
      public void run() {
        // Checked when the work runs, since the activity may finish while it waits.
        if (!activity.isFinishing()) {
          command.run();
        }
      }
    });
  }

}
