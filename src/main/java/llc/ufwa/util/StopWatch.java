/*
 * Reports elapsed wall-clock milliseconds; before start() is called, started is 0, so getTime
 * returns the current epoch time.
 */
package llc.ufwa.util;

/**
 * Measures the milliseconds since start().
 */
public class StopWatch {

  private long started;

  public void start() {
    started = System.currentTimeMillis();
  }

  public long getTime() {
    return System.currentTimeMillis() - started;
  }

}
