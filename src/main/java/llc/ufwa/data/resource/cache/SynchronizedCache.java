/*
 * Guards a delegate cache so that only one operation on it runs at a time, with each method
 * holding this wrapper's monitor while it forwards the call.
 */
package llc.ufwa.data.resource.cache;

import llc.ufwa.data.exception.ConversionException;

public class SynchronizedCache<Key, Value> implements MutableCache<Key, Value> {

	private final MutableCache<Key, Value> delegate;
	
	public SynchronizedCache(MutableCache<Key, Value> delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * The lock covers each call alone, so a containsKey followed by a get can still see another
	 * thread's change in between, and code that reaches the delegate directly bypasses the lock.
	 */
	@Override public synchronized boolean containsKey(Key key) throws ConversionException {
		return this.delegate.containsKey(key);
	}

	@Override public synchronized Value get(Key key) throws ConversionException {
		return this.delegate.get(key);
	}

	@Override public synchronized void clear() throws ConversionException {
		this.delegate.clear();
	}

	@Override public synchronized void remove(Key key) throws ConversionException {
		this.delegate.remove(key);
	}

	@Override public synchronized void put(Key key, Value value) throws ConversionException {
		this.delegate.put(key, value);
	}

}
