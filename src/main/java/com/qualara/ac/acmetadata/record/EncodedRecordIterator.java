package com.qualara.ac.acmetadata.record;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.control.Progressable;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrap the encoders of {@link VarList}, transform raw analytic record into encoded record.
 */
public class EncodedRecordIterator implements Traversable<double[]>,Progressable{

	protected final RecordIterator recordIterator;

	protected final VarList varList;

	protected int targetIndex = -1;

	protected Encoder targetEncoder = null;

	protected int[] inputFields = null;

	protected Encoder[] inputEncoders = null;

	protected int freWeightIndex = -1;

	protected Encoder freWeightEncoder = null;

	protected int regWeightIndex = -1;

	protected Encoder regWeightEncoder = null;

	protected int anaWeightIndex = -1;

	protected Encoder anaWeightEncoder = null;
	
	protected int recordIDIndex = -1;
	
	protected Encoder recordIDEncoder = null;
	
	protected List<Integer> recordIDIndexList = null;
	
	protected List<Encoder>  recordIDListEncoders = null;

	protected double[] recVals = null;

	protected String strIDValue;
	
	protected List<String> strIDListValues = null;
	/**
	 * 
	 * @param recordIterator adapter internal {@link RecordIterator}
	 * @param varList variables specification and encoders
	 */
	public EncodedRecordIterator(RecordIterator recordIterator, VarList varList) {
		super();
		this.recordIterator = recordIterator;
		this.varList = varList;
		// Initialize the record data buffer
		this.recVals = ArrayUtils.newArray(varList.size(), Double.NaN);

		// Initialize the target data encoder
		this.targetIndex = varList.indexOfTarget();
		if (this.targetIndex != -1)
			this.targetEncoder = varList.getVar(this.targetIndex).getEncoder();

		// Initialize the inputs data encoder
		final List<Integer> inputFieldsList = varList.indexesOfInputs();
		// inputFields and inputEncoders are parallel arrays: entry i of one pairs with entry i of
		// the other.
		this.inputFields = new int[inputFieldsList.size()];
		this.inputEncoders = new Encoder[this.inputFields.length];
		int ii = 0;
		for (Integer ind : inputFieldsList)
		{
			this.inputFields[ii] = ind;
			this.inputEncoders[ii++] = varList.getVar(ind).getEncoder();
		}
		// Initialize the frequency weight data encoder
		this.freWeightIndex = varList.indexOfFrequenceWeight();
		if (this.freWeightIndex != -1)
			this.freWeightEncoder = varList.getVar(this.freWeightIndex).getEncoder();

		// Initialize the regression weight data encoder
		this.regWeightIndex = varList.indexOfVar(VariableRole.RegressionWeight);
		if (this.regWeightIndex != -1)
			this.regWeightEncoder = varList.getVar(this.regWeightIndex).getEncoder();

		// Initialize the analysis weight data encoder
		this.anaWeightIndex = varList.indexOfVar(VariableRole.AnalysisWeight);
		if (this.anaWeightIndex != -1)
			this.anaWeightEncoder = varList.getVar(this.anaWeightIndex).getEncoder();
		
		// A string record ID gets no encoder. nextRecord relies on recordIDEncoder being null to
		// take the string path.
		this.recordIDIndex = varList.indexOfVar(VariableRole.RecordId);
		if (this.recordIDIndex != -1) {
			// only a non-string record ID gets an encoder
			if (!varList.getVar(recordIDIndex).isString()) {
				this.recordIDEncoder = varList.getVar(this.recordIDIndex).getEncoder();
			}
		}
		if (this.recordIDIndex != -1) {
			// The first entry is expected to be recordIDIndex: nextRecord encodes it through
			// recordIDEncoder and starts its loop at entry 1.
			this.recordIDIndexList = varList.indexesOfVars(VariableRole.RecordId);
			final int numOfRecordID = recordIDIndexList.size();
			this.recordIDListEncoders = new ArrayList<Encoder>(recordIDIndexList.size());
			for (int i=0; i<numOfRecordID; i++) {
				final int varIndex = recordIDIndexList.get(i);
				if (!varList.getVar(varIndex).isString()) {
					this.recordIDListEncoders.add(this.varList.getVar(varIndex).getEncoder());
				} else {
					// A null placeholder keeps this list aligned with recordIDIndexList and marks
					// the field as string-valued.
					this.recordIDListEncoders.add(null);
				}
			}
		}
	}

	@Override
	public boolean hasNext() {
		return recordIterator.hasNext();
	}

	@Override
	public double[] next() {
		// The same buffer is returned on every call and overwritten by the next one, so callers
		// must copy it to keep a record. Slots of variables with no role handled below keep the
		// NaN set at construction.
		nextRecord(recVals);
		return recVals;
	}

	@Override
	public float getProgress() {// leave for Progressable
		return recordIterator.getProgress();
	}

