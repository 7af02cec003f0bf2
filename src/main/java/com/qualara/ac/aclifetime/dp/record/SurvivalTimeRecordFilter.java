/*
 * Decodes and screens one survival-analysis data record at a time. preprocessRecord reads the
 * frequency, time, status, truncation, interval, subject, strata, group and predictor columns at
 * the indexes taken from DPSettings. It turns them into numbers with per-column encoders, checks
 * them against each other and returns whether the record is kept. The settings-and-encoder setup
 * (the two-argument constructor, or initFromSettings followed by initEncoder) must run before any
 * record is processed. Decoded values and rejection flags stay in fields that callers read through
 * getters after each call. For the PRM component type, each kept record also updates a
 * FactorCounts tally.
 */
package com.qualara.ac.aclifetime.dp.record;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.aclifetime.dp.status.CorrectedStatus;
import com.qualara.ac.aclifetime.dp.status.DefinedStatus;
import com.qualara.ac.aclifetime.dp.status.StatusChecker;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;
import com.qualara.ac.acmetadata.encoder.ContinuousEncoder;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.encoder.RoundEncoder;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance holds the decoded state of the most recent record, so records go through it one at
 * a time and their results must be read before the next preprocessRecord call.
 */
public class SurvivalTimeRecordFilter extends LifeTimeBaseSummary
{

    private static final long serialVersionUID = -8572079518331178357L;
    protected VarList varList = null;
    protected DPSettings settings = new DPSettings();

    /**
     * Column indexes into each Record; -1 means the field is not configured, and every read in
     * preprocessRecord is guarded by that check.
     */
    protected int beginIndex = -1;
    protected int endIndex = -1;
    protected int truncationIndex = -1;
    protected int statusIndex = -1;
    protected int fIndex = -1;
    protected int subIdIndex = -1;
    protected int intervalIndex = -1;
    /**
     * Null when no such columns are configured; when set, each array runs parallel to the matching
     * encoder array built in initEncoder.
     */
    protected int[] groupIndexes;
    protected int[] strataIndexes;
    protected int[] predictorIndexes;

    /**
     * definedStatus maps a raw status value to a StatusType; defaultStatus replaces a mapping
     * result of None.
     */
    protected DefinedStatus definedStatus = null;
    protected StatusType defaultStatus = null;
    protected StatusType status = StatusType.None;
    /**
     * Numeric form of the raw status; NaN when the status field holds no underlying value.
     */
    protected double dblStatus = Double.NaN;
    /**
     * Reused for every record; verifyStatusWithTimePoint resets its flags before each check.
     */
    protected CorrectedStatus correctedStatus = null;
    protected StatusChecker statusChecker = null;

    /**
     * Stays null when the column is not configured; otherwise taken from the variable metadata or
     * a default chosen in initEncoder.
     */
    protected Encoder freqEncoder = null;
    protected Encoder statusEncoder = null;
    protected Encoder beginTimeEncoder = null;
    protected Encoder endTimeEncoder = null;
    protected Encoder truncateTimeEncoder = null;
    protected Encoder subjectIdEncoder = null;
    protected Encoder intervalEncoder = null;
    protected Encoder groupEncoder[] = null;
    protected Encoder strataEncoder[] = null;
    protected Encoder predictorEncoder[] = null;

    /**
     * Record weight; stays 1 when there is no frequency column, otherwise holds the rounded value
     * of the last record read.
     */
    protected double fValue = 1;
    protected Double beginTime = MissingValue.getMissing();
    protected Double endTime = MissingValue.getMissing();
    /**
     * Truncation time and interval default to 0 when their columns are absent.
     */
    protected Double truncateTime = (double) 0;
    protected DataVal subjectId = null;
    protected Double interval = (double) 0;
    /**
     * Reused buffers passed to DPUtils.getValuesByIndexes; the group and strata lists receive raw
     * values and the encode lists receive encoded numbers, while predictors keep only encoded
     * numbers.
     */
    protected ArrayList<DataVal> groupList;
    protected ArrayList<Double> groupEncodeList;
    protected ArrayList<DataVal> strataList;
    protected ArrayList<Double> strataEncodeList;
    protected ArrayList<Double> predictorList;

