/*
 * Serializes records and reads them back through the engine's readers. The first test writes a
 * Record of sixteen values, each type once set and once null, then reads the bytes as a Record,
 * through BytesToRecConverter, and as a BinRecord. The second writes rows through
 * AsFileOutputFormat in the asbf and seq types and reads them back with GeneralizedInputFormat,
 * after registering the part file in JobInputKeeper. The third checks that a CSV sequence file
 * carries the ASBF data model header as its first record.
 */
package com.qualara.ae.spark.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.sharedobjectmodel.asbf.AsbfFormatUtil;
import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.datamodel.DataModel;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.hadoop.job.JobInputKeeper;
import com.qualara.mapreduce.hadoop.job.input.GeneralizedInputFormat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.TaskType;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Records to bytes and back: the Spark record of the PySpark converters, and the values the
 * engine's output formats (ASBF, sequence files) write, read back by the jobs' input format, for
 * every storage and for missing values.
 */
class RecordBytesTest {

    @TempDir
    File dir;

    @Test
    void aRecordOfEveryTypeAndItsNullsComesBackFromItsBytes() throws Exception {
        // Values alternate set and null for int, real, string, date, time, timestamp, opaque and
        // list, so even indexes are set and odd ones null; index 12 is the opaque value and 15 the
        // null list.
        List<DataVal> values = Arrays.<DataVal>asList(new IntVal(7), IntVal.makeNull(), new RealVal(2.5), RealVal.makeNull(),
                new StringVal("é x"), StringVal.makeNull(), new DateVal(19000), DateVal.makeNull(), new TimeVal(3600),
                TimeVal.makeNull(), new TimestampVal(1.6e9), TimestampVal.makeNull(), new OpaqueVal(ByteBuffer.wrap(new byte[] { 1, 2 })),
                OpaqueVal.makeNull(), new ListVal(DataVal.DataType.INT, Arrays.<DataVal>asList(new IntVal(1), new IntVal(2))), ListVal.makeNull());
        Record record = new Record();
        record.setFields(values);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The same bytes feed all three readers below: Record.readFields, the converter and
        // BinRecord.
        record.write(new DataOutputStream(bytes));

        Record back = new Record();
        back.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(values.size(), back.getNumFields());
        for (int i = 0; i < values.size(); i++) {
            // Only type and null flag are compared per field here; values are checked through the
            // converter and BinRecord below.
            assertEquals(values.get(i).getDataType(), back.getFields().get(i).getDataType(), "field " + i);
            assertEquals(values.get(i).isNull(), back.getFields().get(i).isNull(), "field " + i);
        }
        List<Object> converted = new BytesToRecConverter().convert(new BytesWritable(bytes.toByteArray()));
        // The converter turns the int into the Long 7L and each null field into null; only the
        // first six fields are compared as a list.
        assertEquals(Arrays.asList(7L, null, 2.5, null, "é x", null), converted.subList(0, 6));
        // The date comes back as the Double 19000.0 rather than the int given to DateVal.
        assertEquals(19000.0, converted.get(6));
        // The opaque field at index 12 comes back as an equal ByteBuffer.
        assertEquals(ByteBuffer.wrap(new byte[] { 1, 2 }), converted.get(12));

        // the engine reads the same bytes as a record of the jobs
        BinRecord bin = new BinRecord();
        bin.readFields(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // BinRecord also reads the int field as a Long.
        assertEquals(7L, bin.getField(0).getUnderlyingValue());
        // Index 15, the last field, is the null list.
        assertTrue(bin.getField(15).isNull());
    }

    @Test
    void theOutputFormatsWriteWhatTheJobsInputFormatReads() throws Exception {
        DataModel model = new DataModel();
        // Six fields, one per storage: integer, real, string, date, time and timestamp.
        model.fromXMLString("<DataModel><Fields><Field name=\"n\" storage=\"integer\"/><Field name=\"x\" storage=\"real\"/>"
                + "<Field name=\"s\" storage=\"string\"/><Field name=\"d\" storage=\"date\"/><Field name=\"t\" storage=\"time\"/>"
                + "<Field name=\"ts\" storage=\"timestamp\"/></Fields></DataModel>");
        // The second row is all nulls to cover missing values for every storage. The first row
        // uses the Java types the reader returns, so the final equals can compare the rows
        // directly.
        List<List<Object>> rows = Arrays.asList(Arrays.<Object>asList(1L, 0.5, "a", 19000.0, 60.0, 1.6e9),
                Arrays.<Object>asList(null, null, null, null, null, null));
        for (String type : new String[] { "asbf", "seq" }) {
            File out = new File(dir, type);
            Configuration conf = new Configuration();
            conf.set("type", type);
            // write_header and DATAMODEL.HEADER give the writer the field layout as the model's
            // XML.
            conf.set("write_header", "true");
            conf.set("DATAMODEL.HEADER", model.toXmlString());
            conf.set(FileOutputFormat.OUTDIR, out.getAbsolutePath());
            // A reduce task attempt context; the same ctx later serves the record readers.
            TaskAttemptContext ctx = new TaskAttemptContextImpl(conf, new TaskAttemptID("w", 1, TaskType.REDUCE, 0, 0));
            // The output key and value classes are set on the context's configuration, which is
            // the one handed to getRecordWriter.
            ctx.getConfiguration().setClass("mapreduce.job.output.key.class", IntWritable.class, Object.class);
            ctx.getConfiguration().setClass("mapreduce.job.output.value.class", BytesWritable.class, Object.class);
            RecordWriter<IntWritable, List<Object>> writer = new AsFileOutputFormat().getRecordWriter(ctx);
            for (List<Object> row : rows)
                writer.write(new IntWritable(0), row);
            // Closing the writer finishes the part file before it is searched for.
            writer.close(ctx);

            // The part file is found by its part- prefix through a recursive walk of the output
            // directory.
            File part = Files.walk(out.toPath()).filter(p -> p.getFileName().toString().startsWith("part-")).findFirst().get().toFile();
            // The location carries the file type as its type attribute and is stored in
            // JobInputKeeper under read-asbf or read-seq.
            FileLocInfo location = new FileLocInfo(part.getAbsolutePath(), null);
            location.addAttribute("type", type);
            JobInputKeeper.get().set("read-" + type, Collections.singletonList(location));
            Job job = Job.getInstance(new Configuration());
            // execution.id carries the same key as the JobInputKeeper entry set above.
            job.getConfiguration().set("execution.id", "read-" + type);
            GeneralizedInputFormat<Binary, Binary> format = new GeneralizedInputFormat<Binary, Binary>();
            List<List<Object>> read = new ArrayList<List<Object>>();
            // Every split is read to its end; a null field becomes null, and any other field its
            // underlying value.
            for (InputSplit split : format.getSplits(job)) {
                RecordReader<Binary, Binary> reader = format.createRecordReader(split, ctx);
                reader.initialize(split, ctx);
                while (reader.nextKeyValue()) {
                    BinRecord r = (BinRecord) reader.getCurrentValue();
                    List<Object> row = new ArrayList<Object>();
                    for (int i = 0; i < r.getNumFields(); i++)
                        row.add(r.getField(i).isNull() ? null : r.getField(i).getUnderlyingValue());
                    read.add(row);
                }
                reader.close();
            }
            // Both rows must come back in order and with equal values, for each type.
            assertEquals(rows, read, type);
        }
    }

    @Test
    void aCsvSequenceFileStartsWithItsHeader() throws Exception {
        DataModel model = new DataModel();
        model.fromXMLString("<DataModel><Fields><Field name=\"n\" storage=\"integer\"/><Field name=\"s\" storage=\"string\"/></Fields></DataModel>");
        Configuration conf = new Configuration();
        conf.set("type", "csv");
        // is_sequence_file asks for the CSV output as a sequence file, which is read below with
        // Hadoop's SequenceFile.Reader.
        conf.set("is_sequence_file", "true");
        conf.set("write_header", "true");
        conf.set("DATAMODEL.HEADER", model.toXmlString());
        conf.set(FileOutputFormat.OUTDIR, dir.getAbsolutePath());
        TaskAttemptContext ctx = new TaskAttemptContextImpl(conf, new TaskAttemptID("w", 1, TaskType.REDUCE, 0, 0));
        ctx.getConfiguration().setClass("mapreduce.job.output.key.class", IntWritable.class, Object.class);
        // Values are Text, holding the CSV lines.
        ctx.getConfiguration().setClass("mapreduce.job.output.value.class", Text.class, Object.class);
        RecordWriter<IntWritable, List<Object>> writer = new AsFileOutputFormat().getRecordWriter(ctx);
        writer.write(new IntWritable(0), Arrays.<Object>asList(1L, "a"));
        writer.close(ctx);

        File part = Files.walk(dir.toPath()).filter(p -> p.getFileName().toString().startsWith("part-")).findFirst().get().toFile();
        try (SequenceFile.Reader reader = new SequenceFile.Reader(conf, SequenceFile.Reader.file(new Path(part.getAbsolutePath())))) {
            IntWritable key = new IntWritable();
            Text value = new Text();
            assertTrue(reader.next(key, value));
            assertEquals(0, key.get());
            // Text.getBytes returns the backing array, which can be longer than the value, so the
            // stream is bounded by getLength.
            DataModel header = AsbfFormatUtil.readDataModelFromAsbfHeader(
                    new DataInputStream(new ByteArrayInputStream(value.getBytes(), 0, value.getLength())));
            // The header's second field is s, as in the model.
            assertEquals("s", header.getFields().getField(1).getName());
            assertTrue(reader.next(key, value));
            assertEquals("1,a", value.toString());
        }
    }
}
