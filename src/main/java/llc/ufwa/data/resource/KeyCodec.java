package llc.ufwa.data.resource;

/**
 * A codec for cache keys: a LayeredStore given one converts the keys, not the values.
 */
public interface KeyCodec<K> extends Codec<K, String> {
}
