package llc.ufwa.display;

/**
 * The view portion of MVC.
 */
public interface Display2 {

}
