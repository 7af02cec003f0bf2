/*
 * Nominal integer variable for discrete event values. It is named "discreteEventValue", or that
 * name with a numeric suffix when the given list already has that name, and it gets an encoder
 * built from the supplied categories and map.
 */
package com.qualara.ac.ebtspe.mr.mapper;

import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;

import java.util.ArrayList;
import java.util.HashMap;

class EventValueVariable extends Variable {

	private static final long serialVersionUID = -1516232022210244387L;

	EventValueVariable(VarList varList, ArrayList values, int maxCats, HashMap valuesMap) {

		this.name = OutputFactory.generateUniqueVarName(varList, "discreteEventValue");
		this.label = name;
		this.storage = VariableStorage.Integer;
		this.mLevel = MeasureLevel.Nominal;

		encoder = new EventValueEncoder(this, values, maxCats, valuesMap);
	}
}
