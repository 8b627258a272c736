package llc.ufwa.data.resource.provider;

import llc.ufwa.data.exception.ConversionException;

/**
 * Provides a value each time it is asked.
 */
public interface ResourceProvider<T> {

  T provide() throws ConversionException;

}
