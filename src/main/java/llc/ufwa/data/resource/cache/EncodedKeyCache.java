/*
 * Wraps another string-keyed mutable cache so that each key is URL-encoded as UTF-8 before it
 * reaches the delegate, while values pass through unchanged and clear goes straight to the
 * delegate.
 */
package llc.ufwa.data.resource.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import llc.ufwa.data.exception.ConversionException;

/**
 * URL-encodes keys before handing them to the delegate cache.
 */
public class EncodedKeyCache<Value> implements MutableCache<String, Value>
{
	private final String encoding = "UTF-8";
	private final MutableCache<String, Value> delegate;

	public EncodedKeyCache(MutableCache<String, Value> delegate)
	{
		this.delegate = delegate;
	}
	
	private String encodeKey(String key) throws ConversionException
	{
		// A null key skips encoding and is handed to the delegate as null, so the delegate decides
		// what a null key means.
		if(key == null)
		{
			return null;
		}
		
		try
		{
			// For example "a b/c" is stored as "a+b%2Fc"; because the delegate holds only encoded
			// forms, keys must be written and read through this wrapper to match.
			return URLEncoder.encode(key, encoding);
		}
		catch(UnsupportedEncodingException e)
		{
			// UTF-8 is a charset every Java platform must support, so this checked exception is
			// not expected; it is rethrown as the cache's own exception type.
			throw new ConversionException("<KeyEncodingCache><1>, "+e);
		}
	}
	
	public boolean containsKey(String key) throws ConversionException
	{
		return delegate.containsKey(encodeKey(key));
	}
	
	public Value get(String key) throws ConversionException
	{
		return delegate.get(encodeKey(key));
	}

	public void clear() throws ConversionException
	{
		delegate.clear();
	}

	public void remove(String key) throws ConversionException
	{
		delegate.remove(encodeKey(key));
	}

	public void put(String key, Value value) throws ConversionException
	{
		delegate.put(encodeKey(key), value);
	}
}
