/*
 * Reads one file split with AsbfParser and turns each parsed record into one key/value pair. The
 * key is a running index from zero within this reader, and the value is the record serialized to
 * bytes by RecordBinary. initialize opens the split's local file, skips to the split start and
 * gives the stream and the split bounds to the parser. nextKeyValue then pulls records until the
 * parser reports none left, and close releases the stream.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.asbfparser.AsbfParser;
import com.qualara.datarecord.RecordBinary;
import com.qualara.utilities.io.BinarySerializer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.Logger;

public class AsbfFileInputFormat extends FileInputFormat<IntWritable, BytesWritable> {

    private static final Logger log = Logger.getLogger(AsbfFileInputFormat.class);

    @Override
    public RecordReader<IntWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context)
            throws IOException {
        // Each split gets a new, uninitialized reader; the parser and stream exist only after the
        // framework calls initialize.
        return new AsbfRecordReader();
    }

    public static class AsbfRecordReader extends RecordReader<IntWritable, BytesWritable> {

        IntWritable key;

        BytesWritable val;

        AsbfParser parser;
        /**
         * Keys restart at zero in every reader, so they are unique only within one split.
         */
        int position = 0;
        FileInputStream is;
        long startPos = 0L;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            FileSplit s = (FileSplit) split;
            parser = new AsbfParser();
            String path = s.getPath().toString();
            // The path is opened with java.io, not a Hadoop FileSystem, so a "file:" scheme is
            // dropped first; e.g. "file:/data/a.bin" becomes "/data/a.bin".
            if (path.startsWith("file:")) {
                path = path.substring(5);
            }
            is = new FileInputStream(path);
            startPos = s.getStart();
            Properties props = new Properties();
            // The parser gets the split as a byte range: a split starting at 1000 with length 500
            // gives startPos 1000 and endPos 1500.
            props.put("startPos", s.getStart());
            props.put("endPos", s.getStart() + s.getLength());
            // skip to the start of the split
            for (long skip = s.getStart(); skip > 0L;) {
                skip -= is.skip(skip);
            }
            parser.init(is, props);
        }

        @Override
        public void close() throws IOException {
            is.close();
        }

        @Override
        public IntWritable getCurrentKey() throws IOException, InterruptedException {
            return key;
        }

        @Override
        public BytesWritable getCurrentValue() throws IOException, InterruptedException {
            return val;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return parser.getProgress();
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            if (!parser.hasNext()) {
                return false;
            }

            com.qualara.datarecord.Record record = parser.next();
            // New key and value objects are built on every call rather than reused, so pairs
            // returned earlier keep their contents.
            key = new IntWritable(position++);
            // The record is written through a BinarySerializer into an in-memory buffer, and the
            // whole buffer becomes the value.
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutput dao = new DataOutputStream(bao);
            BinarySerializer ser = new BinarySerializer(dao);
            RecordBinary.write(record, ser);
            val = new BytesWritable(bao.toByteArray());
            return true;
        }
    }
}
