package llc.ufwa.concurrency;

/**
 * A call that takes one value and gives a result.
 *
 * @param <R> the result
 * @param <P> the value handed in
 */
public interface Callback<R, P> {

  R call(P value);

}
