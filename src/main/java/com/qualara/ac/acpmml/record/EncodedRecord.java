package com.qualara.ac.acpmml.record;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.OutlierTreatmentMethod;
import com.qualara.ac.acmetadata.stats.ContinuousStats;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.Arrays;
import java.util.List;

/**
 *
 * The class for encoded record
 *
 */
public class EncodedRecord implements Record{
	/**
	 * Holds the encoded values of the input variables, and gives access to the raw fields of the
	 * record last passed to encode.
	 */
	public String 	copyright() 	{  return "Copyright Sample Vendor 2011";	}
	boolean isHandleMissing = false, isHandleOutlier = false;
	private int numOfMissingReplacement = 0;
	
	protected Record 		record;
	protected List<Variable> 	inputVars;
	protected boolean 		isEncoded;
	protected double[] 		encodedArray;
	protected int 			rawLength;
	private int appendStart = Integer.MAX_VALUE;
	/**
	 * The handler that already processed the records this one encodes; null for the flag-based
	 * constructor.
	 */
	protected MissingOutlierHandler missingOutlierHandler;
	
	public EncodedRecord(List<Variable> inputVars, boolean isHandleMissing, boolean isHandleOutlier){
		this.inputVars = inputVars;
		this.isHandleMissing = isHandleMissing;
		this.isHandleOutlier = isHandleOutlier;
		
		// Starts with one slot per input variable, each holding the missing marker.
		encodedArray = ACUtils.newArray(inputVars.size(),MissingValue.getMissing());
	}
	
	/**
	 * Creates an encoded record for records that a MissingOutlierHandler has already processed:
	 * missing value replacement and outlier treatment are left to the handler, so encoding only
	 * maps the values. The count of missing value replacements is the handler's.
	 * 
	 * @param inputVars the variables to encode, at their value indexes
	 * @param missingOutlierHandler the handler that processes the records before encoding
	 */
	public EncodedRecord(List<Variable> inputVars, MissingOutlierHandler missingOutlierHandler){
		this(inputVars, false, false);
		this.missingOutlierHandler = missingOutlierHandler;
	}
	
	/**
	 * Encode the input record
	 */
	public double[] encode(Record record,boolean isEncoded){
		numOfMissingReplacement = 0;
		
		rawLength = record.getNumFields();
		// The array is only replaced when the raw record has more fields than it; it is never
		// shrunk.
		if (rawLength > getNumFields()){
			encodedArray = ACUtils.newArray(record.getNumFields(),MissingValue.getMissing());
			for (Variable v : inputVars){
				if (v.getValueIndex() >= appendStart){
					v.setValueIndex(-1);
				}
			}
			appendStart = Integer.MAX_VALUE;
		}
		
		this.record = record;
		this.isEncoded = isEncoded;
		
		DataVal dataVal;
	
		int size = inputVars.size();
		for (int i=0;i<size;i++){
			Variable var = inputVars.get(i);
			
			int index = var.getValueIndex();
			dataVal = null;
			
			// if index is < 0, the value of the variable is not looked up by index, but calculated and appended to encoded array
			if (index<0){
				// Each such variable gets one slot appended at the end. Its index is written back,
				// so later calls reuse that slot instead of appending again. dataVal stays null,
				// so the slot is set to NaN below.
				index = encodedArray.length;
				appendStart = Math.min(appendStart, index);
				encodedArray = Arrays.copyOf(encodedArray, encodedArray.length+1);
				
				var.setValueIndex(index); //store index back in the variable
			}
			else{
				// An index at or beyond the raw record's length yields null and is treated as
				// missing.
				dataVal = getField(index);
			}
			// A derived field that the record does not carry is computed from the record.
			if (dataVal == null && var instanceof TransformVar && index >= rawLength){
				dataVal = ((TransformVar) var).getValue(record);
			}
			
			boolean isMissing = true;
					
			if (dataVal==null || dataVal.isNull()){
				encodedArray[index] = Double.NaN;
			}
			else{
				if(isEncoded){ // ONLY SET THE EXISTING FIELD in the model
					encodedArray[index] = ACUtils.doubleValue(dataVal);
				}
				else{
					// INT values for Real-stored variables are turned into RealVal before the
					// encoder sees them.
					if ( dataVal.getDataType()  == DataVal.DataType.INT  && var.getStorage() == VariableStorage.Real ){
						dataVal = new RealVal(ACUtils.doubleValue(dataVal));
					}
					encodedArray[index] = var.getEncoder().encodeConst(dataVal);
				}
				// Missing is judged on the encoded value, so the encoder can map a present value
				// to missing.
				isMissing = MissingValue.isMissing(encodedArray[index]);
			}
			
			if (!isMissing && isHandleOutlier && var.isContinuous() && var.getStats() != null){
				ContinuousStats contStats = (ContinuousStats)var.getStats();
				double maxValue = contStats.getMax();
				double minValue = contStats.getMin();
				double value = encodedArray[index];
				
				// Range comes from the variable's stats. Example: min 0, max 10 and value 12
				// become NaN with asMissingValues, or 10 with asExtremeValues.
				if (value < minValue || value > maxValue){
					if (var.getOutlierTreatmentMethod() == OutlierTreatmentMethod.asMissingValues){
						encodedArray[index] = Double.NaN;
						isMissing = true;
					}
					else if (var.getOutlierTreatmentMethod() == OutlierTreatmentMethod.asExtremeValues){
						if (value < minValue){
							encodedArray[index] = minValue;
						}
						else if (value > maxValue){
							encodedArray[index] = maxValue;
						}
						// A clamped value skips missing-value replacement and is kept as is.
						continue;
					}
				}			
			}
			
			// Replacement needs both the flag and a non-null replacement from the encoder. The
			// count is reset at the start of each encode.
			if (isMissing && isHandleMissing){
				DataVal replacementValue = var.getEncoder().getMissingValueReplacement();
				if (replacementValue != null){
					encodedArray[index] = var.getEncoder().encodeConst(replacementValue);
					numOfMissingReplacement++;
				}
			}
		}
				
		// This is the array held by this record; the next encode call overwrites it.
		return encodedArray;		
	}
	
	/**
	 * Get encoded field value
	 * @param pos the position of the field
	 */
	public double getEncodedField(int pos){
		return encodedArray[pos];
	}
	
	@Override
	public DataVal getField(int pos) {
		// Before the first encode, rawLength is 0, so every position yields null.
		return (pos>=0 && pos < rawLength)?record.getField(pos):null;
	}

	@Override
	public int getNumFields() {
		return encodedArray.length;
	}
	
	/**
	 * Get number of missing value replacement
	 */
	public int getNumOfMissingReplacement(){
		if (missingOutlierHandler != null){
			return missingOutlierHandler.getNumOfMissingReplacement();
		}
		return numOfMissingReplacement;
	}
}
