package com.qualara.ac.acmath.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * A mutable key of a fixed number of integer items (for example the categories of the factors of
 * an effect), for hash tables and sorted sets. The hash code is cached: after changing items
 * with {@link #updateHashKey(int, int)} call {@link #updateHashCode()} before using the key in a
 * table, and put a copy ({@link #HashKey(HashKey)}) into a table when the key will change later.
 * Keys are ordered item by item.
 */
public class HashKey implements Comparable<HashKey> {

    /** the items */
    private int[] items;
    /** cached hash code of the items */
    private int hashCode;

    /**
     * Creates a key of no items, to be filled by {@link #readObject(DataInput)}.
     */
    public HashKey() {
        this(0);
    }

    /**
     * Creates a key of n items, all 0.
     */
    public HashKey(int n) {
        items = new int[Math.max(0, n)];
        updateHashCode();
    }

    /**
     * Creates a copy of other (items and cached hash code).
     */
    public HashKey(HashKey other) {
        items = other.items.clone();
        hashCode = other.hashCode;
    }

    /** @return the number of items */
    public int length() {
        return items.length;
    }

    /** @return the item at position pos */
    public int getItemAt(int pos) {
        return items[pos];
    }

    /**
     * Sets the item at position pos (the cached hash code is not changed).
     */
    public void updateHashKey(int pos, int value) {
        items[pos] = value;
    }

    /**
     * Recomputes the cached hash code from the items.
     */
    public void updateHashCode() {
        hashCode = Arrays.hashCode(items);
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HashKey && Arrays.equals(items, ((HashKey) obj).items);
    }

    /**
     * Orders item by item; a key that is a prefix of another comes first.
     */
    @Override
    public int compareTo(HashKey o) {
        int n = Math.min(items.length, o.items.length);
        for (int i = 0; i < n; i++) {
            if (items[i] != o.items[i]) {
                return items[i] < o.items[i] ? -1 : 1;
            }
        }
        return items.length - o.items.length;
    }

    /**
     * Writes the number of items and the items.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(items.length);
        for (int v : items) {
            dataOutput.writeInt(v);
        }
    }

    /**
     * Reads what {@link #writeObject(DataOutput)} wrote, and updates the hash code.
     *
     * @return this key
     */
    public Object readObject(DataInput dataInput) throws IOException {
        int n = dataInput.readInt();
        if (n < 0) {
            throw new IOException("Invalid key length: " + n);
        }
        items = new int[n];
        for (int i = 0; i < n; i++) {
            items[i] = dataInput.readInt();
        }
        updateHashCode();
        return this;
    }

    @Override
    public String toString() {
        return Arrays.toString(items);
    }
}
