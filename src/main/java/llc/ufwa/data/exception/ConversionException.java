package llc.ufwa.data.exception;

/**
 * A value could not be loaded, stored or converted.
 */
public class ConversionException extends Exception {

  private static final long serialVersionUID = 1L;

  public ConversionException(String message) {
    super(message);
  }

  public ConversionException(String message, Throwable cause) {
    super(message, cause);
  }

}
