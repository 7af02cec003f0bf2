/*
 * Writes one Result holding a string, 100 doubles and a list with a null in it into a custom
 * record channel split into 64-byte blocks. It then moves the second half of the blocks ahead of
 * the first and reassembles them. The reassembled iterator must give exactly one record, and a
 * Result read from it must equal what was written, field by field.
 */
package com.qualara.ac.acbase.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acbase.channels.RecordChannelHelper;
import com.qualara.analyticframework.api.pull.CustomRecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A result written in blocks (one record per block, each carrying its BlockID) reads back whole
 * and equal to what was written, whatever order the blocks arrive in.
 */
class ACSerializationRoundTripTest {

    /**
     * Fields are written and read in the same order: name, then values, then labels. Changing one
     * side alone would shift every later byte.
     */
    static class Result implements ACSerializable {
        String name;
        double[] values;
        List<String> labels;

        @Override
        public void writeObject(DataOutput out) throws IOException {
            ACSerializationUtils.writeString(name, out);
            ACSerializationUtils.writeDoubleArray(values, out);
            ACSerializationUtils.writeStringList(labels, out);
        }

        @Override
        public Object readObject(DataInput in) throws IOException {
            name = ACSerializationUtils.readString(in);
            values = ACSerializationUtils.readDoubleArray(in);
            // The labels come back as a list; the null entry survives, as the assertion on labels
            // checks.
            labels = ACSerializationUtils.readStringArrayList(in);
            return this;
        }
    }

    @Test
    void resultSplitIntoBlocksReadsBackWhole() {
        Result written = new Result();
        written.name = "cluster sizes";
        // 100 doubles of 8 bytes each make the 800 bytes the block count rests on.
        written.values = new double[100];
        for (int i = 0; i < written.values.length; i++) {
            written.values[i] = i * 0.5;
        }
        written.labels = Arrays.asList("a", null, "c");
        Map<String, ACSerializable> results = new LinkedHashMap<String, ACSerializable>();
        results.put("redResultsKey", written);

        // 64-byte blocks: the 800 bytes of values alone need 13 of them.
        CustomRecordChannel channel = RecordChannelHelper.generateCustomRecordChannelMultiChunks("results", results,
                "uid-1", 64, false);
        List<Record> blocks = new ArrayList<Record>();
        RecordIterator it = channel.getRecordIterator();
        while (it.hasNext()) {
            blocks.add(it.next());
        }
        // More than 10 blocks shows the result really was split.
        assertTrue(blocks.size() > 10);
        // Blocks may arrive in any order.
        List<Record> shuffled = new ArrayList<Record>(blocks.subList(blocks.size() / 2, blocks.size()));
        // With 13 or more blocks, the later half now comes first, so the first block read back is
        // not the first one written.
        shuffled.addAll(blocks.subList(0, blocks.size() / 2));

        RecordIterator whole = RecordChannelHelper.filterOutCustomRecordIteratorMultiChunks(iterator(shuffled));
        assertTrue(whole.hasNext());
        Result read = ACSerializationUtils.readObject(Result.class, whole.next());
        // Exactly one reassembled record, because one result was written.
        assertFalse(whole.hasNext());

        assertEquals(written.name, read.name);
        assertArrayEquals(written.values, read.values);
        assertEquals(written.labels, read.labels);
    }

    /**
     * Plain iterator over a list, used to feed the reordered blocks back to the reassembly helper.
     */
    private static RecordIterator iterator(final List<Record> records) {
        return new RecordIterator() {
            private int next = 0;

            public boolean hasNext() {
                return next < records.size();
            }

            public Record next() {
                return records.get(next++);
            }

            public float getProgress() {
                return 0;
            }
        };
    }
}
