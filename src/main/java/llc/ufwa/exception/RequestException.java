package llc.ufwa.exception;

/**
 * An HTTP request was answered with an error status.
 */
public class RequestException extends Exception {

  private static final long serialVersionUID = 1L;

  public RequestException(int status, String message) {
    super(status + " " + message);
  }

}
