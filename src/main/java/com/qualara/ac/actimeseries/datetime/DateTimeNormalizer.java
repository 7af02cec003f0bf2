package com.qualara.ac.actimeseries.datetime;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.math.MissingValue;

import java.util.Arrays;

/**
 * 
 * Provide a series of methods to convert SPSSDate/SPSS Time/SPSSTime\Date
 * Functions to corresponding implicit/space time values.
 * <ol>
 * <li>Do normalization based on dataset storage type(SPSSTime/Date)</li>
 * <li>Encode non-std date/time functions into implicit time index.</li>
 * <li>Convert implicit time (cyclic) index back to std date/time.</li>
 * <li>Map cyclic data index back to components.</li>
 * </ol>
 * 
 */
public class DateTimeNormalizer {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * aggreLevel is the number of trailing decoded components that back2NonStdDateTime drops.
     */
    protected VariableStorage storage;
    protected TimeInterval timeInterval;
    protected CyclicsEncoder cyclicsEncoder;
    protected int aggreLevel = 0;

    public DateTimeNormalizer(ConvertorSettings settings, VariableStorage storage) {
        this.storage = storage;
        this.timeInterval = settings.getTimeInterval();
        this.cyclicsEncoder = new CyclicsEncoder(settings.getCyclicRangeList());
        this.aggreLevel = settings.getAggreLevel();
    }

    public final void setStorage(VariableStorage storage) {
        this.storage = storage;
    }

    public VariableStorage getStorage() {
        return this.storage;
    }

    /**
     * Normalize std-interval date/time variable according to the variable
     * storage type.
     * 
     * @param d
     */
    public final double normStdTime(double d) {
        // Missing passes through before the interval check, so a missing value never throws.
        double result = MissingValue.getMissing();
        if (MissingValue.isMissing(d)) {
            return result;
        }

        if (!TimeInterval.isStdDateTime(this.timeInterval)) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        if (this.storage == VariableStorage.Date) {
            // Date storage holds days. Multiplying gives seconds, e.g. 2 becomes 172800.
            result = d * 86400d;
        } else {
            result = d;
        }
        return result;
    }

    /**
     * Encode non-std interval date/time variable into implicit integer.
     * 
     * @param value
     * @return
     */
    public final double normNonStdTime(double[] value) {
        double result = MissingValue.getMissing();
        // Only a null array maps to missing. Missing elements inside it go to the encoder.
        if (value == null) {
            return result;
        }
        if (!TimeInterval.isNonStdDateTime(this.timeInterval)) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        result = this.cyclicsEncoder.encode(value);
        return result;
    }

    /**
     * Map back standard cyclic variable to standard spss date/time.
     * 
     * @param cyclic
     * @return
     */
    public final double back2StdDateTime(double cyclic) {
        double result = MissingValue.getMissing();
        if (MissingValue.isMissing(cyclic)) {
            return result;
        }
        if (!TimeInterval.isStdDateTime(this.timeInterval)) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        if (this.storage == VariableStorage.Date) {
            // The long cast and integer division truncate toward zero, so 172800.9 gives 2, and
            // -86401 gives -1, not -2.
            result = ((long)cyclic) /86400L;
        } else {
            result = cyclic;
        }
        return result;
    }

    /**
     * Map back non-std interval date/time to multiple variables.
     * 
     * @param cyclic
     * @return
     */
    public final double[] back2NonStdDateTime(double cyclic) {
        return this.back2NonStdDateTime(cyclic, this.aggreLevel);
    }

    /**
     * Map back non-std interval date/time to multiple variables.
     * 
     * @param cyclic
     * @param aggreLevel the number of aggregations on values
     * @return
     */
    public final double[] back2NonStdDateTime(double cyclic, int aggreLevel) {
        // A missing input returns null, not an empty array.
        double[] result = null;
        if (MissingValue.isMissing(cyclic)) {
            return result;
        }

        if (!TimeInterval.isNonStdDateTime(this.timeInterval)) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        double[] outs = this.cyclicsEncoder.decode(cyclic);
        // aggreLevel must lie between 0 and the decoded length. A larger value makes Arrays.copyOf
        // throw NegativeArraySizeException.
        result = Arrays.copyOf(outs, outs.length - aggreLevel);
        return result;
    }
}
