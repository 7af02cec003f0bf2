/*
 * Nominal integer variable for discrete time intervals. It is named "discreteTimeInterval", or
 * that name with a numeric suffix when the given list already uses it, and its encoder is built
 * from the supplied categories, category limit and value-to-index map.
 */
package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;

import java.util.ArrayList;
import java.util.HashMap;

class TimeIntervalVariable extends Variable {

	private static final long serialVersionUID = 341779162420733329L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	TimeIntervalVariable(VarList varList, ArrayList values, int maxCats, HashMap valuesMap) {

		this.name = OutputFactory.generateUniqueVarName(varList, "discreteTimeInterval");
		this.label = name;
		this.storage = VariableStorage.Integer;
		this.mLevel = MeasureLevel.Nominal;

		encoder = new TimeIntervalEncoder(this, values, maxCats, valuesMap);
	}

}
