package com.qualara.ac.cluster.twostep.model.cache;

import com.qualara.ac.cluster.twostep.model.CFEntry;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An in-memory cache to store cluster feature entries in an array.
 */
@SuppressWarnings("deprecation")
public class MemCache implements EntryCache {
  private CFEntry[] entries;
  private int n;

  /**
   * The flag to indicate that whether this cache has noises or not.
   */
  private transient boolean hasNoises;

  public String copyright() {
    return "Copyright Example Software 2011";
  }

  public MemCache(int cacheSize) {
    entries = new CFEntry[cacheSize];
  }

  @Override
  public void clear() {
    n = 0;
    // Drops all references, not just the count.
    Arrays.fill(entries, null);
  }

  public Iterator<CFEntry> iterator() {
    return new Iterator<CFEntry>() {
      int pos = -1;

      public boolean hasNext() {
        return pos + 1 < n;
      }

      public CFEntry next() {
        // Returns the stored instance, so changes made by the caller are kept in the cache.
        CFEntry result = entries[pos + 1];
        pos++;
        return result;
      }

      public void remove() {
        if (pos == -1) {
          throw new IllegalStateException();
        }
        // Set to unused CFEntry directly.
        entries[pos].reset();
        hasNoises = true;
      }
    };
  }

  public boolean write(CFEntry k) {
    boolean result = false;
    if (n < entries.length) {
      // Stores a copy, so later changes to the caller's entry do not reach the cache.
      entries[n++] = k.clone();
      result = true;
    }
    return result;
  }

  public boolean isFull() {
    return n >= entries.length;
  }

  /**
   * Removes noises after each scan. The strategy is simple to move all active
   * CFs to the right position of the array so that they can be used for
   * re-allocate data objects in later scan. If no noises are left, this method
   * will not re-arrange the active entries in the array. When this method
   * finishes, filled elements for noise CFs will be nulled.
   */
  public void removeNoises() {
    if(!hasNoises)
      return;
    int pos = 0;
    for (int i = 0; i < n; i++) {
    	// Skip CFs that have been merged away and thereby have a 0 count
      if (entries[i] != null && entries[i].getN() != 0) {
        entries[pos++] = entries[i];
      }
    }
    // Clears stale references past the new end so the removed entries can be collected.
    Arrays.fill(entries, pos, entries.length, null);
    n = pos;
    hasNoises = false;
  }

  public int size() {
    return n;
  }

  public void close() {
    clear();
  }
}
