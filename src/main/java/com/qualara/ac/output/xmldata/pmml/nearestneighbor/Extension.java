/*
 * Holds a list of SimpleTable entries, with lookup of a table by its name.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("PMD")
public class Extension {
	
	private List<SimpleTable> simpleTableList = new ArrayList<SimpleTable>();
	
	public SimpleTable getSimpleTable(String name) {
		// Returns the first table whose name equals the argument, or null; a null name throws once
		// the list is non-empty.
		for (SimpleTable ex : simpleTableList) {
			if (name.equals(ex.getName())) {
				return ex;
			}
		}
		return null;
	}

	public List<SimpleTable> getSimpleTableList() {
		return simpleTableList;
	}

	public void setExtensionList(List<SimpleTable> simpleTableList) {
		// Replaces the list reference itself, unlike the appending Segmentation setter; passing
		// null makes getSimpleTable throw NullPointerException.
		this.simpleTableList = simpleTableList;
	}
}
