package llc.ufwa.data.exception;

/**
 * A store could not read or write its backing storage.
 */
public class StorageException extends Exception {

  private static final long serialVersionUID = 1L;

  public StorageException(String message) {
    super(message);
  }

  public StorageException(String message, Throwable cause) {
    super(message, cause);
  }

}
