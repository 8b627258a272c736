/*
 * Keeps each byte array as one file named by the key plus .blob in the data directory. put writes
 * to a new temp file first and then renames it onto the target, so the target file only changes by
 * a rename. get returns null for a missing key, and clear deletes only the .blob files.
 */
package llc.ufwa.data.resource.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import llc.ufwa.data.exception.ConversionException;
import llc.ufwa.io.StreamUtil;

/**
 * Byte arrays kept one file each in a directory, the key being the file name. A value is written
 * to the temp directory first and then moved into place, so a reader never sees half a value.
 */
public class BlobFileStore implements MutableCache<String, byte[]> {

  private static final String SUFFIX = ".blob";

  private final File dataDir;
  private final File tempDir;

  public BlobFileStore(File dataDir, File tempDir) {
    this.dataDir = dataDir;
    this.tempDir = tempDir;
    // Both directories are made up front, because createTempFile and the later rename fail when
    // they are absent.
    dataDir.mkdirs();
    tempDir.mkdirs();
  }

  private File file(String key) {
    return new File(dataDir, key + SUFFIX);
  }

  @Override
  public boolean containsKey(String key) {
    return file(key).isFile();
  }

  @Override
  public byte[] get(String key) throws ConversionException {
    final File file = file(key);
    if (!file.isFile()) {
      return null;
    }
    try {
      final InputStream in = new FileInputStream(file);
      try {
        return StreamUtil.readAll(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      throw new ConversionException("could not read " + file, e);
    }
  }

  @Override
  public void put(String key, byte[] value) throws ConversionException {
    try {
      final File temp = File.createTempFile("blob", ".tmp", tempDir);
      try {
        final OutputStream out = new FileOutputStream(temp);
        try {
          out.write(value);
        } finally {
          out.close();
        }
      } catch (IOException e) {
        // A failed write deletes its temp file before the exception goes on, so partial files do
        // not pile up.
        temp.delete();
        throw e;
      }
      final File target = file(key);
      // A rename onto an existing file can fail on some platforms, so the old file is deleted and
      // the rename tried again. If either step fails, the temp file is dropped and put throws.
      if (!temp.renameTo(target) && !(target.delete() && temp.renameTo(target))) {
        temp.delete();
        throw new ConversionException("could not move a value to " + target);
      }
    } catch (IOException e) {
      throw new ConversionException("could not write " + key, e);
    }
  }

  @Override
  public void remove(String key) {
    file(key).delete();
  }

  @Override
  public void clear() {
    final File[] files = dataDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.getName().endsWith(SUFFIX)) {
          file.delete();
        }
      }
    }
  }

}
