package llc.ufwa.data.resource;

import android.graphics.Bitmap;

/**
 * Measures cache entries in bytes: byte arrays by length, bitmaps by their pixel memory, strings
 * by their chars; anything else counts as 1.
 */
public class SizeCalculator {

  public int sizeOf(Object value) {
    if (value instanceof byte[]) {
      return ((byte[]) value).length;
    }
    if (value instanceof Bitmap) {
      return ((Bitmap) value).getByteCount();
    }
    if (value instanceof String) {
      return ((String) value).length() * 2;
    }
    return 1;
  }

}
