/*
 * Holds values in a LinkedHashMap kept in access order, so iteration starts at the least recently
 * used entry. With a SizeCalculator, put keeps a running total and then evicts from that end until
 * the total is at most maxSize. Without one, every size counts as 0 and nothing is evicted.
 */
package llc.ufwa.data.resource.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import llc.ufwa.data.resource.SizeCalculator;

/**
 * Values kept in memory. Unbounded when built without a size; otherwise the least recently used
 * entries are evicted while the measured total is over maxSize.
 */
public class MemoryCache<K, V> implements MutableCache<K, V> {

  private final LinkedHashMap<K, V> values = new LinkedHashMap<>(16, 0.75f, true);
  private final SizeCalculator calculator;
  private final int maxSize;
  private long size;

  public MemoryCache() {
    this(null, 0);
  }

  public MemoryCache(SizeCalculator calculator, int maxSize) {
    this.calculator = calculator;
    this.maxSize = maxSize;
  }

  @Override
  public boolean containsKey(K key) {
    return values.containsKey(key);
  }

  @Override
  public V get(K key) {
    return values.get(key);
  }

  @Override
  public void put(K key, V value) {
    // values.put returns the replaced value or null, and sizeOf counts null as 0: replacing a
    // 100-byte array with a 300-byte one adds 200.
    size += sizeOf(value) - sizeOf(values.put(key, value));
    if (calculator == null) {
      return;
    }
    final Iterator<Map.Entry<K, V>> eldest = values.entrySet().iterator();
    // The new entry is the newest, so it goes last, and only when it alone exceeds maxSize.
    while (size > maxSize && eldest.hasNext()) {
      size -= sizeOf(eldest.next().getValue());
      eldest.remove();
    }
  }

  @Override
  public void remove(K key) {
    size -= sizeOf(values.remove(key));
  }

  @Override
  public void clear() {
    values.clear();
    size = 0;
  }

  private int sizeOf(V value) {
    return value == null || calculator == null ? 0 : calculator.sizeOf(value);
  }

}