	/**
	 * Order is target, inputs, frequency, regression and analysis weights, then every RecordId
	 * field.
	 */
	public List<Integer> indexesOfUsedVars() {
		final List<Integer> result = new ArrayList<Integer>(varList.size());
		if (targetIndex != -1)
			result.add(targetIndex);
		for (int j = 0; j < inputFields.length; j++)
			result.add(inputFields[j]);
		if (freWeightIndex != -1)
			result.add(freWeightIndex);
		if (regWeightIndex != -1)
			result.add(regWeightIndex);
		if (anaWeightIndex != -1)
			result.add(anaWeightIndex);
		if (recordIDIndex != -1) {
			for (int i=0; i<recordIDIndexList.size(); i++) {
				result.add(recordIDIndexList.get(i));
			}
			return result;
		}
		return result;
	}

	/**
	 * frequency weight field index
	 * 
	 * @return frequency weight field index, -1 if none
	 */
	public int getFreWeightIndex() {
		return freWeightIndex;
	}

	/**
	 * encoded record size
	 * 
	 * @return encoded double array size
	 */
	public int size() {
		// This is varList.size(), not the number of used variables. Unused slots stay NaN.
		return recVals.length;
	}
	/**
	 * get RECORD_ID string value
	 * @return
	 */
	public String getRecordIDValue() {
		return strIDValue;
	}
	/**
	 * get the string values of all RECORD_ID fields;
	 * @return
	 */
	public List<String> getRecordIDListValues() {
		return strIDListValues;
	}

	/**
	 * transform a single Record to double array
	 * 
	 * @param nextRec
	 *            double array
	 */
	protected void nextRecord(final double[] nextRec) {
		final Record record = recordIterator.next();
		if (targetIndex != -1)
			nextRec[targetIndex] = targetEncoder.encodeConst(record.getField(targetIndex));
		for (int i = 0; i < inputFields.length; i++) {
			final int index = inputFields[i];
			nextRec[index] = inputEncoders[i].encodeConst(record.getField(index));
		}
		// encode the frequency weight
		if (freWeightIndex != -1)
			nextRec[freWeightIndex] = freWeightEncoder.encodeConst(record.getField(freWeightIndex));
		// encode the regression weight
		if (regWeightIndex != -1) {
			nextRec[regWeightIndex] = regWeightEncoder.encodeConst(record.getField(regWeightIndex));
			// Zero and negative regression weights are turned into NaN, so they are treated as
			// missing rather than as weights.
			if (nextRec[regWeightIndex] <= 0)
				nextRec[regWeightIndex] = Double.NaN;
		}
		// encode the analysis weight
		if (anaWeightIndex != -1) {
			nextRec[anaWeightIndex] = anaWeightEncoder.encodeConst(record.getField(anaWeightIndex));
			// As for the regression weight, a value that is not positive becomes NaN.
			if (nextRec[anaWeightIndex] <= 0)
				nextRec[anaWeightIndex] = Double.NaN;
		}
		if (recordIDIndex != -1) {
			// Rebuilt for every record, with one entry per RecordId field in recordIDIndexList
			// order. Numeric IDs contribute null; their value is in nextRec.
			strIDListValues = new ArrayList<String>(recordIDIndexList.size());
			if (this.recordIDEncoder != null) { // non-string recordID
				nextRec[recordIDIndex] = recordIDEncoder.encodeConst(record.getField(recordIDIndex));
				strIDListValues.add(null);
			} else {
				// For a string ID the numeric slot holds no value. It is NaN when the ID is
				// missing and 0 when a string is present; the text goes to strIDValue.
				nextRec[recordIDIndex] = Double.NaN;
				strIDValue = null;
				final DataVal val = record.getField(recordIDIndex);
				if (null != val && !val.isNull() && val.getDataType() == DataVal.DataType.STRING) {
					strIDValue = (String) val.getUnderlyingValue();
					if (null != strIDValue) {
						nextRec[recordIDIndex] = 0;
					}
				}
				strIDListValues.add(strIDValue);
			}
			// Entry 0 was handled above through recordIDIndex.
			for (int i=1; i<recordIDIndexList.size(); i++) {
				final int nextRecordIDIndex = recordIDIndexList.get(i);
				final Encoder nextRecordIDEncoder = this.recordIDListEncoders.get(i);
				if (nextRecordIDEncoder != null) {
					nextRec[nextRecordIDIndex] = nextRecordIDEncoder.encodeConst(record.getField(nextRecordIDIndex));
					strIDListValues.add(null);
				} else {
					nextRec[nextRecordIDIndex] = Double.NaN;
					String nextStrIDValue = null;
					final DataVal val = record.getField(nextRecordIDIndex);
					if (null != val && !val.isNull() && val.getDataType() == DataVal.DataType.STRING) {
						nextStrIDValue = (String) val.getUnderlyingValue();
						if (null != nextStrIDValue) {
							nextRec[nextRecordIDIndex] = 0;
						}
					}
					strIDListValues.add(nextStrIDValue);
				}
			}
		}
		// Called after all role fields are written, so an override may read or overwrite them.
		fillOtherFields(record, nextRec);
	}

	/**
	 * protect method for extending this iterator. <br/>
	 * set some additional fields to the {@code nextRec} buffer based on the current record.<br/>
	 * leave a place holder, no implementation in the {@link EncodedRecordIterator}.
	 * 
	 * @param record
	 * @param nextRec
	 */
	protected void fillOtherFields(Record record, double[] nextRec) {

	}


}