    protected FactorCounts factorCounts = null;	
 
    /**
     * Reasons for the last rejection, reset at the start of preprocessRecord; more than one can be
     * true for the same record.
     */
    private boolean isConflicted = false;		//The Time point is conflicted with another one
    private boolean isNonPositiveTime = false;	//The Time point should be >0
    private boolean isMissingTime = false;		//The Time point is missing value
    private boolean isUnMappedTime = false;		//The Time point is not mapped to fix a status
    
    
    /**
     * Leaves indexes at -1 and encoders null; initFromSettings and then initEncoder must be called
     * before records are processed.
     */
    public SurvivalTimeRecordFilter()
    {
    	
    }
    
    /**
     * initFromSettings must run before initEncoder, because the encoders are looked up through the
     * indexes it sets.
     */
    public SurvivalTimeRecordFilter(DPSettings settings, VarList varList)
    {
        this.settings = settings;
        this.varList = varList;
        initFromSettings(this.settings, this.varList);
        initEncoder();
    }

    /**
     * Copies indexes, status rules and buffer lists from settings. A VarList already held by the
     * instance is kept rather than replaced.
     */
    public void initFromSettings(DPSettings settings, VarList varList)
    {
        this.settings = settings;
        if (null == this.varList)
        {
            this.varList = varList;
        }
        groupIndexes = this.settings.getGroupFieldIndexes();
        strataIndexes = this.settings.getStrataFieldIndexes();
        predictorIndexes = this.settings.getPredictorFieldIndexes();
        beginIndex = this.settings.getBeginFieldIndex();
        endIndex = this.settings.getEndFieldIndex();
        truncationIndex = this.settings.getTruncationFieldIndex();
        statusIndex = this.settings.getStatusFieldIndex();
        fIndex = this.settings.getFrequencyFieldIndex();
        subIdIndex = this.settings.getSubjectFieldIndex();
        intervalIndex = this.settings.getIntervalFieldIndex();

        definedStatus = this.settings.getDefinedStatus();
        defaultStatus = this.settings.getDefaultType();
        // Capacities only size the buffers to the number of configured columns; with no columns,
        // empty default lists keep the getters non-null.
        if (this.getPredictorIndexes() != null)
        {
        	predictorList = new ArrayList<Double>(this.getPredictorIndexes().length);
        }
        else
        {
        	predictorList = new ArrayList<Double>();
        }
        if(groupIndexes != null)
        {
        	groupList = new ArrayList<DataVal>(groupIndexes.length);
        	groupEncodeList = new ArrayList<Double>(groupIndexes.length);
        }
        else
        {
        	groupList = new ArrayList<DataVal>();
        	groupEncodeList = new ArrayList<Double>();
        }
        if(strataIndexes != null)
        {
        	strataList = new ArrayList<DataVal>(strataIndexes.length);
        	strataEncodeList = new ArrayList<Double>(strataIndexes.length);
        	
        }
        else
        {
        	strataList = new ArrayList<DataVal>();
        	strataEncodeList = new ArrayList<Double>();      	
        }  
        // For PRM the dependent variable is the first factor index, and its category count is the
        // first entry of the factor category counts. For example, factor indexes [4, 7] with
        // counts [3, 2] give indexOfDepVar 4 and nDepCats 3. With no factors, these stay 0 and -1.
        if (this.settings.getComponentType() == ComponentType.PRM)
        {
        	int indexOfDepVar = 0;
            int nDepCats = -1;
            int size = this.settings.getFactorFieldIndexes().size();
            if (size > 0)
            {
                indexOfDepVar = this.settings.getFactorFieldIndexes().get(0);
                if (this.settings.getFactorCatsNum() != null && this.settings.getFactorCatsNum().size() > 0)
                {
                    nDepCats = this.settings.getFactorCatsNum().get(0);
                }
            }
            List<Integer> vCovars = new ArrayList<Integer>(this.settings.getCovariatFieldIndexes().size());
            for (int i = 0; i < this.settings.getCovariatFieldIndexes().size(); i++)
            {
                vCovars.add(i + size);
            }
            factorCounts = new FactorCounts(this.settings.getFactorFieldIndexes(), this.settings.getFactorCatsNum(), 
            		 this.settings.getCovariatFieldIndexes(), indexOfDepVar, nDepCats, this.settings.getFrequencyFieldIndex(), 
            		 this.settings.getFrequencyFieldIndex(), -1, 0);
        }
        else
        {
        	// Other component types get an empty FactorCounts, so getFactorCounts never returns
        	// null after setup.
        	factorCounts = new FactorCounts();
        } 
    }
    
