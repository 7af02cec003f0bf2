/*
 * Summarises survival records for recurrent-event data, one subject at a time, into a single total
 * result keyed by a fixed string. initReducer must run first: it parses settings, builds the
 * record filter and data checker, and resolves field positions. The first hasNext call then reads
 * the whole channel, groups adjacent records that share a subject ID, and folds each group into
 * the total through processReduceResult and createResult. next returns that tuple, and reset
 * re-arms the reducer for another pass over a fresh iterator.
 */
package com.qualara.ac.aclifetime.dp.mr.recurrent;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.RecurrentSepCases;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.record.SurvivalTimeRecordFilter;
import com.qualara.ac.aclifetime.dp.settings.DPSettingParser;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.aclifetime.slice.TraversableReducer;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.FactorCounts;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DPRecurrentSumReducer implements TraversableReducer {
	private static final Logger log = LogManager.getLogger(DPRecurrentSumReducer.class);	

	private DPSettings settings = new DPSettings();
	private SurvivalTimeRecordFilter survivalTimeRecordFilter = null;
	private RecurrentDataChecker recurrectChecker = null;
	/**
	 * Encoded records of the subject currently being collected. Cleared after each subject is
	 * processed.
	 */
	private List<double[]> recordList = new ArrayList<>();
	/**
	 * Scratch array laid out like varList. getSubjectRecord replaces it with a new array for every
	 * record.
	 */
	private double[] encodeRecords;
    private int recordSize = -1;
	private int beginIndex = -1;
	private int endIndex = -1;
	private int truncationIndex = -1;
	private int statusIndex = -1;
	private int fIndex = -1;
	private int intervalIndex = -1;
	private List<Integer> predictorIndexes = new ArrayList<Integer>();
	private FactorCounts predictors = new FactorCounts();

	private VarList varList = null;
	private TimePointsCollector collector = null;
	/**
	 * Makes hasNext do its work only once per pass. It returns true exactly once; reset sets it
	 * back.
	 */
	boolean hasNext = true;
	/**
	 * The total tuple built by hasNext and handed out unchanged by next.
	 */
	Tuple2<String, ACSerializable> result = null;
	
	RecordIterator iterator = null;
	RecordChannel dataChannel = null;
	
    /**
     * The collector is used only as a prototype. It is cloned once for the total and once per
     * subject result.
     */
    public DPRecurrentSumReducer(TimePointsCollector collector) {
        this.collector = collector;
    }	
	
	/**
	 * Must run before hasNext. The channel's iterator, the parsed settings and the field indexes
	 * it sets up are all read later.
	 */
	@Override
	public void initReducer(Parameters parameters, VarList varList, DataInput sharedData, RecordChannel dataChannel) {
	    this.dataChannel = dataChannel;
	    this.iterator = dataChannel.getRecordIterator();

		this.varList = varList;
		
		DPSettingParser.parse(settings, parameters, varList);
		
        survivalTimeRecordFilter = new SurvivalTimeRecordFilter(settings, varList);
		
		recurrectChecker = new RecurrentDataChecker(settings);
		
		this.recordSize = this.varList.size();
		updateFieldsIndex();
	}

	
	/**
	 * Copies each survival field position from the filter, keeping -1 when the filter reports
	 * none. Later code treats -1 as the field being absent.
	 */
	private void updateFieldsIndex() {
		if (survivalTimeRecordFilter.getBeginIndex() != -1) {
			beginIndex = survivalTimeRecordFilter.getBeginIndex();			
		}

		if (survivalTimeRecordFilter.getEndIndex() != -1) {
			endIndex = survivalTimeRecordFilter.getEndIndex();			
		}

		if (survivalTimeRecordFilter.getTruncationIndex() != -1) {
			truncationIndex = survivalTimeRecordFilter.getTruncationIndex();			
		}

		if (survivalTimeRecordFilter.getfIndex() != -1) {
			fIndex = survivalTimeRecordFilter.getfIndex();			
		}  

		if (survivalTimeRecordFilter.getIntervalIndex() != -1) {
			intervalIndex = survivalTimeRecordFilter.getIntervalIndex();			
		} 

		if (survivalTimeRecordFilter.getStatusIndex() != -1) {
			statusIndex = survivalTimeRecordFilter.getStatusIndex();			
		}
		
		if (survivalTimeRecordFilter.getPredictorIndexes() != null && survivalTimeRecordFilter.getPredictorIndexes().length != 0) {
			for (int index:survivalTimeRecordFilter.getPredictorIndexes()) {
			    predictorIndexes.add(index);
			}
		}
        // Each slot starts as NaN, so varList positions that are not survival fields or predictors
        // stay NaN in encoded records.
        encodeRecords = ArrayUtils.newArray(recordSize, Double.NaN);  
	}
	

	/**
	 * Folds one subject's collected records into the running total, according to the status the
	 * checker assigns to them.
	 */
	private void processReduceResult(DataVal subjectID, DPRecurrentSumReduceResult totalResult) {
		// Once a stop has been flagged, later subjects are discarded without counting. Their
		// records are still cleared so the next group starts empty.
		if (totalResult.getIsStop()) {
			recordList.clear();
			return;
		}

		RecurrentDataStatus dataStatus = recurrectChecker.verifyRecurrentDataStatus(recordList);
		FactorCounts factorCounts = totalResult.getPredictors();
		// Lazily builds the total's factor counts from the settings on the first subject. The
		// first factor field and its category count serve as the dependent variable, or 0 and -1
		// when there are no factor fields.
		if (null == factorCounts) {

		    int indexOfDepVar = 0;
		    int nDepCats = -1;
		    int size = settings.getFactorFieldIndexes().size();
		    if (size > 0) {
		        indexOfDepVar = settings.getFactorFieldIndexes().get(0);
		        if (settings.getFactorCatsNum() != null && settings.getFactorCatsNum().size() > 0) {
		            nDepCats = settings.getFactorCatsNum().get(0);
		        }
		    }
		    
	        factorCounts = new FactorCounts(settings.getFactorFieldIndexes(), settings.getFactorCatsNum(), 
	                settings.getCovariatFieldIndexes(), indexOfDepVar, 
	                nDepCats, settings.getFrequencyFieldIndex(), 
	                settings.getFrequencyFieldIndex(), -1, 
	                0.0);
	        totalResult.setPredictors(factorCounts);
		}
		
		if (dataStatus == RecurrentDataStatus.VALID) {
		    DPRecurrentSumReduceResult res = createResult(subjectID, dataStatus);
	        totalResult.merge(res);
	        
	        boolean isPRMPredictorUpdated = false;
	        int nCasesAfter1stFailure = 0;
	        int nWCasesAFter1tFailure = 0;
	        boolean isCasesAfter1stFailure = false;
	        // For PRM only the subject's first record updates the factor counts. Records after the
	        // first failure are removed from the uncensored or right-censored totals that
	        // createResult just merged in. Example with no frequency field: failure on the second
	        // of four records, then status 1 on records three and four, gives two cases after the
	        // first failure, and unweighted uncensored drops by 2.
	        for (double[] record : recordList) {
	            double status = (statusIndex != -1) ? record[statusIndex] : 1;	        
        		if (settings.getComponentType() != ComponentType.PRM || !isPRMPredictorUpdated)
        		{
        			factorCounts.update(record);
        			isPRMPredictorUpdated = true;
        		}
        		
        		if (settings.getComponentType() == ComponentType.PRM) {
    	            if(isCasesAfter1stFailure) {
    	            
    	                // weight the record according to FREQ variable            
    	                double fValue = 1;
    	                if (fIndex != -1) {
    	                    // The frequency is truncated toward zero before use as a weight, so
    	                    // 2.7 counts as 2.
    	                    fValue = (long)record[fIndex];                
    	                }
    	                
    	                nCasesAfter1stFailure ++;
    	                nWCasesAFter1tFailure += fValue;
    	            
    	                if(status == 1) {
    	                    totalResult.setUncensored((long) (totalResult.getwUncensored() - fValue));
    	                    totalResult.setUnwUncensored(totalResult.getUnwUncensored() - 1);
    	                }else {
    	                    totalResult.setRightcensored((long) (totalResult.getRightcensored() - fValue));
    	                    totalResult.setUnwRightcensored(totalResult.getUnwRightcensored() - 1);
    	                }
    	            
    	            }else {
    	                if (StatusType.fromInt((int) status) == StatusType.Failure) {
    	                    isCasesAfter1stFailure= true;
    	                }
    	            }
        		}
            }
            
            // Only when records within a subject are not to be separated are the post-failure
            // cases also booked as excluded and taken off the total weights.
            if (nCasesAfter1stFailure > 0 && settings.getTypeofSepRecordsWithinRLTSub() == RecurrentSepCases.FALSE
            		 && settings.getComponentType() == ComponentType.PRM) {
            	totalResult.addCasesAfter1stFailUW(nCasesAfter1stFailure);
            	totalResult.addCasesAfter1stFailW(nWCasesAFter1tFailure);
            	
            	totalResult.addExcludedUW(nCasesAfter1stFailure);
            	totalResult.addExcludedW(nWCasesAFter1tFailure);
            	
            	totalResult.setTotalUnWeight(totalResult.getTotalUnWeight() - nCasesAfter1stFailure);
            	totalResult.setTotalWeight(totalResult.getTotalWeight() - nWCasesAFter1tFailure);

            }            
        }else if (dataStatus == RecurrentDataStatus.INVALIDSTATUS) {
			totalResult.setIsStop(true);
			totalResult.setRecurrentDataStatus(RecurrentDataStatus.INVALIDSTATUS);
			totalResult.setIncorStaSubjectID(subjectID);
        }else if (settings.getComponentType() == ComponentType.PRM && dataStatus == RecurrentDataStatus.NONCONSECUTIVE) {   	
            DPRecurrentSumReduceResult res = createResult(subjectID, dataStatus);
            totalResult.merge(res);
            
            for (double[] record : recordList) {
                factorCounts.update(record);
                
                if (settings.getComponentType() == ComponentType.PRM)
                {
                	break;
                }
            }
        }else {
        	for (double[] record : recordList) {
            	double fValue = 1;
                if (fIndex != -1) {
                	fValue = (long)record[fIndex];                
                }
                
                totalResult.addConflictedW((long) fValue);
                totalResult.addExcludedW((long) fValue);
        	}

        	totalResult.addConflicted(recordList.size());
            totalResult.addExcludedUW(recordList.size());

        	totalResult.getDroppedSubList().add(subjectID);            
        }
		
		totalResult.setTotalSubCount(totalResult.getTotalSubCount() + 1);

		recordList.clear();
		// Set to null so the next updateRecurrentDataList call starts the next subject with fresh
		// predictor counts.
		predictors = null;
	}
	
	
	/**
	 * Builds one subject's partial result from recordList. When there is no status field, every
	 * record is treated as status 1.
	 */
	private DPRecurrentSumReduceResult createResult(DataVal subjectID, RecurrentDataStatus dataStatus) {
        DPRecurrentSumReduceResult res = new DPRecurrentSumReduceResult();

		res.setSubjectID(subjectID);

    	for (double[] record : recordList) {            
    	    StatusType statusValue = null;
    	    double statusIntValue = -1;
            if (statusIndex != -1) {
                statusIntValue = record[statusIndex];                
            }else {
                statusIntValue = 1;
            }
            statusValue = StatusType.fromInt((int)statusIntValue);
                        
            // weight the record according to FREQ variable
            double fValue = 1;
            if (fIndex != -1) {
                fValue = (long)record[fIndex];                
            }

            // Statuses other than Failure and RightCensored add only to the weighted total, not to
            // any censoring count.
            switch (statusValue) {
                case Failure:
                    res.addUnwUncensored(1);

                    res.addUncensored((long) fValue);
                    break;
                case RightCensored:
                    res.addUnwRightcensored(1);

                    res.addRightcensored((long) fValue);
                    break;
            }
            
            res.addTotalWeight((long) fValue);
    	}
    	
    	// Left and interval counts are never added here, so the unweighted total is right-censored
    	// plus uncensored plus whatever those two hold in a new result.
    	res.addUnwCensored(res.getUnwRightcensored() + res.getUnwLeftcensored()+ 
    	                res.getUnwIntervalcensored());
    	res.addTotalUnWeight(res.getUnwCensored() + res.getUnwUncensored());
    	
    	TimePointsCollector newCollector = collector.clone();
    	res.setCollectorInstanceClassName(collector.getInstanceClassName());
		res.setTimePointsCollector(newCollector);
		
		// The cloned collector receives this subject's records, so time points stay separated per
		// subject result.
		newCollector.updateTimePoint(subjectID, dataStatus, recordList);

		res.setPredictors(predictors);
		// Hands the current predictor counts to the result and starts an empty set for later
		// records.
		predictors = new FactorCounts();
		
		return res;
	}	
	
	/**
	 * The null check restores predictors after processReduceResult has cleared them.
	 */
	private void updateRecurrentDataList(SurvivalTimeRecordFilter filter) {
	    if (null == predictors) {
	        predictors = new FactorCounts();
	    }
	    
	    double[] records = getSubjectRecord(filter);
	    recordList.add(records);
	    
	}

    private double[] getSubjectRecord(SurvivalTimeRecordFilter survivalTimeRecordFilter) {
        // A new array per record is required because recordList keeps references. Reusing one
        // array would make every stored record the last one read.
        encodeRecords = ArrayUtils.newArray(recordSize, Double.NaN);  
        if (beginIndex != -1) {
            encodeRecords[beginIndex] = survivalTimeRecordFilter.getBeginTime();
        }
        if (endIndex != -1) {
            encodeRecords[endIndex] = survivalTimeRecordFilter.getEndTime();
        }
        if (truncationIndex != -1) {
            encodeRecords[truncationIndex] = survivalTimeRecordFilter.getTruncateTime();
        }
        if (fIndex != -1) {
            encodeRecords[fIndex] = survivalTimeRecordFilter.getFrequencyValue();
        }
        if (statusIndex != -1) {
            encodeRecords[statusIndex] = StatusType.toInt(survivalTimeRecordFilter.getStatus());
        }
        if (intervalIndex != -1) {
            encodeRecords[intervalIndex] = survivalTimeRecordFilter.getInterval();
        }
        
        if (settings.getPredictorFieldIndexes() != null 
                && settings.getPredictorFieldIndexes().length > 0) {
            int valueIndex = 0;
            // Predictor values are read from the filter in the same order as settings' predictor
            // field indexes. Each value lands at its varList position.
            for (int predictorIndex : settings.getPredictorFieldIndexes()) {
                double predictoValue = survivalTimeRecordFilter.getPredictorList().get(valueIndex);
                encodeRecords[predictorIndex] = predictoValue;
                valueIndex ++;
            }
                    
        }
        
        return encodeRecords;
    }
	
	/**
	 * Runs the whole reduction on the first call. Records of one subject must arrive adjacent: a
	 * subject ID that reappears after another one is handled as a separate group.
	 */
	@Override
	public boolean hasNext() {
        if (!hasNext) {
            return false;
        }
        
	    log.debug("DPRecurrentSumReducer: merge recurrent MapperResult start");
	    DataVal currentSubjectID = null;
	    DPRecurrentSumReduceResult summarResult = new DPRecurrentSumReduceResult();
        summarResult.setSubjectID(new StringVal("(@#$TOTALKEY$#@)"));
        TimePointsCollector newCollector = collector.clone();
        summarResult.setCollectorInstanceClassName(collector.getInstanceClassName());
        summarResult.setTimePointsCollector(newCollector);
        
        result = new Tuple2<String, ACSerializable>("(@#$TOTALKEY$#@)", summarResult);
        

	    while (null != iterator && iterator.hasNext()) {
            Record record = iterator.next();

            boolean isValid = survivalTimeRecordFilter.preprocessRecord(record);
            if (!isValid) {
                // Rejected records always count as one unweighted exclusion. Their frequency adds
                // to the weighted exclusion only when it is present and positive.
                double fValue = survivalTimeRecordFilter.getFrequencyValue();
                if (!MissingValue.isMissing(fValue) && !(fValue <= 0)) {

                    summarResult.addExcludedUW(1);
                    summarResult.addExcludedW((long) fValue);
                }else{
                    summarResult.addExcludedUW(1);
                }

                continue;
            }

            DataVal subjectID = survivalTimeRecordFilter.getSubjectId();
            if (null == currentSubjectID) {

                currentSubjectID = subjectID;
                updateRecurrentDataList(survivalTimeRecordFilter);
            } else {
                if (currentSubjectID.equals(subjectID)) {
                    updateRecurrentDataList(survivalTimeRecordFilter);
                } else {
                    // A change of subject ID closes the previous group before the new record is
                    // collected.
                    processReduceResult(currentSubjectID, summarResult);
                    currentSubjectID = subjectID;
                    updateRecurrentDataList(survivalTimeRecordFilter);
                }
            }

            // Example: with a maximum of 3, a subject's third record flags OVERlIMITATION and ends
            // the loop. The final processReduceResult call then just clears the list because the
            // stop flag is set.
            if (recordList.size() >= settings.getMaxNumFailureTimePoints()) {
                summarResult.setIsStop(true);
                summarResult.setRecurrentDataStatus(RecurrentDataStatus.OVERlIMITATION);
                summarResult.setIncorStaSubjectID(currentSubjectID);
                break;
            }
        }

        // Processes the last subject, which no change of ID has closed.
        if (null != currentSubjectID) {
            processReduceResult(currentSubjectID, summarResult);
        }
        
        log.debug("DPRecurrentSumReducer: merge recurrent MapperResult end");
        
        hasNext = false;
        return true;
	}
	
	
	/**
	 * Returns the tuple prepared by the preceding hasNext call, or null if hasNext has not run
	 * yet.
	 */
	@Override
    public Tuple2<String, ACSerializable> next() {
        return result;
    }
	
    /**
     * Clears pending records and re-reads the channel so that the next hasNext call produces a new
     * total.
     */
    @Override
    public void reset() {
        hasNext = true;
        recordList.clear();
        iterator = dataChannel.getRecordIterator();
    }    	


}
