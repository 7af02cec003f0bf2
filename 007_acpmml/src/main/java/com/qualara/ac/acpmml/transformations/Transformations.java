package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.record.ChainedRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * I represent for container of transformation
 */
public class Transformations extends VarList{
	private static final long serialVersionUID = -1689210926292267203L;

	/**
	 * @return the copyright
	 */
	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	/**
	 * Static, so it is shared by every instance. Adding a function under an existing name replaces
	 * the earlier one.
	 */
	protected final static HashMap<String, Function> functions = new HashMap<String, Function>();

	/**
	 * @param name
	 * @param function
	 */
	public static void addFunction(String name, Function function) {
		functions.put(name, function);
	}

	/**
	 * @param name
	 * @return the function
	 */
	public static Function getFunction(String name) {
		return functions.get(name);
	}

	/**
	 * @param index
	 * @return the transform variable
	 */
	public TransformVar getVar(int index) {
		return (TransformVar) super.getVar(index);
	}

	/**
	 * @param name
	 * @return the transform variable
	 */
	public TransformVar getVar(String name) {
		return (TransformVar) super.getVar(name);
	}
	

	private ArrayList<String> derivedVarNames = new ArrayList<String>();

	/**
	 * Both records are created on the first call and reused after that, so each call overwrites
	 * the record returned by the previous one.
	 */
	private ChainedRecord totalRecord = null;

	private ScoreRecord derivedRecord = null;

	/**
	 * @param record
	 * @return the record
	 */
	public Record getValues(Record record) {
		int iPos = 0;

		if (null == record) {
			return null;
		}
		
		if (null == totalRecord) {
			totalRecord = new ChainedRecord(new Record[] { record });
		} else {
			totalRecord.setRecord(0, record);
		}

		if (null == derivedRecord) {
			// Sized from derivedVarNames, while the loop below writes one field per variable in
			// this list. The two counts must match.
			derivedRecord = new ScoreRecord(derivedVarNames.size());
			totalRecord.addRecord(derivedRecord);
		}

		for (Variable var : this) {
			// Each expression is evaluated against the input record only, not against fields
			// derived earlier in this pass.
			derivedRecord.setField(iPos++, ((TransformVar) var).getValue(record));
		}
		
		return totalRecord;
	}

	/**
	 * @return the derived variable names
	 */
	public ArrayList<String> getDerivedVarNames() {
		return derivedVarNames;
	}
	/**
	 * @param derivedVarName
	 */
	public void addDerivedVarNames(String derivedVarName) {
		derivedVarNames.add(derivedVarName);
	}
}