    /**
     * Each column takes the encoder stored on its variable, falling back to a default when none is
     * stored. Frequency falls back to RoundEncoder. Status, group, strata and predictor columns
     * fall back to CategoricalEncoder. Begin, end, truncation and subject columns fall back to
     * ContinuousEncoder.
     */
    protected void initEncoder()
    {
    	if (fIndex >= 0)
        {
            freqEncoder = varList.getVar(fIndex).getEncoder();
            if (freqEncoder == null)
            {
                freqEncoder = new RoundEncoder();
            }
        }

        if (statusIndex >= 0)
        {
            statusEncoder = varList.getVar(statusIndex).getEncoder();
            if (statusEncoder == null)
            {
                statusEncoder = new CategoricalEncoder();
            }
        }

        // The begin column is looked up without a -1 check, so a valid begin index is required
        // here.
        beginTimeEncoder = varList.getVar(beginIndex).getEncoder();
        if (beginTimeEncoder == null)
        {
            beginTimeEncoder = new ContinuousEncoder();
        }

        if (endIndex != -1)
        {
            endTimeEncoder = varList.getVar(endIndex).getEncoder();
            if (endTimeEncoder == null)
            {
                endTimeEncoder = new ContinuousEncoder();
            }
        }
        // A fresh checker and result holder are created on each setup; both are shared by every
        // later record.
        correctedStatus = new CorrectedStatus();
        statusChecker = new StatusChecker();
        if(groupIndexes != null)
        {
        	groupEncoder = new Encoder[groupIndexes.length];
        	// i counts positions in the index array, so encoder i always belongs to index position
        	// i.
        	int i = 0;
        	for(int j:groupIndexes)
        	{
        		groupEncoder[i] = varList.getVar(j).getEncoder();
        		if(groupEncoder[i]== null)
        		{
        			groupEncoder[i] = new CategoricalEncoder();
        		}
        		i++;
        	}
        }
        if(strataIndexes != null)
        {
        	strataEncoder = new Encoder[strataIndexes.length];
        	
        	int i = 0;
        	for(int j:strataIndexes)
        	{
        		strataEncoder[i] = varList.getVar(j).getEncoder();
        		if(strataEncoder[i] == null)
        		{
        			strataEncoder[i] = new CategoricalEncoder();
        		}
        		i++;
        	}
        }        
        if(predictorIndexes != null)
        {
        	predictorEncoder = new Encoder[predictorIndexes.length];
        	
        	int i = 0;
        	for(int j:predictorIndexes)
        	{
        		predictorEncoder[i] = varList.getVar(j).getEncoder();
        		if(predictorEncoder[i] == null)
        		{
        			predictorEncoder[i] = new CategoricalEncoder();
        		}
        		i++;
        	}
        } 
       
        if (truncationIndex >= 0)
        {
            truncateTimeEncoder = varList.getVar(truncationIndex).getEncoder();
            if (truncateTimeEncoder == null)
            {
                truncateTimeEncoder = new ContinuousEncoder();
            }

        }       
        if (subIdIndex >= 0)
        {
            subjectIdEncoder = varList.getVar(subIdIndex).getEncoder();
            if (subjectIdEncoder == null)
            {
                subjectIdEncoder = new ContinuousEncoder();
            }
        }
        // The interval column always uses a ContinuousEncoder, whatever encoder its variable
        // carries.
        if (intervalIndex >= 0)
        {
            intervalEncoder = new ContinuousEncoder();
        }
    	
    }
    /**
     * Only a status of None excludes a record here.
     */
    private boolean isExcludedRecord(StatusType status)
    {
    	if (status.equals(StatusType.None))
          return true;
    	
    	return false;
    }
    /**
     * Checks run in a fixed order and the first failure returns false. The order is frequency,
     * times and status, time/status consistency or subject id, strata, group, predictors, and
     * finally the factor-count update. A frequency rejection sets no reason flag.
     */
    public boolean preprocessRecord(Record record)
    {
    	isConflicted = false;
    	isNonPositiveTime = false;
    	isMissingTime = false;
    	isUnMappedTime = false;
    	
        // A missing or negative weight rejects the record. The weight is then rounded, and a
        // result of 0 also rejects it. For example, 0.4 rounds to 0 and is dropped, while 2.6
        // becomes 3.
        if (freqEncoder != null && fIndex != -1)
        {
            fValue = freqEncoder.encodeConst(record.getField(fIndex));
            if (MissingValue.isMissing(fValue) || fValue < 0){
            	return false;
            }
            
            fValue = Math.round(fValue);
            
            if (fValue == 0) {
				return false;
			}
        }

        // Times are encoded before the status checks because verifyStatusWithTimePoint reads
        // beginTime and endTime.
        if (beginIndex != -1)
        {
            beginTime = beginTimeEncoder.encodeConst(record.getField(beginIndex));
        }

        if (endIndex != -1)
        {
            endTime = endTimeEncoder.encodeConst(record.getField(endIndex));
        }
        DataVal statusVal = null;
        if (statusIndex != -1)
        {
        	statusVal = record.getField(statusIndex);
        	
            // String category statuses are first encoded to their numeric code and wrapped as a
            // RealVal, so definedStatus sees a number. Other values are parsed from their text,
            // and a non-numeric text makes Double.parseDouble throw NumberFormatException.
            if(settings.isStringCatStatus())
            {
            	dblStatus = statusEncoder.encode(statusVal);
            	statusVal = new RealVal(dblStatus);
            }
            else if( statusVal.getUnderlyingValue() != null)
            {
            	dblStatus = Double.parseDouble(statusVal.getUnderlyingValue().toString());
            }
            else
            {
            	dblStatus = Double.NaN;
            }
            
            status = definedStatus.GetStatus(statusVal);
            // If defaultStatus is itself None, the record is rejected later as unmapped when time
            // checks run.
            if(status == StatusType.None)
            {
            	status = defaultStatus;
            }
        }
        if (truncationIndex != -1)
        {
            truncateTime = truncateTimeEncoder.encodeConst(record.getField(truncationIndex));
        }        

        if (intervalIndex != -1)
        {
            interval = intervalEncoder.encodeConst(record.getField(intervalIndex));
        }      
        
        // Time and status checks run only when there is no subject column; with one, only a
        // missing subject id rejects the record here.
        if(subIdIndex == -1)
        {
        	if(!verifyStatusWithTimePoint(record))
        	{
        		return false;
        	}
        	
        	// With only a begin column, a begin time of exactly 0 is non-positive.
        	if (endIndex == -1 && 0 == Double.compare(0, beginTime))
        	{
        		isNonPositiveTime = true;
        		return false;
        	}
        	
        	// With an end column, a missing or zero begin leaves the end time to carry the event.
        	// A missing end is then rejected as missing, and a zero end as non-positive.
        	if ((MissingValue.isMissing(beginTime) || 0 == Double.compare(0, beginTime)) && endIndex != -1)
        	{
        		if (MissingValue.isMissing(endTime))
        		{
        			isMissingTime = true;
            	      return false;
        		}        		
        		else if(0 == Double.compare(0, endTime))
        		{
        			isNonPositiveTime = true;
        			return false;
        		}
        		
        	}
        
        	// Conflict code
        	if (truncationIndex != -1)
        	{
		        // A truncation time that is missing, negative, or not before the begin time is
		        // rejected, and each applicable flag is set. For example, truncation 5 with begin
		        // 3 is a conflict.
		        if (MissingValue.isMissing(truncateTime) || truncateTime >= beginTime || truncateTime < 0)
		        {
		        	if(MissingValue.isMissing(truncateTime))
		        	{
		        		isMissingTime = true;
		        	}
		        	if (truncateTime >= beginTime)
		        	{
	        			isConflicted = true;
		        	}
		        	if (truncateTime < 0)
		     		{
		     			isNonPositiveTime = true;
		     		}
		        	return false;
		        }
		        
		        // A truncated record is kept only with a Failure or RightCensored status.
		        if (status != StatusType.Failure && status != StatusType.RightCensored)
		        {
		        	isConflicted = true;
		        	return false;
		        }
        	}
    	}
        else
        {
        	subjectId = record.getField(subIdIndex);
        	if(subjectId == null || subjectId.isNull())
        	{
        		isMissingTime = true;
        		return false;
        	}
        }        
        
        if (strataIndexes != null)
        {
        	// Strata and group values each use their own missing-value treatment from settings; a
        	// false result is reported as a missing time.
        	boolean included = DPUtils.getValuesByIndexes(strataList, strataEncodeList,record, strataIndexes, strataEncoder, settings.getStrataMissingTreatment());
        	if(!included)
        	{
        		isMissingTime = true;
        		return false;
        	}
        }
        if (groupIndexes != null)
        {
        	boolean included = DPUtils.getValuesByIndexes(groupList, groupEncodeList,record, groupIndexes, groupEncoder, settings.getGroupMissingTreatment());
        	if(!included)
        	{
        		isMissingTime = true;  
        		return false;
        	}
        } 
        
        // Records with missing predictors are discarded, except for PRM with a subject column,
        // where missing values use TREATASNEW.
        MissingTreatment predictorTreatment = MissingTreatment.DISCARD;
        if (ComponentType.PRM == settings.getComponentType() && subIdIndex != -1)
        {
        	predictorTreatment = MissingTreatment.TREATASNEW;
        }
        
        if (predictorIndexes != null)
        {
        	boolean included = DPUtils.getValuesByIndexes(null, predictorList,record, predictorIndexes, predictorEncoder, predictorTreatment);
        	if(!included)
        	{
        		isMissingTime = true;  
        		return false;
        	}
        }        
        
        // Runs last, so only records that passed every check are counted.
        if (settings.getComponentType() == ComponentType.PRM)  
        {
        	updateFactorCounts();
        }
        return true;
    }
    
