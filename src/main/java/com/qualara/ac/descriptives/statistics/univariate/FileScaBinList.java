/*
 * Stores a sorted bin list as fixed-size records in a random access file, with record i at byte i
 * * 32, so only the bin being read or written is held in memory. The visible bins are the records
 * from start up to numOfBins. Every read builds a fresh ScaBin, so a bin changed in place must be
 * written back. update and removeBin find bins by a binary search on upper bounds and shift
 * records, while compress loads the visible bins, compresses them with ArrScaBinList and writes
 * them back.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.efbining.ArrScaBinList;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A ScaBinList kept in a temporary file instead of memory, for bin lists too long to hold (each
 * bin takes 32 bytes: lower, upper, mean, weight). pop does not delete: it moves a read cursor,
 * and reset moves the cursor back to the first bin, so a list that was consumed by a merge can be
 * read again. The file is deleted when the JVM exits or release is called.
 */
public class FileScaBinList implements ScaBinList {

    private static final int BIN_BYTES = 32;

    private final File file;
    private final RandomAccessFile data;
    private long numOfBins = 0;
    private long start = 0;

    public FileScaBinList() {
        try {
            file = File.createTempFile("scabins", ".bin");
            file.deleteOnExit();
            data = new RandomAccessFile(file, "rw");
        } catch (IOException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    private ScaBin read(long index) {
        try {
            // The index is a long, so the byte offset cannot overflow an int: index 3 starts at
            // byte 96.
            data.seek(index * BIN_BYTES);
            return new ScaBin(data.readDouble(), data.readDouble(), data.readDouble(), data.readDouble());
        } catch (IOException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    private void write(long index, ScaBin bin) {
        try {
            data.seek(index * BIN_BYTES);
            data.writeDouble(bin.getLower());
            data.writeDouble(bin.getUpper());
            data.writeDouble(bin.getMean());
            data.writeDouble(bin.getWeight());
        } catch (IOException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    /**
     * The visible bins as an in-memory list.
     */
    private List<ScaBin> load() {
        List<ScaBin> bins = new ArrayList<ScaBin>(size());
        for (long i = start; i < numOfBins; i++) {
            bins.add(read(i));
        }
        return bins;
    }

    /**
     * Replaces the visible bins by the given ones.
     */
    private void store(List<ScaBin> bins) {
        // Rewrites from start, leaving popped records untouched, and truncates whatever remains of
        // a longer old list: with start 2, ten records and three new bins, records 2 to 4 are
        // written and the file shrinks to 160 bytes.
        numOfBins = start;
        for (ScaBin bin : bins) {
            write(numOfBins++, bin);
        }
        try {
            data.setLength(numOfBins * BIN_BYTES);
        } catch (IOException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }
    }

    /**
     * Binary search for the first visible bin whose upper bound is not below value, returning
     * numOfBins when there is none; it relies on upper bounds being in ascending order. With
     * uppers 1, 3, 5 from start 0, value 4 gives 2 and value 6 gives 3.
     */
    private long firstNotBelow(double value) {
        long low = start;
        long high = numOfBins - 1;
        while (low <= high) {
            long mid = (low + high) >>> 1;
            if (read(mid).getUpper() < value) {
                low = mid + 1;
            } else {
                high = mid - 1;
            }
        }
        return low;
    }

    @Override
    public void update(double value, double weight) {
        long pos = firstNotBelow(value);
        if (pos < numOfBins) {
            ScaBin bin = read(pos);
            if (bin.contains(value)) {
                bin.update(value, weight);
                write(pos, bin);
                return;
            }
        }
        // Shift the bins after the insertion point one place up.
        for (long i = numOfBins - 1; i >= pos; i--) {
            // Copying from the top down moves each record before it is overwritten; when pos
            // equals numOfBins nothing moves and the new bin is appended. Each shifted bin costs
            // one file read and one write.
            write(i + 1, read(i));
        }
        write(pos, new ScaBin(value, weight));
        numOfBins++;
    }

    @Override
    public int size() {
        return (int) (numOfBins - start);
    }

    @Override
    public ScaBin get(int index) {
        if (index < 0 || index >= size()) {
            throw new IndexOutOfBoundsException("Bin " + index + " of " + size());
        }
        return read(start + index);
    }

    @Override
    public void pushBack(ScaBin bin) {
        // Appends without checking order, so callers must push bins in ascending order for the
        // binary searches to stay correct.
        write(numOfBins++, bin);
    }

    @Override
    public ScaBin pop() {
        if (size() == 0) {
            throw new NoSuchElementException();
        }
        // The record stays in the file, which is what lets reset make it visible again.
        return read(start++);
    }

    /**
     * Makes the bins consumed by pop visible again.
     */
    public void reset() {
        start = 0;
    }

    @Override
    public void handleOverlapAndGap(double mergeThreshold) {
        if (size() < 2) {
            return;
        }
        // Only the last two bins are compared, as when bins arrive one by one through pushBack.
        // Previous [1, 2] and last [2.5, 3] do not overlap but span 2 together, so a threshold of
        // 2 or more merges them into the previous record.
        ScaBin previous = read(numOfBins - 2);
        ScaBin last = read(numOfBins - 1);
        boolean overlap = last.getLower() <= previous.getUpper();
        boolean narrow = Math.max(last.getUpper(), previous.getUpper())
                - Math.min(last.getLower(), previous.getLower()) <= mergeThreshold;
        if (overlap || narrow) {
            previous.merge(last);
            write(numOfBins - 2, previous);
            numOfBins--;
        }
    }

    @Override
    public void compress(int maxNumOfBins, double compressRangeThreshold) {
        if (maxNumOfBins > 0 && size() > maxNumOfBins) {
            store(ArrScaBinList.compress(load(), maxNumOfBins, compressRangeThreshold));
        }
    }

    @Override
    public Tuple2<Double, Double> getCompressRange(double compressRangeThreshold, boolean excludeZero) {
        return ArrScaBinList.compressRange(this, compressRangeThreshold, excludeZero);
    }

    @Override
    public int findBinContainingValue(double value) {
        if (size() == 0 || Double.isNaN(value) || value < read(start).getLower()
                || value > read(numOfBins - 1).getUpper()) {
            return -1;
        }
        long pos = firstNotBelow(value);
        // Bin pos reaches at least up to value; if it also starts at or below value, or is the
        // first visible bin, its index is returned.
        if (read(pos).getLower() <= value || pos == start) {
            return (int) (pos - start);
        }
        // Otherwise value lies in the gap after bin pos - 1 and the nearer bin wins, with ties
        // going to the lower one: between [1, 2] and [5, 6], value 3 or 3.5 gives the lower bin
        // and value 4 the upper.
        return (int) ((value - read(pos - 1).getUpper() <= read(pos).getLower() - value ? pos - 1 : pos) - start);
    }

    @Override
    public boolean removeBin(double value) {
        long pos = firstNotBelow(value);
        if (pos < numOfBins) {
            ScaBin bin = read(pos);
            // Only a single-value bin exactly at value is removed; a bin spanning a range is left
            // alone.
            if (bin.containOneValue() && bin.getLower() == value) {
                for (long i = pos + 1; i < numOfBins; i++) {
                    write(i - 1, read(i));
                }
                numOfBins--;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDiscrete() {
        for (ScaBin bin : this) {
            if (!bin.containOneValue()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isExact() {
        return isDiscrete();
    }

    @Override
    public boolean merge(ScaBinList other) {
        if (other == null) {
            return true;
        }
        // Bins are paired by position, so lists of different length are refused without any
        // change; a null list counts as merged.
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            ScaBin bin = get(i);
            bin.merge(other.get(i));
            // get returns a fresh copy, so the merged bin has to be written back.
            write(start + i, bin);
        }
        return true;
    }

    @Override
    public double getTotalWeight() {
        double total = 0.0;
        for (ScaBin bin : this) {
            total += bin.getWeight();
        }
        return total;
    }

    /**
     * Closes and deletes the file; the list is unusable afterwards.
     */
    public void release() {
        try {
            data.close();
        } catch (IOException e) {
            // nothing left to release
        }
        file.delete();
    }

    @Override
    public Iterator<ScaBin> iterator() {
        return new Iterator<ScaBin>() {
            private long next = start;

            @Override
            public boolean hasNext() {
                return next < numOfBins;
            }

            @Override
            public ScaBin next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return read(next++);
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public String toString() {
        return "FileScaBinList " + load();
    }
}
