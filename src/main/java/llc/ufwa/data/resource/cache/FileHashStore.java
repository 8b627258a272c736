/*
 * Stores input streams on disk under string keys through a FileHashTable. The table file lives in
 * dir, and the inner Buckets class keeps each bucket as one blob in the blob store, with the
 * values copied into it. Two more blobs in that store hold the next free bucket number and the
 * running total of bucket bytes. After each put that total is checked against maxSize.
 */
package llc.ufwa.data.resource.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import llc.ufwa.data.KeyValueEntry;
import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.data.exception.StorageException;
import llc.ufwa.data.resource.IntByteCodec;
import llc.ufwa.io.StreamUtil;

/**
 * Streams kept on disk through a FileHashTable: the table file sits in the given directory and
 * each bucket of entries is one blob in the blob store. maxSize is the byte budget: the table gets
 * one slot per 64 KiB of it, and when the stored buckets pass it the whole store is cleared.
 */
public class FileHashStore implements MutableCache<String, InputStream> {

  private static final int BYTES_PER_SLOT = 64 * 1024;
  private static final String NEXT_KEY = "next-bucket";
  private static final String SIZE_KEY = "stored-bytes";

  private final MutableCache<String, byte[]> blobs;
  private final FileHashTable<String, InputStream> table;
  private final IntByteCodec ints = new IntByteCodec();
  private final long maxSize;

  public FileHashStore(File dir, MutableCache<String, byte[]> blobs, int maxSize) {
    this.blobs = blobs;
    this.maxSize = maxSize;
    dir.mkdirs();
    // One slot per 64 KiB of budget, at least 1: a maxSize of 1048576 gives 16 slots, and a budget
    // under 65536 gives 1.
    this.table = new FileHashTable<>(new File(dir, "hash-table"), new Buckets(), Math.max(1, maxSize / BYTES_PER_SLOT));
  }

  @Override
  public boolean containsKey(String key) throws ConversionException {
    // Existence is tested by fetching the value and closing it again, so containsKey costs as much
    // as get.
    final InputStream value = get(key);
    if (value == null) {
      return false;
    }
    try {
      value.close();
    } catch (IOException e) {
      throw new ConversionException("could not close " + key, e);
    }
    return true;
  }

  @Override
  public InputStream get(String key) throws ConversionException {
    try {
      return table.get(key);
    } catch (StorageException e) {
      throw new ConversionException("could not read " + key, e);
    }
  }

  @Override
  public void put(String key, InputStream value) throws ConversionException {
    try {
      table.put(key, value);
      // The check runs after table.put returns, so the total already counts the bucket just
      // written. When the total is over budget the table is cleared as a whole rather than
      // trimmed.
      if (readInt(SIZE_KEY, 0) > maxSize) {
        table.clear();
      }
    } catch (StorageException e) {
      throw new ConversionException("could not store " + key, e);
    }
  }

  @Override
  public void remove(String key) throws ConversionException {
    try {
      table.remove(key);
    } catch (StorageException e) {
      throw new ConversionException("could not remove " + key, e);
    }
  }

  @Override
  public void clear() throws ConversionException {
    try {
      table.clear();
    } catch (StorageException e) {
      throw new ConversionException("could not clear", e);
    }
  }

  private int readInt(String key, int missing) throws StorageException {
    try {
      final byte[] bytes = blobs.get(key);
      // A missing blob reads as the given default, so both counters start at 0 in an empty store.
      return bytes == null ? missing : ints.convert(bytes);
    } catch (ConversionException e) {
      throw new StorageException("could not read " + key, e);
    }
  }

  private void writeInt(String key, int value) throws StorageException {
    try {
      blobs.put(key, ints.restore(value));
    } catch (ConversionException e) {
      throw new StorageException("could not write " + key, e);
    }
  }

  /** Buckets as blobs: a count, then each entry's key, length and bytes. */
  private class Buckets implements EntryCache<String, InputStream> {

    /**
     * Writes a bucket as a count and then, for each entry, its key (writeUTF), value length and
     * value bytes. Each value stream is read to its end and closed here, so the streams handed in
     * are used up.
     */
    @Override
    public int storeEntries(int index, Set<Map.Entry<String, InputStream>> entries) throws StorageException {
      try {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(entries.size());
        for (Map.Entry<String, InputStream> entry : entries) {
          final byte[] value = StreamUtil.readAll(entry.getValue());
          entry.getValue().close();
          out.writeUTF(entry.getKey());
          out.writeInt(value.length);
          out.write(value);
        }
        out.close();
        // A negative index asks for a new bucket: it takes the stored next-bucket number (0 when
        // absent) and bumps the counter. A zero or positive index overwrites that bucket.
        final int target = index >= 0 ? index : readInt(NEXT_KEY, 0);
        if (index < 0) {
          writeInt(NEXT_KEY, target + 1);
        }
        final byte[] old = blobs.get(name(target));
        blobs.put(name(target), bytes.toByteArray());
        // The total changes by the new size minus the old blob's: rewriting a 300-byte bucket as
        // 500 bytes adds 200, and a new bucket adds its full size.
        writeInt(SIZE_KEY, readInt(SIZE_KEY, 0) + bytes.size() - (old == null ? 0 : old.length));
        return target;
      } catch (IOException | ConversionException e) {
        throw new StorageException("could not store bucket " + index, e);
      }
    }

    @Override
    public Set<Map.Entry<String, InputStream>> loadEntries(int index) throws StorageException {
      try {
        final byte[] blob = blobs.get(name(index));
        // A bucket with no blob gives null rather than an empty set.
        if (blob == null) {
          return null;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
        final Set<Map.Entry<String, InputStream>> entries = new HashSet<>();
        for (int count = in.readInt(); count > 0; count--) {
          final String key = in.readUTF();
          final byte[] value = new byte[in.readInt()];
          in.readFully(value);
          // Each value comes back as a fresh in-memory stream that reads only its own bytes from
          // the loaded blob.
          entries.add(new KeyValueEntry<String, InputStream>(key, new ByteArrayInputStream(value)));
        }
        return entries;
      } catch (IOException | ConversionException e) {
        throw new StorageException("could not load bucket " + index, e);
      }
    }

    @Override
    public void evictEntries(int index) throws StorageException {
      try {
        final byte[] old = blobs.get(name(index));
        blobs.remove(name(index));
        // The total drops by the removed blob's length, or stays the same when the bucket was
        // already gone.
        writeInt(SIZE_KEY, readInt(SIZE_KEY, 0) - (old == null ? 0 : old.length));
      } catch (ConversionException e) {
        throw new StorageException("could not evict bucket " + index, e);
      }
    }

    @Override
    public void clear() {
      try {
        // The counter blobs share this store, so they are cleared too and both counters restart at
        // 0. clear declares no checked exception, so a failure is rethrown unchecked.
        blobs.clear();
      } catch (ConversionException e) {
        throw new IllegalStateException("could not clear the buckets", e);
      }
    }

    private String name(int index) {
      return "bucket-" + index;
    }
  }

}
