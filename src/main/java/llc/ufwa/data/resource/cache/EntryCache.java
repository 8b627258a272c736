/*
 * Contract for storing, loading and evicting sets of key/value entries grouped under an integer
 * index position, plus clearing everything.
 */
package llc.ufwa.data.resource.cache;

import java.util.Map;
import java.util.Set;

import llc.ufwa.data.exception.StorageException;

public interface EntryCache<Key, Value> {
	int storeEntries(int indexPosition, Set<Map.Entry<Key, Value>> entries) throws StorageException;
	Set<Map.Entry<Key, Value>> loadEntries(int indexPosition) throws StorageException;
	void evictEntries(int indexPosition) throws StorageException;
	
	public void clear();
}
