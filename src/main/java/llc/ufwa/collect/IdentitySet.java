/*
 * Keeps a set whose membership is decided by reference, not by equals or hashCode: each element is
 * a key of an IdentityHashMap whose value is an empty string, and every Set method passes on to
 * that map or its key set.
 */
package llc.ufwa.collect;

import java.io.Serializable;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Implements an identity set using an IdentityHashMap. Never use this as a regular java.util.Set
 * unless you have no confidence in the implementation of your non-primitive classes hashCode()
 */
public class IdentitySet<T> implements Serializable, Iterable<T>, Collection<T>, Set<T> {

  private static final long serialVersionUID = 7945618847840882705L;

  private final Map<T, String> map           = new IdentityHashMap();

  public IdentitySet() {
  }

  public IdentitySet(Set<T> set) {
    addAll(set);
  }

  public int size() {
    return map.size();
  }

  public boolean isEmpty() {
    return map.isEmpty();
  }

  public boolean contains(Object o) {
    return map.containsKey(o);
  }

  public Iterator<T> iterator() {
    return map.keySet().iterator();
  }

  public Object[] toArray() {
    return map.keySet().toArray();
  }

  public <E> E[] toArray(E[] timeHolder) {
    return map.keySet().toArray(timeHolder);
  }

  /**
   * Returns true only when this exact object was absent; two equal but distinct objects are both
   * kept, while adding the same reference again leaves the map unchanged and returns false.
   */
  public boolean add(Object t) {
    boolean alreadyContained = true;
    if (!map.containsKey(t)) {
      alreadyContained = false;
      map.put((T) t, "");
    }
    boolean contained = !alreadyContained;
    return contained;
  }

  public boolean remove(Object o) {
    // The stored value is never null, so a non-null result means the key was present.
    return map.remove(o) != null;
  }

  public boolean containsAll(Collection<?> c) {
    return map.keySet().containsAll(c);
  }

  /**
   * Returns true if at least one element was new; an empty collection gives false.
   */
  public boolean addAll(Collection collection) {
    boolean contained = false;
    for(Object obj:collection) {
      if(add(obj)) {
        contained = true;
      }
    }
    return contained;
  }

  public boolean retainAll(Collection<?> c) {
    return map.keySet().retainAll(c);
  }

  public boolean removeAll(Collection<?> c) {
    return map.keySet().removeAll(c);
  }

  public void clear() {
    map.keySet().clear();
  }
}
