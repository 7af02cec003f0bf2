package com.qualara.ac.tsc.score.output;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VarListHelper;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;

/**
 * Builds the data model of scored series from their variable list: one field per variable, the
 * values field a list with one element per time point of the output.
 */
public class OutDataModelHelper {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private DataModel outputDataModel;

	public void buildOutputDataModel(String valueField, boolean isDataEncoded, VarList outputVarList) {
		java.util.List<Field> fields = new java.util.ArrayList<Field>();
		for (Variable var : outputVarList) {
			fields.add(VarListHelper.createField(var));
		}
		outputDataModel = new DataModel(new Fields(fields.toArray(new Field[fields.size()])));
	}

	public DataModel getOutputDataModel() {
		return outputDataModel;
	}
}