    /**
     * Builds a row as wide as the variable list, filled with NaN. Each predictor value is placed
     * at its own column index, and the weight at the frequency column. For example, size 5,
     * predictors [1, 3] with values [2.0, 0.5] and weight 3 at column 4 give [NaN, 2.0, NaN, 0.5,
     * 3]. predictorList must hold one value per predictor index, in the same order.
     */
    private void updateFactorCounts()
    {
    	double[] record = ArrayUtils.newArray(varList.size(), Double.NaN);
    	int index = 0;
    	for(double value:predictorList)
    	{	
    		int fileIndex = predictorIndexes[index];
    		record[fileIndex] = value;
    		index ++;
    	}
    	if(this.fIndex != -1)
    	{
    		record[this.fIndex] = this.fValue;
    	}
    	factorCounts.update(record);
    }

	/**
	 * Treats both the library's missing marker and plain NaN as missing.
	 */
	private boolean isMissingValue(double value)
	{
		if(MissingValue.isMissing(value))
		{
			return true;
		}
		if(Double.isNaN(value) )
		{
			return true;
		}
		return false;
	}
    
    /**
     * The method takes one of three paths. With end and status columns, it applies the configured
     * status treatment. With an end column only, it derives the status from the times. With a
     * begin column only, it validates the begin time and limits which statuses are allowed.
     */
    private boolean verifyStatusWithTimePoint(Record record)
    {
    	this.correctedStatus.setIsValidTimePoint(true);
    	this.correctedStatus.setIsNonPositiveTimePoint(false);
    	this.correctedStatus.setIsMissingTimePoint(false);
    	this.correctedStatus.setIsUnMappedTimePoint(false);
    	
    	if (this.endIndex != -1)
    	{
    		if(this.statusIndex != -1)
    		{
    			switch(this.settings.getStatusTreatment())
    			{
    				// An invalid time point rejects the record and copies the checker's reasons
    				// into the flags. A failed conformance only marks the record conflicted and
    				// keeps it.
    				case CONFORMANCE:
					{
						boolean isConformedSuccessful = this.statusChecker.conformStatus(beginTime,
								endTime,
								status, 
								correctedStatus);
			            if (!this.correctedStatus.isValideTimePoint())
			            {
			            	if(correctedStatus.isNonPositiveTimePoint())
			            	{
			            		isNonPositiveTime = true;
			            	}
			            	if(correctedStatus.isMissingTimePoint())
			            	{
			            		isMissingTime = true;
			            	}
			            	if(correctedStatus.isUnMappedTimePoint())
			            	{
			            		isUnMappedTime = true;
			            	}
			                return false;
			            }           
			        
			            if (!isConformedSuccessful)
			            {
			            	 this.isConflicted = true;
			            }
						break;
					}
					// The derived type replaces the mapped status; a change marks the record
					// conflicted but keeps it. A failed derivation rejects it without setting any
					// flag.
					case DERIVATION:
					{
						boolean isCorrected = false;
			        	boolean isDerivedSuccessful =  this.statusChecker.deriveStatus(beginTime,
			        			endTime,
			        			this.correctedStatus);
				        if (!this.correctedStatus.isValideTimePoint())
				        {
				        	if(correctedStatus.isNonPositiveTimePoint())
			            	{
			            		isNonPositiveTime = true;
			            	}
			            	if(correctedStatus.isMissingTimePoint())
			            	{
			            		isMissingTime = true;
			            	}
			            	if(correctedStatus.isUnMappedTimePoint())
			            	{
			            		isUnMappedTime = true;
			            	}
				            return false;
				        }
				        if(!isDerivedSuccessful)
				        {
				        	return false;
				        }
				        
				        if (this.status != this.correctedStatus.getType())
				        {	        	  
				            this.status = this.correctedStatus.getType();
				            isCorrected = true;
				        }
				        if(isCorrected)
				        {
				        	this.isConflicted = true;
				        }
						break;
					}
					// Same as CONFORMANCE, except that a conflict rejects the record.
					case DISCARDCONFLICTRECORD:
					{
						boolean isConformedSuccess = this.statusChecker.conformStatus(beginTime,
								endTime,
								status, 
								correctedStatus);
			            if (!this.correctedStatus.isValideTimePoint())
			            {
			            	if(correctedStatus.isNonPositiveTimePoint())
			            	{
			            		isNonPositiveTime = true;
			            	}
			            	if(correctedStatus.isMissingTimePoint())
			            	{
			            		isMissingTime = true;
			            	}
			            	if(correctedStatus.isUnMappedTimePoint())
			            	{
			            		isUnMappedTime = true;
			            	}
			                return false;
			            }           
			        
			            if (!isConformedSuccess)
			            {
			            	 this.isConflicted = true;
			            	 return false;
			            }
						break;
					}
					// Any other treatment leaves the status unchecked.
					default:
						break;
    			}
    		}
    		else
    		{
    			// With no status column, the status comes only from the times; a failed derivation
    			// rejects the record with no flag.
    			boolean isDerivedSuccessful =   this.statusChecker.deriveStatus(beginTime,
    					endTime, correctedStatus);
		        
    			if(!isDerivedSuccessful)
		        {
		        	
		        	return false;
		        }
		       
		        this.status = correctedStatus.getType();
    		}
    	}
    	else 
    	{
    		boolean isValidTP = this.statusChecker.isValidTimePoint(beginTime);
    		if(!isValidTP)
    		{
    			// Both flags can be set when the begin time is invalid, depending on which test it
    			// fails.
    			if(isMissingValue(beginTime))
            	{
            		isMissingTime = true;
            	}
            	if(beginTime <= 0)
            	{
            		isNonPositiveTime = true;
            	}
    			return false;
    		}
    		if (statusIndex != -1)
    		{
				// With only a begin time, an unmapped status is rejected. IntervalCensored is
				// rejected as a conflict, and so is LeftCensored when a truncation column is set.
				if (status == StatusType.None)
			    {
					isUnMappedTime = true;
				    return false;
				}
				else if (status == StatusType.IntervalCensored)
				{
					isConflicted = true;
					return false;
				}
				else if( (truncationIndex != -1 && status == StatusType.LeftCensored))
				{
					isConflicted = true;
					return false;
				}
    		}
    		else
    		{    			
    			// Without a status column, every single-time record is treated as a failure.
    			this.setStatus(StatusType.Failure);
    		}
    	}
    	// Final guard: any path that leaves the status as None, for example a derived or default
    	// type of None, rejects the record as unmapped.
    	if (this.isExcludedRecord(status))
    	{
    		isUnMappedTime = true;
    		return false;
    	}
    	return true;
    }

   
    public Double getBeginTime()
    {
        return beginTime;
    }

