package com.qualara.ac.acpmml.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;

/**
 * 
 * simple record used to store scoring result
 *
 */
public class ScoreRecord implements Record{
	/**
	 * Fixed-size array of result values; slots not yet set are null.
	 */
	public String 	copyright() 	{  return "Copyright Sample Vendor 2011";	}
	   
	protected DataVal[] values;
	
	public ScoreRecord(int size){
		values = new DataVal[size];
	}
	
	@Override
	/**
	 * get a field at the specified position
	 * @param pos position of the field
	 */
	public DataVal getField(int pos) {		
		// No bounds check; a position outside 0..size-1 throws ArrayIndexOutOfBoundsException.
		return values[pos];
	}

	@Override
	/**
	 * get number of fields contained in the record
	 */
	public int getNumFields() {
		return values.length;
	}
	
	/**
	 * set the specified field to specified DataVal value
	 * @param pos position of the field
	 * @param value value of the field
	 */
	public void setField(int pos, DataVal value){
		values[pos] = value;
	}

	/**
	 * set the specified field to specified String value
	 * @param pos position of the field
	 * @param value value of the field
	 */
	public void setField(int pos, String value){
		values[pos] =  new StringVal(value);
	}
	
	/**
	 * set the specified field to specified long value
	 * @param pos position of the field
	 * @param value value of the field
	 */
	public void setField(int pos, long value){
		// long and int values are both stored as IntVal.
		values[pos] =  new IntVal(value);
	}

	/**
	 * set the specified field to specified int value
	 * @param pos position of the field
	 * @param value value of the field
	 */
	public void setField(int pos, int value){
		values[pos] =  new IntVal(value);
	}

	/**
	 * set the specified field to specified real value
	 * @param pos position of the field
	 * @param value value of the field
	 */
	public void setField(int pos, double value){
		values[pos] =  new RealVal(value);
	}

	/**
	 * Clear all fields
	 */
	public void clear(){
		int size = values.length;
		// Swaps in a new array of the same size, so every field becomes null. OutputRecord
		// overrides this with typed null values.
		values = new DataVal[size];
	}
	
	/**
	 * set the specified field to null
	 * @param pos position of the field
	 */
	public void clear(int pos){
		values[pos] = null;
	}
}
