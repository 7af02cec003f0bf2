/*
 * Chooses, at write time, the concrete output format from the job configuration and passes record
 * writing to it. It also builds the string properties that tell the Spark job which format type,
 * value class, compressor and sequence-file flag to use. buildOutputProps starts from the MIME
 * type of the registered read/write builder. It then refines those keys from the location's writer
 * read properties or, when those are empty, from its attributes. getRecordWriter later reads the
 * same "type" and "is_sequence_file" keys back from the configuration.
 */
package com.qualara.ae.spark.io;

import com.qualara.ae.datacompressordef.DataCompressorCodec;
import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.ae.orchestrator.engine.ReadWriteInjector;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.spark.io.i18n.Messages;
import com.qualara.utilities.i18n.LocException;
import com.qualara.utilities.mimetype.MimeType;
import com.qualara.utilities.services.ServiceRegistrar;
import com.qualara.utilities.strings.StringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class AsFileOutputFormat extends FileOutputFormat<IntWritable, List<Object>> {
    private FileOutputFormat<IntWritable, List<Object>> fileOutputFormat;

    @Override
    public RecordWriter<IntWritable, List<Object>> getRecordWriter(TaskAttemptContext context) throws IOException,
            InterruptedException {
        // The delegate is chosen once per instance. A "seq" type or the sequence flag wins over
        // any type, "csv" gives text output, and anything else, including a missing type, gives
        // the binary format.
        if (fileOutputFormat == null) {
            String type = context.getConfiguration().get("type");
            boolean isSeq = Boolean.parseBoolean(context.getConfiguration().get("is_sequence_file"));
            if ("seq".equals(type) || isSeq) {
                fileOutputFormat = new SeqFileOutputFormat(type);
            } else if ("csv".equals(type)) {
                fileOutputFormat = new TextFileOutputFormat();
            } else {
                fileOutputFormat = new AsbfFileOutputFormat();
            }
        }
        return fileOutputFormat.getRecordWriter(context);
    }

    /**
     * Build the props of OutputFormat which will tell the info about output to the sparkJob .
     */
    public static Map<String, String> buildOutputProps(FileLocInfo fileLocInfo) {
        ReadWriteInjector.ReadWriteBuilder rwbuilder =
                ServiceRegistrar.get().getService(ReadWriteInjector.class).getBuilder();
        Map<String, String> props = new HashMap<String, String>();
        // Defaults: byte-array values, no compressor, not a sequence file.
        props.put("valueClass", "org.apache.hadoop.io.BytesWritable");
        props.put("compressor_class", "");
        props.put("is_sequence_file", String.valueOf(false));

        // The starting type depends only on the builder's MIME type: the Hadoop sequence-file type
        // gives "seq" and every other value gives "asbf"; later branches may replace it.
        if (MimeType.APPLICATION_VND_HADOOP_SEQUENCE_FILE.getMimeType().equals(rwbuilder.getMimeType())) {
            props.put("type", "seq");
        } else {
            props.put("type", "asbf");
        }

        // With no location, or one having neither read properties nor attributes, the defaults
        // above are returned unchanged.
        if (fileLocInfo == null) {
            return props;
        }

        Properties readProps = fileLocInfo.getReadProps();
        Map<String, String> attributes = fileLocInfo.getAttributes();
        if ((readProps == null || readProps.isEmpty()) && (attributes == null || attributes.isEmpty())) {
            return props;
        }

        // Non-empty read properties take precedence, and the attributes are then not consulted at
        // all.
        if (readProps != null && !readProps.isEmpty()) {
            Properties writerProps = (Properties) readProps.get("writer");
            if (writerProps != null) {
                Properties configProps = (Properties) writerProps.get("config");
                if (configProps != null) {
                    props.put("compressor_class",
                            getCompressName(configProps.getProperty("compressor_class")));
                    Object isSeq = configProps.get("is_sequence_file");
                    // Only a Boolean TRUE object sets the flag here; a string "true" does not,
                    // whereas the attribute branch parses strings.
                    if (Boolean.TRUE.equals(isSeq)) {
                        props.put("is_sequence_file", String.valueOf(true));
                    }
                }

                // A writer entry without a class name counts as the binary writer; the CSV writer
                // also switches the value class to Text.
                String className = writerProps.getProperty("class", "com.qualara.ae.asbfwriter.AsbfWriter");
                if ("com.qualara.ae.csvwriter.CsvWriter".equals(className)) {
                    props.put("type", "csv");
                    props.put("valueClass", "org.apache.hadoop.io.Text");
                } else if ("com.qualara.ae.seqwriter.SeqWriter".equals(className)) {
                    props.put("type", "seq");
                } else if ("com.qualara.ae.asbfwriter.AsbfWriter".equals(className)) {
                    props.put("type", "asbf");
                } else {
                    // no option support for now , throws the exception
                    try {
                        // For any other writer class, the class is instantiated only to put its
                        // name into the error. If loading, instantiating or casting fails, the raw
                        // class name is used instead, while the LocException itself is rethrown as
                        // is.
                        throw new LocException(Messages.NO_SUPPORT_OUTPUT_FORMAT, new Object[] { ((Writer) Class
                                .forName(className).newInstance()).getName() });
                    } catch (LocException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new LocException(Messages.NO_SUPPORT_OUTPUT_FORMAT, new Object[] { className });
                    }
                }
            } else {
                // Read properties with no writer entry set type "asbf", replacing a "seq" that
                // came from the MIME type.
                props.put("type", "asbf");
            }
        } else if (!attributes.isEmpty()) {
            props.put("compressor_class", getCompressName(attributes.get("compressor_class")));
            String isSeq = attributes.get("is_sequence_file");
            // parseBoolean ignores case, so "TRUE" sets the flag, while null or any other text
            // leaves it false.
            if (Boolean.parseBoolean(isSeq)) {
                props.put("is_sequence_file", String.valueOf(true));
            }
            String type = attributes.get("type");
            // A type that StringUtils.isEmpty accepts, "asbf", or one of three binary MIME types
            // all map to "asbf".
            if (StringUtils.isEmpty(type) || "asbf".equals(type)
                    || MimeType.APPLICATION_VND_SPSS_DATA_BIN.getMimeType().equals(type)
                    || MimeType.APPLICATION_VND_SPSS_VDS_BIN.getMimeType().equals(type)
                    || MimeType.APPLICATION_VND_SPSS_HDS_BIN.getMimeType().equals(type)) {
                props.put("type", "asbf");
            } else if (MimeType.TEXT_CSV.getMimeType().equals(type) || "csv".equals(type)) {
                props.put("type", "csv");
                // The CSV quoting options are copied as given; a missing attribute stores null in
                // the map.
                props.put("backslashEscape", attributes.get("backslashEscape"));
                props.put("doubleQuoteValue", attributes.get("doubleQuoteValue"));
                props.put("valueClass", "org.apache.hadoop.io.Text");
            } else if (MimeType.APPLICATION_VND_HADOOP_SEQUENCE_FILE.getMimeType().equals(type)
                    || "seq".equals(type)) {
                props.put("type", "seq");
            } else {
                // no option support for now , throws the exception
                throw new LocException(Messages.NO_SUPPORT_OUTPUT_FORMAT, new Object[] { type });
            }
        }
        return props;
    }

    /**
     * Loads the named compressor class, instantiates it and returns the name of the Hadoop codec
     * class it reports. Any failure, including a null or unknown name, yields "", the same as the
     * default of no compressor.
     */
    private static String getCompressName(String asName) {
        try {
            Class<? extends DataCompressorCodec> c =
                    (Class<? extends DataCompressorCodec>) Class.forName(asName);
            return c.newInstance().getCodecClass().getName();
        } catch (Exception e) {
            return "";
        }
    }
}
