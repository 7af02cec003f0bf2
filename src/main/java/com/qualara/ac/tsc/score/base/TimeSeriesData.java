package com.qualara.ac.tsc.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A data class that holds time series metadata and its associated time points.
 * It could be Selected Predictor Data, Raw Input Data, Substituted Data etc.
 * 
 */
public class TimeSeriesData implements ACSerializable {

	/**
	 * For serialization 
	 */
	private static final long serialVersionUID = -8493507016808132829L;
	
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    
    /**
     * Constant names are written by toString and read back by fromString, so renaming a constant
     * makes stored data unreadable.
     */
    public static enum DataType {
    	SelectedPredictorData,
    	RawInputData,
    	substituedData,
    	TargetName;
    	
    	public static String[] allStringValues(){
    		DataType[] values = DataType.values();
    		String[] result = new String[values.length];
    		int i = 0;
    		for (DataType v : values){
    			result[i++] = v.toString();
    		}
    		
    		return result;
    	}
    	
    	/**
    	 * Matching is exact and case-sensitive. An unknown name throws ACException, and a null
    	 * value throws NullPointerException.
    	 */
    	public static DataType fromString(String value) {
    		if( value.equals(SelectedPredictorData.toString())) {
    			return SelectedPredictorData;
    		}
    		else if(value.equals(RawInputData.toString())) {
    			return RawInputData;
    		}
    		else if(value.equals(substituedData.toString())) {
    			return substituedData;
    		}
    		else if(value.equals(TargetName.toString())) {
    			return TargetName;
    		}
    		else {
    			throw new ACException(ACMessages.UNKNOWN_ERROR, new Object[0]);
    		}
    	}
    	
    }
    
	private double[] data = null;
	private FieldID fieldID = null;
	/**
	 * The two-argument constructor leaves this default in place.
	 */
	private DataType dataType = DataType.SelectedPredictorData;
	
	/**
	 * Default constructor. 
	 */
	public TimeSeriesData() {		
	}
	
	/**
	 * Contructor
	 * @param fieldID FieldID object
	 * @param data Time points
	 */
	public TimeSeriesData(FieldID fieldID, double[] data) {
		this.fieldID= fieldID;
		// The caller's array is copied, so later changes to it do not reach this object. A null
		// array throws NullPointerException.
		this.data = new double[data.length];
		System.arraycopy(data,0,this.data,0,data.length);
	}
	
	/**
	 * Constructor
	 * @param fieldID FieldID object
	 * @param data Time points
	 * @param dataType different type of data like  raw, substituted or predictor data.
	 */
	public TimeSeriesData(FieldID fieldID, double[] data, DataType dataType) {
		this.fieldID = fieldID;
		this.data = new double[data.length];
		System.arraycopy(data,0,this.data,0,data.length);
		this.dataType = dataType;
	}
	
	/**
	 * Get the field ID corresponding to the metadata of this time series data
	 * @return FieldId Object
	 */
	public FieldID  getFieldID(){
		return fieldID;
	}
	
	/**
	 * Get the type of this time series data.
	 * @return DataType of this data
	 */
	public DataType getDataType(){
		return dataType;
	}
	
	/**
	 * Get the number of time points
	 * @return integer value that represents number of time points
	 */
	public int getNumberOfTimePoints() {
		return data.length;
	}
	
	/**
	 * Get the double array that contains time points data
	 * @return double array
	 */
	public double[] toArray() {
		// This returns the internal array itself, so callers' writes change this object.
		return data;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// The write order is data, fieldID, then dataType; readObject reads in exactly this order.
		ACSerializationUtils.writeDoubleArray(data, dataOutput);
		ACSerializationUtils.writeObject(FieldID.class, fieldID, dataOutput);  
		dataOutput.writeUTF(dataType.toString());
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
    	data = ACSerializationUtils.readDoubleArray(dataInput);
    	fieldID = ACSerializationUtils.readObject(FieldID.class, dataInput);
    	// This fills in the current instance and returns it, rather than creating a new one.
    	dataType = DataType.fromString(dataInput.readUTF());
        return this;
    }
}
