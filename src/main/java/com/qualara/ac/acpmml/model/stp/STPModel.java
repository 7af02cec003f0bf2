/*
 * Scores records against a spatial-temporal regression model, giving a predicted value for each
 * input record and, unless intervals are turned off, a variance and lower and upper confidence
 * bounds. finishSetup reads the settings and passes the stem model information to a StemPrediction
 * scorer. preScore then resolves the value indexes of the time, location and predictor fields, and
 * it must run before score. Each score call encodes the record and marks it missing when a needed
 * field is missing or its time index breaks the sequence; otherwise it expands the predictors into
 * a one-row matrix for the scorer. The last accepted time index and the last location carry over
 * between calls, and they decide when the scorer restarts a forecast run and when the allowed
 * future steps are used up.
 */
package com.qualara.ac.acpmml.model.stp;

import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.stem.StemPrediction;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.translator.BaseTranslator;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class STPModel extends BaseModel implements ScoreModel
{
    @Override
    public String copyright() { return "Copyright Example Corp. 2011"; } // $NON-NLS-1$

    private static final Logger LOGGER = Logger.getLogger(STPModel.class);

    /**
     * Metadata that fillModel loads from streams; validPredictors and the scoring helpers read
     * field names and counts from it.
     */
    private STPModelInfo modelInfo;
    
    private StemPrediction modelScorer;
    private EncodedRecord encodedRecord;
    
    /**
     * Position of the time field in the encoded record, or -1 until validPredictors resolves it;
     * the three location indexes below work the same way.
     */
    private int valIndexOfTimeIndex;
    
    private int valIndexOfLocationU;
    private int valIndexOfLocationV;
    private int valIndexOfLocationW;
    
    /**
     * Parallel arrays with one slot per parameter pair after the intercept, built by
     * setupIndexOfPredictors: the record position, whether the variable is categorical, and the
     * encoded level that makes a dummy column 1.
     */
    private int[] valIndexesOfPredictors;
    private boolean[] flagsOfCatPredictors;
    private double[] encodedValuesOfPredictors;
    
    /**
     * State that score and its helpers share across records: lastTimeIndex is -1.0 until a time
     * index is accepted, lastLocation is null until the first complete record, and futureTimes
     * stays Integer.MAX_VALUE until finishSetup reads the setting.
     */
    private double lastTimeIndex;
    private double[] lastLocation;
    private int futureTimes;
    
    /**
     * One-row design matrix reused for every record; its width is the stem model's predictor
     * count, so it must fit the intercept column plus one column per parameter pair.
     */
    private DenseRectMatrix predictorsByRectMat;
    
    /**
     * Single-element buffers, because each record is predicted at one location; score resets them
     * to missing before every record.
     */
    private double[] predTargets;
    private double[] predVariances;
    private double[] predHalfIntervals;
    
    public STPModel(ScoreModel parent)
    {
        super(parent);
        modelInfo = new STPModelInfo();
        
        modelScorer = new StemPrediction();
        encodedRecord = null;
        valIndexOfTimeIndex = -1;
        
        valIndexOfLocationU = -1;
        valIndexOfLocationV = -1;
        valIndexOfLocationW = -1;
        
        valIndexesOfPredictors = null;
        flagsOfCatPredictors = null;
        encodedValuesOfPredictors = null;
        
        lastTimeIndex = -1.0;
        lastLocation = null;
        futureTimes = Integer.MAX_VALUE;
        
        predictorsByRectMat = null;
        
        predTargets = new double[1];
        predVariances = new double[1];
        predHalfIntervals = new double[1];
    }
    
    public STPModelInfo getModelInfo()
    {
        return modelInfo;
    }
    
    @Override
    public ModelType getType()
    {
        return ModelType.SpatialTemporalRegression;
    }
    
    @Override
    public String getSubType()
    {
        return "EXTENDED:SpatialTemporalRegression";
    }
    
    /**
     * Returns the value index of the first variable whose name equals varName, or -1 when the list
     * or the name is empty or no variable matches.
     */
    private int getValueIndexOfRecord(String varName, List<Variable> predictors)
    {
        int valIndex = -1;
        if((predictors.isEmpty()) || (varName.isEmpty()))
        {
            return valIndex;
        }

        Iterator iterator = predictors.iterator();
        Variable candidate;
        do
        {
            if (! iterator.hasNext()) return valIndex;
            candidate = (Variable) iterator.next();
        } while(! varName.equals(candidate.getName()));
        valIndex = candidate.getValueIndex();

        return valIndex;
    }
    
    /**
     * Same search as getValueIndexOfRecord, but returns the matching variable itself, or null when
     * nothing matches.
     */
    private Variable findPredictor(String varName, List<Variable> predictors)
    {
        Variable predictor = null;
        if((predictors.isEmpty()) || (varName.isEmpty()))
        {
            return predictor;
        }

        Iterator iterator = predictors.iterator();
        Variable candidate;
        do
        {
            if (! iterator.hasNext()) return predictor;
            candidate = (Variable) iterator.next();
        } while (! varName.equals(candidate.getName()));
        predictor = candidate;

        return predictor;
    }
    
    /**
     * Resolves the time and location value indexes and returns true or throws; it never returns
     * false. The time, location, factor and covariate fields decide the outcome.
     */
    private boolean validPredictors(List<Variable> predictors)
    {
        boolean result = false;
        StringBuilder mised = new StringBuilder();
        
        String timeIndex = modelInfo.getTimer().getTimer();
        valIndexOfTimeIndex = getValueIndexOfRecord(timeIndex, predictors);
        // With the time field found, success still needs U and V and, in three dimensions, W; a
        // dimension other than 2 or 3 leaves result false.
        if(valIndexOfTimeIndex != -1) {
        	int dimension = modelInfo.getLocations().getDimension();
        	String locU = modelInfo.getLocations().getLocationU().getName();
        	String locV = modelInfo.getLocations().getLocationV().getName();
        	
        	String locW = "";
        	if (dimension == 3) {
        		locW = modelInfo.getLocations().getLocationW().getName();
        	}
        	
        	valIndexOfLocationU = getValueIndexOfRecord(locU, predictors);
        	valIndexOfLocationV = getValueIndexOfRecord(locV, predictors);
        	
        	if((valIndexOfLocationU != -1) && (valIndexOfLocationV != -1)) {
        		if(dimension == 2) {
        			result = true;
        		} else if (dimension == 3) {
        			valIndexOfLocationW = getValueIndexOfRecord(locW, predictors);
        			if(valIndexOfLocationW != -1) {
        				result = true;
        			}
        		}
        	}
    		
    		// Missing location names go into the error message whether or not the other checks
    		// passed.
    		if(valIndexOfLocationU < 0) {
				if (mised.length() > 0) {
					mised.append(", ");
				}
				mised.append(locU);
			}
    		
    		if(valIndexOfLocationV < 0) {
				if (mised.length() > 0) {
					mised.append(", ");
				}
				mised.append(locV);
			}
    		
    		if(dimension == 3) {
    			valIndexOfLocationW = getValueIndexOfRecord(locW, predictors);
    			if(valIndexOfLocationW < 0) {
					if (mised.length() > 0) {
						mised.append(", ");
					}
					mised.append(locW);
				}
    		}
        } else {
        	// The time field is absent, so result stays false; the location lookups below only add
        	// names to the message.
        	mised.append(timeIndex);
        	
        	int dimension = modelInfo.getLocations().getDimension();
        	String locU = modelInfo.getLocations().getLocationU().getName();
        	String locV = modelInfo.getLocations().getLocationV().getName();
        	
        	String locW = "";
        	if (dimension == 3) {
        		locW = modelInfo.getLocations().getLocationW().getName();
        	}
        	
        	valIndexOfLocationU = getValueIndexOfRecord(locU, predictors);
        	valIndexOfLocationV = getValueIndexOfRecord(locV, predictors);

    		if(valIndexOfLocationU < 0) {
				if (mised.length() > 0) {
					mised.append(", ");
				}
				mised.append(locU);
			}
    		
    		if(valIndexOfLocationV < 0) {
				if (mised.length() > 0) {
					mised.append(", ");
				}
				mised.append(locV);
			}
    		
    		if(dimension == 3) {
    			valIndexOfLocationW = getValueIndexOfRecord(locW, predictors);
    			if(valIndexOfLocationW < 0) {
					if (mised.length() > 0) {
						mised.append(", ");
					}
					mised.append(locW);
				}
    		}
        }
        
        // A missing factor or covariate also fails the check, and its name is appended to the
        // message.
        if(modelInfo.getFactors().size() > 0) {
        	for (Variable var : modelInfo.getFactors()) {
        		int index = getValueIndexOfRecord(var.getName(), predictors);
        		if(index < 0) {
					result = false;
					if (mised.length() > 0) {
						mised.append(", ");
					}
					mised.append(var.getName());
				}
        	}
        }
        
        if(modelInfo.getCovariates().size() > 0) {
        	for (Variable var : modelInfo.getCovariates()) {
        		int index = getValueIndexOfRecord(var.getName(), predictors);
        		if(index < 0) {
					result = false;
					if (mised.length() > 0) {
						mised.append(", ");
					}
					mised.append(var.getName());
				}
        	}
        }
        
		// The message joins every missing name with commas, so a record lacking the time field and
		// location U reports both names together.
		if (!result) {
			LOGGER.error("validPredictors() == false ");
			throw new ACException(
					ACStemMessages.INPUT_DATA_NOT_FIT_STP_OR_PPM_MODEL,
					new Object[] { mised.toString() });
		}
		
        return result;
    }
    
    /**
     * Builds the parallel predictor arrays from the stem model's parameter pairs, where each pair
     * holds a variable name and a value. With an intercept the first pair is skipped, so 5 pairs
     * give 4 slots. Returns false only when there are no parameter pairs.
     */
    private boolean setupIndexOfPredictors(List<Variable> predictors)
	{
	    boolean result = false;
		
	    List<Tuple2<String, String>> pred2values = modelInfo.getStemModelInfo().getParamPairs();
	    if(pred2values != null)
	    {
	    	int start = 0;
	    	if(modelInfo.isHasIntercept()) {
	    		start = 1;
	    	}
	    	
	    	int index = 0;
	    	int count = pred2values.size() - start;
	    	valIndexesOfPredictors = new int[count];
	    	flagsOfCatPredictors = new boolean[count];
	    	encodedValuesOfPredictors = new double[count];

	    	for (int i = start; i < pred2values.size(); i++)
			{
	    		Tuple2<String, String> pair = pred2values.get(i);
	    		Variable var = findPredictor(pair.first, predictors);
	    		valIndexesOfPredictors[index] = var.getValueIndex();
	    		if(var.isCategorical()) {
	    			flagsOfCatPredictors[index] = true;
	    		} else {
	    			flagsOfCatPredictors[index] = false; 
	    		}
	    		// The value returned for the pair's level is what expandDummyPredictors compares
	    		// against record values for categorical slots.
	    		encodedValuesOfPredictors[index] = BaseTranslator.addValue(var, pair.second);
	    		
	    		index++;
			}
			result = true;
	    }
		
	    return result;
	}

    /**
     * Runs only after the base setup succeeds. It reads the future-step limit and confidence level
     * from settings and sizes the predictor row, so scoring depends on this having returned true.
     */
    @Override
    public boolean finishSetup()
    {
    	LOGGER.debug("finishSetup()");
        boolean result = super.finishSetup();
        if(result)
        {
        	futureTimes = settings.getFutureTimeStepsForSTPAndPPM();
        	predictorsByRectMat = new DenseRectMatrix(1, modelInfo.getStemModelInfo().getNPredictors());
        	modelScorer.setConfLevel(settings.getConfidenceLevelForSTPAndPPM());
        	modelScorer.setModelInfo(modelInfo.getStemModelInfo());
        }
        return result;
    }

    public boolean fillModel(Map<String, InputStream> inputStreams)
    {
    	LOGGER.debug("fillModel()");
    	return modelInfo.fillModel(inputStreams);
    }

    /**
     * validPredictors throws rather than returning false. encodedRecord, which score needs, is
     * created only after both index setups succeed.
     */
    @Override
    public boolean preScore(VarList inputVarList)
    {
    	LOGGER.debug("preScore()");
        boolean result = super.preScore(inputVarList);
        if(result)
        {
        	List<Variable> predictors = getPredictors();
        	result = validPredictors(predictors);
        	if(result) {
        		 result = setupIndexOfPredictors(predictors);
        	}
        	if (result) {
        		encodedRecord = new EncodedRecord(predictors, true, false);
        	}
        }
        return result;
    }
    
    /**
     * Accepts only time indexes past the training range m, continuing the last accepted index or
     * restarting at m+1. With m = 10, the first record must be 11; after that 12 is accepted, 14
     * is rejected and 11 is accepted again. An accepted value becomes lastTimeIndex, so this call
     * changes state.
     */
    private boolean isValidTimeIndex(double timeIndex) {
    	boolean result = false;
    	
    	int m = modelInfo.getStemModelInfo().getNTimes();
    	if(timeIndex > m) {
    		if (lastTimeIndex == -1.0) {
    			if (timeIndex == (m + 1)) {
    				result = true;
    			}
    		} else {
    			if ((timeIndex == (lastTimeIndex + 1.0)) || (timeIndex == (m + 1))) {
    				result = true;
    			}
    		}
    	}
    	
    	if (result) {
    		lastTimeIndex = timeIndex;
    	}
    	
    	return result;
    }
    
    /**
     * True only when the time index equals the first step after the training range, which starts a
     * new forecast run.
     */
    private boolean isTimeIndexMeetMplus1(double timeIndex) {
    	boolean result = false;
    	
    	int m = modelInfo.getStemModelInfo().getNTimes();
    	if(timeIndex == (m + 1)) {
    		result = true;
    	}
    	
    	return result;
    }
    
    /**
     * The first call stores the record's coordinates and reports no change. Later calls compare
     * each coordinate with the stored ones and, on any difference, store the new location and
     * return true. For example, (1,2) then (1,2) gives false, and then (1,3) gives true.
     */
    private boolean isChangedLocation(double[] record) {
    	boolean result = false;
    	
    	int demension = modelInfo.getStemModelInfo().getDimension();
    	
    	if(lastLocation == null) {
    		lastLocation = new double[demension];
    		lastLocation[0] = record[valIndexOfLocationU];
    		lastLocation[1] = record[valIndexOfLocationV];
    		if(demension == 3) {
    			lastLocation[2] = record[valIndexOfLocationW];
    		}
    		
    		result = false;
    	} else {
    		boolean changed = false;
    		if(lastLocation[0] != record[valIndexOfLocationU]) {
    			changed = true;
    		}
    		
    		if((! changed) && (lastLocation[1] != record[valIndexOfLocationV])) {
    			changed = true;
    		}
    		
    		if((! changed) && (demension == 3) && (lastLocation[2] != record[valIndexOfLocationW])) {
    			changed = true;
    		}
    		
    		if (changed) {
    			lastLocation[0] = record[valIndexOfLocationU];
        		lastLocation[1] = record[valIndexOfLocationV];
        		if(demension == 3) {
        			lastLocation[2] = record[valIndexOfLocationW];
        		}
    			result = true;
    		} else {
    			result = false;
    		}
    	}
    	
    	return result;
    }
    
    /**
     * True when the run continues at the same location and the scorer's step count has reached the
     * configured limit; a changed location or a restart at m+1 always gives false.
     */
    private boolean isReachSteps(boolean isChangedLocation) {
    	int nowSteps = modelScorer.getFutureTimes();
    	return ((! isChangedLocation) && (nowSteps >= futureTimes)) ? true : false;
    }
    
	/**
	 * Fills the row in parameter order: 1.0 for the intercept, the raw value for a numeric
	 * predictor, and 1.0 or 0.0 for a categorical dummy. With an intercept, a numeric value of 3.5
	 * and a categorical slot expecting 2.0 where the record holds 2.0, the row becomes [1.0, 3.5,
	 * 1.0].
	 */
	private void expandDummyPredictors(double[] record,
			DenseRectMatrix rectMat)
	{
		int index = 0;
		double[] mat = rectMat.getMatrix();

		if(modelInfo.isHasIntercept()) {
			mat[index++] = 1.0;
		}
		
		int count = valIndexesOfPredictors.length;
		for(int i = 0; i < count;  i++) {
			int valIndex = valIndexesOfPredictors[i];
			double valueOfPredictor = record[valIndex];
			boolean isCatPredictor = flagsOfCatPredictors[i];
			
			if (! isCatPredictor) { // numeric
				mat[index++] = valueOfPredictor;
			} else if (isCatPredictor) { // categorical
				if (encodedValuesOfPredictors[i] == valueOfPredictor) {
					mat[index++] = 1.0;
				} else {
					mat[index++] = 0.0;
				}
			}
		}
	}

    /**
     * Returns false when the prediction or half-interval is missing, and in that case both bounds
     * are written as missing. Field positions 0 to 3 follow the descriptor order built in
     * getPossibleResultDescriptors.
     */
    private boolean fillOutputRecord(double predTarget, double predVariance, double predHalfInterval, OutputRecord scoreRecord) {
        boolean isValid = (! MissingValue.isMissing(predTarget) && ! MissingValue.isMissing(predHalfInterval));
        List<ScoreResultDescriptor> descriptors = scoreRecord.getResultDescriptors();
        ScoreResultDescriptor descriptor;
        // In prediction-only mode only field 0 is written, and only when a PredictedValue
        // descriptor exists.
        if(modelScorer.getPredictionOnly())
        {
            Iterator iterator = descriptors.iterator();
            do
            {
                if (! iterator.hasNext()) break;
                descriptor = (ScoreResultDescriptor)iterator.next();
                if (descriptor.getResultType() == ScoreResultType.PredictedValue)
                {
                    scoreRecord.setField(0, new RealVal(predTarget));
                    break;
                }
            } while(true);
            return isValid;
        }
        for(Iterator<ScoreResultDescriptor> iterator1 = descriptors.iterator(); iterator1.hasNext();)
        {
        	descriptor = iterator1.next();
            
            if(descriptor.getResultType() == ScoreResultType.PredictedValue) {
            	scoreRecord.setField(0, new RealVal(predTarget));
            } else if(descriptor.getExtendedType().equals("VAR")) {
            	scoreRecord.setField(1, new RealVal(predVariance));
            } else if(descriptor.getExtendedType().equals("LCI")) {
            	if (isValid) {
            		// The bounds are symmetric: a prediction of 10 with a half-interval of 2 gives
            		// 8 and 12.
            		scoreRecord.setField(2, new RealVal(predTarget - predHalfInterval));
            	} else {
            		scoreRecord.setField(2, new RealVal(MissingValue.getMissing()));
            	}
            } else if(descriptor.getExtendedType().equals("UCI")) {
            	if (isValid) {
            		scoreRecord.setField(3, new RealVal(predTarget + predHalfInterval));
            	} else {
            		scoreRecord.setField(3, new RealVal(MissingValue.getMissing()));
            	}
            }
        }
        return isValid;
    }
    
    /**
     * Restarts the scorer for a new run: the step count goes to 0 and a single prediction location
     * is set at lastLocation. isChangedLocation has already stored lastLocation earlier in the
     * same score call. Throws ACException when the scorer reports itself invalid.
     */
    private boolean prepareScore() {
    	
    	// prepare for scoring
		modelScorer.setFutureTimes(0);
		modelScorer.setNPredLocations(1);
		
		int nRows = 1;
		int nCols = modelInfo.getStemModelInfo().getDimension();
		DenseRectMatrix coordinatesRectMat = new DenseRectMatrix(nRows, nCols);
		for(int j = 0; j < nCols; j++) {
			coordinatesRectMat.setElem(0, j, lastLocation[j]);
		}
		
		modelScorer.setPredCoordinates(coordinatesRectMat);
		
		boolean success = modelScorer.isValid();
		if (!success) {
			LOGGER.error("modelScorer.isValid() == false ");
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		
		return success;
    }
    
    /**
     * Throws ACException instead of returning false, so a normal return always means the buffers
     * hold a prediction.
     */
    private boolean  doScore(double[] record, double[] predTargets, double[] predVariances, double[] predHalfIntervals) {
    	boolean success = false;
    	
    	// score
		expandDummyPredictors(record, predictorsByRectMat);
		success = modelScorer.score(predictorsByRectMat, predTargets, predVariances, predHalfIntervals);
		if (! success) {
			LOGGER.error("modelScorer.score == false");
			throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		
		return success;
    }

	/**
	 * The time index is checked last on purpose: isValidTimeIndex advances lastTimeIndex, so a
	 * record missing a location or a predictor never uses up a time step.
	 */
	private boolean hasMissingValue(double[] record) {
		
		if(MissingValue.isMissing(record[valIndexOfLocationU])) {
			return true;
		}
		
		if(MissingValue.isMissing(record[valIndexOfLocationV])) {
			return true;
		}
		
		int dimension = modelInfo.getStemModelInfo().getDimension();
		if(dimension == 3) {
			if(MissingValue.isMissing(record[valIndexOfLocationW])) {
				return true;
			}
		}
		
		// predictors
		for(int i = 0; i < valIndexesOfPredictors.length; i++) {
			if(MissingValue.isMissing(record[valIndexesOfPredictors[i]])) {
				return true;
			}
		}
		
		// timeIndex
		double timeIndex = record[valIndexOfTimeIndex];
		if (MissingValue.isMissing(timeIndex))  {
			return true;
		}
		if (! isValidTimeIndex(timeIndex)) {
			return true;
		}
		
		return false;
	}
    
    /**
     * Decides per record among three outcomes: missing output, a prediction continuing the current
     * run, or a restarted run followed by a prediction.
     */
    @Override
    public Record score(Record inputRecord, boolean isEncoded)
    {
    	if(LOGGER.isTraceEnabled())
        {
            recordCount++;
            LOGGER.trace((new StringBuilder()).append("Score input record(").append(isEncoded).append(") ").append(recordCount).append(": ").append(ScoreUtils.toString(inputRecord)).toString()); // $NON-NLS-1$ // $NON-NLS-2$
        }
    	
    	Record result = getOutputRecord();
    	
    	// Resetting to missing means rejected records write missing values rather than the
    	// previous record's prediction.
    	predTargets[0] = MissingValue.getMissing();
        predVariances[0] = MissingValue.getMissing();
        predHalfIntervals[0] = MissingValue.getMissing();
        
        double[] record = encodedRecord.encode(inputRecord, isEncoded);
    	
    	boolean isMissRcd = hasMissingValue(record);  // listwise missing or invalid time index
    	
        boolean isScoreRcd = false; // scoring
        if(! isMissRcd) {
        	// isChangedLocation must run even when isMeetPlus1 is true, because it keeps
        	// lastLocation current for prepareScore.
        	boolean isMeetPlus1 = isTimeIndexMeetMplus1(record[valIndexOfTimeIndex]);
        	boolean isChangedLocation = isChangedLocation(record);
        	boolean isReachSteps = isReachSteps(isChangedLocation || isMeetPlus1);
        	// The step limit has been reached at an unchanged location, so the record is output as
        	// missing.
        	if (isReachSteps) {  // future time steps passed
        		isMissRcd = true;
        	} else {
        		if(isMeetPlus1 || isChangedLocation) {
        			isScoreRcd = prepareScore();
            	}
    			isScoreRcd = doScore(record, predTargets, predVariances, predHalfIntervals);
        	}
        }

        // Every path that returns reaches this point with one flag set, so the output fields are
        // always written.
        if (isMissRcd || isScoreRcd) {
        	fillOutputRecord(predTargets[0], predVariances[0], predHalfIntervals[0], (OutputRecord)result);
        }
        
        return result;
    }
    
    /**
     * recordCount is advanced in score only while trace logging is enabled.
     */
    public long getRecordCounts()
    {
        LOGGER.debug((new StringBuilder()).append("getRecordCounts() = ").append(recordCount).toString()); // $NON-NLS-1$
        return recordCount;
    }
    
    /**
     * Ignores its argument and always keeps input fields in the output.
     */
    @Override
    public boolean isOutputInputData(boolean flagOfSetttings) {
    	LOGGER.debug("isOutputInputData(true)");
    	return true;
    }

    /**
     * The predicted value always comes first; VAR, LCI and UCI follow in that order unless
     * intervals are turned off, matching the positions fillOutputRecord writes.
     */
    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors()
    {
    	LOGGER.debug("getPossibleResultDescriptors()");
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
        ScoreResultDescriptor desc;
        desc = new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage());
        result.add(desc);
        
        if(! settings.isTurnOffIntervalsForSTPAndPPM()) {
            desc = new ScoreResultDescriptor(ScoreResultType.Extended, target.getName(), target.getStorage());
            desc.setExtendedType("VAR"); // $NON-NLS-1$
            result.add(desc);
            
            desc = new ScoreResultDescriptor(ScoreResultType.Extended, target.getName(), target.getStorage());
            desc.setExtendedType("LCI"); // $NON-NLS-1$
            result.add(desc);
            
            desc = new ScoreResultDescriptor(ScoreResultType.Extended, target.getName(), target.getStorage());
            desc.setExtendedType("UCI"); // $NON-NLS-1$
            result.add(desc);
        }
        
        return result;
    }
}
