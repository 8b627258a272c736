package llc.ufwa.data.resource.cache;

import java.io.File;
import java.io.InputStream;

import llc.ufwa.data.resource.CompressingStore;
import llc.ufwa.data.resource.DefaultKeyHasher;
import llc.ufwa.data.resource.DefaultSerializer;

/**
 * Cookie cutter factory for constructing various kinds of caches
 */
public class CacheFactory {

    /**
     * Create a cache implementation for an incoming storage directory
     *
     * Values are encoded by a layered store and keys by a key layer on top of it
     */
    public static final <Value> MutableCache<String, Value> createStringCache(final File storage) {
        // Blobs go under storage/data, and storage/temp is the second directory given to
        // BlobFileStore.
        final File valueStore = new File(storage, "data");
        final File tempStore = new File(storage, "temp");

        final BlobFileStore rawStore = new BlobFileStore(valueStore, tempStore);
        final CompressingStore codec = new CompressingStore<>(new DefaultSerializer());

        final LayeredStore valStore = new LayeredStore<>(rawStore, codec);
        // The key layer wraps the value layer, so keys pass through DefaultKeyHasher before
        // reaching the compressing value store.
        final LayeredStore keyedStore = new LayeredStore<>(valStore, new DefaultKeyHasher<>());

        // One SynchronizedCache wraps the whole stack, so each call runs through every layer under
        // that one wrapper.
        return new SynchronizedCache<>(keyedStore);
    }

    /**
     * create a cache for byte arrays
     *
     * values are encoded by a layered store over the raw store
     */
    public static final MutableCache<String, byte[]> createByteCache(final File storage) {
        final File valueStore = new File(storage, "data");
        final File tempStore = new File(storage, "temp");

        final BlobFileStore rawStore = new BlobFileStore(valueStore, tempStore); 
        final CompressingStore codec = new CompressingStore<>(new DefaultSerializer());
        // No key layer here: keys go to the value layer as given.
        final LayeredStore valStore = new LayeredStore<>(rawStore, codec);

        return new SynchronizedCache<>(valStore);
    }

    /**
     * creates a cache that stores items in hashed blobs for quick access
     */
    public static final MutableCache<String, InputStream> createStreamCache(final File storage, final int maxBuckets) {
        final File hashStore = new File(storage, "data");
        final File tempStore = new File(storage, "temp");

        final BlobFileStore rawStore = new BlobFileStore(hashStore, tempStore);
        // FileHashStore receives the raw store already wrapped, so its blob reads and writes go
        // through their own SynchronizedCache.
        final SynchronizedCache synchronizedRawStore = new SynchronizedCache<>(rawStore);

        // The hash file location and the blob directory are the same storage/data path.
        final FileHashStore keyedStore = new FileHashStore(hashStore, synchronizedRawStore, maxBuckets);
        
        // A second wrapper guards the hash store itself, on top of the raw store's wrapper.
        return new SynchronizedCache<>(keyedStore);
    }
}
