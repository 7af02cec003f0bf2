/*
 * Scores records one at a time against a spatial-temporal regression model whose parameters sit in
 * a PPMModelInfo, handing the prediction math to a StemPrediction. preScore resolves where the
 * time, location, area-size and predictor values sit in the encoded record, and throws when a
 * required field is absent. finishSetup sizes the one-row design matrix and passes the confidence
 * level and StemModelInfo to the scorer. Each score call encodes the record, rejects records with
 * missing values or out-of-sequence time indexes, re-anchors the scorer when the time index is T+1
 * or the location changes, and then writes the predicted value and interval bounds. The last
 * accepted time index, the last location and the scorer's step count carry over between calls, so
 * results depend on record order.
 */
package com.qualara.ac.acpmml.model.ppm;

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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PPMModel extends BaseModel implements ScoreModel {

	@Override
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}
	
	private static final Logger LOGGER = Logger.getLogger(PPMModel.class);
	/**
	 * Model metadata plus the StemModelInfo used by the scorer; populated through fillModel.
	 */
	private PPMModelInfo modelInfo = new PPMModelInfo();
	
    private StemPrediction modelScorer = new StemPrediction();
	/**
	 * Built in preScore; score dereferences it, so preScore must succeed before any record is
	 * scored.
	 */
	private EncodedRecord encodedRecord = null;

	/**
	 * Positions in the encoded record array; each stays -1 until validPredictors finds the named
	 * field.
	 */
	private int valIndexOfTimeIndex = -1;  	
	private int valIndexOfLocationU = -1;
	private int valIndexOfLocationV = -1;
	private int valIndexOfLocationW = -1;
	/**
	 * Parallel arrays with one entry per parameter pair, excluding the intercept pair; filled by
	 * setValIndicesOfPredictors.
	 */
	private int[] valIndexesOfPredictors = null;
	private boolean[] flagsOfCatPredictors = null;
	private double[] encodedValuesOfPredictors = null;
	
	/**
	 * -1 means no time index has been accepted yet, which makes isValidTimeIndex demand exactly
	 * T+1.
	 */
	private double lastTimeIndex = -1;	
	/**
	 * Stays null until the first record passes hasMissingValue; prepareScore reads its
	 * coordinates.
	 */
	private double[] lastLocation = null;
	/**
	 * Integer.MAX_VALUE leaves the step limit in isReachSteps effectively unbounded until
	 * finishSetup reads the setting.
	 */
	private int futureTimes = Integer.MAX_VALUE;
	private DenseRectMatrix predictorsByRectMat = null;
	
	/**
	 * One-element arrays act as output buffers for the scorer, because each call predicts a single
	 * location.
	 */
	private double[] areaSize = new double[1];
	/**
	 * Index returned by the variable list's indexOf, and also used directly as the area-size
	 * position in the encoded record.
	 */
	private int areaSizeField = -1;
    private double[] predLogTargets = new double[1];
    private double[] predLogVariances = new double[1];
    private double[] predLogHalfIntervals = new double[1];
	private double[] predTargets = new double[1];
	private double[] predHalfIntervals = new double[1];
    
    public PPMModel(ScoreModel parent) {
		super(parent);
	}
    
	public PPMModelInfo getModelInfo() {
		return modelInfo;
	}
	
	@Override
	public ModelType getType() {
		return ModelType.SpatialTemporalRegression;
	}
	
	@Override
	public String getSubType() {
		return "EXTENDED:SpatialTemporalRegression";
	}
    
    /**
     * Linear search by exact name that returns the first match's value index. It returns -1 when
     * the list or the name is empty, or when nothing matches.
     */
    private int getValueIndexOfRecord(String varName, List<Variable> predictors) {
    	int valIndex = -1;
    	if (!predictors.isEmpty() && !varName.isEmpty()) {
    		for (Variable variable : predictors) {
    			if (varName.equals(variable.getName())) {
    				valIndex = variable.getValueIndex();
    				break;
    			}
    		}
    	}
    	return valIndex;
    }

    /**
     * Same search as getValueIndexOfRecord, but it returns the Variable itself, or null in the
     * same cases.
     */
    private Variable findPredictor(String varName, List<Variable> predictors) {
    	Variable predictor = null;
    	if (!predictors.isEmpty() && !varName.isEmpty()) {
    		for (Variable variable : predictors) {
    			if (varName.equals(variable.getName())) {
    				predictor = variable;
    				break;
    			}
    		}
    	}
    	return predictor;
    }

    /**
     * Stores the time and location indexes as a side effect and gathers the names of missing
     * fields into a comma-separated list. When any check fails it throws with that list, so it
     * only ever returns true. Example: if the time field and location V are absent, the message
     * lists the time name, then V's name.
     */
    private boolean validPredictors(List<Variable> predictors) {
    	boolean result = false;
    	StringBuilder mised = new StringBuilder();
    	
    	String timeIndex = modelInfo.getTimer().getTimer();
    	this.valIndexOfTimeIndex = getValueIndexOfRecord(timeIndex, predictors);
    	
    	if ( this.valIndexOfTimeIndex != -1) {
    		int dimension = modelInfo.getLocations().getDimension();
    		String locU = modelInfo.getLocations().getLocationU().getName();
    		String locV = modelInfo.getLocations().getLocationV().getName();
    		String locW = "";
    		// W is looked up only for three-dimensional locations; for any dimension other than 2
    		// or 3, result stays false and the method throws.
    		if (dimension == 3) {
    			locW = modelInfo.getLocations().getLocationW().getName();
    		}
    		
    		this.valIndexOfLocationU = getValueIndexOfRecord(locU, predictors);
    		this.valIndexOfLocationV = getValueIndexOfRecord(locV, predictors);
    		
    		if (this.valIndexOfLocationU != -1 &&
    				this.valIndexOfLocationV != -1) {
        		if (dimension == 2) {
    				result = true;
        		}
        		else if (dimension == 3) {
        			this.valIndexOfLocationW = getValueIndexOfRecord(locW, predictors);
        			if ( this.valIndexOfLocationW != -1 ) {
        				result = true;
        			}
        		}
    		}
    		
    		if ( this.valIndexOfLocationU < 0 ) {
			    if (mised.length() > 0) {
			    	mised.append(", ");
			    }
			    mised.append(locU);
    		}
    		if ( this.valIndexOfLocationV < 0 ) {
			    if (mised.length() > 0) {
			    	mised.append(", ");
			    }
		    	mised.append(locV);
    		}
    	}
    	else {
			// Without a time index, result stays false, but U and V are still looked up so the
			// message names every missing location field too.
			mised.append(timeIndex);
			    String locU = modelInfo.getLocations().getLocationU().getName();
			    String locV = modelInfo.getLocations().getLocationV().getName();
			    
			    this.valIndexOfLocationU = getValueIndexOfRecord(locU, predictors);
			    this.valIndexOfLocationV = getValueIndexOfRecord(locV, predictors);

				if ( this.valIndexOfLocationU < 0) {
				    if (mised.length() > 0) {
				    	mised.append(", ");
				    }
		    		mised.append(locU);
				}
				if ( this.valIndexOfLocationV < 0) {	
				    if (mised.length() > 0) {
				    	mised.append(", ");
				    }
		    		mised.append(locV);
				}
    	}
		
    	
		// Falls back to the model's own variable list when preScore received no input list.
		if (this.areaSizeField < 0) {
			this.areaSizeField = this.varList.indexOf(modelInfo.getAreaSize().getName());
		}

    	// A missing area-size field clears result even when time and locations were all found.
    	if ( this.areaSizeField < 0) {
		    if (mised.length() > 0) {
		    	mised.append(", ");
		    }
    		mised.append(modelInfo.getAreaSize().getName());
    		result = false;
		}
    	
    	// Every factor and covariate must be present in the predictors; each one missing is
    	// appended to the message.
    	if (modelInfo.getFactors().size() > 0) {
    		for (Variable variable : modelInfo.getFactors()) {
    			if (getValueIndexOfRecord(variable.getName(), predictors) < 0) {
    			     result = false;
    			     if (mised.length() > 0) {
    			     	mised.append(", ");
    			     }
    				mised.append(variable.getName());
    			}
    		}
    	}
    	
    	if (modelInfo.getCovariates().size() > 0) {
    		for (Variable variable : modelInfo.getCovariates()) {
    			if (getValueIndexOfRecord(variable.getName(), predictors) < 0) {
    			     result = false;
    			     if (mised.length() > 0) {
    			    	mised.append(", ");
    			     }
    				mised.append(variable.getName());
    			}
    		}
    	}
    	
    	if (!result) {
    		LOGGER.error("validPredictors() == false ");
            throw new ACException(ACStemMessages.INPUT_DATA_NOT_FIT_STP_OR_PPM_MODEL, new Object[]{mised.toString()});
        }
    	return result;
    }
      
    /**
     * Each parameter pair holds a variable name and a value string. With an intercept, pair 0 is
     * skipped; for example, 4 pairs give arrays of length 3, with pairs 1 to 3 stored at slots 0
     * to 2. Returns false only when the pair list is null.
     */
    private boolean setValIndicesOfPredictors(List<Variable> predictors) {
    	boolean result = false;
    	List<Tuple2<String,String>>  pred2values = 
    		modelInfo.getStemModelInfo().getParamPairs();
    	if (pred2values != null) {
    		
    		int start = 0;  // index into the parameter pairs
    		if (modelInfo.hasIntercept()) {
    			start = 1;	//first const row pair for intercept
    		}

    		int index = 0;	// index into the predictor arrays
    		int count = pred2values.size() - start;
    		this.valIndexesOfPredictors = new int[count];
    		this.flagsOfCatPredictors = new boolean[count];
    		this.encodedValuesOfPredictors = new double[count]; 
    		
    		for (int i = start; i < pred2values.size(); i++) {
    			Tuple2<String,String>  pair = pred2values.get(i);
    			
    			Variable variable = findPredictor(pair.first,  predictors);
    			valIndexesOfPredictors[index] = variable.getValueIndex();
    			if (variable.isCategorical()) {
    				this.flagsOfCatPredictors[index] = true;    				
    			}
    			else {
    				this.flagsOfCatPredictors[index] = false;
    			}
    			// The encoded level is stored for every pair, but expandDummyPredictors compares
    			// it only for categorical predictors.
    			this.encodedValuesOfPredictors[index] = 
    				BaseTranslator.addValue(variable, pair.second);

    			index++;
    		}
                
            result = true;
    	}
    	
    	return result;
    }
    
    @Override
    public boolean finishSetup() {
    	LOGGER.debug("finishSetup()");
          	
        // Scoring settings are applied only when base setup succeeds.
        boolean result = super.finishSetup();
        if (result) {
       		this.futureTimes = settings.getFutureTimeStepsForSTPAndPPM();
       		// expandDummyPredictors writes an intercept column (if any) plus one column per
       		// parameter pair into this single row, which is sized by the StemModelInfo predictor
       		// count.
       		predictorsByRectMat = new DenseRectMatrix(1, modelInfo.getStemModelInfo().getNPredictors());
            modelScorer.setConfLevel(settings.getConfidenceLevelForSTPAndPPM());
            modelScorer.setModelInfo(modelInfo.getStemModelInfo());
        }
    	
    	return result;
    }
    
	public boolean fillModel(Map<String, InputStream> inputStreams) {
		LOGGER.debug("fillModel()");
		
		boolean result = false;
	
		// Delegates to PPMModelInfo, which needs its locations and spatial covariance set first.
		result = modelInfo.fillModel(inputStreams);
		
		return result;
	}
    
	@Override
	public boolean preScore(VarList inputVarList) {
		LOGGER.debug("preScore()");

		boolean result = super.preScore(inputVarList);
		
		if (inputVarList != null) {
			// Refreshed from the new input list so that validPredictors uses the current layout
			// rather than a stale index.
			this.areaSizeField = inputVarList.indexOf(modelInfo.getAreaSize().getName());
		}
		
		if (result) {

			List<Variable> predictors = this.getPredictors();

			// Order matters: indexes are validated first, then the pairs are mapped to record
			// positions, and only then is the encoder built.
			result = validPredictors(predictors);

			if (result) {
				result = setValIndicesOfPredictors(predictors);	
			}

			if (result) {
			    encodedRecord = new EncodedRecord(predictors, true, false); 
			}
		}

        return result;
	}
	
	// accepts T+1, or the step right after the last accepted time index
	private boolean isValidTimeIndex(double timeIndex) {
		
		boolean result = false;

		// T is the number of training times. With T = 10, the first accepted record must be 11,
		// then 12, 13 and so on; 11 is accepted again at any point to restart, and anything at or
		// below 10 is rejected. Acceptance updates lastTimeIndex, so this check changes state.
		int T = modelInfo.getStemModelInfo().getNTimes();		

		if ( timeIndex > T ){
			
			if (lastTimeIndex == -1) {
				if ( timeIndex == T + 1 ){
					result = true;
				}
			}
			else {
				if ( timeIndex == lastTimeIndex + 1 ||
					 timeIndex == T + 1) {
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
	 * Pure check against T+1 with no state change, used by score to decide whether to re-anchor.
	 */
	private boolean isTimeIndexTplus1(double timeIndex) {
		boolean result = false;

		int T = modelInfo.getStemModelInfo().getNTimes();		

		if ( timeIndex == T + 1 ) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Exact double comparison on each coordinate. The first call only records the location and
	 * reports no change.
	 */
	private boolean isChangedLocation(double[] record) {
		boolean result = false;
		
		int dimension = modelInfo.getStemModelInfo().getDimension();
		
		if (lastLocation == null) {
			lastLocation = new double[dimension];
			lastLocation[0] = record[valIndexOfLocationU];
			lastLocation[1] = record[valIndexOfLocationV];
			if (dimension == 3) {
				lastLocation[2] = record[valIndexOfLocationW];
			}
			// No re-anchor is lost here: the first accepted time index must be T+1, so score calls
			// prepareScore anyway.
			result = false;
		}
		else if (lastLocation[0] != record[valIndexOfLocationU] || 
			   lastLocation[1] != record[valIndexOfLocationV] ||
			   (dimension ==3 && lastLocation[2] != record[valIndexOfLocationW])) {
			lastLocation[0] = record[valIndexOfLocationU];
			lastLocation[1] = record[valIndexOfLocationV];
			if (dimension ==3) {
				lastLocation[2] = record[valIndexOfLocationW];
			}
			result = true;
		}	
		
		return result;
	}
	
	/**
	 * True only at an unchanged location once the scorer's step count, which prepareScore resets
	 * to 0, has reached the configured limit. With a limit of 3, further records at that location
	 * are skipped until T+1 or a new location arrives.
	 */
	private boolean isReachSteps(boolean isChangedLocation) {
		return (!isChangedLocation &&  this.modelScorer.getFutureTimes() >= this.futureTimes);
	}
	
	/**
	 * Writes straight into the matrix's backing array. Continuous values are copied as they are; a
	 * categorical pair yields 1 when the record's encoded value equals the pair's level and 0
	 * otherwise. With an intercept and pairs for levels red and blue of one factor, a blue record
	 * gives [1, 0, 1].
	 */
	private void expandDummyPredictors(double[] record, DenseRectMatrix rectMat) {
		int index = 0;
		double[] mat = rectMat.getMatrix();
		
		if (modelInfo.hasIntercept()) {
			mat[index++] = 1d;	//const 1 for intercept
		}
		
		int count = this.valIndexesOfPredictors.length;
		for(int i = 0; i < count; i++) {
			int valIndex = this.valIndexesOfPredictors[i];
			double valueOfPredictor = record[valIndex];

			boolean isCatPredictor = this.flagsOfCatPredictors[i];
			if (!isCatPredictor) {
				mat[index++] = valueOfPredictor;
			}
			else if (isCatPredictor) {
				if (this.encodedValuesOfPredictors[i] ==
					valueOfPredictor) {
					mat[index++] = 1d;
				}
				else {
					mat[index++] = 0d;
				}
			}
		}

	}
	
	/**
	 * Field 0 receives the prediction, field 1 the prediction minus the half-interval, and field 2
	 * the prediction plus it; a prediction of 10 with a half-interval of 2 gives 8 and 12. If
	 * either input is missing, both bounds become missing.
	 */
	private boolean fillOutputRecord(double predTarget, double predHalfInterval, OutputRecord scoreRecord) {
		
		boolean isValid = !MissingValue.isMissing(predTarget) &&
		                  !MissingValue.isMissing(predHalfInterval);
	
		List<ScoreResultDescriptor> descriptors = scoreRecord.getResultDescriptors();
        // In prediction-only mode only field 0 is written, even if interval descriptors exist.
        if (modelScorer.getPredictionOnly()) {
            for (ScoreResultDescriptor des : descriptors) {
                if (des.getResultType() == ScoreResultType.PredictedValue) {
                        scoreRecord.setField(0, new RealVal(predTarget));
                        break;
                }
            }
            return isValid;
        }

        for (ScoreResultDescriptor des : descriptors) {
        	if (des.getResultType() == ScoreResultType.PredictedValue) {
        			scoreRecord.setField(0, new RealVal(predTarget));
                continue;
        	}
            if (des.getExtendedType().equals("LCI")) {
                if (isValid) {
                    scoreRecord.setField(1, new RealVal(predTarget - predHalfInterval));
                }
                else {
                    scoreRecord.setField(1, new RealVal(MissingValue.getMissing()));
                }
                continue;
            }

            if (des.getExtendedType().equals("UCI")) {
                if (isValid) {
                    scoreRecord.setField(2, new RealVal(predTarget + predHalfInterval));
                }
                else { 
                    scoreRecord.setField(2, new RealVal(MissingValue.getMissing()));
                }
            }
        }

        return isValid;
	}

	/**
	 * Resets the scorer's step count and points it at the single location held in lastLocation, so
	 * isChangedLocation must run before it. It throws instead of returning false.
	 */
	private boolean prepareScore(){
    	this.modelScorer.setFutureTimes(0);
    	this.modelScorer.setNPredLocations(1);

    	int nRows = 1;
    	int nCols = modelInfo.getStemModelInfo().getDimension();
		DenseRectMatrix coordinatesRectMat = new DenseRectMatrix(nRows, nCols);
		for (int j = 0; j < nCols; j++) {
			coordinatesRectMat.setElem(0, j, lastLocation[j]);
		}
		this.modelScorer.setPredCoordinates(coordinatesRectMat);

		boolean success = this.modelScorer.isValid();
		if (!success) {
    		LOGGER.error("modelScorer.isValid() == false ");
        	throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		
		return success;
	}
	
	private boolean doScore(double[] record, 
						double[] areaSize,
						double[] predLogTargets, 
						double[] predLogVariances, 
						double[] predLogHalfIntervals, 
						double[] predTargets, 
						double[] predHalfIntervals) {
		boolean success = false;

		// The design row must be rebuilt for every record before the scorer runs, because the
		// matrix is shared across calls.
		expandDummyPredictors(record, this.predictorsByRectMat);
		
		// The scorer writes its results into element 0 of each output array; a failure throws, so
		// the method returns only true.
		success = this.modelScorer.score(
				this.predictorsByRectMat, 
				areaSize,
				predLogTargets, 
				predLogVariances, 
				predLogHalfIntervals, 
				predTargets, 
				predHalfIntervals);

		if (!success) {
    		LOGGER.error("modelScorer.score == false");
        	throw new ACException(ACMessages.INTERNAL_ERROR, new Object[0]);
		}
		
		return success;
	}
	
	private boolean hasMissingValue(double[] record) {
		
		// Location and predictor checks come before the time check, so lastTimeIndex advances only
		// for records whose other values are present.
		if ( MissingValue.isMissing(record[this.valIndexOfLocationU]) ||
			 MissingValue.isMissing(record[this.valIndexOfLocationV])) {
			return true;
		}
		
		if (modelInfo.getStemModelInfo().getDimension() ==3 &&
			MissingValue.isMissing(record[this.valIndexOfLocationW])) {
			return true;
		}
		
		for (int i = 0; i < this.valIndexesOfPredictors.length; i++) {
			if (MissingValue.isMissing(record[this.valIndexesOfPredictors[i]])) {
				return true;
			}
		}
		
		double timeIndex = record[this.valIndexOfTimeIndex];
		if (MissingValue.isMissing(timeIndex)) {
			return true;
		}
		else if (!isValidTimeIndex(timeIndex)) {
			return true;
		}
		
		return false;
	}

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
    	if (LOGGER.isTraceEnabled()) {
    		recordCount++;
            LOGGER.trace("Score input record(" + isEncoded + ") " + recordCount + ": " + 
                    ScoreUtils.toString(inputRecord));
        }

        Record result = getOutputRecord();

        // Reset so that a skipped record cannot carry the previous record's prediction into its
        // output.
        this.predLogTargets[0]= MissingValue.getMissing();
        this.predLogVariances[0]= MissingValue.getMissing();
        this.predLogHalfIntervals[0]= MissingValue.getMissing();
        this.predTargets[0]= MissingValue.getMissing();
        this.predHalfIntervals[0]= MissingValue.getMissing();

        double[] record = encodedRecord.encode(inputRecord, isEncoded);

        boolean isMissRcd = hasMissingValue(record);
        boolean isScoreRcd = false;
        if (!isMissRcd) {
        	boolean isMeetPlus1 = this.isTimeIndexTplus1(record[this.valIndexOfTimeIndex]);
        	boolean isChangedLocation = this.isChangedLocation(record);
        	// Past the step limit at the same location the record is skipped, unless its time
        	// index is T+1, which restarts the sequence.
        	if (!isMeetPlus1 && isReachSteps(isChangedLocation)) {
        		isMissRcd = true;
        	}
        	else {
        		// A new location or a return to T+1 starts a new forecast sequence, so the scorer
        		// is re-anchored before predicting.
        		if (isMeetPlus1 || 
        			isChangedLocation) {
        			isScoreRcd = prepareScore();
        		}
        	
        		this.areaSize[0] = record[this.areaSizeField];
        		isScoreRcd = doScore(record,
							this.areaSize,
							this.predLogTargets, 
							this.predLogVariances, 
							this.predLogHalfIntervals, 
							this.predTargets, 
							this.predHalfIntervals);
        	}
        }
        
        // One flag is true on every path that reaches here, so each output record gets its fields
        // set; skipped records get missing values.
        if (isMissRcd || isScoreRcd) {
    		fillOutputRecord(this.predTargets[0],
			this.predHalfIntervals[0],
    				(OutputRecord)result);
        }
        
        return result;
    }
    
    public long getRecordCounts() {
        // recordCount is incremented in score only when trace logging is enabled.
        LOGGER.debug("getRecordCounts() = " + recordCount);
        return recordCount;
    }
    
    @Override
    public boolean isOutputInputData(boolean flagOfSetttings) {
        LOGGER.debug("isOutputInputData(true)");
        // Input data is always included in the output, whatever the argument says.
        return true;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        LOGGER.debug("getPossibleResultDescriptors()");

        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();
        // Descriptor order (predicted value, then LCI, then UCI) matches the field positions 0, 1
        // and 2 written by fillOutputRecord.
        result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage()));
        if (!settings.isTurnOffIntervalsForSTPAndPPM()) {
        	ScoreResultDescriptor lower = new ScoreResultDescriptor(ScoreResultType.Extended, target.getName(), target.getStorage());
        	lower.setExtendedType("LCI");
        	result.add(lower);
        	ScoreResultDescriptor upper = new ScoreResultDescriptor(ScoreResultType.Extended, target.getName(), target.getStorage());
        	upper.setExtendedType("UCI");
        	result.add(upper);
        }
        return result;
    }
}
