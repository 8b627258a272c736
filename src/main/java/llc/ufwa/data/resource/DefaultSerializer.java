/*
 * Converts any object to bytes with Java serialization and back. A value that is not Serializable
 * makes writeObject throw, and that surfaces as a ConversionException.
 */
package llc.ufwa.data.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import llc.ufwa.data.exception.ConversionException;

/**
 * Java serialization of a value to bytes and back.
 */
public class DefaultSerializer implements Codec<Object, byte[]> {

  @Override
  public byte[] convert(Object value) throws ConversionException {
    try {
      final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      final ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      // Closing flushes the object stream's buffer, so the bytes read out next are complete.
      out.close();
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new ConversionException("could not serialize " + value, e);
    }
  }

  @Override
  public Object restore(byte[] value) throws ConversionException {
    try {
      final ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(value));
      try {
        return in.readObject();
      } finally {
        in.close();
      }
    } catch (IOException | ClassNotFoundException e) {
      throw new ConversionException("could not deserialize", e);
    }
  }

}
