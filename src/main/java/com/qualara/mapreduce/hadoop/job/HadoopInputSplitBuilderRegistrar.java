package com.qualara.mapreduce.hadoop.job;

import com.qualara.ae.sharedobjectmodel.locations.FileLocInfo;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.mapreduce.input.FileBlockInputSplit;
import com.qualara.mapreduce.input.InputSplit;
import com.qualara.mapreduce.input.InputSplitBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * The input split builders of the Hadoop-style runners, by the class of location they cut: file
 * locations (a file, or the data files of a folder) are cut into one split per file, which names
 * its format (the location's "type" attribute: asbf, or seq for sequence files).
 */
public class HadoopInputSplitBuilderRegistrar {

    private final Map<Class<? extends LocInfo>, InputSplitBuilder<Configuration>> builders =
            new LinkedHashMap<Class<? extends LocInfo>, InputSplitBuilder<Configuration>>();

    public HadoopInputSplitBuilderRegistrar() {
        register(FileLocInfo.class, new InputSplitBuilder<Configuration>() {
            @Override
            public Collection<InputSplit> getInputSplits(LocInfo location, Configuration conf) throws IOException {
                Path path = new Path(((FileLocInfo) location).getPath());
                FileSystem fs = path.getFileSystem(conf);
                List<InputSplit> splits = new ArrayList<InputSplit>();
                String type = location.getAttributes().get("type");
                FileStatus[] files = fs.getFileStatus(path).isDirectory() ? fs.listStatus(path) : new FileStatus[] { fs.getFileStatus(path) };
                for (FileStatus f : files) {
                    String name = f.getPath().getName();
                    if (f.isDirectory() || name.startsWith("_") || name.startsWith(".") || f.getLen() == 0)
                        continue;
                    splits.add(new FileBlockInputSplit().getBuilder().setBranchId(location.getBranch())
                            .setPath(f.getPath().toString()).setSplitStart(0).setSplitSize(f.getLen())
                            .setParserInfo(type == null ? "asbf" : type).setSplitId(splits.size()).build());
                }
                return splits;
            }
        });
    }

    public synchronized void register(Class<? extends LocInfo> type, InputSplitBuilder<Configuration> builder) {
        builders.put(type, builder);
    }

    /**
     * The builder for the location's class (or a class it extends); null when there is none.
     */
    public synchronized InputSplitBuilder<Configuration> get(LocInfo location) {
        for (Map.Entry<Class<? extends LocInfo>, InputSplitBuilder<Configuration>> e : builders.entrySet())
            if (e.getKey().isInstance(location))
                return e.getValue();
        return null;
    }
}
