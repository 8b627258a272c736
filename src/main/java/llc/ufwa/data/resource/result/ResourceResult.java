package llc.ufwa.data.resource.result;

/**
 * The outcome of an asynchronous load: the value, or null when there was none or the load failed.
 */
public final class ResourceResult<T> {

  private final T value;

  public ResourceResult(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }

}
