/*
 * Holds one fixed key and value as a Map.Entry, as FileHashStore's bucket loader builds them;
 * setValue always throws.
 */
package llc.ufwa.data;

import java.util.Map;
import java.util.Objects;

/**
 * An immutable key and value pair.
 */
public class KeyValueEntry<K, V> implements Map.Entry<K, V> {

  private final K key;
  private final V value;

  public KeyValueEntry(K key, V value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public K getKey() {
    return key;
  }

  @Override
  public V getValue() {
    return value;
  }

  @Override
  public V setValue(V value) {
    throw new UnsupportedOperationException("entries are immutable");
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Map.Entry)) {
      return false;
    }
    final Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
    return Objects.equals(key, e.getKey()) && Objects.equals(value, e.getValue());
  }

  @Override
  public int hashCode() {
    // XOR of both hashes is the Map.Entry rule, so this entry hashes like any equal map entry; a
    // null key or value counts as 0.
    return Objects.hashCode(key) ^ Objects.hashCode(value);
  }

}
