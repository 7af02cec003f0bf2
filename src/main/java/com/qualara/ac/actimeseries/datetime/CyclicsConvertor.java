/*
 * Maps time values onto consecutive integer indices for a cyclic interval. The constructor floors
 * the start and end times to the aggregation level with a CyclicsEncoder. It takes the step
 * divParam as the product of the periods of the last aggreLevel ranges and derives the point count
 * from it. The two map methods are inverse linear maps: index = (time - startOffset) / divParam
 * and time = startOffset + index * divParam.
 */
package com.qualara.ac.actimeseries.datetime;

import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The ordinal position datetime converter for cyclic.
 */
public class CyclicsConvertor extends AbstractDateTimeConvertor {
	private static final Logger log = Logger.getLogger(CyclicsConvertor.class);
	private long startOffset;
	private long divParam;
	private CyclicsEncoder cyclicEncoders;
	
    /**
     * Constructor with startTime, endTime and settings given.
     * 
     * @param startTime
     * @param endTime
     * @param settings
     */
    public CyclicsConvertor(double startTime, double endTime, ConvertorSettings settings) {
        super(startTime, endTime, settings);
        
        this.cyclicEncoders = new CyclicsEncoder(settings.getCyclicRangeList());
        
        this.start = cyclicEncoders.floorTime(startTime, settings.getAggreLevel());
        this.end = cyclicEncoders.floorTime(endTime, settings.getAggreLevel());
        if(log.isDebugEnabled()){
        	log.debug("Floored start time: "+this.timeFuns.time2String(this.start, settings.getTimeInterval()));
        	log.debug("Floored end time: "+this.timeFuns.time2String(this.end, settings.getTimeInterval()));
        }
        
        List<CyclicValidRange> cyclicRangeList = settings.getCyclicRangeList();
        this.divParam = 1l;
        // Multiplies at most aggreLevel periods, starting from the end of the list; for example,
        // trailing periods 7 and 24 with aggreLevel 2 give 168, and aggreLevel 0 leaves 1.
        for(int i=cyclicRangeList.size()-1, count = 0; i>=0 && count < settings.getAggreLevel(); i--, count++){
        	divParam *= cyclicRangeList.get(i).getPeriod();
        }
        this.startOffset = (long)this.start;
        // For example, a floored start of 100, an end of 436 and a divParam of 168 give 336 / 168
        // + 1 = 3 points.
        this.numOfPoints = (int)((this.end - this.start) / divParam + 1.0);
    }

	@Override
    public int mapTime2Index(double timeVal) {
        // A time that is out of range or not a whole number maps to -1.
        if(!isValid(timeVal)){
        	return -1;
        }
        long lVal = (long)timeVal;
    	// The long division truncates, so times between two steps map to the lower index.
    	int result = (int) ((lVal- startOffset) / divParam);
    	return result;
    }

    @Override
    public double mapIndex2Time(int index) {
    	if(index < 0){
    		return MissingValue.getMissing();
    	}
    	return startOffset + index * divParam;
    }

	/**
	 * @see com.qualara.ac.actimeseries.datetime.AbstractDateTimeConvertor#isValid(double)
	 */
	@Override
	public boolean isValid(double timeVal) {
		// Adds a whole-number requirement to the base class range check.
		if(super.isValid(timeVal) && Power.isInteger(timeVal)){
			return true;
		}
		return false;
	}
    
}
