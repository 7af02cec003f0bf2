/*
 * Evaluates a value-mapping expression against a record. getValue asks each inline table in list
 * order for an output value, passing the record and the data dictionary, and returns the first
 * non-null answer. It returns null when the table list is null or empty, or when no table answers.
 * setInlineTables and setDataDic must be called before getValue so the lookup has tables to scan
 * and a dictionary to resolve fields. The other settings are only stored and exposed through
 * accessors.
 */
package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.List;
import java.util.Map;

public class MapValues implements Expression {
	public String copyright() {
	    return "Copyright IBM Corp. 2011";
	}
	
	protected String mapMissingTo = null;
	protected String defaultValue = null;
	protected String outputColumn = null;
	protected VariableStorage storage = null;
	
	/**
	 * Package-private, unlike the other fields, so classes in the same package can read it
	 * directly.
	 */
	Map<String, String> fieldColumnPair = null;
	protected List<InlineTable> inlineTables = null;
	
	/**
	 * Passed unchanged to every inline table so each one can resolve its field names against the
	 * same variables.
	 */
	protected VarList dataDic;
	
	public MapValues(String mapMissingTo, String defaultValue, String outputColumn, VariableStorage storage) {
		this.mapMissingTo = mapMissingTo;
		this.defaultValue = defaultValue;
		this.outputColumn = outputColumn;
		this.storage = storage;
	}
	
	/**
	 * Returns the output value of the first inline table that matches the record.
	 */
	@Override
	public DataVal getValue(final Record dataRec) {
		DataVal val = null;
		// A null table list skips the loop, so val stays null and the method returns null.
		if(null != inlineTables) for(InlineTable table : inlineTables) {
			val = table.getOutputColumnVal(dataRec, dataDic);
			// Stopping at the first non-null value makes list order decide the result when several
			// tables match the same record.
			if(null != val) break;
		}
		return val;
	}

	@Override
	public ExpressionType getType() {
		return ExpressionType.MapValues;
	}

	public String getMapMissingTo() {
		return mapMissingTo;
	}

	public void setMapMissingTo(String mapMissingTo) {
		this.mapMissingTo = mapMissingTo;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getOutputColumn() {
		return outputColumn;
	}

	public void setOutputColumn(String outputColumn) {
		this.outputColumn = outputColumn;
	}

	public VariableStorage getStorage() {
		return storage;
	}

	public void setStorage(VariableStorage storage) {
		this.storage = storage;
	}

	public List<InlineTable> getInlineTables() {
		return inlineTables;
	}

	public void setInlineTables(List<InlineTable> inlineTables) {
		this.inlineTables = inlineTables;
	}

	public Map<String, String> getFieldColumnPair() {
		return fieldColumnPair;
	}

	public void setFieldColumnPair(Map<String, String> fieldColumnPair) {
		this.fieldColumnPair = fieldColumnPair;
	}

	/**
	 * @return the dataDic
	 */
	public VarList getDataDic() {
		return dataDic;
	}

	/**
	 * @param dataDic the dataDic to set
	 */
	public void setDataDic(VarList dataDic) {
		this.dataDic = dataDic;
	}
}
