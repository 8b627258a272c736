/*
 * A value codec that runs a value through the given serializer and gzips the bytes. restore
 * reverses the steps, gunzipping into memory and handing the result back to the serializer. Both
 * directions work wholly in memory.
 */
package llc.ufwa.data.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.io.StreamUtil;

/**
 * A value codec: serializes a value, then gzips the bytes.
 */
public class CompressingStore<V> implements Codec<V, byte[]> {

  private final Codec<Object, byte[]> serializer;

  public CompressingStore(Codec<Object, byte[]> serializer) {
    this.serializer = serializer;
  }

  @Override
  public byte[] convert(V value) throws ConversionException {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final GZIPOutputStream out = new GZIPOutputStream(bytes);
      out.write(serializer.convert(value));
      // Closing finishes the gzip stream and writes its trailer; reading the bytes before this
      // would give incomplete output.
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new ConversionException("could not compress", e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public V restore(byte[] value) throws ConversionException {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(value));
      try {
        StreamUtil.copy(in, bytes);
      } finally {
        in.close();
      }
      // The cast is unchecked, so a stored value of another type only fails where the caller uses
      // it.
      return (V) serializer.restore(bytes.toByteArray());
    } catch (IOException e) {
      throw new ConversionException("could not decompress", e);
    }
  }

}
