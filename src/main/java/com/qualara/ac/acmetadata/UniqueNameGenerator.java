package com.qualara.ac.acmetadata;

import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;

import java.util.HashSet;

/**
 * The UniqueNameGenerator takes a set of predefined names or an initially empty set. 
 * For every call to 'getUniqueName(String baseName)' the unique name generator returns the provided name if it is unique,
 * otherwise it appends an increasing integer (preceded by an underscore) until it finds a name that is not in the set.
 * The returned name is added to the set.
 */
public class UniqueNameGenerator {

	/**
	 * Names already reserved. Duplicate names passed to a constructor collapse into one entry.
	 */
	protected HashSet<String> uniqueNameSet = new HashSet<String>();

	public UniqueNameGenerator() {
	}

	public UniqueNameGenerator(Iterable<String> names) {
		uniqueNameSet = new HashSet<String>();
		for (String name : names) {
			uniqueNameSet.add(name);
		}
	}

	public UniqueNameGenerator(VarList varList) {
		uniqueNameSet = new HashSet<String>(varList.size());
		for(Variable variable:varList){
			uniqueNameSet.add(variable.getName());
		}
	}
	public UniqueNameGenerator(DataModel dataModel) {
		uniqueNameSet = new HashSet<String>(dataModel.getFields().getNumberOfFields());
		for(Field field:dataModel.getFields()){
			uniqueNameSet.add(field.getName());
		}
	}

	/**
	 * The suffix counter restarts at 1 on each call; for example, with {"age", "age_1"} reserved,
	 * "age" yields "age_2". The result is reserved, so repeated calls never return the same name.
	 */
	public String getUniqueName(String baseName) {
		String result = baseName;
		int i=1;
		while(uniqueNameSet.contains(result)){
			result = baseName + "_" + Integer.toString(i++);
		}
		uniqueNameSet.add(result);
		return result;
	}

	/**
	 * Reserves the name as given, with no suffixing, even if it is already present.
	 */
	public void addName(String name){
		uniqueNameSet.add(name);
	}


}
