package llc.ufwa.data.resource;

import llc.ufwa.data.exception.ConversionException;

/**
 * Converts values of one form to another and back.
 */
public interface Codec<A, B> {

  B convert(A value) throws ConversionException;

  A restore(B value) throws ConversionException;

}
