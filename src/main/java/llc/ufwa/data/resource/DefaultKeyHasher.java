/*
 * A key codec that turns any key, through String.valueOf, into the lowercase hex SHA-256 of its
 * UTF-8 bytes; only convert works, and restore always throws.
 */
package llc.ufwa.data.resource;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import llc.ufwa.data.exception.ConversionException;

/**
 * Hashes a key (its string form) to 64 hex digits of SHA-256, safe as a file name. One way only.
 */
public class DefaultKeyHasher<K> implements KeyCodec<K> {

  @Override
  public String convert(K key) throws ConversionException {
    try {
      final byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(key).getBytes(StandardCharsets.UTF_8));
      final StringBuilder hex = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        // Each byte gives two hex digits, high half first; masking with 0xF drops the sign bits of
        // negative bytes, so all 32 bytes give exactly 64 characters.
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new ConversionException("no SHA-256", e);
    }
  }

  @Override
  public K restore(String hash) throws ConversionException {
    throw new ConversionException("a hashed key cannot be restored");
  }

}
