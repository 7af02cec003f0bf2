/*
 * Writes each row as one UTF-8 text line, formatted by RecordStringify and ended by a newline,
 * optionally through a compression codec. getRecordWriter parses the data model from
 * DATAMODEL.HEADER and reads the quoting and escaping flags. It stores the resulting
 * RecordStringify in a field that every LineRecordWriter of this instance reads on each write.
 */
package com.qualara.ae.spark.io;

import com.qualara.datamodel.DataModel;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The Text file out format.
 */
public class TextFileOutputFormat extends FileOutputFormat<IntWritable, List<Object>> {

    private final static Logger log = Logger.getLogger(TextFileOutputFormat.class);
    /**
     * Shared between getRecordWriter and the inner writers; a later getRecordWriter call on the
     * same instance replaces it for writers already handed out.
     */
    private OutputFormatHelper.RecordStringify recStringify;
    
    protected class LineRecordWriter extends RecordWriter<IntWritable, List<Object>> {
        
        protected DataOutputStream out;
        
        public LineRecordWriter(DataOutputStream out) {
            this.out = out;
        }

        /**
         * Synchronized per writer, so concurrent writes to one stream keep their lines whole.
         */
        public synchronized void write(IntWritable key, List<Object> value) throws IOException {
            Record rec = OutputFormatHelper.createRecord(value, recStringify.getDataModel());
            StringBuilder sb = recStringify.serializeRecord(rec);
            // append adds the newline to sb itself; the string returned here is not used.
            sb.append('\n').toString();
            out.write(sb.toString().getBytes("UTF-8"));
        }
        
        public synchronized void close(TaskAttemptContext context) throws IOException {
            out.close();
        }
    }
    
    @Override
    public RecordWriter<IntWritable, List<Object>> getRecordWriter(TaskAttemptContext job) throws IOException, InterruptedException {
        Configuration conf = job.getConfiguration();
        String dm = conf.get("DATAMODEL.HEADER");
        if (log.isEnabledFor(Level.INFO)) {
            log.info("dm:" + dm);
        }

        DataModel dataModel = new DataModel();
        dataModel.fromXMLString(dm, true);

        boolean doubleQuoteValue = Boolean.parseBoolean(conf.get(OutputFormatHelper.DOUBLE_QUOTE_VALUE));
        boolean isBackslashEscape = Boolean.parseBoolean(conf.get(OutputFormatHelper.BACKSLASH_ESCAPE));
        recStringify = new OutputFormatHelper.RecordStringify(dataModel, doubleQuoteValue,isBackslashEscape);
        

        String extension = "";
        CompressionCodec codec  = null;
        Class<? extends CompressionCodec> codecClass = getOutputCompressorClass(job, OutputFormatHelper.getOutputCompressorClass(conf));
        if (codecClass != null) {
            codec =
                    (CompressionCodec) ReflectionUtils.newInstance(codecClass,
                            conf);
            // The work file name then ends with the codec's default extension, while an
            // uncompressed file gets none.
            extension = codec.getDefaultExtension();
        }

        // Get the file path
        Path file = getDefaultWorkFile(job, extension);
        FileSystem fs = file.getFileSystem(conf);

        if (codec == null) {
            // create with overwrite set to false fails if the file already exists.
            FSDataOutputStream fileOut = fs.create(file, false);
            return new LineRecordWriter(fileOut);
        } else {
            FSDataOutputStream fileOut = fs.create(file, false);
            // Compressed output wraps the file stream in the codec's stream, and closing the
            // writer closes that wrapper.
            return new LineRecordWriter(new DataOutputStream(codec.createOutputStream(fileOut)));
        }
    }
}
