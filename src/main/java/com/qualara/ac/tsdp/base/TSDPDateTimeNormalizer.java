/*
 * Normalizes a record's time into a single double. It uses either one date-time field or a set of
 * cyclic fields, as the settings decide. The storage type reported to the framework follows that
 * choice: the date-time variable's own storage, or Integer for cyclic time. The cyclic buffer is
 * reused across records.
 */
package com.qualara.ac.tsdp.base;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.DateTimeNormalizer;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.List;

public class  TSDPDateTimeNormalizer extends DateTimeNormalizer {

    public TSDPDateTimeNormalizer(TSDPSettings settings, VarList varList) {
        // This constructor uses the input convertor settings from the TSDP settings.
        this(settings, varList, settings.getInputConvertorSettings());
    }

    public TSDPDateTimeNormalizer(TSDPSettings settings, VarList varList, ConvertorSettings convertorSettings) {
        super(convertorSettings, VariableStorage.Real);
        dateTimeIndex = settings.getDateTimeFieldIndex();

        cyclicIndexList = settings.getCycIndexList();
        // The buffer holds one slot per cyclic field and is refilled for each record.
        cycValues = new double[cyclicIndexList.size()];
        VariableStorage timeStorge = VariableStorage.Real;
        // A non-negative index means a real date-time field exists, and its variable's storage is
        // used; otherwise time comes from the cyclic fields as integers.
        if(dateTimeIndex >= 0){
            timeStorge = varList.getVar(dateTimeIndex).getStorage();
        }
        else{
            timeStorge = VariableStorage.Integer;
        }

        setStorage(timeStorge);
    }

    public double getNormDateTime(Record record){
        double result = MissingValue.getMissing();
        if(dateTimeIndex >= 0){
            double orgTime = ACUtils.doubleValue(record.getField(dateTimeIndex));
            // With a date-time field, only that field is read and normalized as standard time.
            result = normStdTime(orgTime);
        }
        else{
            Arrays.fill(cycValues, MissingValue.getMissing());

            int i = 0;
            for(Integer cycIndex : cyclicIndexList){
                // The cyclic values are filled in the same order as the settings' index list.
                cycValues[i] = ACUtils.doubleValue(record.getField(cycIndex));
                ++i;
            }

            result = normNonStdTime(cycValues);
        }

        return result;
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    @Override
    public VariableStorage getStorage() {
        return storage;
    }

    private int dateTimeIndex = -1;
    private List<Integer> cyclicIndexList;
    private double[] cycValues;
}
