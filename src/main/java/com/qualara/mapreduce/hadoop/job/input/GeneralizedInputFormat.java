/*
 * Turns a job's input locations into Hadoop splits and reads each split as (RecordKeyWritable,
 * BinRecord) pairs. getSplits looks up the locations kept in JobInputKeeper under the job's
 * execution id. A split builder from the service registry cuts each location into engine file
 * splits, and each of these is wrapped in a Split, a Writable that carries the engine split to the
 * task. There, Reader unwraps it and hands the file to the engine's file input format, whose int
 * keys and byte values it turns into keys tagged with the split's branch and deserialized
 * BinRecords. Hadoop must call initialize on a Reader before its first nextKeyValue, because the
 * delegate file reader is only created there.
 */
package com.qualara.mapreduce.hadoop.job.input;

import com.qualara.ae.mapreduce.common.input.rec.RecordKeyWritable;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.spark.io.AsFileInputFormat;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;
import com.qualara.mapreduce.hadoop.job.HadoopInputSplitBuilderRegistrar;
import com.qualara.mapreduce.hadoop.job.JobInputKeeper;
import com.qualara.mapreduce.input.FileBlockInputSplit;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

/**
 * Reads the input locations of a job (kept under its "execution.id" in JobInputKeeper) as
 * (RecordKeyWritable, BinRecord) pairs: the locations are cut into splits by the split builders
 * the engine registered, and each split is read with the engine's file input format (ASBF or
 * sequence files of ASBF records).
 */
public class GeneralizedInputFormat<K extends Binary, V extends Binary> extends InputFormat<K, V> {

    /**
     * The key the job's input locations are kept under.
     */
    protected String getInputKey(Configuration conf) {
        // When execution.id is unset the key is null, and JobInputKeeper then gives back no
        // locations, so the job gets no splits.
        return conf.get("execution.id");
    }

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException {
        // The registrar comes from the service registry, with a default instance that only knows
        // file locations offered in case none is registered.
        HadoopInputSplitBuilderRegistrar registrar = ServiceRegistrar.get().registerServiceIfMissing(
                HadoopInputSplitBuilderRegistrar.class, new HadoopInputSplitBuilderRegistrar());
        List<InputSplit> splits = new ArrayList<InputSplit>();
        for (LocInfo location : JobInputKeeper.get().get(getInputKey(context.getConfiguration()))) {
            try {
                // A location whose class has no registered builder makes registrar.get return
                // null, and a split that is not a FileBlockInputSplit fails the cast; both
                // failures are wrapped below with the location.
                for (com.qualara.mapreduce.input.InputSplit s : registrar.get(location).getInputSplits(location, context.getConfiguration()))
                    splits.add(new Split((FileBlockInputSplit) s));
            } catch (IOException e) {
                // File system IOExceptions pass through unchanged; any other failure is wrapped so
                // that the error names the location that could not be cut.
                throw e;
            } catch (Exception e) {
                throw new IOException("Cannot list the input splits of " + location, e);
            }
        }
        return splits;
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecordReader<K, V> createRecordReader(InputSplit split, TaskAttemptContext context) {
        // The split is not read here; the reader takes it in initialize. The double cast passes
        // the reader's Binary types off as K and V without a check.
        return (RecordReader<K, V>) (RecordReader<?, ?>) new Reader();
    }

    /**
     * A file split of the engine in the form Hadoop hands to readers.
     */
    public static class Split extends InputSplit implements Writable {

        /**
         * Null after the no-arg constructor until readFields fills it; Hadoop creates the split
         * that way before deserializing it.
         */
        private FileBlockInputSplit split;

        public Split() {
        }

        public Split(FileBlockInputSplit split) {
            this.split = split;
        }

        @Override
        public long getLength() {
            return split.getSplitSize();
        }

        @Override
        public String[] getLocations() {
            // A split without location hints reports an empty array rather than null.
            return split.getLocations() == null ? new String[0] : split.getLocations();
        }

        @Override
        public void write(DataOutput out) throws IOException {
            // The engine split is buffered first so its byte length can be written ahead of it;
            // readFields then consumes exactly those bytes, however many the split itself reads.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            split.writeFields(new DataOutputStream(bytes));
            out.writeInt(bytes.size());
            out.write(bytes.toByteArray());
        }

        @Override
        public void readFields(DataInput in) throws IOException {
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            split = new FileBlockInputSplit();
            split.readFields(new DataInputStream(new ByteArrayInputStream(bytes)));
        }
    }

    private static class Reader extends RecordReader<Binary, Binary> {

        /**
         * The delegate reader over the split's file, yielding an int key and the serialized record
         * bytes.
         */
        private RecordReader<IntWritable, BytesWritable> file;
        private String branch;
        /**
         * The key and value are replaced with new objects on each nextKeyValue, so pairs handed
         * out earlier are not overwritten.
         */
        private RecordKeyWritable key;
        private BinRecord value;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            FileBlockInputSplit s = ((Split) split).split;
            branch = s.getBranch();
            // Works on a copy, so the type settings of this split do not change the task's own
            // configuration.
            Configuration conf = new Configuration(context.getConfiguration());
            conf.set("type", s.getParserInfo());
            // Parser info "seq" marks a sequence file; any other value, such as asbf, gives false.
            conf.set("is_sequence_file", String.valueOf("seq".equals(s.getParserInfo())));
            TaskAttemptContext fileContext = new TaskAttemptContextImpl(conf, context.getTaskAttemptID());
            // The file split gets no host locations since it is only read here, not scheduled.
            FileSplit fileSplit = new FileSplit(new Path(s.getPath()), s.getSplitStart(), s.getSplitSize(), getNoLocations());
            file = new AsFileInputFormat().createRecordReader(fileSplit, fileContext);
            file.initialize(fileSplit, fileContext);
        }

        private static String[] getNoLocations() {
            return new String[0];
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            if (!file.nextKeyValue())
                return false;
            // Pairs the int key read from the file with the split's branch.
            key = new RecordKeyWritable(file.getCurrentKey().get(), branch);
            BytesWritable bytes = file.getCurrentValue();
            value = new BinRecord();
            // Only the first getLength bytes are content: the backing array of a BytesWritable can
            // be longer.
            value.readFields(new DataInputStream(new ByteArrayInputStream(bytes.getBytes(), 0, bytes.getLength())));
            return true;
        }

        @Override
        public Binary getCurrentKey() {
            return key;
        }

        @Override
        public Binary getCurrentValue() {
            return value;
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            return file.getProgress();
        }

        @Override
        public void close() throws IOException {
            // file is still null when initialize never ran or failed before creating it, so close
            // can be called anyway.
            if (file != null)
                file.close();
        }
    }
}
