package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * One row of an inline table: field names with their expected values, plus the output returned
 * when all of them match.
 */
public class Row {
	public String copyright() {
	    return "Copyright IBM Corp. 2011";
	}
	//input values, the key is the field name, the value is the expected record value.
	List<Tuple2<String, DataVal>> inputkeys = null;
	//output value with any type, Int/Real/String/Boolean
	DataVal outputColumnVal;
	
	public List<Tuple2<String, DataVal>> getInputkeys() {
		return inputkeys;
	}
	
	public void setInputkeys(List<Tuple2<String, DataVal>> inputkeys) {
		this.inputkeys = inputkeys;
	}
	
	public DataVal getOutputColumnVal() {
		return outputColumnVal;
	}
	
	public void setOutputColumnVal(DataVal outputColumnVal) {
		this.outputColumnVal = outputColumnVal;
	}
	
	/**
	 * Returns the output value if every input key matches the record, otherwise null.
	 */
	public DataVal getOutputColumnVal(Record dataVal, VarList dataDic) {
		// Every key must match. Empty inputkeys always return outputColumnVal.
		for (Tuple2<String, DataVal> key : inputkeys) {
			String fieldName = key.first;
			Variable var = dataDic.getVar(fieldName);
			if(null == var) return null;
			int valIndex = var.getValueIndex();
			// A negative value index means the variable is not bound to a record slot, so it
			// counts as no match.
			if(0 <= valIndex) {
				// The field is re-parsed from its string form through the variable's metadata, so
				// the comparison uses that typed value.
				DataVal val = dataVal.getField(valIndex);//get value from data
				if(null == val) return null;
				
				//convert it with its metadata information.
				val = var.toDataVal(val.toString());
				
				if(null == val) return null;
				if(!val.equals(key.second)) return null;
			}
			else return null;
		}
		return outputColumnVal;
	}
}
