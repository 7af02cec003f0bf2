/*
 * Describes one byte range of a file as an input split: path, start offset, size, host locations,
 * parser info and an optional decompressor class. The binary form is the base fields followed by
 * this class's fields in a fixed order. Splits are built through the nested Builder, which fills a
 * private instance and copies it on build. Equality and hashing use only locations, path, size and
 * start, while ordering uses only the start offset.
 */
package com.qualara.mapreduce.input;

import com.qualara.json.JsonHelper;
import com.qualara.mapreduce.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

public class FileBlockInputSplit extends BranchInputSplit
{

    /**
     * Key under which setDecompressorClass expects the nested decompressor settings in the parsed
     * JSON.
     */
    public static final String DECOMPRESSOR = "decompressor";
    private long splitSize;
    private String[] locations;
    private String path;
    private long splitStart;
    protected String parserInfo;
    protected String decompressorClass;

    public FileBlockInputSplit()
    {

    }

    public FileBlockInputSplit(FileBlockInputSplit that)
    {
        super(that);
        this.splitSize = that.splitSize;
        // A null locations array stays null. Otherwise the array is copied, so later writes to the
        // source array do not reach this split.
        if (that.locations != null)
        {
            this.locations = Arrays.copyOf(that.locations, that.locations.length);
        }

        this.path = that.path;
        this.splitStart = that.splitStart;
        this.parserInfo = that.parserInfo;
        this.decompressorClass = that.decompressorClass;
    }

    public String getPath()
    {
        return path;
    }

    public long getSplitStart()
    {
        return splitStart;
    }

    @Override
    public long getSplitSize()
    {
        return splitSize;
    }

    @Override
    public String[] getLocations()
    {
        return locations;
    }

    public String getParserInfo()
    {
        return parserInfo;
    }

    public String getDecompressorClass()
    {
        return decompressorClass;
    }

    @Override
    public Integer getInputId()
    {
        // Derived from the path's hash rather than the stored inputId, so every split of the same
        // file reports the same input id.
        return path.hashCode();
    }

    @Override
    public void readFields(DataInput in) throws IOException
    {
        // Base fields come first, matching writeFields.
        super.readFields(in);
        splitSize = in.readLong();

        // Locations are written as a count and then each string; null is written as count 0, so it
        // reads back as an empty array, not null.
        int locLength = in.readInt();
        locations = new String[locLength];
        for (int i = 0; i < locLength; i++)
        {
            locations[i] = in.readUTF();
        }

        splitStart = in.readLong();
        path = in.readUTF();

        // parserInfo has no presence flag and is always read, while the decompressor class is read
        // only when its flag is true.
        parserInfo = in.readUTF();
        boolean hasDecompressorInfo = in.readBoolean();
        if (hasDecompressorInfo)
        {
            decompressorClass = in.readUTF();
        }
    }

    @Override
    public void writeFields(DataOutput out) throws IOException
    {
        super.writeFields(out);
        out.writeLong(splitSize);
        if (locations != null)
        {
            out.writeInt(locations.length);
            for (String location : locations)
            {
                out.writeUTF(location);
            }
        }
        else
        {
            out.writeInt(0);
        }

        out.writeLong(splitStart);
        // path and parserInfo are written with writeUTF and no null flag.
        out.writeUTF(path);

        out.writeUTF(parserInfo);
        boolean hasDecompressorInfo = decompressorClass != null;
        out.writeBoolean(hasDecompressorInfo);
        if (hasDecompressorInfo)
        {
            out.writeUTF(decompressorClass);
        }
    }

    @Override
    public String toString()
    {
        return "FileBlockInputSplit [path=" + path + ", splitStart=" + splitStart + ", getSplitSize()="
                + getSplitSize() + ", getLocations()=" + Arrays.toString(getLocations()) + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses the same four fields as equals, so equal splits hash alike. Branch, reader class,
        // ids, parser and decompressor are ignored by both.
        result = prime * result + Arrays.hashCode(locations);
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        result = prime * result + (int) (splitSize ^ (splitSize >>> 32));
        result = prime * result + (int) (splitStart ^ (splitStart >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        FileBlockInputSplit other = (FileBlockInputSplit) obj;
        if (!Arrays.equals(locations, other.locations))
            return false;
        if (path == null)
        {
            if (other.path != null)
                return false;
        }
        else if (!path.equals(other.path))
            return false;
        if (splitSize != other.splitSize)
            return false;
        if (splitStart != other.splitStart)
            return false;
        return true;
    }

    @Override
    public int compareTo(Binary o)
    {
        if (o instanceof FileBlockInputSplit)
        {
            FileBlockInputSplit fo = (FileBlockInputSplit) o;
            // Orders by start offset alone. For example, a split at 0 sorts before one at
            // 67108864, and splits of different files with the same start compare as 0.
            return Long.compare(this.splitStart, fo.splitStart);
        }
        // Any other Binary compares as greater, so this split sorts first.
        return -1;
    }

    /**
     * Returns a fresh, empty Builder; nothing is taken from this instance.
     */
    public Builder getBuilder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Setters write straight into this instance and build() returns a copy of it, so each
         * built split is independent and the builder can be reused.
         */
        FileBlockInputSplit reader = new FileBlockInputSplit();

        public FileBlockInputSplit build()
        {
            return new FileBlockInputSplit(reader);
        }

        public Builder setBranchId(String branchId)
        {
            reader.branchId = branchId;
            return this;
        }

        public Builder setRecordReaderClass(String recordReaderClass)
        {
            reader.recordReaderClass = recordReaderClass;
            return this;
        }

        public Builder setSplitSize(long splitSize)
        {
            reader.splitSize = splitSize;
            return this;
        }

        public Builder setLocations(String[] locations)
        {
            // The array is kept by reference until build(), whose copy constructor copies it.
            reader.locations = locations;
            return this;
        }

        public Builder setPath(String path)
        {
            reader.path = path;
            return this;
        }

        public Builder setSplitStart(long splitStart)
        {
            reader.splitStart = splitStart;
            return this;
        }

        public Builder setParserInfo(String parserInfo)
        {
            reader.parserInfo = parserInfo;
            return this;
        }

        public Builder setDecompressorClass(final String decompressorInfo)
        {
            // decompressorInfo is parsed as JSON into Properties, the value under DECOMPRESSOR is
            // cast to Properties, and its "class" entry is taken. If any step gives null, the
            // earlier decompressor class is kept.
            final Properties decompressorConverterProps = JsonHelper.jsonToProps(decompressorInfo);
            final Properties decompressorProps = decompressorConverterProps != null ? (Properties) decompressorConverterProps
                    .get(FileBlockInputSplit.DECOMPRESSOR) : null;
            final String decompressorClass = decompressorProps != null ? decompressorProps.getProperty("class")
                    : null;
            if (decompressorClass != null)
            {
                reader.decompressorClass = decompressorClass;
            }
            return this;
        }

        public Builder setSplitId(int splitId)
        {
            reader.splitId = splitId;
            return this;
        }

    }

}
