/*
 * Picks, from the job configuration, the input format that actually builds record readers and
 * hands each split to it, so callers see one input format with int keys and byte-array values. The
 * choice is made on the first request and reused for later requests on the same instance.
 */
package com.qualara.ae.spark.io;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class AsFileInputFormat extends FileInputFormat<IntWritable, BytesWritable> {

    private FileInputFormat<IntWritable, BytesWritable> fileInputFormat;

    @Override
    public RecordReader<IntWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context)
            throws IOException, InterruptedException {
        if (fileInputFormat == null) {
            String type = context.getConfiguration().get("type");
            boolean isSeq = Boolean.parseBoolean(context.getConfiguration().get("is_sequence_file"));
            // Only type "asbf" without the sequence flag goes to the binary reader; a missing
            // type, any other type, or the flag set to "true" falls to the sequence-file format.
            if ("asbf".equals(type) && !isSeq) {
                fileInputFormat = new AsbfFileInputFormat();
            } else {
                fileInputFormat = new SeqFileInputFormat();
            }
        }
        return fileInputFormat.createRecordReader(split, context);
    }
}
