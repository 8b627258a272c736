/*
 * Unpacks four big-endian bytes into an int (convert) and packs an int back into four (restore);
 * FileHashStore keeps its counters this way.
 */
package llc.ufwa.data.resource;

import llc.ufwa.data.exception.ConversionException;

/**
 * An int as 4 big-endian bytes.
 */
public class IntByteCodec implements Codec<byte[], Integer> {

  @Override
  public Integer convert(byte[] bytes) throws ConversionException {
    if (bytes == null || bytes.length != 4) {
      throw new ConversionException("an int needs 4 bytes");
    }
    // Masking with 0xFF stops sign extension: bytes 0, 0, 1, 0xFF give 256 + 255 = 511.
    return ((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
  }

  @Override
  public byte[] restore(Integer value) {
    final int v = value;
    return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
  }

}
