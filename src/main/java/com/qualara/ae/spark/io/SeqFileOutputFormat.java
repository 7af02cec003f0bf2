/*
 * Writes one sequence file per task. Its first entry, at key 0, is an ASBF header built from the
 * data model, followed by one entry per row with keys counting up from 1. The type given at
 * construction decides the value encoding: "csv" stores each row as a Text line from
 * RecordStringify, and anything else stores the Record.write bytes in a BytesWritable. The data
 * model is parsed from the Configuration key DATAMODEL.HEADER, and compression is set up in
 * getSequenceWriter.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.sharedobjectmodel.asbf.AsbfFormatUtil;
import com.qualara.datamodel.DataModel;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.util.ReflectionUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The sequence file output format.
 */
public class SeqFileOutputFormat extends SequenceFileOutputFormat<IntWritable, List<Object>> {

    private final static Logger log = Logger.getLogger(SeqFileOutputFormat.class);

    /**
     * Compared only with "csv"; any other value, including null, selects binary values.
     */
    private String type;

    public SeqFileOutputFormat(String type) {
        this.type = type;
    }

    @Override
    public RecordWriter<IntWritable, List<Object>> getRecordWriter(TaskAttemptContext cx) throws IOException, InterruptedException {
        final Configuration conf = cx.getConfiguration();
        String dm = conf.get("DATAMODEL.HEADER");
        if (log.isEnabledFor(Level.INFO)) {
            log.info("dm:" + dm);
        }
        DataModel dataModel = new DataModel();
        dataModel.fromXMLString(dm, true);
        // Key and value classes come from the job configuration, so they must match the Text or
        // BytesWritable values appended below.
        final SequenceFile.Writer out = getSequenceWriter(cx, cx.getOutputKeyClass(), cx.getOutputValueClass());

        try {
            // A failure while building or appending the header is logged and writing carries on,
            // leaving a file with no header entry.
            boolean doWriteDmHeader = Boolean.parseBoolean(conf.get(OutputFormatHelper.WRITE_DM_HEADER));
            byte[] byt = AsbfFormatUtil.buildAsbfHeader(doWriteDmHeader, dataModel != null ? dataModel.getFields() : null);
            out.append(new IntWritable(0), "csv".equals(type) ? new Text(byt) : new BytesWritable(byt));
        } catch (Exception e) {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn(e);
            }
            //ignore and revert back to default write behavior.
        }

        return new RecordWriter<IntWritable, List<Object>>() {
            // Row keys start at 1 because 0 is used by the header; the counter belongs to this
            // writer, so keys are unique only within this task's file.
            int position = 1;
            OutputFormatHelper.RecordStringify recStringify = null;
            {
                // The RecordStringify is created only in csv mode, and write uses its presence to
                // choose the encoding.
                if("csv".equals(type)){
                    boolean doubleQuoteValue = Boolean.parseBoolean(conf.get(OutputFormatHelper.DOUBLE_QUOTE_VALUE));
                    boolean isBackslashEscape = Boolean.parseBoolean(conf.get(OutputFormatHelper.BACKSLASH_ESCAPE));
                    recStringify = new OutputFormatHelper.RecordStringify(dataModel, doubleQuoteValue,isBackslashEscape);
                }
            }

            @Override
            public void write(IntWritable key, List<Object> v) throws IOException {
                if(recStringify != null){
                    Record rec = OutputFormatHelper.createRecord(v, dataModel);
                    // In csv mode values are Text lines; otherwise they are BytesWritable from
                    // writeFields. The header takes the same value class.
                    out.append(new IntWritable(position++), new Text(recStringify.serializeRecord(rec).toString()));
                }
                else{
                    out.append(new IntWritable(position++), new BytesWritable(OutputFormatHelper.writeFields(v, dataModel)));
                }
            }

            @Override
            public void close(TaskAttemptContext cx) throws IOException {
                out.close();
            }
        };
    }

    protected SequenceFile.Writer getSequenceWriter(TaskAttemptContext context,
            Class<?> keyClass, Class<?> valueClass) throws IOException {
        
        final Configuration conf = context.getConfiguration();

        CompressionCodec codec = null;
        SequenceFile.CompressionType compressionType = SequenceFile.CompressionType.NONE;
        // The codec class named by compressor_class is passed as the fallback for
        // FileOutputFormat's own compression settings; a null result means no codec.
        Class<?> codecClass = getOutputCompressorClass(context, OutputFormatHelper.getOutputCompressorClass(conf));
        if (codecClass != null) {
            // Record or block compression is read from the job only when a codec is present;
            // otherwise NONE is kept.
            compressionType = getOutputCompressionType(context);
            
            codec =
                    (CompressionCodec) ReflectionUtils.newInstance(codecClass,
                            conf);
        }
        
        // An empty extension is used, so the work file name carries no codec suffix.
        Path file = getDefaultWorkFile(context, "");
        FileSystem fs = file.getFileSystem(conf);
        return SequenceFile.createWriter(fs, conf, file, keyClass, valueClass,
                compressionType, codec, context);
    }
}