    public void setBeginTime(Double beginTime)
    {
        this.beginTime = beginTime;
    }

    public Double getEndTime()
    {
        return endTime;
    }

    public void setEndTime(Double endTime)
    {
        this.endTime = endTime;
    }

    public Double getTruncateTime()
    {
        return truncateTime;
    }

    public void setTruncateTime(Double truncateTime)
    {
        this.truncateTime = truncateTime;
    }

    public Double getInterval()
    {
        return interval;
    }

    public void setInterval(Double interval)
    {
        this.interval = interval;
    }

    /**
     * After derivation this can differ from what the raw status value mapped to.
     */
    public StatusType getStatus()
    {
        return status;
    }
    
    /**
     * Updated only when a status column is set; for string category statuses it holds the encoded
     * code.
     */
    public double getDblStatusValue()
    {
        return dblStatus;
    }

    public void setStatus(StatusType status)
    {
        this.status = status;
    }

    /**
     * The rounded weight of the last record, or 1 when there is no frequency column.
     */
    public double getFrequencyValue()
    {
        return fValue;
    }

    public void setFrequencyValue(double fValue)
    {
        this.fValue = fValue;
    }

    /**
     * Returns the buffer filled during preprocessRecord itself, not a copy.
     */
    public ArrayList<Double> getPredictorList()
    {
        return predictorList;
    }

