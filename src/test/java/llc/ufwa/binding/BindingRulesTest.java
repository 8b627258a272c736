package llc.ufwa.binding;

import static org.junit.Assert.assertEquals;

import com.elsanor.activities.Exitable;
import com.elsanor.activities.ProviderTaskRunner;
import com.elsanor.activities.ResultCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The rules a screen's tasks rest on: a task's call on its view waits until a view is connected, and
 * a view removed on pause is not called.
 */
public class BindingRulesTest {

  private final Executor inline = new Executor() {
    @Override
    public void execute(Runnable command) {
      command.run();
    }
  };
  private final ProviderTaskRunner<Exitable> runner = new ProviderTaskRunner<Exitable>(inline, Exitable.class);
  private final AtomicInteger exits = new AtomicInteger();
  private final Exitable view = new Exitable() {
    @Override
    public void exit() {
      exits.incrementAndGet();
    }
  };
  private final ResultCallback<Exitable> exitTask = new ResultCallback<Exitable>() {
    @Override
    public void onResult(Exitable controller) {
      controller.exit();
    }
  };

  @Test
  public void taskResultIsHeldUntilAViewConnects() {
    runner.runTask(exitTask);
    assertEquals(0, exits.get());

    runner.add(view);
    runner.update(view);
    assertEquals(1, exits.get());
  }

  @Test
  public void viewRemovedOnPauseGetsNoCall() {
    runner.add(view);
    runner.update(view);
    runner.remove(view);

    runner.runTask(exitTask);
    assertEquals(0, exits.get());
  }

}
