package com.qualara.ac.cluster.twostep.model.cache;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.cluster.twostep.i18n.Messages;
import com.qualara.ac.cluster.twostep.model.CFEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A on-disk cache to store cluster feature entries to a temporary file.
 */
@SuppressWarnings("deprecation")
public class DiskCache implements EntryCache {

  public String copyright() {
    return "Copyright Example Software 2011";
  }

  private static final Logger log = Logger.getLogger(DiskCache.class);
  private File file;
  private RandomAccessFile rafile;
  private int cacheSize;
  private long entrySize;
  private int n;
  private ByteArrayOutputStream ostream = new ByteArrayOutputStream();
  private byte[] buffer;

  /**
   * The flag to indicate that whether this cache has noises or not.
   */
  private transient boolean hasNoises;

  /**
   * Constructs a new cache using the given size for cache and the size of each
   * entry.
   * 
   * @param cacheSize
   * @param entrySize
   */
  public DiskCache(int cacheSize, int entrySize) {
    this(cacheSize, entrySize, createTempFile());
  }

  /**
   * Constructs a new cache using the given size for cache, the size of each
   * entry and the file to cache.
   * 
   * @param cacheSize
   * @param entrySize
   * @param file
   */
  public DiskCache(int cacheSize, int entrySize, File file) {
    this.cacheSize = cacheSize;
    this.entrySize = entrySize;
    this.file = file;
    try {
      // Mode "rw" creates the file if it does not exist yet.
      this.rafile = new RandomAccessFile(this.file, "rw");
    } catch (FileNotFoundException e) {
      throw new ACException(Messages.CE_COULD_NOT_CREATE_TEMP_FILE);
    }
    // Each entry occupies a fixed slot of entrySize bytes at index * entrySize. get reads exactly
    // entrySize bytes, so every serialized entry must fit in entrySize, or it would overlap the
    // next slot.
    buffer = new byte[entrySize];
  }

  @Override
  public void clear() {
    // Only the count is reset. Old bytes stay in the file and are overwritten by later writes.
    n = 0;
  }

  public Iterator<CFEntry> iterator() {
    return new Iterator<CFEntry>() {
      int pos = -1;
      CFEntry current;

      public boolean hasNext() {
        return pos + 1 < n;
      }

      public CFEntry next() {
        // Each call deserializes a fresh object. Changing it does not change the file unless it is
        // written back. Past the end, get returns null.
        current = get(pos + 1);
        pos++;
        return current;
      }

      public void remove() {
        if (pos == -1) {
          throw new IllegalStateException();
        }
        // Set to unused CFEntry directly and
			  // track the fact that we've modified the cache for re-write
        current.reset();
        // Marks that removeNoises has work to do.
        hasNoises = true;
        // The remove() method of the iterator
        // should write the updated entry, not add a new entry, to the store
        try {       
          // entrySize is a long, so the offset is computed in long and cannot overflow int.
          rafile.seek(pos * entrySize);
          rafile.write(toByteArray(current));
        } catch (IOException e) {
          throw new ACException(ACMessages.SERIALIZATION_ERROR);
        }
      }
    };
  }

  public boolean write(CFEntry k) {
    boolean result = false;
    // Returns false and stores nothing when all cacheSize slots are used.
    if (n < cacheSize) {
      write(n++, k);
      result = true;
    }
    return result;
  }

  public boolean isFull() {
    return n >= cacheSize;
  }

  public int size() {
    return n;
  }

  public void removeNoises() {
    // No entry was removed since the last compaction, so the file is left as is.
    if(!hasNoises)
      return;
    int pos = 0;
    for (int i = 0; i < n; i++) {
      CFEntry current = get(i);
      // Skip CFs that have been merged away and thereby have a 0 count
      if (current.getN() != 0) {
        // Compaction in place. pos never exceeds i, so only already-read slots are overwritten.
        // Counts [5, 0, 3] move the third entry into slot 1 and set n to 2.
        if (i != pos) {
          write(pos, current);
        }
        pos++;
      }
    }
    n = pos;
    hasNoises = false;
  }

  private CFEntry get(int index) {
    CFEntry result = null;
    if (index >= 0 && index < n) {
      try {
        rafile.seek(index * entrySize);
        rafile.readFully(buffer);
        result = fromByteArray(buffer);
      } catch (IOException e) {
        throw new ACException(ACMessages.SERIALIZATION_ERROR);
      }
    }
    return result;
  }

  private void write(int index, CFEntry k) {
    // Indexes outside 0..cacheSize-1 are ignored silently.
    if (index >= 0 && index < cacheSize) {
      try {
        rafile.seek(index * entrySize);
        rafile.write(toByteArray(k));
      } catch (IOException e) {
        throw new ACException(ACMessages.SERIALIZATION_ERROR);
      }
    }
  }

  private byte[] toByteArray(CFEntry k) {
    try {
      // The stream is shared, so it must be emptied first, or earlier entries' bytes would be
      // prepended. Sharing also rules out concurrent serialization.
      ostream.reset();
      DataOutputStream dataOutput = new DataOutputStream(ostream);
      k.writeObject(dataOutput);
      dataOutput.flush();
      return ostream.toByteArray();
    } catch (IOException e) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
  }

  private CFEntry fromByteArray(byte[] b) {
    try {
      ByteArrayInputStream istream = new ByteArrayInputStream(b);
      DataInputStream dataInput = new DataInputStream(istream);
      CFEntry k = new CFEntry();
      k.readObject(dataInput);
      return k;
    } catch (IOException e) {
      throw new ACException(ACMessages.SERIALIZATION_ERROR);
    }
  }

  public static File createTempFile() {
    try {
      // A null suffix makes the JDK use ".tmp".
      File f = File.createTempFile("as-af-ce-", null);
      if (log.isEnabledFor(Level.DEBUG)) {
        log.debug("The temp file is: " + f.getPath());
      }
      return f;
    } catch (IOException e) {
      throw new ACException(Messages.CE_COULD_NOT_CREATE_TEMP_FILE);
    }
  }

  /**
   * This cache cannot be re-used and it should be explicitly closed to make
   * resources being reclaimed.
   */
  public void close() {
    // Failures while closing or deleting the file are ignored, and the delete result is not
    // checked.
    clear();
    try {
      rafile.close();
      file.delete();
    } catch (IOException e) {
    }
  }
}
