package llc.ufwa.data.resource.loader;

/**
 * A pending asynchronous load; cancelling it keeps its callback from being called.
 */
public interface LoadHandle {

  void cancel();

}
