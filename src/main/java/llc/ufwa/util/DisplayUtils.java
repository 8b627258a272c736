/*
 * Converts dp to whole pixels, rounded, using the display metrics of the given resources.
 */
package llc.ufwa.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Screen unit conversions.
 */
public final class DisplayUtils {

  private DisplayUtils() {
  }

  public static int dpToPx(Resources resources, int dp) {
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
  }

}
