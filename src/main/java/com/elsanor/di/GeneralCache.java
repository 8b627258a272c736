/*
 * Persists Serializable values under String keys in a private disk folder, with an in-memory byte
 * layer beside it. The constructor builds the stack once: a disk byte cache and a synchronized
 * memory cache are chained, EncodedKeyCache sits over the chain, and LayeredStore with
 * DefaultKeyHasher sits over that as store. Every public method forwards to store. The untyped
 * MutableCache methods cast their arguments and delegate to the typed ones.
 */
package com.elsanor.di;

import android.content.Context;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.resource.DefaultKeyHasher;
import llc.ufwa.data.resource.SizeCalculator;
import llc.ufwa.data.resource.cache.CacheFactory;
import llc.ufwa.data.resource.cache.ChainedCache;
import llc.ufwa.data.resource.cache.MemoryCache;
import llc.ufwa.data.resource.cache.EncodedKeyCache;
import llc.ufwa.data.resource.cache.LayeredStore;
import llc.ufwa.data.resource.cache.MutableCache;
import llc.ufwa.data.resource.cache.SynchronizedCache;

public class GeneralCache implements MutableCache {

	private final MutableCache<String, Serializable> store;

	@Override
	public boolean containsKey(Object key) throws ConversionException {
		// The String cast selects the typed overload; without it the call would resolve to this
		// same method and recurse. A key that is not a String throws ClassCastException.
		return containsKey((String)key);
	}

	@Override
	public Object get(Object key) throws ConversionException {
		return read((String)key);
	}

	@Override
	public void put(Object key, Object item) throws ConversionException {
		// Items must be Serializable, otherwise the cast throws before anything is stored.
		put((String)key, (Serializable)item);
	}

	@Override
	public void remove(Object key) throws ConversionException {
		remove((String)key);
	}

	public GeneralCache(Context applicationContext, Executor fetchThreads) {
		File ourFolder = new File(applicationContext.getDir("cache", Context.MODE_PRIVATE), "general-cache");
		MutableCache<String, byte[]> rawCache = CacheFactory.createByteCache(ourFolder);

		// The limit of 1000000 is measured by SizeCalculator, and SynchronizedCache lets several
		// threads share the memory layer.
		SynchronizedCache<String,byte[]> bytes = new SynchronizedCache<>(new MemoryCache<>(new SizeCalculator(), 1000000));

		List<MutableCache<String,byte[]>> storesChain = new ArrayList<>();
		// The disk cache goes first in the chain and the memory cache second.
		storesChain.add(rawCache);
		storesChain.add(bytes);
		MutableCache<String, byte[]> decodedCache = new ChainedCache<>(storesChain, true);

		EncodedKeyCache<byte[]> encodedKeyCache = new EncodedKeyCache<>(decodedCache);
		store = new LayeredStore<>(encodedKeyCache, new DefaultKeyHasher<>());
	}

	@Override
	public void clear() throws ConversionException {
		store.clear();
	}

	public void remove(String key) throws ConversionException {
		store.remove(key);
	}

	public void put(String key, Serializable item) throws ConversionException {
		store.put(key, item);
	}

	public boolean containsKey(String key) throws ConversionException {
		return store.containsKey(key);
	}

	public Serializable read(String key) throws ConversionException {
		return store.get(key);
	}
}
