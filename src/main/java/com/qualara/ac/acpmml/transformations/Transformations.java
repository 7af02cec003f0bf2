package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.record.ChainedRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

		int offset = record.getNumFields();
		for (Variable var : this) {
			// A derived field without a position takes its place in the chained record, after the
			// input fields, so the fields that use it read it there.
			if (var.getValueIndex() < 0) {
				var.setValueIndex(offset + iPos);
			}
			// Each expression is evaluated against the chained record, so it can read the input
			// fields and the fields derived before it in this pass.
			derivedRecord.setField(iPos++, ((TransformVar) var).getValue(totalRecord));
		}
		
		return totalRecord;
	}

	/**
	 * @return the derived fields of this dictionary, in definition order; a model can use each
	 *         of them as an input
	 */
	public List<TransformVar> getDerivedInputs() {
		List<TransformVar> result = new ArrayList<TransformVar>(size());
		for (Variable var : this) {
			result.add((TransformVar) var);
		}
		return result;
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