    public void setPredictorList(ArrayList<Double> predictorList)
    {
        this.predictorList = predictorList;
    }

    public DataVal getSubjectId()
    {
        return subjectId;
    }

    public void setSubjectId(DataVal subjectId)
    {
        this.subjectId = subjectId;
    }

    public ArrayList<DataVal> getGroupList()
    {
        return groupList;
    }

    public void setGroupList(ArrayList<DataVal> groupList)
    {
        this.groupList = groupList;
    }

    public ArrayList<DataVal> getStrataList()
    {
        return strataList;
    }

    public void setStrataList(ArrayList<DataVal> strataList)
    {
        this.strataList = strataList;
    }

    public Encoder[] getGroupEncoder()
    {
        return groupEncoder;
    }

    public void setGroupEncoder(Encoder[] groupEncoder)
    {
        this.groupEncoder = groupEncoder;
    }

    public Encoder[] getStrataEncoder()
    {
        return strataEncoder;
    }

    public void setStrataEncoder(Encoder[] strataEncoder)
    {
        this.strataEncoder = strataEncoder;
    }

    public int[] getGroupIndexes()
    {
        return groupIndexes;
    }

    /**
     * Changing an index array after initEncoder does not rebuild the encoder arrays, so the two
     * must be kept parallel by hand.
     */
    public void setGroupIndexes(int[] groupIndexes)
    {
        this.groupIndexes = groupIndexes;
    }

