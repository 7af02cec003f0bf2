package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.datarecord.Record;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Holds one series data.
 *
 * Consists of {@code SeriesID} (stored as {@code DataVal}), double array and a reference
 * to the record it has been created from.
 *
 */
public class SeriesRecord implements ACSerializable
{

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** Series id*/
    protected SeriesID seriesID;

    /** data */
    protected double[] seriesData;

    /** a record the series has been created from, transient removes it from serialization */
    protected transient Record rawRecord;

    /**
     * @return copyright statement
     */
    public String copyright()
    {
        return "Copyright Example Company 2011"; //$NON-NLS-1$
    }

    /**
     * A default empty consturctor.
     */
    public SeriesRecord()
    {
    }

    /**
     * @param seriesID
     * @param seriesData
     * @param rawRecord
     */
    public SeriesRecord(SeriesID seriesID, double[] seriesData, Record rawRecord)
    {
        super();
        this.seriesID = seriesID;
        // The array and record are stored without copying. getSeriesData and getRawRecord hand out
        // the same references.
        this.seriesData = seriesData;
        this.rawRecord = rawRecord;
    }


    /**
     * @return seriesID series ID
     */
    public SeriesID getSeriesID()
    {
        return seriesID;
    }

    /**
     * @return seriesData series data
     */
    public double[] getSeriesData()
    {
        // This is the internal array, so edits by the caller change this record.
        return seriesData;
    }

    /**
     * @return the record
     */
    public Record getRawRecord()
    {
        return rawRecord;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // The write order must match readObject. rawRecord is never written, so a record filled by
        // readObject keeps rawRecord null.
        ACSerializationUtils.writeObject(SeriesID.class, seriesID, dataOutput);
        ACSerializationUtils.writeDoubleArray(seriesData, dataOutput);
    }

    @Override
    public SeriesRecord readObject(DataInput dataInput) throws IOException
    {
        seriesID = ACSerializationUtils.readObject(SeriesID.class, dataInput);
        seriesData = ACSerializationUtils.readDoubleArray(dataInput);
        return this;
    }

}
