/*
 * Stores key-value entries on disk through a fixed-size index file whose 4-byte slots each point
 * at a bucket of entries held by an EntryCache. The constructor fills a new index file with empty
 * slots. After that, put, get and remove each hash the key to a slot, read the slot's bucket
 * index, then load, edit and store that bucket through the store. They write the slot back when
 * the bucket index changes or the bucket becomes empty. clear empties every slot and then clears
 * the store.
 */
package llc.ufwa.data.resource.cache;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import llc.ufwa.data.KeyValueEntry;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.exception.MissingValueException;
import llc.ufwa.data.exception.StorageException;
import llc.ufwa.data.resource.Codec;
import llc.ufwa.data.resource.IntByteCodec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hash table kept in a file: each 4 byte slot holds the index of the entry blob
 * for that slot, or -1 when the slot is empty.
 */
public class FileHashTable<Key,Value> {
	private static final Logger logger = LoggerFactory.getLogger(FileHashTable.class);
	
	private final File file;
	/**
	 * Holds the buckets of entries; the index file keeps only each bucket's index into this store.
	 */
	private final EntryCache<Key,Value> store;
	/**
	 * Converts between the 4 bytes of a slot and the bucket index it holds; restore(-1) gives the
	 * bytes written for an empty slot.
	 */
	private final Codec<byte[],Integer> codec = new IntByteCodec();
	/**
	 * Number of slots; it sets both the minimum index file length and the modulus used to pick a
	 * slot.
	 */
	private final int slotCount;
	
	public FileHashTable(final File filePath,final EntryCache<Key,Value> storage,final int slots) {
		this.slotCount = slots;
		
		// A directory path ends construction with a RuntimeException before any other field is
		// set.
		if (filePath.isDirectory()) {
			throw new RuntimeException("hash file location must not be a directory");
		}
	
		this.store = storage;
		this.file = filePath;
		
		final boolean exists = this.file.exists();
		
		try {
			// An existing index file is reused as is, so entries written earlier stay reachable;
			// its length is not checked against slotCount.
			if (!exists) {
				
				final OutputStream fileStream = new FileOutputStream(filePath);
				
				try {
					final byte[] byteBuffer = new byte[1024];
					
					// every slot starts out as -1 (empty)
					Arrays.fill(byteBuffer, (byte)0xFF);
					
					final int memLen = this.slotCount * 4;
					
					// Writes whole 1024-byte chunks until slotCount*4 bytes are covered, so the
					// length rounds up to a multiple of 1024: 300 slots need 1200 bytes and get
					// 2048, and zero slots write nothing.
					for (int i=0; i < memLen; i += 1024) {
						fileStream.write(byteBuffer);
					}
					
					fileStream.flush();
				}
				finally {
					fileStream.close();
				}
			}
		}
		catch (FileNotFoundException e) {
			logger.error("Failed to establish file hash",e);
			throw new RuntimeException("failed to establish file hash",e);
		}
		catch (IOException e) {
			logger.error("Failed to establish file hash 2",e);
			throw new RuntimeException("failed to establish file hash 2",e);
		}
	}
	
