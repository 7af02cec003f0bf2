package com.qualara.math.statistics;

import java.util.Arrays;

/**
 * A fixed-size set of flags with an explicit size (unlike java.util.BitSet, whose size is only a
 * capacity). It is used mostly as a redundancy indicator of estimated parameters: bit i is set
 * ("in the set") when parameter i is non-redundant, so {@link #inSet()} counts the non-redundant
 * parameters.
 */
public class CCBitSet implements Cloneable {

    /** the flags, one per position */
    private boolean[] bits;

    /**
     * Creates an empty set of size 0.
     */
    public CCBitSet() {
        bits = new boolean[0];
    }

    /**
     * Creates a set of the given size with every flag cleared. A negative size gives size 0.
     */
    public CCBitSet(int size) {
        bits = new boolean[Math.max(0, size)];
    }

    /**
     * Creates a copy of other.
     */
    public CCBitSet(CCBitSet other) {
        bits = other.bits.clone();
    }

    /** @return the number of flags (not the number of set flags, see {@link #inSet()}) */
    public int size() {
        return bits.length;
    }

    /**
     * @return the flag at index; an index outside the set reads as false
     */
    public boolean get(int index) {
        return index >= 0 && index < bits.length && bits[index];
    }

    /**
     * Same as {@link #get(int)}: true if index is in the set.
     */
    public boolean isIn(int index) {
        return get(index);
    }

    /**
     * Sets the flag at index; an index outside the set is ignored.
     */
    public void set(int index) {
        set(index, true);
    }

    /**
     * Sets the flag at index to value; an index outside the set is ignored.
     */
    public void set(int index, boolean value) {
        if (index >= 0 && index < bits.length) {
            bits[index] = value;
        }
    }

    /**
     * Adds one flag at the end, growing the size by one.
     */
    public void append(boolean value) {
        bits = Arrays.copyOf(bits, bits.length + 1);
        bits[bits.length - 1] = value;
    }

    /**
     * Changes the size. Existing flags up to the new size are kept, new positions are cleared.
     */
    public void resize(int newSize) {
        resize(newSize, false);
    }

    /**
     * Changes the size. Existing flags up to the new size are kept and new positions get value.
     */
    public void resize(int newSize, boolean value) {
        int n = Math.max(0, newSize);
        int old = bits.length;
        bits = Arrays.copyOf(bits, n);
        for (int i = old; i < n; i++) {
            bits[i] = value;
        }
    }

    /**
     * Flips every flag.
     */
    public void negate() {
        for (int i = 0; i < bits.length; i++) {
            bits[i] = !bits[i];
        }
    }

    /**
     * @return the number of set flags
     */
    public int inSet() {
        return inRangeS(0, bits.length);
    }

    /**
     * @return the number of set flags at positions from to to, both inclusive (clipped to the set)
     */
    public int inRange(int from, int to) {
        return inRangeS(from, to + 1);
    }

    /**
     * @return the number of set flags at positions from (inclusive) to to (exclusive); the range is
     *         clipped to the set
     */
    public int inRangeS(int from, int to) {
        int count = 0;
        int end = Math.min(to, bits.length);
        for (int i = Math.max(0, from); i < end; i++) {
            if (bits[i]) {
                count++;
            }
        }
        return count;
    }

    /**
     * @return a new set holding the flags at positions first to last, both inclusive (clipped to
     *         this set); an empty range gives an empty set
     */
    public CCBitSet getSubset(int first, int last) {
        int from = Math.max(0, first);
        int to = Math.min(last, bits.length - 1);
        CCBitSet result = new CCBitSet(Math.max(0, to - from + 1));
        for (int i = from; i <= to; i++) {
            result.bits[i - from] = bits[i];
        }
        return result;
    }

    /**
     * Tells whether a flag set here has become cleared in other, looking at the first n positions:
     * with this set holding the non-redundant parameters of an earlier step, true means that other
     * has a new redundancy.
     */
    public boolean isNewFalse(CCBitSet other, int n) {
        int end = Math.min(n, bits.length);
        for (int i = 0; i < end; i++) {
            if (bits[i] && !other.get(i)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public CCBitSet clone() {
        return new CCBitSet(this);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CCBitSet && Arrays.equals(bits, ((CCBitSet) obj).bits);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bits);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(bits.length);
        for (boolean b : bits) {
            sb.append(b ? '1' : '0');
        }
        return sb.toString();
    }
}
