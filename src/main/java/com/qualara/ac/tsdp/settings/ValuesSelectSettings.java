/*
 * Holds how values are selected from a series: a strategy plus either a kept-value count and
 * offset (OLDEST, NEWEST) or a user start and end time (TIME). parseParameters reads these from a
 * TSDPParamParser. For TIME it needs the ConvertorSettings given earlier through
 * setConvertorSettings, which decide whether bounds are read as plain long times or as cyclic
 * field lists encoded into one value. tuneOffsetAndKeptValues can later round the count and offset
 * to whole periods.
 */
package com.qualara.ac.tsdp.settings;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.datetime.ConvertorSettings;
import com.qualara.ac.actimeseries.datetime.CyclicsEncoder;
import com.qualara.ac.actimeseries.datetime.TimeInterval;
import com.qualara.ac.tsdp.base.TSDPMessageService;
import com.qualara.ac.tsdp.base.TSDPParamParser;
import com.qualara.ac.tsdp.i18n.Messages;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Handle the value's selection settings. Like oldest, newest, user's time range.
 */
public class ValuesSelectSettings {
    
    public String copyright() { return "Copyright IBM Corp. 2011"; }
    
    
    /**
     * Stays NONE until parseParameters replaces it.
     */
    protected ValuesSelStrategy selStrategy = ValuesSelStrategy.NONE;
    
    // to allow user to specify time range
    protected Long userStartTime = null;
    /**
     * Both bounds stay null when their parameter is absent.
     */
    protected Long userEndTime = null;
    
    // number of kept values and offset for the oldest/newest strategies
    protected int numOfKeptValues=5000;
    /**
     * These defaults remain when the strategy is not OLDEST or NEWEST, or before parsing.
     */
    protected int offset=0;
    
    private CyclicsEncoder cyclicEncoder;
    private ConvertorSettings convertorSettings;
    

    /**
     * Must run before parseParameters with the TIME strategy, because getStartOrEndTime reads both
     * convertorSettings and cyclicEncoder. The encoder is built from the same cyclic range list
     * that list sizes are checked against.
     */
    public void setConvertorSettings(ConvertorSettings convertorSettings) {
        cyclicEncoder = new CyclicsEncoder(convertorSettings.getCyclicRangeList());
        this.convertorSettings = convertorSettings;
    }
    
    public void tuneOffsetAndKeptValues(boolean isDistribution, int period) {
        if (isDistribution) {
            if (selStrategy==ValuesSelStrategy.OLDEST || 
                    selStrategy==ValuesSelStrategy.NEWEST) {
                
                // Offset is rounded down to a multiple of period and the count is rounded up, each
                // with a warning; e.g. with period 7, offset 10 becomes 7 and count 5000 becomes
                // 714*7+7 = 5005. A period of 0 makes % throw ArithmeticException.
                if (offset%period != 0) {
                    offset = offset/period*period;
                    TSDPMessageService.getIntance().sendWarningMessage(Messages.PARAMETER_CHANGED_FOR_PERIOD, "offset", offset, period);
                }
                
                if (numOfKeptValues%period != 0) {
                    numOfKeptValues = numOfKeptValues/period*period + period;
                    TSDPMessageService.getIntance().sendWarningMessage(Messages.PARAMETER_CHANGED_FOR_PERIOD, "numOfKeptValues", numOfKeptValues, period);
                }
            }
        }
    }
    
    public void parseParameters(TSDPParamParser parser) {
        // valueOf throws IllegalArgumentException for a name that is not a constant; strategies
        // other than OLDEST, NEWEST and TIME keep the current field values.
        selStrategy = ValuesSelStrategy.valueOf(parser.getString("valuesSelStrategy"));
        switch (selStrategy) {
            case OLDEST:
            case NEWEST:
                numOfKeptValues = parser.getInt("numOfKeptValues");
                offset = parser.getInt("offset");
                break;
            case TIME:
                userStartTime = this.getStartOrEndTime(parser, true);
                userEndTime = this.getStartOrEndTime(parser, false);
                // Either bound may be missing; the order is checked only when both are given.
                if (userStartTime!=null && userEndTime!=null) {
                    if (userStartTime>userEndTime) {
                        throw new ACException(Messages.INCORRECT_START_END_TIMES); 
                    }
                }
                break;
        }
    }
    
    private Long getStartOrEndTime(TSDPParamParser parser, boolean isStartTime) {
        Long result = null;
        String timeParamName = null;
        if (isStartTime) {
            // The parameter name depends on whether the convertor's interval is a standard date
            // time.
            if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
                timeParamName="stdStartTime";
            } else {
                timeParamName="nonStdStartTime";
            }
        } else {
            if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
                timeParamName="stdEndTime";
            } else {
                timeParamName="nonStdEndTime";
            }
        }
            
        if (TimeInterval.isStdDateTime(convertorSettings.getTimeInterval())) {
            if (parser.hasParam(timeParamName)) {
                result = parser.getLong(timeParamName);
            }
        } else {
            // non-standard time is given as a list of cyclic field values
            if (parser.hasParam(timeParamName)) {
                List<Integer> startList = parser.getIntList(timeParamName);
                // An absent parameter or an empty list leaves the bound null.
                if (startList!=null && !startList.isEmpty()) {
                    // Needs one value per cyclic field; e.g. 3 cyclic ranges require a 3-element
                    // list.
                    if (startList.size()!=convertorSettings.getCyclicRangeList().size()) {
                        throw new ACException(Messages.NOT_EQUAL_PARAMETER_SIZE, timeParamName, "cyclicFieldList"); 
                    }
                    // encode the cyclic field values to a single time value:
                    double dVal = cyclicEncoder.encode(toDoubleArray(startList));
                    if (MissingValue.isMissing(dVal)) {
                        throw new ACException(Messages.INVALID_CYCLIC_TIME);
                    }
                    // The encoded double is truncated to long.
                    result = (long)dVal;
                }
            }
        }
        return result;
    }
    
    private double[] toDoubleArray(List<Integer> intList) {
        // Each Integer is unboxed and widened; a null element throws NullPointerException.
        double result[] = new double[intList.size()];
        for (int i=0; i<intList.size(); i++) {
            result[i] = intList.get(i);
        }
        return result;
    }
    
    public ValuesSelStrategy getSelStrategy() {
        return selStrategy;
    }

    public Long getUserStartTime() {
        return userStartTime;
    }

    public Long getUserEndTime() {
        return userEndTime;
    }

    public int getNumOfKeptValues() {
        return numOfKeptValues;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The setters store bounds without the start-not-after-end check that parseParameters applies.
     */
    public void setUserStartTime(Long userStartTime) {
        this.userStartTime = userStartTime;
    }
    
    
    public void setUserEndTime(Long userEndTime) {
        this.userEndTime = userEndTime;
    }
    

}
