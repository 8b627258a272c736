package llc.ufwa.exception;

/**
 * An HTTP request was refused for want of credentials (401).
 */
public class UnauthorizedException extends RequestException {

  private static final long serialVersionUID = 1L;

  public UnauthorizedException(String message) {
    super(401, message);
  }

}
