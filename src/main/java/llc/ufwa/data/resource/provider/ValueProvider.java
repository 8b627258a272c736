package llc.ufwa.data.resource.provider;

/**
 * Provides the last value pushed into it, null before the first push.
 */
public class ValueProvider<T> implements PushableProvider<T> {

  private volatile T value;

  @Override
  public void push(T value) {
    this.value = value;
  }

  @Override
  public T provide() {
    return value;
  }

}