	public void put(Key hash,Value newValue) throws StorageException {
		
		// The remainder is taken before Math.abs, so a negative hash code still lands in range:
		// hash code -7 with 5 slots gives -2, then slot 2, at byte offset 8.
		int idx = Math.abs(hash.hashCode() % this.slotCount);
		
		try {
			int filePos = idx * 4;
			// Opened per call in "rws" mode so the slot write below reaches the device before the
			// call returns; the finally block closes it even when the store throws.
			RandomAccessFile io = new RandomAccessFile(this.file,"rws");
			
			try {
				byte[] buffer = new byte[4];

				io.seek(filePos);
				 
				// A read at or past the end of the file returns -1, meaning the file is shorter
				// than this slot needs, which is treated as an uninitialized table.
				if (io.read(buffer) > 0) {
					int blobIndex = this.codec.convert(buffer).intValue();

					// Entries are copied into a fresh set so the edit below does not change the
					// set the store returned.
					Set<Map.Entry<Key, Value>> values = new HashSet<Map.Entry<Key, Value>>();

					// A negative index means the slot is empty, so the bucket starts with no
					// entries.
					if (blobIndex >= 0) {
						Set<Map.Entry<Key, Value>> entries = this.store.loadEntries(blobIndex);

						if (entries != null) {
							values.addAll(entries);
						}
					}

					// Find existing value for this key
					Map.Entry<Key, Value> existingValue = null;
					// Keys are compared with equals because different keys can share a slot; if
					// several match, only the last one seen is dropped.
					for (Map.Entry<Key, Value> entry : values) {
						if (entry.getKey().equals(hash)) {
							existingValue = entry;
						}
					}

					// Remove the old value from the collection (if it exists)
					values.remove(existingValue);

					// store the new value
					KeyValueEntry<Key, Value> entry = new KeyValueEntry<Key, Value>(hash, newValue);
					values.add(entry);

					// storeEntries receives the old index, -1 for an empty slot, and its result is
					// compared with it to decide whether the slot must be rewritten.
					int newBlobIndex = this.store.storeEntries(blobIndex, values);

					 // if the blobstore returned a changed index, need to update the hash index
					if (newBlobIndex != blobIndex) {
						byte[] idxBytes = this.codec.restore(newBlobIndex);
						io.seek(filePos);
						io.write(idxBytes);
					}
				} else {
					throw new RuntimeException("hash was not initialized properly");
				}
			}
			finally {
				io.close();
			}
		} 
		catch (FileNotFoundException e) {
			logger.error("file not found in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (IOException e) {
			logger.error("io exception in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (ConversionException e) {
			logger.error("failed to convert in putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
	}
	
	public Value get(Key hash) throws StorageException {
		int idx = Math.abs(hash.hashCode() % this.slotCount);
		
		try {
			int filePos = idx * 4;
			RandomAccessFile io = new RandomAccessFile(this.file,"rws");
			
			// Stays null when the slot is empty or no entry in the bucket has this key.
			Value returnEntity = null;
			
			try {
				byte[] buffer = new byte[4];
				
				io.seek(filePos);

				if (io.read(buffer) > 0) {

					int blobIndex = this.codec.convert(buffer).intValue();

					if (blobIndex >= 0) {
						Set<Map.Entry<Key, Value>> values = this.store.loadEntries(blobIndex);

						// A slot pointing at a bucket the store cannot load means the index and
						// store disagree; this is reported as a missing value rather than returned
						// as null.
						if (values == null) {
							throw new MissingValueException("there should have been blobs at blobIndex");
						}

						// Values of the other entries in the bucket are collected so that any
						// InputStream among them is closed, leaving only the returned value open
						// for the caller.
						Set<Value> unusedValues = new HashSet<Value>();
						
						for (Map.Entry<Key, Value> currentValue : values) {
							if (currentValue.getKey().equals(hash)) {
								returnEntity = currentValue.getValue();
							}
							else {
								unusedValues.add(currentValue.getValue());
							}
						}

						for (Value unusedEntry : unusedValues) {
							if (unusedEntry instanceof InputStream) {
								InputStream input = (InputStream)unusedEntry;
								input.close();
							}
						}
					}
				} else {
					throw new RuntimeException("hash was not initialized properly");
				}
			}
			finally {
				io.close();
			}
			
			return returnEntity;
		} 
		catch (FileNotFoundException e) {
			// A missing index file is reported as a missing value, unlike put and remove, which
			// throw a RuntimeException.
			throw new MissingValueException("read value != written value");
		}
		catch (IOException e) {
			logger.error("io exception in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (ConversionException e) {
			logger.error("failed to convert in putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
	}
	
	public void remove(Key hash) throws StorageException {
		
		int idx = Math.abs(hash.hashCode() % this.slotCount);
		
		try {
			int filePos = idx * 4;
			RandomAccessFile io = new RandomAccessFile(this.file,"rws");
			
			try {
				byte[] buffer = new byte[4];
				
				io.seek(filePos);

				if (io.read(buffer) > 0) {
					int blobIndex = this.codec.convert(buffer).intValue();

					if (blobIndex >= 0) {
						Set<Map.Entry<Key, Value>> values = this.store.loadEntries(blobIndex);

						// Find the one we want to delete
						Map.Entry<Key, Value> removeEntry = null;
						if (values != null) {
							Iterator<Map.Entry<Key, Value>> iterator = values.iterator();
							while (iterator.hasNext()) {
								Map.Entry<Key, Value> val = iterator.next();
								// The first matching key ends the search; a key absent from the
								// bucket leaves both the slot and the bucket unchanged.
								if (val.getKey().equals(hash)) {
									removeEntry = val;
									break;
								}
							}
						} else {
							// bad hash entry, can be cleared
							final byte[] missByte = this.codec.restore(-1);

							io.seek(filePos);
							io.write(missByte);
						}

						// Remove it from the collection
						if (removeEntry != null) {
							values.remove(removeEntry);

							if (removeEntry.getValue() instanceof InputStream) {
								((InputStream)removeEntry.getValue()).close();
							}

							if (values.size() == 0) {
								// Delete the collection
								this.store.evictEntries(blobIndex);

								// The emptied bucket's slot is reset to -1 so later calls treat it
								// as empty instead of loading an evicted bucket.
								final byte[] missByte = this.codec.restore(-1);

								io.seek(filePos);
								io.write(missByte);
							} else {
								// Store the collection
								this.store.storeEntries(blobIndex, values);
							}
						}
					}
				} else {
					throw new RuntimeException("hash was not initialized properly");
				}
			}
			finally {
				io.close();
			}
		} 
		catch (FileNotFoundException e) {
			logger.error("file not found in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (IOException e) {
			logger.error("io exception in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (ConversionException e) {
			logger.error("failed to convert in putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
	}
	
	/**
	 * Evicts the bucket that one slot points at and marks the slot empty; filePos is a byte
	 * offset, the slot number times 4, and an already empty slot is left alone.
	 */
	private void delete(int filePos) throws StorageException {
		try {
			RandomAccessFile io = new RandomAccessFile(this.file,"rws");
			
			try {
				byte[] buffer = new byte[4];
				
				io.seek(filePos);

				if (io.read(buffer) > 0) {
					int blobIndex = this.codec.convert(buffer).intValue();

					if (blobIndex >= 0) {
						this.store.evictEntries(blobIndex);

						final byte[] missByte = this.codec.restore(-1);

						io.seek(filePos);
						io.write(missByte);
					}
				} else {
					throw new RuntimeException("hash was not initialized properly");
				}
			}
			finally {
				io.close();
			}
			
		}
		catch (FileNotFoundException e) {
			logger.error("file not found in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (IOException e) {
			logger.error("io exception in fileHash putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
		catch (ConversionException e) {
			logger.error("failed to convert in putHash",e);
			throw new RuntimeException("failed hash blob",e);
		}
	}
	
	public void clear() throws StorageException {
		// Empties each slot in turn, each through its own open and close of the index file, and
		// only then clears the store.
		for (int i = 0; i < this.slotCount; ++i) {
			this.delete(i * 4);
		}
		this.store.clear();
	}
}
