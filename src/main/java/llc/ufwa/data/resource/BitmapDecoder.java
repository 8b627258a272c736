/*
 * Decodes an image stream into a Bitmap by spooling it to a temp file and reading that file twice.
 * The first pass reads only the dimensions, sampleSize turns them and the wanted width and height
 * into a power-of-two shrink factor, and the second pass decodes the pixels at that factor. The
 * temp file is deleted whether decoding succeeds or throws.
 */
package llc.ufwa.data.resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.io.StreamUtil;

/**
 * Decodes an image stream to a bitmap no smaller than the wanted size, sampled down by powers of
 * two. The stream is spooled to a temp file so it can be read twice (bounds, then pixels).
 */
public class BitmapDecoder {

  private final Context context;
  private final File tempDir;
  private final int width;
  private final int height;

  public BitmapDecoder(Context context, File tempDir, int width, int height) {
    this.context = context;
    this.tempDir = tempDir;
    this.width = width;
    this.height = height;
  }

  public Bitmap decode(InputStream stream) throws ConversionException {
    File temp = null;
    try {
      // The directory is made first because createTempFile throws an IOException when it is
      // absent.
      tempDir.mkdirs();
      temp = File.createTempFile("decode", ".img", tempDir);
      final OutputStream out = new FileOutputStream(temp);
      try {
        StreamUtil.copy(stream, out);
      } finally {
        out.close();
      }
      final BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(temp.getPath(), bounds);
      final BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight);
      options.inDensity = 0;
      return BitmapFactory.decodeFile(temp.getPath(), options);
    } catch (IOException e) {
      throw new ConversionException("could not decode image in " + context.getPackageName(), e);
    } finally {
      if (temp != null) {
        temp.delete();
      }
    }
  }

  private int sampleSize(int outWidth, int outHeight) {
    int sample = 1;
    // Doubles while one more halving still covers the wanted size on both axes: 1000x800 wanted at
    // 200x200 gives 500x400 and then 250x200, both passing, then 125 fails, so sample is 4. A
    // wanted width or height of 0 or less keeps 1, full size.
    while (width > 0 && height > 0 && outWidth / (sample * 2) >= width && outHeight / (sample * 2) >= height) {
      sample *= 2;
    }
    return sample;
  }

}
