/*
 * Reads sequence files of IntWritable keys and BytesWritable values, and at the start of a file
 * tries to take the first entry as an ASBF header. When the header parses, that entry has already
 * been consumed, so callers get only the records after it; the parsed data model is just logged.
 * When parsing fails, the reader is closed and initialized again, so the split is read from its
 * start as ordinary data.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.sharedobjectmodel.asbf.AsbfFormatUtil;
import com.qualara.datamodel.DataModel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SeqFileInputFormat extends SequenceFileInputFormat<IntWritable, BytesWritable>  {

    private final static Logger log = Logger.getLogger(SeqFileInputFormat.class);
    @Override
    public RecordReader<IntWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext cx) throws IOException {
        return new SeqFileRecordReader();
    }

    public static class SeqFileRecordReader extends SequenceFileRecordReader <IntWritable, BytesWritable>   {
        @Override
        public void initialize(InputSplit split, TaskAttemptContext cx) throws IOException, InterruptedException {
            super.initialize(split,cx);
            FileSplit fileSplit = (FileSplit) split;
            // Only the split that starts at byte 0 can hold the header; nextKeyValue advances the
            // reader, so a successful parse leaves the header entry skipped.
            if( fileSplit.getStart() == 0 &&  nextKeyValue() ) {
                IntWritable k = getCurrentKey();
                BytesWritable v = getCurrentValue();
                try {
                    DataModel dm = AsbfFormatUtil.readDataModelFromAsbfHeader(new DataInputStream(new ByteArrayInputStream(v.getBytes())));
                    if (log.isEnabledFor(Level.INFO)) {
                        log.info("k:" + k + ",v:" + v + ",dm:" + (dm != null ? dm.toXmlString() : "null"));
                    }
                } catch (Exception e) {
                    // Ignore and revert back to default read behavior.
                    super.close();
                    if (log.isEnabledFor(Level.WARN)) {
                        log.warn("Error reading file header.", e);
                    }
                    // Reinitializing reopens the same split, so the entry consumed above is
                    // returned again as the first record.
                    super.initialize(fileSplit, cx);
                }
            }
        }
    }
}
