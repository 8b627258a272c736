/*
 * Checks RetryingLoader and ParallelResourceLoader against Flaky, a loader whose failures and
 * start the test controls. The retry test counts retry callbacks and checks which exception
 * escapes; the parallel test holds the source on a latch so two requests for one key overlap, then
 * checks they shared a load and that a later request loads anew.
 */
package llc.ufwa.data.resource.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import llc.ufwa.concurrency.Callback;
import llc.ufwa.concurrency.ExecutorUtils;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.result.ResourceResult;

import org.junit.After;
import org.junit.Test;

public class LoaderRulesTest {

  private final ExecutorService pool = Executors.newFixedThreadPool(4);

  @After
  public void stop() {
    pool.shutdownNow();
  }

  /** Waits for release, fails its first `failures` calls, then answers key + "!". */
  private static class Flaky extends AbstractResourceLoader<String, String> {
    final AtomicInteger calls = new AtomicInteger();
    final int failures;
    final CountDownLatch release;

    Flaky(int failures, CountDownLatch release) {
      this.failures = failures;
      this.release = release;
    }

    @Override
    public String get(String key) throws ConversionException {
      try {
        // The wait result is ignored: after 5 seconds without release the call goes on, and a
        // latch of 0 lets it through at once.
        release.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        throw new ConversionException("interrupted", e);
      }
      // Every call is counted, failed ones too: with failures 2, calls 1 and 2 throw "failure 1"
      // and "failure 2", and call 3 answers.
      if (calls.incrementAndGet() <= failures) {
        throw new ConversionException("failure " + calls.get());
      }
      return key + "!";
    }
  }

  @Test
  public void retryingLoaderTriesAgainAndTellsEachRetry() throws Exception {
    final List<String> retried = new ArrayList<>();
    final Callback<Void, String> onRetry = new Callback<Void, String>() {
      @Override
      public Void call(String key) {
        retried.add(key);
        return null;
      }
    };
    // Two failures then a success: the result is "a!" and onRetry ran once per failed attempt.
    assertEquals("a!", new RetryingLoader<>(new Flaky(2, new CountDownLatch(0)), onRetry, 3).get("a"));
    assertEquals(2, retried.size());

    final Flaky broken = new Flaky(10, new CountDownLatch(0));
    try {
      new RetryingLoader<>(broken, onRetry, 3).get("b");
      fail("the last failure must be thrown");
    } catch (ConversionException e) {
      // Four failed calls, the first plus three retries, and the exception of the fourth is the
      // one thrown.
      assertEquals("failure 4", e.getMessage());
    }
  }

  @Test
  public void parallelLoaderSharesOneLoadPerKeyAndGivesNullOnFailure() throws Exception {
    final CountDownLatch release = new CountDownLatch(1);
    final Flaky source = new Flaky(1, release);
    final ParallelResourceLoader<String, String> loader = new ParallelResourceLoader<>(source,
        ExecutorUtils.createBounded(pool, pool, 2), pool, 2, "test");
    final List<String> values = new ArrayList<>();
    final CountDownLatch firstTwo = new CountDownLatch(2);
    final CountDownLatch done = new CountDownLatch(3);
    final Callback<Object, ResourceResult<String>> collect = new Callback<Object, ResourceResult<String>>() {
      @Override
      public Object call(ResourceResult<String> result) {
        synchronized (values) {
          values.add(result.getValue());
        }
        firstTwo.countDown();
        done.countDown();
        return null;
      }
    };
    loader.loadAsync(collect, "x");
    loader.loadAsync(collect, "x");
    release.countDown();
    // Both early results must arrive before the third request, so it cannot join the failed load.
    assertEquals(true, firstTwo.await(5, TimeUnit.SECONDS));
    loader.loadAsync(collect, "x");
    assertEquals(true, done.await(5, TimeUnit.SECONDS));

    // Two source calls for three requests: the first two shared one failed call and both got null;
    // the third started a new call that answered.
    assertEquals(2, source.calls.get());
    assertNull(values.get(0));
    assertNull(values.get(1));
    assertEquals("x!", values.get(2));
  }

}