    public int[] getStrataIndexes()
    {
        return strataIndexes;
    }

    public void setStrataIndexes(int[] strataIndexes)
    {
        this.strataIndexes = strataIndexes;
    }

    public int[] getPredictorIndexes()
    {
        return predictorIndexes;
    }

    public void setPredictorIndexes(int[] predictorIndexes)
    {
        this.predictorIndexes = predictorIndexes;
    }

    public int getBeginIndex()
    {
        return beginIndex;
    }

    /**
     * Index setters change which columns preprocessRecord reads, but encoders built earlier stay
     * as they were.
     */
    public void setBeginIndex(int beginIndex)
    {
        this.beginIndex = beginIndex;
    }

    public int getEndIndex()
    {
        return endIndex;
    }

    public void setEndIndex(int endIndex)
    {
        this.endIndex = endIndex;
    }

    public int getTruncationIndex()
    {
        return truncationIndex;
    }

    public void setTruncationIndex(int truncationIndex)
    {
        this.truncationIndex = truncationIndex;
    }

    public int getStatusIndex()
    {
        return statusIndex;
    }

    public void setStatusIndex(int statusIndex)
    {
        this.statusIndex = statusIndex;
    }

    public int getfIndex()
    {
        return fIndex;
    }

    public void setfIndex(int fIndex)
    {
        this.fIndex = fIndex;
    }

