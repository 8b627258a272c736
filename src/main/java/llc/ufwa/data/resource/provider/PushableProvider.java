package llc.ufwa.data.resource.provider;

import llc.ufwa.data.exception.ConversionException;

/**
 * A provider whose value is pushed into it.
 */
public interface PushableProvider<T> extends ResourceProvider<T> {

  void push(T value) throws ConversionException;

}
