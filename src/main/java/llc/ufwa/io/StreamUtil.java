/*
 * Copies streams through an 8192-byte buffer and collects a stream's remaining bytes into one
 * array.
 */
package llc.ufwa.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public final class StreamUtil {

  private StreamUtil() {
  }

  /**
   * Copies everything left in in to out; closes neither.
   */
  public static long copy(InputStream in, OutputStream out) throws IOException {
    final byte[] buffer = new byte[8192];
    long total = 0;
    // The update adds read to total only after that chunk is written, and the loop ends when read
    // returns -1.
    for (int read; (read = in.read(buffer)) != -1; total += read) {
      out.write(buffer, 0, read);
    }
    out.flush();
    return total;
  }

  /**
   * Holds the whole remaining content in memory and leaves the stream open.
   */
  public static byte[] readAll(InputStream in) throws IOException {
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    copy(in, bytes);
    return bytes.toByteArray();
  }

}