    public int getSubIdIndex()
    {
        return subIdIndex;
    }

    public void setSubIdIndex(int subIdIndex)
    {
        this.subIdIndex = subIdIndex;
    }

    public int getIntervalIndex()
    {
        return intervalIndex;
    }

    public void setIntervalIndex(int intervalIndex)
    {
        this.intervalIndex = intervalIndex;
    }
    
    /**
     * These flags describe only the last preprocessRecord call. A false result with all flags
     * false means a frequency rejection, or a failed derivation that set no flag.
     */
    public boolean isConflictedTP()
    {
        return isConflicted;
    }
    
    public boolean isNonPositiveTP()
    {
    	return isNonPositiveTime;
    }
    
    public boolean isMissingTP()
    {
    	return isMissingTime;
    }
    
    public boolean isUnMappedTP()
    {
    	return isUnMappedTime;
    }
    
    public void setConflicted(boolean isConflicted)
    {
        this.isConflicted = isConflicted;
    }
    /**
     * Holds real tallies only for the PRM component type; otherwise it is an empty instance.
     */
    public FactorCounts getFactorCounts() {
		return factorCounts;
	}

	public void setFactorCounts(FactorCounts factorCounts) {
		this.factorCounts = factorCounts;
	}

    public ArrayList<Double> getGroupEncodeList()
    {
        return groupEncodeList;
    }

    public void setGroupEncodeList(ArrayList<Double> groupEncodeList)
    {
        this.groupEncodeList = groupEncodeList;
    }

    /**
     * Encoded strata values from the last record, in the same order as strataIndexes.
     */
    public ArrayList<Double> getStrataEncodeList()
    {
        return strataEncodeList;
    }

    public void setStrataEncodeList(ArrayList<Double> strataEncodeList)
    {
        this.strataEncodeList = strataEncodeList;
    }
}
