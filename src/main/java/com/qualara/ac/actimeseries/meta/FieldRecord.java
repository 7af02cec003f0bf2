package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.math.MissingValue;

/**
 * Holds the data (series) for one FieldID.
 *
 */
public class FieldRecord
{

    /** Field id*/
    protected FieldID fieldID;

    /** data */
    protected double[] seriesData;

    /** The raw data value */
    protected DataVal rawData;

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
    public FieldRecord()
    {
    }

    /**
     * @param fieldID
     * @param rawData
     */
    public FieldRecord(FieldID fieldID, DataVal rawData)
    {
        super();
        this.fieldID = fieldID;
        this.rawData = rawData;
    }

    /**
     * @return fieldID field ID
     */
    public FieldID getFieldID()
    {
        return fieldID;
    }

    /**
     * @return seriesData series data
     */
    public double[] getSeriesData()
    {
        // The values are converted on the first call and cached. Later calls return the same
        // array, so any edits the caller makes persist. rawData must be a non-null ListVal,
        // otherwise ACException is thrown.
        if(seriesData == null) {
            if(!(rawData instanceof ListVal) || rawData.isNull())
            {
                throw new ACException(ACMessages.INTERNAL_ERROR);
            }
            ListVal listVal = (ListVal) rawData;
            seriesData = new double[listVal.size()];
            int i = 0;
            for(DataVal inVal : listVal) {
                if(inVal.isNull()) {
                    // A null element becomes the missing sentinel, so positions stay aligned with
                    // the list.
                    seriesData[i] = MissingValue.getMissing();
                } else {
                    seriesData[i] = ACUtils.doubleValue(inVal);
                }
                i++;
            }
        }
        return seriesData;
    }

    /**
     * get series data from the part specified with begin and end index
     *
     * @param tb begin index
     * @param te end index
     * @return the double array with data
     */
    public double[] getSeriesData(int tb, int te)
    {
        double[] result = null;

        if(!(rawData instanceof ListVal) || rawData.isNull())
        {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        ListVal listVal = (ListVal) rawData;
        // This result is not cached. It reads elements tb (inclusive) to te (exclusive), so tb=2,
        // te=5 gives 3 values. If te is less than tb, NegativeArraySizeException is thrown.
        result = new double[te-tb];
        for(int i = tb; i < te; i++) {
            DataVal inVal = listVal.getElement(i);
            if(inVal.isNull()) {
                result[i- tb] = MissingValue.getMissing();
            } else {
                result[i- tb] = ACUtils.doubleValue(inVal);
            }
        }

        return result;
    }


}
