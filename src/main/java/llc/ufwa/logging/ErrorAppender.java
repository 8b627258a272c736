package llc.ufwa.logging;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Log4j appender that writes events of level ERROR and above to the Android log under a tag.
 */
public class ErrorAppender extends AppenderSkeleton {

  private final String tag;

  public ErrorAppender(String tag) {
    this.tag = tag;
  }

  @Override
  protected void append(LoggingEvent event) {
    if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
      ThrowableInformation thrown = event.getThrowableInformation();
      Log.e(tag, event.getRenderedMessage(), thrown == null ? null : thrown.getThrowable());
    }
  }

  @Override
  public boolean requiresLayout() {
    return false;
  }

  @Override
  public void close() {
    closed = true;
  }

}
