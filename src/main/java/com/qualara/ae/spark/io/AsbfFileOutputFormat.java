/*
 * Writes records, given as lists of values, to one work file per task in the binary layout. The
 * file holds a header built from the job's data model, then each record as a fixed start marker
 * followed by its field bytes. getRecordWriter reads the data model XML and the header flag from
 * the configuration and may wrap the file stream in a Hadoop compression codec. It then gives the
 * stream to AsbfRecordWriter, which writes the header at once and keeps the stream until close.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.sharedobjectmodel.asbf.AsbfFormatUtil;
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

public class AsbfFileOutputFormat extends FileOutputFormat<IntWritable, List<Object>> {

    private static final Logger log = Logger.getLogger(AsbfFileOutputFormat.class);
    /**
     * Marker bytes written in front of every record's field bytes.
     */
    private static final byte[] RECORD_START = new byte[] { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    /**
     * write data model header or not
     */
    private boolean writeDmHeader = true;

    /**
     * A non-static inner class, so its constructor reads the outer writeDmHeader; getRecordWriter
     * sets that flag before constructing the writer, and the header uses whatever value the field
     * holds at that moment.
     */
    protected class AsbfRecordWriter extends RecordWriter<IntWritable, List<Object>> {

        protected DataOutputStream out;
        private DataModel dataModel;

        public AsbfRecordWriter(DataOutputStream out, DataModel dataModel) {
            this.out = out;
            this.dataModel = dataModel;
            // A header write failure is logged and rethrown, so no writer is returned.
            try {
                // With no data model the header is built from a null field list.
                out.write(AsbfFormatUtil.buildAsbfHeader(writeDmHeader, dataModel != null ? dataModel.getFields()
                        : null));
            } catch (IOException e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn(e);
                }
                throw new RuntimeException(e);
            }
        }

        @Override
        public void close(TaskAttemptContext context) throws IOException, InterruptedException {
            out.close();
        }

        @Override
        public void write(IntWritable key, List<Object> value) throws IOException, InterruptedException {
            out.write(RECORD_START);
            // Field bytes come from OutputFormatHelper using the data model fixed at construction;
            // the key is ignored, so records appear in the order of write calls.
            out.write(OutputFormatHelper.writeFields(value, dataModel));
        }

    }

    @Override
    public RecordWriter<IntWritable, List<Object>> getRecordWriter(TaskAttemptContext context) throws IOException,
            InterruptedException {
        Configuration conf = context.getConfiguration();
        String datamodel_pro = conf.get("DATAMODEL.HEADER");
        if (log.isEnabledFor(Level.INFO)) {
            log.info("dm:" + datamodel_pro);
        }
        DataModel dataModel = new DataModel();
        dataModel.fromXMLString(datamodel_pro, true);

        // A missing value or any text other than "true" parses to false, so the header flag is off
        // unless configured, even though the field starts out true.
        writeDmHeader = Boolean.parseBoolean(conf.get(OutputFormatHelper.WRITE_DM_HEADER));

        // build the data compress if any.
        CompressionCodec codec = null;
        String extension = "";
        // Compression applies only when OutputFormatHelper reports a codec class. That class is
        // passed as the default to FileOutputFormat's lookup, so a codec set in the standard
        // Hadoop output property takes precedence. The codec's extension, e.g. ".gz" for gzip,
        // goes onto the work file name.
        Class<? extends CompressionCodec> compressionCodecClass = OutputFormatHelper.getOutputCompressorClass(conf);
        if (compressionCodecClass != null) {
            Class<? extends CompressionCodec> codecClass = getOutputCompressorClass(context, compressionCodecClass);
            if (codecClass != null) {
                codec = (CompressionCodec) ReflectionUtils.newInstance(codecClass, conf);
                extension = codec.getDefaultExtension();
            }
        }

        Path file = getDefaultWorkFile(context, extension);
        FileSystem fs = file.getFileSystem(conf);
        DataOutputStream out = null;
        if (codec == null) {
            // Overwrite is false, so an existing work file with the same name makes create fail
            // rather than be replaced.
            out = fs.create(file, false);
        } else {
            FSDataOutputStream fileOut = fs.create(file, false);
            out = new DataOutputStream(codec.createOutputStream(fileOut));
        }

        return new AsbfRecordWriter(out, dataModel);
    }
}
