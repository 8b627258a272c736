package llc.ufwa.data.exception;

/**
 * A store points at a value that is not there.
 */
public class MissingValueException extends StorageException {

  private static final long serialVersionUID = 1L;

  public MissingValueException(String message) {
    super(message);
  }

}
