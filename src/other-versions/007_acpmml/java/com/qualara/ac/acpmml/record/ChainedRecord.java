package com.qualara.ac.acpmml.record;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Chain several records back to back  
 *
 */
public class ChainedRecord implements Record{
	/**
	 * Fields of the chained records are numbered one after another, in the order the records were
	 * added.
	 */
	public String 	copyright() 	{  return "Copyright Sample Vendor 2011";	}
	
	protected List<Record> records = new ArrayList<Record>();
		
	/**
	 * Create a chained record using a single record
	 */
	public ChainedRecord(Record record){
		addRecord(record);
	}
	
	/**
	 * Create a chained record using a list of records
	 */
	public ChainedRecord(List<Record> records){

		for ( Record record : records){
			addRecord(record);
		}
	}
	
	/**
	 * Add a record 
	 */
	public void addRecord(Record record){
		this.records.add(record);
	}
	
	/**
	 * Set a record
	 */
	public void setRecord(int pos, Record record){
		// A position outside the current list is ignored without error, so this can only replace a
		// record, never add one.
		if ( pos< 0 || pos >= records.size()){
			return;
		}
		records.set(pos, record);
	}
	
	/**
	 * Get number of records
	 */
	public int getNumRecords()
	{
		return records.size();
	}

	@Override
	/**
	 * get a field at the specified position
	 * @param pos position of the field
	 */
	public DataVal getField(int pos) 
	{
		DataVal result = null;
		
		int index = 0;
		for ( Record record : records ){
			// Example: with records of 3 and 2 fields, pos 4 maps to field 1 of the second record.
			// A negative or too-large pos matches no record and yields null.
			if ( pos >=index && pos < index + record.getNumFields() ){
				result = record.getField(pos-index);
				break;
			}
			index += record.getNumFields();
		}

		return result;
	}

	@Override
	/**
	 * get number of total fields in chained records
	 */	
	public int getNumFields() 
	{
		int result = 0;
		// The total is recomputed on each call, so it reflects records added or replaced later.
		for ( int i = 0; i<records.size();i++ ){
			result += records.get(i).getNumFields();
		}
		return result;
	}
}
